/*
 * Runs an Android VPN service on top of the strongSwan charon service. onStartCommand starts a
 * worker thread whose run waits for a connected network, after which runVpnLoop connects and then
 * acts on requests. Network changes (handle), screen off/on receivers, charon state callbacks
 * (onStateChanged) and onRevoke do not connect or disconnect the tunnel themselves; they set
 * volatile request flags and release the wakeSignal semaphore, and the loop performs connect,
 * disconnect or reconnect on its own thread. Background AsyncTasks probe a portal host over a
 * socket kept outside the tunnel to classify captive or IPSec-blocking networks, and updateStatus
 * turns the shared flags into a notification and a status broadcast. A logcat capture thread runs
 * from onCreate until onRevoke asks it to stop.
 */
package com.solneto.mobility.client.MobileAgent.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.solneto.mobility.client.MobileAgent.AppReceiver;
import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.IntentHandler;
import com.solneto.mobility.client.MobileAgent.activity.MainActivity;
import com.solneto.mobility.client.MobileAgent.util.DurationFormatter;
import com.solneto.mobility.client.MobileAgent.util.LogArchiver;
import com.solneto.mobility.client.MobileAgent.util.LogCaptureSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.strongswan.android.logic.CharonVpnService;

/**
 * Acts as its own Runnable for vpnThread, as the Handler.Callback for the handler made in
 * onStartCommand, and as the IntentHandler that onCreate registers with AppReceiver for network
 * changes.
 */
public class AgentVPNService extends CharonVpnService implements Handler.Callback, IntentHandler, Runnable {

    private static final String Tag = "AgentVpnService";

    /**
     * Result of one probe in checkPortal, or a marker of no result: handle sets UNKNOWN on every
     * network change, and checkPortalFromPrefs returns PORTAL_URL_UNAVAILABLE when no address is
     * stored. isCaptivePortal counts NOT_303 and REDIRECTED_ELSEWHERE as captive, while the
     * reachable state seen during a DPD timeout marks IPSec as blocked.
     */
    private enum PortalState {
        UNKNOWN,
        NOT_303,
        THREATPULSE_REACHABLE,
        REDIRECTED_ELSEWHERE,
        IO_EXCEPTION,
        NO_RESPONSE,
        PORTAL_URL_UNAVAILABLE
    }

    private Handler handler;
    private Thread vpnThread;
    private ParcelFileDescriptor vpnInterface;
    private Intent statusIntent;
    private NotificationManager notificationManager;
    private BroadcastReceiver restrictionsReceiver;
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver screenOffReceiver;
    private Timer screenOffTimer;
    private TimerTask screenOffTask;
    /**
     * Starts true, so onCreate registers the screen receivers unless a restriction turned the mode
     * off; applyRestrictions registers or unregisters them only when the value changes.
     */
    private boolean powerSaveMode = true;

    /**
     * Request flags that runVpnLoop checks in the order stop, suspend, refresh, reconnect.
     * disconnect clears suspendRequested, connect clears refreshRequested, the loop clears
     * reconnectRequested, and only onStartCommand clears stopRequested.
     */
    private volatile boolean stopRequested;
    private volatile boolean reconnectRequested = false;
    private volatile boolean refreshRequested = false;
    private volatile boolean suspendRequested = false;
    /**
     * Wakes runVpnLoop: each producer sets a request flag first and then releases one permit. It
     * starts with two permits, so the loop's first two tryAcquire calls return at once. Releases
     * can pile up, and each permit lets the loop act on at most one flag.
     */
    private final Semaphore wakeSignal = new Semaphore(2, false);

    /**
     * Shared between the worker thread, the thread that runs handle, AsyncTask pool threads and
     * timer threads; updateStatus picks its text from connected, ipsecBlocked and
     * networkUnavailable.
     */
    private volatile boolean connected = false;
    private volatile boolean charonInitialized = false;
    private volatile boolean screenOffPending = false;
    private volatile boolean ipsecBlocked = false;
    private volatile boolean networkUnavailable = false;
    private volatile boolean captiveNotificationShown = false;

