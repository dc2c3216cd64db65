package com.solneto.mobility.client.MobileAgent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.solneto.mobility.client.MobileAgent.fragment.RegisterFragment;
import com.solneto.mobility.client.MobileAgent.service.AgentVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void notRegisteredOpensTheRegistrationDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof RegisterFragment);
        assertTrue(fragment.getDialog().isShowing());
        assertFalse(fragment.isCancelable());
    }

    @Test
    public void registeredAsksConsentThenStartsTheService() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("registered", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AgentVPNService.class.getName(), started.getComponent().getClassName());
    }
}
