/*
 * Exercises the registration dialog end to end against a local RegistrationServer. Valid
 * credentials store the certificates and keys and lead on to the VPN consent, while invalid
 * fields, a wrong password, a stopped server and Cancel each leave the device unregistered or end
 * the app. openForm starts the server and a fresh MainActivity before every test; with no
 * registered flag the activity shows the form as its first fragment, and stopServer shuts the
 * server afterwards. Requests complete off the main thread, so results are awaited through Await,
 * which keeps the main looper running while it polls.
 */
package com.solneto.mobility.client.MobileAgent.activity;

import static com.solneto.mobility.client.MobileAgent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.widget.EditText;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.service.AgentVPNService;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Per-test state set up in openForm; form is the dialog fragment that the tests type into and
     * click.
     */
    private RegistrationServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DialogFragment form;

    @Before
    public void openForm() throws Exception {
        server = RegistrationServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        form = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fills both fields and clicks the given button, so the same helper serves Register and
     * Cancel; empty strings exercise the blank-field case.
     */
    private void submit(String email, String password, int button) {
        ((EditText) form.getDialog().findViewById(R.id.editEmail)).setText(email);
        ((EditText) form.getDialog().findViewById(R.id.editPassword)).setText(password);
        // The click goes through the dialog's own view, the same path the user's touch takes.
        form.getDialog().findViewById(button).performClick();
    }


    /**
     * Reads MobileAgentPrefs through the activity's context; the file is shared by the
     * application, so it still works after a recreate.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Waits for an alert whose title matches the given string resource, checks its message when
     * one is given, then asserts that the failure kept the form open and left the device
     * unregistered. String.valueOf turns a missing title into the text "null", so the poll keeps
     * comparing instead of throwing.
     */
    private void assertErrorDialog(int title, String message) throws InterruptedException {
        await(() -> activity.getString(title).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (message != null) {
            assertEquals(message, shadowOf(dialog).getMessage().toString());
        }
        assertTrue(form.getDialog().isShowing());
        // Defaults to false, so a missing key counts as unregistered.
        assertFalse(prefs().getBoolean("registered", false));
    }

    @Test
    public void registerInstallsCertificatesThenStartsTheService() throws Exception {
        submit("user@example.com", "Secret123", R.id.btnRegister);
        // Waits until cc is stored, then expects every other result of a successful registration
        // to be in place too.
        await(() -> prefs().contains("cc"));

        assertTrue(prefs().getBoolean("registered", false));
        // getDialog is null once the fragment has been dismissed, so this shows the form closed
        // after success.
        assertNull(form.getDialog());
        // Each of pk, pkp, userKey and ssl_cert must be stored non-empty; passing the key as the
        // message names the one that failed.
        for (String key : new String[] {"pk", "pkp", "userKey", "ssl_cert"}) {
            assertNotEquals(key, "", prefs().getString(key, ""));
        }
        // userCert must decode from Base64 into an X.509 certificate whose subject carries
        // OU=MobileDevices.
        X509Certificate userCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(prefs().getString("userCert", ""), Base64.DEFAULT)));
        assertTrue(userCert.getSubjectDN().toString().contains("OU=MobileDevices"));

        // Success goes on to the VPN consent request with code 1, and accepting it starts
        // AgentVPNService, just as a registered start does.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AgentVPNService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void rotationDuringTheRequestStillInstallsCertificates() {
        submit("user@example.com", "Secret123", R.id.btnRegister);
        // Recreating the activity while the request is in flight must not lose its result: the
        // certificates are still stored and the flag is still set.
        controller.recreate();
        await(() -> prefs().contains("cc"));
        assertTrue(prefs().getBoolean("registered", false));
    }

    @Test
    public void invalidFieldsShowErrorsAndSendNothing() {
        // Both fields fail validation: each EditText shows its own error, and the server counts
        // zero requests, so validation runs before any network call.
        submit("not-an-email", "", R.id.btnRegister);

        EditText email = (EditText) form.getDialog().findViewById(R.id.editEmail);
        EditText password = (EditText) form.getDialog().findViewById(R.id.editPassword);
        assertEquals(activity.getString(R.string.invalid_email), email.getError().toString());
        assertEquals(activity.getString(R.string.invalid_password), password.getError().toString());
        assertEquals(0, server.requests.get());
    }

    @Test
    public void wrongPasswordShowsCheckCredentials() throws Exception {
        // A rejected password reaches the server exactly once and shows auth_failed with
        // check_credentials as the message.
        submit("user@example.com", "wrong", R.id.btnRegister);
        assertErrorDialog(R.string.auth_failed, activity.getString(R.string.check_credentials));
        assertEquals(1, server.requests.get());
    }

    @Test
    public void serverDownShowsRegistrationFailed() throws Exception {
        // Stopping the server before submitting makes the request fail; null skips the message
        // check, so only the registration_failed title is compared.
        server.stop();
        submit("user@example.com", "Secret123", R.id.btnRegister);
        assertErrorDialog(R.string.registration_failed, null);
    }

    @Test
    public void cancelEndsTheApp() {
        // Cancel ends the process even with both fields empty, so validation never blocks it.
        submit("", "", R.id.btnCancel);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
