package com.solneto.mobility.client.MobileAgent.util;

import android.util.Log;

/**
 * Prepares a log capture: clears the device log, so that the capture which follows holds each
 * line once.
 */
public class LogCaptureSetup {

    private static final String TAG = "LogCaptureSetup";

    public static void setup() {
        try {
            Runtime.getRuntime().exec(new String[] { "logcat", "-c" }).waitFor();
        } catch (Exception e) {
            Log.e(TAG, "Could not clear the device log: " + e.getMessage());
        }
    }
}
