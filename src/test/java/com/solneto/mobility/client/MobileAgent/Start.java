package com.solneto.mobility.client.MobileAgent;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.solneto.mobility.client.MobileAgent.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.RegistrationServer;

/**
 * The host's part of a start on this machine: launches MainActivity as the launcher does, under
 * Robolectric, with the server stand-ins of stubs/ up, and prints what the screen shows. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        RegistrationServer registration = RegistrationServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.tvStatus)).getText());
        System.out.println("Time online: " + ((TextView) activity.findViewById(R.id.tvTime)).getText());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing()) {
                System.out.println("Dialog: " + ((DialogFragment) fragment).getDialog().getWindow().getAttributes().getTitle());
            }
        }
        registration.stop();
    }
}
