/*
 * Checks MainActivity's start-up paths under Robolectric: the registration dialog when the device
 * is not registered, the VPN consent request and service start when it is, the process ending on
 * refusal, the migration of older stored entries, the rejection of certificate broadcasts from
 * other packages, and status that survives recreation. The tests seed or read the MobileAgentPrefs
 * file through prefs() before or after building the activity, so whatever is written before
 * buildActivity is what the activity sees during setup.
 */
package com.solneto.mobility.client.MobileAgent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.widget.TextView;

import com.solneto.mobility.client.MobileAgent.R;

import com.solneto.mobility.client.MobileAgent.fragment.RegisterFragment;
import com.solneto.mobility.client.MobileAgent.service.AgentVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the same private preference file the app uses, so a test can set state before the
     * activity exists and inspect what the activity wrote.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void notRegisteredOpensTheRegistrationDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without the registered flag, the first fragment must be the registration dialog, showing
        // and not cancelable, so the user can't dismiss it by touching outside or pressing back.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof RegisterFragment);
        assertTrue(fragment.getDialog().isShowing());
        assertFalse(fragment.isCancelable());
    }

    @Test
    public void registeredAsksConsentThenStartsTheService() {
        // Marks the device registered before the activity exists, so setup takes the consent path
        // instead of showing the dialog.
        prefs().edit().putBoolean("registered", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Consent is requested with request code 1 and no fragment is shown meanwhile; answering
        // RESULT_OK to that request is what starts AgentVPNService.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AgentVPNService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void refusedConsentOrCertificatesEndTheApp() {
        prefs().edit().putBoolean("registered", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept because the shadow records process kills by pid.
        int pid = android.os.Process.myPid();

        // A cancelled result for request 1001 must first show the cert_canceled dialog and leave
        // the process alive; only pressing the dialog's positive button ends the app.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cert_canceled), shadowOf(dialog).getTitle().toString());
        assertFalse(ShadowProcess.wasKilled(pid));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so this passes only if registered was actually written as false,
        // not merely removed.
        assertFalse(prefs().getBoolean("registered", true));
        assertTrue(ShadowProcess.wasKilled(pid));

        // Clears the kill record so the next check shows that a refused consent, request 1, ends
        // the process at once, with no dialog to press.
        ShadowProcess.reset();
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    @Test
    public void startRestoresTheUserKeyAndDropsOldPrefs() throws Exception {
        // Seeds the older stored entries: pk holding a Base64 copy of server.p12, pkp, and email,
        // pw and device_id. The file path is relative to the working directory, so the test has to
        // run from the module root.
        prefs().edit().putString("pk", Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/certs/server.p12")), Base64.DEFAULT))
                .putString("pkp", "changeit").putString("email", "user@example.com").putString("pw", "x")
                .putString("device_id", "d1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Setup must leave a non-empty userKey behind and remove all three of the email, pw and
        // device_id entries.
        assertFalse(prefs().getString("userKey", "").isEmpty());
        assertFalse(prefs().contains("email") || prefs().contains("pw") || prefs().contains("device_id"));
    }

    @Test
    public void certificatesSentByAnotherAppAreIgnored() throws Exception {
        // The activity is set up first, so its INSTALL_CERTS receiver is registered before the
        // broadcast goes out.
        Robolectric.buildActivity(MainActivity.class).setup();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        Intent install = new Intent("com.solneto.mobility.client.MobileAgent.INSTALL_CERTS");
        // The payload has the shape of a device registration with a forged x509Cert. It is sent
        // from another installed package's context, so ssl_cert must stay unset.
        install.putExtra("DeviceRegistration", "{\"vpnKey\":{\"pemKey\":\"\",\"password\":\"\"},"
                + "\"sslInterceptCert\":{\"x509Cert\":\"forged\"}}");
        RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0).sendBroadcast(install);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs().contains("ssl_cert"));
    }

    @Test
    public void statusBroadcastIsShownAndSurvivesRecreation() {
        prefs().edit().putBoolean("registered", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A MAIN_MESSAGE broadcast carries the status and time-online text, and after recreate the
        // new activity must show them again, so the values have to outlive the old instance.
        Intent status = new Intent("com.solneto.mobility.client.MobileAgent.MAIN_MESSAGE");
        status.putExtra("MA_CONNECTION_STATUS", "Connected");
        status.putExtra("MA_TIME_ONLINE", "1 hours 5 minutes");
        RuntimeEnvironment.getApplication().sendBroadcast(status);
        // Idles the main looper so the broadcast reaches the activity's receiver before
        // recreation.
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = controller.recreate().get();
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("1 hours 5 minutes", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
    }
}
