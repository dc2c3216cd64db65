package com.solneto.mobility.client.MobileAgent.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address: a local part, one "@", and a domain with a dot.
 */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