    private boolean foreground;
    private String lastStatus;
    /**
     * Set only by applyRestrictions. When true, connect also establishes a tunnel that carries no
     * traffic, and updateStatus appends the fail-closed text while disconnected.
     */
    private volatile boolean failClosed = false;
    private Timer scheduler;
    private Thread logThread;
    private volatile boolean stopLogCapture = false;
    /**
     * A later network change within this window cancels the earlier pending task, so a burst of
     * changes is acted on once. Only a positive managed value replaces the default.
     */
    private volatile long networkChangeDelay = 1000;  // in milliseconds
    private TimerTask networkChangeTask;
    /**
     * Entries from the managed bypass restriction, trimmed; connect adds them after the built-in
     * resource list.
     */
    private String[] appBypassList = {};

    /**
     * Last probe result. handle resets it to UNKNOWN, so a DPD timeout on the new network leads to
     * a fresh probe.
     */
    private PortalState portalState = PortalState.UNKNOWN;
    /**
     * Reset on each connected state from charon; updateStatus measures time online from it.
     */
    private Date connectedSince = Calendar.getInstance().getTime();

    /*
    * IntentHandler interface method. Handles network changes
     */
    @Override
    public void handle(Context context, Intent intent) {
        // The network state is read now, when the change arrives, and the delayed task acts on
        // this snapshot instead of reading it again.
        final NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A new network invalidates what was learned about the old one, namely the portal result
        // and the IPSec-blocked mark.
        portalState = PortalState.UNKNOWN;
        ipsecBlocked = false;

        if (networkChangeTask != null) {  // if a network change is already pending, cancel it
            networkChangeTask.cancel();
            networkChangeTask = null;
        }
        // The Handler binds to the Looper of the thread that calls handle, so the work below runs
        // there rather than on the scheduler's timer thread.
        final Handler uiHandler = new Handler();
        networkChangeTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a connected network, a previous no-network state leads to a full
                        // reconnect; otherwise the tunnel is left alone and the portal probe and
                        // address refresh run in the background. Example: losing Wi-Fi and
                        // regaining it gives a suspend on the loss and a reconnect on the return.
                        if (networkInfo != null && networkInfo.isConnected()) {
                            if (networkUnavailable) {
                                networkUnavailable = false;
                                reconnectRequested = true;
                                wakeSignal.release();
                            } else {
                                NetworkPortalChecker checker =
                                        new NetworkPortalChecker();
                                checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        getApplicationContext());
                                PortalAddressResolver resolver =
                                        new PortalAddressResolver();
                                resolver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            // Only the first loss in a row requests a suspend; repeated
                            // disconnected events just keep the flags set.
                            if (!networkUnavailable) {
                                suspendRequested = true;
                                wakeSignal.release();
                            }
                            connected = false;
                            networkUnavailable = true;
                        }
                    }
                });
            }
        };
        // Runs once after networkChangeDelay ms, which is 1000 by default.
        scheduler.schedule(networkChangeTask, networkChangeDelay);
    }

    // This is an async task to see if phone is connected to a captive network,
    // and whether packets to the portal are allowed or not.
    private class NetworkPortalChecker extends AsyncTask<Context, Void, Void> {
        /**
         * Runs on a pool thread and probes only on a connected Wi-Fi or WiMAX network. It probes
         * if the tunnel is up, or if charon reported a DPD timeout before any probe on this
         * network. Each task instance is new, so the synchronized lock belongs to this run alone.
         */
        protected synchronized Void checkNetworkPortal(Context... params) {
            Context context = params[0];
            NetworkInfo networkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // will only do a check if we haven't determined a portal state yet, or while connected
            if (networkInfo != null) {
                if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX)
                        && networkInfo.isConnected()) {

                    // Example: after a DPD timeout with portalState UNKNOWN, the probe runs once
                    // and its result replaces UNKNOWN. A second timeout on the same network then
                    // probes again only if the tunnel is connected.
                    if ((vpnState == VPNState.DPD_TIMEDOUT && portalState == PortalState.UNKNOWN) || connected ) {
                        portalState = checkPortalFromPrefs();

                        boolean captive = isCaptivePortal(portalState);
                        // The portal answers over the plain socket while the IPSec peer stopped
                        // answering, so the network is taken to pass HTTP but block IPSec; the
                        // release makes the loop refresh the status without waiting up to 5
                        // seconds.
                        if (vpnState == VPNState.DPD_TIMEDOUT && portalState == PortalState.THREATPULSE_REACHABLE) {
                            ipsecBlocked = true;
                            wakeSignal.release();  // trigger the Service loop to push UI update
                        }
                        // A reconnect is requested only while the tunnel counts as connected; when
                        // disconnected, the new portalState or ipsecBlocked only changes the
                        // status text.
                        if (connected && (captive || ipsecBlocked)) {  // reconnect if this is a captive network or IPSec is blocked
                            reconnectRequested = true;
                            wakeSignal.release();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Context... params) {
            return checkNetworkPortal(params);
        }
    }

    /**
     * Keeps the stored portal address current. The fixed host name is resolved, and a new address
     * replaces the stored one only if a probe of it reports the portal reachable. Any exception,
     * including a failed lookup, leaves the stored value as it is. Runs from onCreate and after
     * each network change that keeps connectivity.
     */
    private class PortalAddressResolver extends AsyncTask<Void, Void, Void> {
        protected Void resolvePortalAddress(Void... params) {
            try {
                String hostname = "portal.vendor.example";
                String ip = InetAddress.getByName(hostname).getHostAddress();
                SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", MODE_PRIVATE);
                // An unchanged address skips the probe, which can hold a socket for up to two
                // 10-second timeouts.
                if (!ip.equals(prefs.getString("portalAddress", ""))) {
                    if (isPortalReachable(ip)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("portalAddress", ip);
                        edit.apply();
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return resolvePortalAddress(params);
        }
    }

    /**
     * Reads the managed configuration on each call, in onCreate and on every restrictions change.
     * A missing fail-closed key resets failClosed to false, while a missing bypass, delay or
     * power-save key keeps its previous value.
     */
    @TargetApi(21)
    private void applyRestrictions(RestrictionsManager restrictionsManager) {
        Bundle bundle = restrictionsManager.getApplicationRestrictions();
        if (bundle.containsKey("restrictions_pending") && bundle.getBoolean("restrictions_pending")) {
            Log.w(Tag, "Received restrictions_pending restriction with value of true.");
        }
        if (bundle.containsKey(getString(R.string.failClosedKey))) {
            failClosed = bundle.getBoolean(getString(R.string.failClosedKey));
            Log.i(Tag, "Setting failure mode to Fail Closed");
        } else {
            failClosed = false;
            Log.i(Tag, "Setting failure mode to Fail Open");
        }
        if (bundle.containsKey(getString(R.string.appBypassKey))) {
            String bypass = bundle.getString(getString(R.string.appBypassKey));
            if (bypass != null && !bypass.isEmpty()) {
                // Example: "a, b ,c" splits into three entries trimmed to a, b and c; an empty or
                // null value clears the list.
                appBypassList = bypass.split(",");
                for (int i = 0; i < appBypassList.length; i++) {
                    appBypassList[i] = appBypassList[i].trim();
                }
            } else {
                appBypassList = new String[0];
            }
        }
        if (bundle.containsKey(getString(R.string.networkChangeDelayKey))) {
            // getInt yields 0 when the value is not an int, so 0 is reported as a failed read; a
            // negative value is rejected and the old delay stays.
            int val = bundle.getInt(getString(R.string.networkChangeDelayKey));
            if (val > 0) {
                networkChangeDelay = val;
                Log.i(Tag, "Setting Network Change Delay to "+val+" ms");
            } else if (val < 0) {
                Log.e(Tag, "Invalid Network Change Delay setting: " + val + " ms");
            } else {
                Log.e(Tag, "Error retrieving Network Change Delay setting");
            }
        }
        if (bundle.containsKey(getString(R.string.powerSaveModeKey))) {
            boolean previousPowerSaveMode = powerSaveMode;
            // Comparing with the previous value keeps the receivers from being registered twice.
            // In onCreate this runs before powerSaveMode is checked, so a false value there
            // unregisters nothing and prevents the registration that follows.
            powerSaveMode = bundle.getBoolean(getString(R.string.powerSaveModeKey), true);
            if (powerSaveMode != previousPowerSaveMode) {
                if (powerSaveMode) {
                    registerScreenReceivers();
                } else {
                    unregisterScreenReceivers();
                }
            }
        }
    }

    /**
     * Uses notification id 1, the id passed to startForeground, so each call replaces the text of
     * the foreground notification; tapping it opens MainActivity.
     */
    private void showStatusNotification(String status) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_status);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(status);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(1, builder.build());
    }

    /*
    Calls strongSwan's deinitializeCharon() to tear down the connection
     */
    private synchronized void disconnect(boolean signalUI) {
        suspendRequested = false;
        connected = false;
        if (charonInitialized) {
            deinitializeCharon();
            charonInitialized = false;
        }
        if (signalUI) {
            statusIntent.putExtra("MA_TIME_ONLINE", getString(R.string.zero_minutes));
            statusIntent.putExtra("MA_CONNECTION_STATUS", getString(R.string.disconnected));
            sendBroadcast(statusIntent);
        }
    }

    /**
     * Captive means the probe got a non-redirect answer or a redirect to another host; IO errors,
     * no response and a missing address do not count.
     */
    private boolean isCaptivePortal(PortalState portalState) {
        return portalState == PortalState.NOT_303 || portalState == PortalState.REDIRECTED_ELSEWHERE;
    }

    /*
    * Registers the screen off and screen on receivers. If screen remains off for 5+ minutes, suspend the tunnel;
    * when the screen comes back on, reconnect it.
     */
    private void registerScreenReceivers() {
        // applyRestrictions calls this only when power-save mode turns on, and onCreate only when
        // it is on, so the fields hold the receivers currently registered.
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // schedule disconnect when due
                screenOffTimer = new Timer();
                // Each screen-off event creates a new Timer, and its task runs on that timer's
                // thread five minutes later. The task sets screenOffPending so that the next
                // screen-on knows a reconnect is needed.
                screenOffTask = new TimerTask() {
                    @Override
                    public void run() {
                        screenOffPending = true;
                        // trigger a suspend which is undone when the screen comes back on
                        suspendRequested = true;
                        wakeSignal.release();
                    }
                };
                screenOffTimer.schedule(screenOffTask, 300000); // 300000 ms = 5 min
            }
        };
        registerReceiver(screenOffReceiver, screenOffFilter);

        // register to catch the screen back on to undo the disconnect
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the five minutes passed, the suspended tunnel comes back through
                // refreshRequested, which makes the loop call connect without a disconnect first;
                // otherwise the pending timer is cancelled before it touches the tunnel.
                if (screenOffPending) {
                    // trigger tunnel reconnect
                    refreshRequested = true;
                    wakeSignal.release();
                    screenOffPending = false;
                } else {
                    screenOffTimer.cancel();
                }
            }
        };
        registerReceiver(screenOnReceiver, screenOnFilter);
    }

    /**
     * The null checks let this run when nothing is registered, as in onDestroy after power-save
     * mode was turned off.
     */
    private void unregisterScreenReceivers() {
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /*
    Returns true if the given ip address redirects to the portal.
         */
    private boolean isPortalReachable(String ip) {
        // Probes the given address directly; true only when the reply is a 302 whose Location host
        // is the portal host.
        return checkPortal(ip) == PortalState.THREATPULSE_REACHABLE;
    }

    /**
     * Can return null when no network is active; run treats null like a disconnected network.
     */
    private NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    // probes the given ip address on port 80 and classifies the response.
    private PortalState checkPortal(String ip) {
        BufferedReader in;
        PortalState result;
        // Plain HTTP written by hand, so the request goes to the given address while the Host
        // header names the portal host.
        InetSocketAddress sockaddr = new InetSocketAddress(ip, 80);
        Socket s = null;
        try {
            s = SocketChannel.open().socket();
            // protect keeps this socket's traffic out of the VPN, so the probe sees the physical
            // network even while the tunnel or the fail-closed interface is up.
            protect(s);
            // The connect and each read give up after 10 seconds, raising an IOException that
            // yields IO_EXCEPTION.
            s.setSoTimeout(10000);
            s.connect(sockaddr, 10000);
            String nl = "\r\n";
            PrintWriter out = new PrintWriter(s.getOutputStream());
            out.print("GET /staticcheck.jsp HTTP/1.1"+nl);
            out.print("Host: portal.vendor.example"+nl);
            out.print("Accept: text/plain"+nl);
            out.print("User-Agent: VendorMobileAgent"+nl);
            out.print(nl);
            out.flush();
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Only that exact 302 status line counts as a redirect; any other line, including a
            // 301, a 303 or an HTTP/1.0 302, yields NOT_303.
            String firstLine = in.readLine();
            if (firstLine == null) {
                result = PortalState.NO_RESPONSE;
                s.close();
            } else if (firstLine.equals("HTTP/1.1 302 Moved Temporarily")) {
                // a redirect; check whether it points to the portal
                result = PortalState.REDIRECTED_ELSEWHERE;  // for safety, treat as captive
                String line;
                // Reads header and body lines until a Location line names the portal host; all
                // other lines are ignored.
                while((line = in.readLine()) != null) {
                    if (line.startsWith("Location:")) {
                        String url = line.substring(line.indexOf(":")+2);
                        Uri uri = Uri.parse(url);
                        String host = uri.getHost();
                        if ("portal.vendor.example".equals(host)) {
                            // the portal is reachable
                            result = PortalState.THREATPULSE_REACHABLE;
                            break;
                        }
                    }
                }
                s.close();
            } else {  // not a redirect
                result = PortalState.NOT_303;
                s.close();
            }
        } catch(IOException e) {
            // Any I/O failure, including a refused connection or a timeout, yields IO_EXCEPTION,
            // which is neither captive nor reachable.
            result = PortalState.IO_EXCEPTION;
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /*
    Connects, then handles wake signals and updates the status until a stop is requested or the
    thread is interrupted.
     */
    private void runVpnLoop() {
        // Returns only after a stop is requested or an interrupt.
        connect();
        boolean signalUI = false;
        while (true) {
            try {
                // Waits up to 5 seconds for a permit, so updateStatus runs at least every 5
                // seconds and right after each signal. One request is handled per permit, in the
                // order stop, suspend, refresh, reconnect; a lower flag waits for a later permit.
                if (wakeSignal.tryAcquire(5L, TimeUnit.SECONDS)) {
                    if (stopRequested) {
                        signalUI = true;
                        break;
                    } else if (suspendRequested) {
                        // A suspend keeps charon down while the loop keeps running, until a
                        // refresh or reconnect calls connect again.
                        disconnect(true);
                    } else if (refreshRequested) {
                        connect();
                    } else if (reconnectRequested) {
                        // The flag is cleared before acting, so a request that arrives during the
                        // reconnect is kept for the next permit.
                        reconnectRequested = false;
                        disconnect(false);  // do not signal the UI
                        connect();
                    }
                }
                updateStatus();
            } catch (InterruptedException e) {
                // An interrupt from onStartCommand or onDestroy ends the loop like a stop, and is
                // kept so that run ends too.
                Thread.currentThread().interrupt();
                signalUI = true;
                break;
            }
        }
        // Both exits set signalUI, so the activity always hears of the final disconnect.
        disconnect(signalUI);
    }

    /*
    Initializes charon if needed and initiates the connection.
     */
    private synchronized void connect() {
        // Clearing it here covers every path into connect, including the first call and each
        // reconnect.
        refreshRequested = false;

        String strongswanServer = "vpn.vendor.example";
        // sets up builder adapter (for tunnel) and initializes charon daemon for vpn connections
        CharonVpnService.BuilderAdapter builderAdapter = new CharonVpnService.BuilderAdapter("Vendor");
        // Bypasses are added only on API 21 and later: first the built-in list from resources,
        // then the managed appBypassList.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // API level 21
            builderAdapter.addApplicationBypasses(getResources().getStringArray(R.array.app_bypass_list));
            builderAdapter.addApplicationBypasses(appBypassList);
        }
        String logFile = getFilesDir().getAbsolutePath() + File.separator + "charon.log";
        // initializeCharon runs on the first connect and on the first connect after each
        // disconnect; any other connect only calls initiate.
        if (!charonInitialized) {
            charonInitialized = true;  // set before initializing, instead of after
            initializeCharon(builderAdapter, logFile, false);
        }

        // username and password are omitted
        initiate("ikev2-cert", strongswanServer, null, null);

        // If fail-closed, create a tunnel that doesn't forward data to create the 'lockdown' effect in case the real one is shut down.
        if (failClosed) {
            // A single host address and the default route make this interface take all IPv4
            // traffic. The descriptor is kept only to hold the lockdown, and run closes it when it
            // ends.
            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("Vendor");
            builder.addAddress("10.1.1.1", 32);
            builder.addRoute("0.0.0.0", 0);
            ParcelFileDescriptor oldInterface = vpnInterface;
            vpnInterface = builder.establish();
            // the new interface holds the lockdown, so the one from an earlier connect is closed
            try {
                if (oldInterface != null) {
                    oldInterface.close();
                }
            } catch (IOException ignored) {
            }
        }
        // show the sign-in notification if the connection timed out and IPSec isn't known to be blocked
        if (vpnState == VPNState.DPD_TIMEDOUT && !ipsecBlocked) {
            showCaptiveNotification();
        }
    }

    /**
     * Runs on the worker thread after every wait in runVpnLoop. The text follows a precedence:
     * connected, then a captive result, then IPSec blocked, then no network, else connecting. The
     * sign-in notification is cleared in each branch except captive and connecting.
     */
    private void updateStatus() {
        DurationFormatter formatter = new DurationFormatter(getString(R.string.hours), getString(R.string.minutes));

        String status = getString(R.string.connecting);
        if (connected) {
            status = getString(R.string.connected);
            if (captiveNotificationShown) {
                clearCaptiveNotification();
            }

        } else if (isCaptivePortal(portalState)) {
            status = getString(R.string.disconnected_captive_network);

        } else if (ipsecBlocked) {
            status = getString(R.string.disconnected_ipsec_blocked);
            if (captiveNotificationShown) {
                clearCaptiveNotification();
            }

        } else if (networkUnavailable) {
            status = getString(R.string.disconnected_network_unavailable);
            if (captiveNotificationShown) {
                clearCaptiveNotification();
            }

        } // else unhandled status, so just say it's "connecting"

        // indicate if state is fail-closed
        if (!connected && failClosed) {
            // Example: disconnected with no network and failClosed set gives the no-network text,
            // then " - " and the fail-closed text.
            status += " - " + getString(R.string.fail_closed);
        }

        // update system notification
        if (lastStatus == null || !lastStatus.equals(status)) {
            lastStatus = status;
            showStatusNotification(lastStatus);
        }

        // update main activity
        statusIntent.putExtra("MA_CONNECTION_STATUS", status);
        String timeOnline = getString(R.string.zero_minutes);
        if (connected) {
            // Measured from the last connected state; while disconnected the zero-minutes text is
            // sent.
            timeOnline = formatter.format(connectedSince, Calendar.getInstance().getTime());
        }
        statusIntent.putExtra("MA_TIME_ONLINE", timeOnline);
        sendBroadcast(statusIntent);
    }

    private void showCaptiveNotification() {

        // Uses id 2, apart from the status notification's id 1, so both can show together;
        // auto-cancel removes it after a tap, and captiveNotificationShown lets updateStatus
        // cancel it when the state changes.
        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_action_network_wifi)
                .setContentTitle("Sign into Wi-Fi network")
                .setTicker("Sign into Wi-Fi network");
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse("http://www.vendor.example"));
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(intent);
        notificationManager.notify(2, builder.build());
        captiveNotificationShown = true;
    }

    /**
     Checks the portal address stored in shared prefs.
     */
    private PortalState checkPortalFromPrefs() {
        // An empty stored value means PortalAddressResolver has not stored an address that reached
        // the portal, so no probe is made.
        SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", MODE_PRIVATE);
        String portalAddress = prefs.getString("portalAddress", "");
        if (!portalAddress.equals("")) {
            return checkPortal(portalAddress);
        }
        return PortalState.PORTAL_URL_UNAVAILABLE;
    }

    private void clearCaptiveNotification () {
        notificationManager.cancel(2);
        captiveNotificationShown = false;
    }

    /**
     * LogCaptureSetup.setup runs on the calling thread before the capture thread starts. The
     * thread streams logcat output line by line into a LogArchiver under the app's files
     * directory, and captures nothing if open returns null. stopLogCapture is checked only between
     * reads, so capture ends after the next line arrives.
     */
    private void startLogCapture() {
        LogCaptureSetup.setup();
        final Context appContext = getApplicationContext();
        logThread = new Thread(new Runnable() {

            @Override
            public void run() {
                LogArchiver archiver = LogArchiver.open(appContext.getFilesDir());
                if (archiver != null) {
                    try {
                        Process process = Runtime.getRuntime().exec("logcat -v threadtime *:V");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        String line;
                        while (!stopLogCapture) {
                            while (!stopLogCapture && (line = bufferedReader.readLine()) != null) {
                                // write each line to the log archiver as it comes in
                                archiver.write(line);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(Tag, "Log Capture Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                stopLogCapture = false;  // reset in case log capture is resumed
            }
        });
        logThread.start();  // start log capture
    }

    /*
    Handles state changes reported by the charon service.
     */
    public void onStateChanged(int newstate) {
        // Auth errors become reconnect requests. A DPD timeout starts a portal probe instead, and
        // the probe decides between captive, IPSec-blocked or no action. A lookup error only marks
        // the network unavailable, so handle requests a reconnect at the next connected network
        // change.
        switch (newstate) {
            case 3:  // auth error
                Log.d("BCMA", "Received auth error. Will try again.");
                reconnectRequested = true;
                wakeSignal.release();
                break;
            case 4:  // peer auth error
                Log.d("BCMA", "Received peer auth error. Will try again.");
                reconnectRequested = true;
                wakeSignal.release();
                break;
            case 2:  // child SA down
                Log.d(Tag, "Received STATE_CHILD_SA_DOWN");
                break;
            case 8:  // DPD timeout
                Log.d(Tag, "Received STATE_DPD_TIMEOUT");
                NetworkPortalChecker checker =
                        new NetworkPortalChecker();
                checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        getApplicationContext());
                break;
            case 1:  // connected
                Log.d(Tag, "VPN connected");
                connectedSince = Calendar.getInstance().getTime();
                connected = true;
                ipsecBlocked = false;  // any active connection implies IPSec is not blocked
                // Waking the loop here makes the connected status appear without waiting up to 5
                // seconds.
                wakeSignal.release();
                break;
            case 7:  // generic error
                Log.d(Tag, "Received STATE_GENERIC_ERROR");
                break;
            case 6:  // unreachable error
                Log.d(Tag, "Received STATE_UNREACHABLE_ERROR");
                break;
            case 5:  // lookup error
                Log.i(Tag, "Lookup error. Will reconnect when network is available.");
                networkUnavailable = true;
                break;
            default:
                Log.d(Tag, "Received unhandled error ("+newstate+")");
                break;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        return true;
    }

    @Override
    public void onCreate() {
        // Timers and notificationManager are created before anything can use them. Restrictions
        // are applied before powerSaveMode is checked, so a managed value decides whether the
        // screen receivers are registered.
        super.onCreate();
        scheduler = new Timer();
        screenOffTimer = new Timer();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // API level 21
            final RestrictionsManager restrictionsManager =
                    (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);

            applyRestrictions(restrictionsManager);

            IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            restrictionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any restrictions change re-reads the values and then stops the tunnel
                    // through onRevoke, which reopens MainActivity; a later start connects with
                    // the new values.
                    applyRestrictions(restrictionsManager);
                    onRevoke();
                }
            };
            registerReceiver(restrictionsReceiver, restrictionsFilter);
        }

        if (powerSaveMode) {
            registerScreenReceivers();
        }

        // From here on, intents that AppReceiver receives reach handle on this service.
        AppReceiver.setIntentHandler(this);
        statusIntent = new Intent();
        statusIntent.setAction("com.solneto.mobility.client.MobileAgent.MAIN_MESSAGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        foreground = false;

        setSolnetoServiceHandle(this);
        // An early address refresh, so the first probe after a DPD timeout has an address to try.
        PortalAddressResolver resolver = new PortalAddressResolver();
        resolver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        startLogCapture();
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterReceiver(restrictionsReceiver);
        }
        unregisterScreenReceivers();
        screenOffTimer.cancel();
        if (vpnThread != null) {
            vpnThread.interrupt();
        }
        if (foreground) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        if (logThread != null && logThread.isAlive()) {
            stopLogCapture = true;  // signal intent to stop log capture without waiting around on it
        }
        stopRequested = true;
        wakeSignal.release();

        // relaunch MainActivity with the FLAG_ACTIVITY_NEW_TASK option
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopRequested = false;
        super.onStartCommand(intent, flags, startId);
        if (handler == null) {
            handler = new Handler(this);
        }

        if (vpnThread != null) {
            vpnThread.interrupt();
        }

        vpnThread = new Thread(this,"MobileAgentVpnThread");
        vpnThread.start();
        foreground = true;

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_status);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.connecting));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Id 1 is shared with showStatusNotification, which later rewrites this foreground
        // notification's text.
        startForeground(1, builder.build());
        return START_STICKY;
    }

    @Override
    public synchronized void run() {
        try {
            while (!stopRequested && !Thread.currentThread().isInterrupted()) {
                // Without a connected network, the thread retries every 3 seconds; runVpnLoop
                // returns only on a stop or an interrupt.
                NetworkInfo networkInfo = getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    statusIntent.putExtra("MA_CONNECTION_STATUS", getString(R.string.connecting));
                    runVpnLoop();  // start up and monitor vpn connection for changes
                } else {
                    statusIntent.putExtra("MA_CONNECTION_STATUS", getString(R.string.disconnected_network_unavailable));
                    statusIntent.putExtra("MA_TIME_ONLINE", getString(R.string.zero_minutes));
                }
                sendBroadcast(statusIntent);
                pause(3000);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (vpnInterface != null) {
                    vpnInterface.close();
                }
            } catch (Exception ignored) {
            }
            vpnInterface = null;
            handler.sendEmptyMessage(R.string.disconnected);
        }
        // An interrupted thread was replaced by a new start or ended by onDestroy; the service
        // stays for the new thread.
        if (!Thread.currentThread().isInterrupted()) {
            stopSelf();
        }
    }

    /**
     * Called by run between network checks with 3000 ms.
     */
    private void pause(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            // kept for run's loop, which ends on it
            Thread.currentThread().interrupt();
        }
    }
}
