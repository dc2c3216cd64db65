/*
 * Stand-in for strongSwan's CharonVpnService, the Android service around the native charon IKE
 * daemon, which no package registry serves. It builds no tunnel and speaks no IKE: initiate only
 * resolves the gateway's name, on a thread of its own as the daemon would, and reports the state
 * that follows to the service handle on the main thread (1 connected, 5 lookup error).
 */
package org.strongswan.android.logic;

import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharonVpnService extends VpnService {

    public enum VPNState {
        DISABLED,
        CONNECTED,
        ERROR,
        DPD_TIMEDOUT
    }

    /** The last state charon reported. */
    public volatile VPNState vpnState = VPNState.DISABLED;

    private CharonVpnService serviceHandle;
    private BuilderAdapter builderAdapter;

    /** Collects what the tunnel interface would be built with. */
    public class BuilderAdapter {
        private final List<String> applicationBypasses = new ArrayList<String>();

        public BuilderAdapter(String sessionName) {
        }

        public void addApplicationBypasses(String[] packages) {
            applicationBypasses.addAll(Arrays.asList(packages));
        }
    }

    public void setSolnetoServiceHandle(CharonVpnService handle) {
        serviceHandle = handle;
    }

    /** Receives charon's state codes; the service handle overrides it. */
    public void onStateChanged(int state) {
    }

    public boolean initializeCharon(BuilderAdapter builder, String logfile, boolean byod) {
        builderAdapter = builder;
        return true;
    }

    public void deinitializeCharon() {
        builderAdapter = null;
    }

    public void initiate(String type, final String gateway, String username, String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress.getByName(gateway);
                    report(VPNState.CONNECTED, 1);
                } catch (Exception e) {
                    report(VPNState.ERROR, 5);
                }
            }
        }, "charon").start();
    }

    private void report(final VPNState state, final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                vpnState = state;
                if (serviceHandle != null) {
                    serviceHandle.onStateChanged(code);
                }
            }
        });
    }
}
