/*
 * Runs device setup and starts the VPN service. Each onStart registers a receiver for status and
 * certificate broadcasts, then either shows a non-cancelable registration dialog or, once the
 * "registered" flag is set, asks for VPN permission. Certificate installation is a chain: an
 * INSTALL_CERTS broadcast fills deviceRegistration, loadCertificates unpacks its PKCS12 bundle
 * into preferences, storeSslCert feeds request 1001 into onActivityResult,
 * storeVpnConcentratorCert calls prepareVpn, and request 1 starts AgentVPNService or kills the
 * process. All persisted state lives in the private "MobileAgentPrefs" preferences.
 */
package com.solneto.mobility.client.MobileAgent.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.fragment.RegisterFragment;
import com.solneto.mobility.client.MobileAgent.model.DeviceRegistration;
import com.solneto.mobility.client.MobileAgent.service.AgentVPNService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set only by the INSTALL_CERTS broadcast; loadCertificates, storeSslCert and
	 * storeVpnConcentratorCert dereference it, so they may run only after that broadcast.
	 */
	private DeviceRegistration deviceRegistration;

	/**
	 * Keeps onStart from opening a second registration dialog for this activity instance while the
	 * device is still unregistered.
	 */
	private boolean registrationStarted = false;

	private BroadcastReceiver certReceiver;

	private TextView statusView;

	private TextView timeView;

	/**
	 * VpnService.prepare returns null when permission is already granted; the else branch then
	 * calls onActivityResult directly, so both paths reach the same request-1 handling.
	 */
	private void prepareVpn() {

		Intent vpnIntent = VpnService.prepare(this);
		if (vpnIntent != null) {
			startActivityForResult(vpnIntent, 1);
		} else {
			onActivityResult(1, RESULT_OK, null);
		}
	}

	/**
	 * Matches running services by fully qualified class name, so the string must change if
	 * AgentVPNService is moved or renamed; MAX_VALUE asks for every running service.
	 */
	private boolean isVpnServiceRunning() {
		final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if ("com.solneto.mobility.client.MobileAgent.service.AgentVPNService".equals(runningServiceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An absent key reads as false, so a fresh install counts as unregistered.
	 */
	private boolean isRegistered() {
		final SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("registered", false);
	}

	private void storeSslCert() {
		final SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// Without an intercept certificate the key is written as null rather than left holding an
		// earlier value.
		if (deviceRegistration.getSslInterceptCert() != null) {
			editor.putString("ssl_cert", deviceRegistration.getSslInterceptCert().getX509Cert());
		} else {
			editor.putString("ssl_cert", null);
		}

		editor.apply();
		// Fakes a successful 1001 result so the chain continues into storeVpnConcentratorCert.
		onActivityResult(1001, RESULT_OK, null);
	}

	private void storeVpnConcentratorCert() {
		final SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		if (deviceRegistration.getVpnConcentratorCert() != null) {
			editor.putString("cc", deviceRegistration.getVpnConcentratorCert().getX509Cert());
		} else {
			editor.putString("cc", null);
		}

		editor.apply();
		prepareVpn();
	}

	/**
	 * The "pem" key is decoded from Base64 and loaded as a PKCS12 store. For each alias, a key
	 * entry saves the bundle, its password and the Base64 DER private key as "userKey", and any
	 * certificate whose subject contains OU=MobileDevices is saved as "userCert". An exception
	 * ends the scan, but storeSslCert still runs afterwards.
	 */
	private void loadCertificates() {
		KeyStore ks;

		final SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);

		final String pemKey = deviceRegistration.getVpnKey().getPemKey();
		final String keyPass = deviceRegistration.getVpnKey().getPassword();
		final byte[] decoded = Base64.decode(pemKey, Base64.DEFAULT);

		try {
			ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(decoded), keyPass.toCharArray());
			final Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				final String alias = aliases.nextElement();
				PrivateKey key;
				X509Certificate certificate;
				SharedPreferences.Editor editor;
				if (ks.isKeyEntry(alias)) {
					// The store password also unlocks each key entry.
					key = (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
					if (key != null) {
						editor = prefs.edit();
						editor.putString("pk", pemKey);
						editor.putString("pkp", keyPass);
						editor.putString("userKey", Base64.encodeToString(key.getEncoded(), Base64.DEFAULT));
						editor.apply();
					}
				}
				certificate = (X509Certificate) ks.getCertificate(alias);
				if (certificate != null) {
					if (certificate.getSubjectDN().toString().contains("OU=MobileDevices")) {
						editor = prefs.edit();
						editor.putString("userCert", Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT));
						editor.apply();
					}
				}
			}
		} catch (final Exception e) {
		}

		storeSslCert();
	}

	/**
	 * The dialog cannot be dismissed except by OK, which clears "registered" so the next launch
	 * shows registration again, then ends the process.
	 */
	private void showCertCanceledDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cert_canceled);
		builder.setMessage(R.string.cert_canceled_msg).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// mark the device as not registered, then exit
						final SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("registered", false);
						editor.apply();
						android.os.Process.killProcess(android.os.Process.myPid());
					}

				});
		final AlertDialog alertDialog = builder.create();
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.show();
	}

	/**
	 * Runs on every onCreate. It rebuilds "userKey" from the saved bundle only when "userKey" is
	 * empty and "pk" is present, e.g. after an earlier save of "pk" without a key. Unlike
	 * loadCertificates, it checks certificates only on aliases that are not key entries.
	 */
	private void restoreStoredCertificates() {
		final SharedPreferences prefs = getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
		// drop the old email, password and device_id prefs
		prefs.edit().remove("email").remove("pw").remove("device_id").apply();
		// Empty strings as defaults make a missing key and an empty value behave the same.
		if (prefs.getString("userKey", "").equals("") && !prefs.getString("pk", "").equals("")) {
			KeyStore ks;
			final String pemKey = prefs.getString("pk", null);
			final String keyPass = prefs.getString("pkp", "");
			final byte[] decoded = Base64.decode(pemKey, Base64.DEFAULT);
			try {
				ks = KeyStore.getInstance("PKCS12");
				ks.load(new ByteArrayInputStream(decoded), keyPass.toCharArray());
				final Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					final String alias = aliases.nextElement();
					PrivateKey key;
					X509Certificate certificate;
					SharedPreferences.Editor editor;
					if (ks.isKeyEntry(alias)) {
						key = (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
						if (key != null) {
							editor = prefs.edit();
							editor.putString("userKey", Base64.encodeToString(key.getEncoded(), Base64.DEFAULT));
							editor.apply();
						}
					} else {
						if (ks.isCertificateEntry(alias)) {
							certificate = (X509Certificate) ks.getCertificate(alias);
							if (certificate != null) {
								if (certificate.getSubjectDN().toString().contains("OU=MobileDevices")) {
									editor = prefs.edit();
									editor.putString("userCert",
											Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT));
									editor.apply();
								}
							}
						}
					}
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Request codes: 1001 continues certificate setup, 1002 goes on to VPN preparation, and 1 is
	 * the VPN permission result. On 1001 or 1002 a non-OK result shows the cancel dialog.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == 1001) {
			if (result == RESULT_OK) {
				storeVpnConcentratorCert();
			} else {
				showCertCanceledDialog();
			}
		} else if (request == 1002) {
			if (result != RESULT_OK) {
				showCertCanceledDialog();
			} else {
				prepareVpn();
			}
		} else if (request == 1) {
			if (result == RESULT_OK) {
				// Skips startService when the service is already running.
				if (!isVpnServiceRunning()) {
					startService(new Intent(this, AgentVPNService.class));
				}
			} else {
				// Refusing VPN permission ends the app outright.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.app_name));
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setLogo(R.drawable.ic_action_logo);
		}

		// Runs before any registration or VPN step, so later steps see the rebuilt "userKey".
		restoreStoredCertificates();

		// get the text views which display status and connection uptime for the
		// VPN
		statusView = (TextView) findViewById(R.id.tvStatus);
		timeView = (TextView) findViewById(R.id.tvTime);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.action_diagnostics:
			startActivity(new Intent(this, DiagnosticsActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Falls back to the "connecting" and zero-minutes texts when the saved bundle lacks a key; the
	 * views were found in onCreate, which runs first.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		statusView.setText(savedInstanceState.getCharSequence(getString(R.string.tv_status_key),
				getString(R.string.connecting)));
		timeView.setText(savedInstanceState.getCharSequence(getString(R.string.tv_time_key),
				getString(R.string.zero_minutes)));
	}

	/**
	 * Keys come from string resources and must match the ones read in onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		icicle.putCharSequence(getString(R.string.tv_status_key), statusView.getText());
		icicle.putCharSequence(getString(R.string.tv_time_key), timeView.getText());

		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new receiver is made on each onStart and dropped in onStop, so status updates and
		// certificate installs arrive only while the activity is started.
		certReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					if (action != null) {
						// Actions are compared case-insensitively.
						if (action.equalsIgnoreCase("com.solneto.mobility.client.MobileAgent.MAIN_MESSAGE")) {
							String status = intent.getStringExtra("MA_CONNECTION_STATUS");
							String time = intent.getStringExtra("MA_TIME_ONLINE");
							statusView.setText(status);
							timeView.setText(time);
						} else if (action.equalsIgnoreCase("com.solneto.mobility.client.MobileAgent.INSTALL_CERTS")) {
							final String value = intent.getStringExtra("DeviceRegistration");
							final Gson gson = new GsonBuilder().create();
							// The extra holds DeviceRegistration as JSON; deviceRegistration must
							// be set here before loadCertificates uses it.
							deviceRegistration = gson.fromJson(value, DeviceRegistration.class);
							loadCertificates();
						}
					}
				}
			}
		};

		// Both actions share one filter, and the DEFAULT category is added to it.
		IntentFilter filter = new IntentFilter("com.solneto.mobility.client.MobileAgent.MAIN_MESSAGE");
		filter.addCategory("android.intent.category.DEFAULT");
		filter.addAction("com.solneto.mobility.client.MobileAgent.INSTALL_CERTS");

		// Only broadcasts from senders holding the INTERNAL permission are delivered.
		registerReceiver(certReceiver, filter, "com.solneto.mobility.client.MobileAgent.permission.INTERNAL", null);

		// While unregistered, the dialog is shown once; a later onStart that is still unregistered
		// after it has started does nothing, and a registered device goes straight to VPN
		// preparation.
		if (!isRegistered() && !registrationStarted) {
			final RegisterFragment fragment = new RegisterFragment();
			fragment.setCancelable(false);
			registrationStarted = true;
			fragment.show(getSupportFragmentManager(), null);
		} else if (isRegistered()) {
			prepareVpn();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(certReceiver);
	}
}
