package com.solneto.mobility.client.MobileAgent.util;

import java.math.BigDecimal;

/**
 * Rounds half up to a number of decimal places: round(2.00005f, 4) gives 2.0001.
 */
public class NumberRounder {

    public static float round(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
