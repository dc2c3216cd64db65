/*
 * Runs AgentVPNService under Robolectric against a local PortalServer and drives it with
 * connectivity broadcasts, charon state changes, screen on and off, managed restrictions, repeated
 * starts, revocation and log capture. Status is read as MainActivity reads it, from MAIN_MESSAGE
 * broadcasts collected into statuses, while internal fields are read by reflection. Two shadows
 * supply a working VpnService.Builder and a record of every notification id posted. start resets
 * the shared portal flags and the notification record, so each test begins connected on Wi-Fi;
 * stop revokes any running VPN thread before it destroys the service.
 */
package com.solneto.mobility.client.MobileAgent.service;

import static com.solneto.mobility.client.MobileAgent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.TextView;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.activity.DiagnosticsActivity;
import com.solneto.mobility.client.MobileAgent.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.logic.CharonVpnService;

import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AgentVPNServiceTest.ShadowVpnServiceBuilder.class,
        AgentVPNServiceTest.RecordingNotificationManager.class})
public class AgentVPNServiceTest {

    /** Gives the host the VpnService.Builder parts it lacks, for the fail-closed interface. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnServiceBuilder {
        /**
         * The builder being shadowed; each string overload resolves its address and forwards to
         * the real InetAddress overload.
         */
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws UnknownHostException {
            return real.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws UnknownHostException {
            return real.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Each call opens a new temp file read-write, so code that reads, writes or closes the
            // interface gets a real descriptor.
            return ParcelFileDescriptor.open(File.createTempFile("tun", ".bin"), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Remembers every notification id posted, so that one shown and cleared again is seen. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * A concurrent set, so the test thread can poll it while notifications are posted; an id
         * stays here after its notification is cancelled.
         */
        static final Set<Integer> posted = ConcurrentHashMap.newKeySet();

        @Implementation
        @Override
        protected void notify(int id, Notification notification) {
            // Records the id before delegating, so it is kept even if the notification is
            // cancelled right after.
            posted.add(id);
            super.notify(id, notification);
        }
    }

    // One portal server for the whole class, started in startPortal and stopped in stopPortal. Its
    // captive and location fields carry over between tests, which is why start resets them.
    private static PortalServer portal;

    private final Application app = RuntimeEnvironment.getApplication();
    // Copy-on-write, because the receiver appends while the test thread polls lastStatus.
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private ServiceController<AgentVPNService> controller;
    private AgentVPNService service;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalServer.start();
    }

    @AfterClass
    public static void stopPortal() throws Exception {
        portal.stop();
    }

    // The order matters: restrictions, the Wi-Fi network and the status receiver are all in place
    // before create, so the service reads them at startup and no early status is missed. The start
    // command uses id 1, and the method returns only once connected has been reported.
    private void start(Bundle restrictions, Intent intent) {
        RecordingNotificationManager.posted.clear();
        portal.captive = false;
        portal.location = null;
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent status) {
                statuses.add(status.getStringExtra("MA_CONNECTION_STATUS"));
            }
        }, new IntentFilter("com.solneto.mobility.client.MobileAgent.MAIN_MESSAGE"));
        controller = Robolectric.buildService(AgentVPNService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        awaitStatus(R.string.connected);
    }

    // The default start: empty restrictions and no Intent.
    private void start() {
        start(new Bundle(), null);
    }

    @After
    public void stop() throws Exception {
        // Revokes only if the VPN thread is still running and waits for it to end, so no thread
        // outlives its test; controller is null when a test has already destroyed the service.
        Thread vpnThread = ReflectionHelpers.getField(service, "vpnThread");
        if (vpnThread.isAlive()) {
            service.onRevoke();
            awaitStopped();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    // Idles the main looper, joins the VPN thread for up to 15 seconds and asserts it ended, then
    // idles again so work posted during shutdown, such as the final status broadcast, is
    // delivered.
    private void awaitStopped() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread vpnThread = ReflectionHelpers.getField(service, "vpnThread");
        vpnThread.join(15000);
        assertFalse(vpnThread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A null type means no active network; any other value becomes a connected NetworkInfo of that
    // ConnectivityManager type.
    private void setNetwork(Integer type) {
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    // The new network is set before CONNECTIVITY_ACTION is sent, so the service sees it when it
    // handles the broadcast.
    private void changeNetwork(Integer type) {
        setNetwork(type);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    // Returns an empty string before any status has arrived, so awaitStatus compares text instead
    // of failing on an empty list.
    private String lastStatus() {
        return statuses.isEmpty() ? "" : statuses.get(statuses.size() - 1);
    }

    private void awaitStatus(int status) {
        String text = app.getString(status);
        await(() -> lastStatus().equals(text));
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // builderAdapter is null while the tunnel is down and is a new object after each reconnect,
    // which is how awaitReconnect tells reconnects apart.
    private Object adapter() {
        return ReflectionHelpers.getField(service, "builderAdapter");
    }

    // Counts as a reconnect only when a non-null adapter differs from the old one and connected is
    // true, so the connection that was already up can't satisfy the wait.
    private void awaitReconnect(Object oldAdapter) {
        await(() -> adapter() != null && adapter() != oldAdapter
                && Boolean.TRUE.equals(ReflectionHelpers.getField(service, "connected")));
    }

    private String portalAddress() {
        return app.getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE).getString("portalAddress", "");
    }

    // Sends SCREEN_OFF, idles so the service schedules screenOffTask, then cancels the timer's
    // copy and runs the task directly. This skips the delay, and the cancel keeps the task from
    // running a second time later.
    private void screenOffFiveMinutes() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        TimerTask task = ReflectionHelpers.getField(service, "screenOffTask");
        task.cancel();
        task.run();
    }

    // Scans the application's registered receivers for a filter with the given action, which shows
    // whether the service is listening for it.
    private static boolean registered(String action) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    // Follows the real launch path: MainActivity gets consent, the service starts with the Intent
    // the activity sent, the foreground notification first reads connecting, and the activity's
    // views later show connected and zero_minutes online.
    @Test
    public void startedFromMainActivityConnectsAndShowsStatus() {
        app.getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE).edit().putBoolean("registered", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        start(new Bundle(), shadowOf(app).getNextStartedService());

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.connecting), foreground.extras.getString(Notification.EXTRA_TEXT));
        TextView status = activity.findViewById(R.id.tvStatus);
        await(() -> app.getString(R.string.connected).equals(status.getText().toString()));
        assertEquals(app.getString(R.string.zero_minutes), ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void charonStatesLeadToReconnectOrPortalCheck() {
        start();
        // Waits for the first portal probe to finish, so the state changes that follow don't race
        // with it.
        await(() -> portalAddress().equals("127.0.0.1"));

        Object adapter = adapter();
        service.onStateChanged(3);  // auth error
        awaitReconnect(adapter);

        adapter = adapter();
        service.onStateChanged(5);  // lookup error: the next live network reconnects instead of probing
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        awaitReconnect(adapter);

        // With vpnState at DPD_TIMEDOUT, state 8 leads to a portal check, which must find the
        // portal reachable.
        service.vpnState = CharonVpnService.VPNState.DPD_TIMEDOUT;
        service.onStateChanged(8);
        // The Object cast sends the field through String.valueOf(Object), which turns an enum or
        // null value into text that can be compared while polling.
        await(() -> "THREATPULSE_REACHABLE".equals(String.valueOf((Object) ReflectionHelpers.getField(service, "portalState"))));

        portal.location = "/portal.jsp";  // a relative redirect
        // Another Wi-Fi change runs the check again, and a relative Location header must be
        // classed REDIRECTED_ELSEWHERE.
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        await(() -> "REDIRECTED_ELSEWHERE".equals(String.valueOf((Object) ReflectionHelpers.getField(service, "portalState"))));
    }

    @Test
    public void aNewStartReplacesTheRunningVpnThread() throws Exception {
        start();
        Thread first = ReflectionHelpers.getField(service, "vpnThread");
        Object adapter = adapter();
        // A second start command, with id 2, must end the first VPN thread and build a new
        // connection, and the service must not stop itself in between.
        controller.startCommand(0, 2);
        first.join(15000);
        assertFalse(first.isAlive());
        awaitReconnect(adapter);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void networkChangesSuspendReconnectOrRefreshThePortal() {
        start();
        await(() -> portalAddress().equals("127.0.0.1"));

        // Losing the network reports disconnected_network_unavailable, and notification 1 must
        // show that same text.
        changeNetwork(null);
        awaitStatus(R.string.disconnected_network_unavailable);
        assertEquals(lastStatus(), notificationManager().getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        changeNetwork(ConnectivityManager.TYPE_WIFI);
        awaitStatus(R.string.connected);

        // With portalAddress removed, switching to mobile data must run a fresh probe, which
        // stores the address again.
        app.getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE).edit().remove("portalAddress").commit();
        changeNetwork(ConnectivityManager.TYPE_MOBILE);
        await(() -> portalAddress().equals("127.0.0.1"));
    }

    @Test
    public void captivePortalAndBlockedIpsecAreReported() throws Exception {
        start();
        await(() -> portalAddress().equals("127.0.0.1"));

        // With the portal captive, a Wi-Fi change still reconnects, and the captive status is
        // awaited only after the screen-off task has run.
        portal.captive = true;
        Object adapter = adapter();
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        awaitReconnect(adapter);
        screenOffFiveMinutes();
        awaitStatus(R.string.disconnected_captive_network);

        portal.captive = false;
        // With the portal open again but vpnState at DPD_TIMEDOUT, the next network change reports
        // disconnected_ipsec_blocked.
        service.vpnState = CharonVpnService.VPNState.DPD_TIMEDOUT;
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        awaitStatus(R.string.disconnected_ipsec_blocked);

        portal.captive = true;
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        awaitStatus(R.string.disconnected_captive_network);
        // Id 2 is not posted while the screen is off. After SCREEN_ON it must be posted, and then
        // it must be gone once connected, which only the recording shadow can show.
        assertFalse(RecordingNotificationManager.posted.contains(2));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits without Await, because Await would idle the main looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (!RecordingNotificationManager.posted.contains(2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);  // the main looper waits, so charon's report that connects is held back
        }
        assertTrue(RecordingNotificationManager.posted.contains(2));
        awaitStatus(R.string.connected);
        assertNull(notificationManager().getNotification(2));
    }

    @Test
    public void managedRestrictionsAreAppliedAndReapplied() throws Exception {
        // appBypass is a comma list whose trimmed items follow com.android.vending in the bypass
        // list. powerSaveMode false leaves no SCREEN_OFF receiver, and failClosed adds the
        // fail_closed suffix, joined with " - ", to the lost-network status.
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("failClosed", true);
        restrictions.putString("appBypass", "a, b");
        restrictions.putInt("networkChangeDelay", 50);
        restrictions.putBoolean("powerSaveMode", false);
        start(restrictions, null);

        // With failClosed set, the service holds a vpnInterface open from the shadow's establish.
        assertNotNull(ReflectionHelpers.getField(service, "vpnInterface"));
        assertEquals(Arrays.asList("com.android.vending", "a", "b"),
                ReflectionHelpers.getField(adapter(), "applicationBypasses"));
        assertEquals(50L, (long) ReflectionHelpers.getField(service, "networkChangeDelay"));
        assertFalse(registered(Intent.ACTION_SCREEN_OFF));
        changeNetwork(null);
        await(() -> lastStatus().equals(app.getString(R.string.disconnected_network_unavailable)
                + " - " + app.getString(R.string.fail_closed)));

        // Clearing the restrictions and broadcasting the change must restore the defaults: the VPN
        // thread ends, failClosed is false and vpnInterface is released.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        awaitStopped();
        assertFalse((boolean) ReflectionHelpers.getField(service, "failClosed"));
        assertNull(ReflectionHelpers.getField(service, "vpnInterface"));
    }

    @Test
    public void screenOffSuspendsAndScreenOnReconnects() {
        start();
        // With default restrictions, a SCREEN_OFF receiver is registered.
        assertTrue(registered(Intent.ACTION_SCREEN_OFF));

        // The screen-off task tears the tunnel down, clearing the adapter and setting connected to
        // false, and SCREEN_ON brings the connection back.
        screenOffFiveMinutes();
        await(() -> adapter() == null);
        assertFalse((boolean) ReflectionHelpers.getField(service, "connected"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitStatus(R.string.connected);
    }

    @Test
    public void revokeTearsDownAndRelaunchesMainActivity() throws Exception {
        start();

        // Revoke ends the VPN thread, reports disconnected, clears the adapter and starts
        // MainActivity.
        service.onRevoke();
        awaitStopped();
        assertEquals(app.getString(R.string.disconnected), lastStatus());
        assertNull(adapter());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Nulling controller keeps stop from destroying the service twice; after destroy, no
        // restrictions receiver may remain.
        controller.destroy();
        controller = null;
        assertFalse(registered(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    @Test
    public void capturedLogIsArchivedEmailedAndStoppedOnRevoke() throws Exception {
        // The running service captures the device log into device.log in its files directory, and
        // a line logged after start must show up there.
        start();
        Log.i("CaptureTest", "captured line");
        File log = new File(service.getFilesDir(), "device.log");
        await(() -> log.exists() && read(log).contains("captured line"));

        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        // Email builds the archive from the capture and starts an Intent wrapping an ACTION_SEND
        // in EXTRA_INTENT; the Uri path in its stream extra points to the ZIP, whose first entry
        // must hold the captured line.
        diagnostics.findViewById(R.id.btnEmail).performClick();
        await(() -> shadowOf(diagnostics).peekNextStartedActivity() != null);
        Intent send = shadowOf(diagnostics).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Diagnostic Logs - "));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Attached are the Diagnostics Logs"));
        try (ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            ZipEntry entry = zip.entries().nextElement();
            assertTrue(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).contains("captured line"));
        }

        // After revoke the log capture thread must also end; a line is logged first, so the
        // capture has new output to read before the join.
        service.onRevoke();
        awaitStopped();
        Log.i("CaptureTest", "line after the revoke");
        Thread logThread = ReflectionHelpers.getField(service, "logThread");
        logThread.join(15000);
        assertFalse(logThread.isAlive());
    }

    // Reads the whole file as UTF-8 and wraps IOException in an unchecked exception, so the read
    // can be used inside an Await lambda.
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
