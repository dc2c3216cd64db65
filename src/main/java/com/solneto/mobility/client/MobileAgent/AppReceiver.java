package com.solneto.mobility.client.MobileAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The manifest's connectivity receiver. It hands each change to the handler that the VPN service
 * sets when it is created; with no handler set the change is dropped.
 */
public class AppReceiver extends BroadcastReceiver {

    private static IntentHandler intentHandler;

    public static void setIntentHandler(IntentHandler handler) {
        intentHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intentHandler != null) {
            intentHandler.handle(context, intent);
        }
    }
}
