/*
 * Contract for a callback that reacts to a received intent, using the context it is given.
 */
package com.solneto.mobility.client.MobileAgent;

import android.content.Context;
import android.content.Intent;

public abstract interface IntentHandler {
    public abstract void handle(Context ctx, Intent intent);
}
