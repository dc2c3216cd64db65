/*
 * Shows a registration dialog that checks the email and password fields and then sends a
 * registration to the server. A Register payload is built from the credentials plus device details
 * taken from TelephonyManager, Build and the free space on the data partition. onClick sets or
 * clears an error marker on each field, isInputValid reads those markers, and submitRegistration
 * builds the payload and starts RegisterTask. That task calls RegistrationClient in the background
 * and shares the progressDialog field with the fragment. On success it records a "registered" flag
 * in shared preferences and broadcasts the registration as JSON inside this app's own package.
 */
package com.solneto.mobility.client.MobileAgent.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatDialogFragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.https.RegistrationClient;
import com.solneto.mobility.client.MobileAgent.model.Authorize;
import com.solneto.mobility.client.MobileAgent.model.Device;
import com.solneto.mobility.client.MobileAgent.model.DeviceRegistration;
import com.solneto.mobility.client.MobileAgent.model.Register;
import com.solneto.mobility.client.MobileAgent.util.EmailValidator;
import com.solneto.mobility.client.MobileAgent.util.JsonSerializer;
import com.solneto.mobility.client.MobileAgent.util.NumberRounder;

import java.lang.reflect.Method;

import static android.content.ContentValues.TAG;

public class RegisterFragment extends AppCompatDialogFragment implements View.OnClickListener {

    // input methods
    private EditText emailInput;
    private EditText passwordInput;

    // buttons
    private Button registerButton;
    private Button cancelButton;

    private ProgressDialog progressDialog;

    /**
     * Fixed value sent in every registration as the device OS field.
     */
    private static final Integer osType = 4;

    /**
     * Validate user data input on input fields before submitting
     *
     * @return boolean
     */
    private Boolean isInputValid() {
        // The result depends only on the error markers, so onClick must set or clear both markers
        // before calling this. For example, an email that was invalid and is now fixed gets
        // setError(null) first and no longer blocks submission.
        Boolean isValid = true;

        if (null != emailInput.getError() || null != passwordInput.getError()) {
            isValid = false;
        } // if

        return isValid;
    } // isInputValid

    /**
     *  Submit the information to the server
     */
    @SuppressLint("HardwareIds")
    private void submitRegistration() {

        Register reg = new Register();

        Authorize auth = new Authorize();
        auth.setEmail(emailInput.getText().toString());
        auth.setPassword(passwordInput.getText().toString());
        reg.setAuthorize(auth);

        Device device = new Device();
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service nothing is submitted: no task starts and no progress dialog
        // appears, only this log entry.
        if (null == tm) {
            Log.e(TAG, "TELEPHONY_SERVICE not a supported system service");
        } else {
            // Phone types map to 0 for none, 1 for GSM, 2 for CDMA and 3 for SIP; any other type
            // leaves the cellular type unset. getDeviceId is stored as the IMEI only for GSM and
            // as the MEID only for CDMA.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                device.setCellularType(0);
            } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                device.setCellularType(1);
                device.setImei(tm.getDeviceId());
            } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                device.setCellularType(2);
                device.setMeid(tm.getDeviceId());
            } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
                device.setCellularType(3);
            }

            // When getDeviceId returns null, the Settings.Secure ANDROID_ID is used as the device
            // id instead.
            if (null != tm.getDeviceId()) {
                device.setId(tm.getDeviceId());
            } else {
                // if the device id is null fall back to the android id
                device.setId(android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            } // if/else

            // The value sent as device capacity is the currently available space, not the total
            // size of the partition.
            float diskCapacity = getDiskCapacity();

            device.setBuildVersion(Build.ID);
            device.setDeviceCapacity(diskCapacity);
            device.setFirmwareVersion(tm.getDeviceSoftwareVersion());
            device.setModel(Build.DEVICE);
            device.setModelName(Build.MODEL);
            // Name and model name both carry Build.MODEL, while model carries Build.DEVICE.
            device.setName(Build.MODEL);
            device.setOs(osType);
            device.setOsVersion(Build.VERSION.RELEASE);
            device.setProductName(Build.MANUFACTURER);
            device.setSerialNumber(getSerialNumber());

            reg.setDevice(device);

            // authorize the user and register device
            RegisterTask task = new RegisterTask();
            // Plain execute runs the task on AsyncTask's default serial executor.
            task.execute(reg);
        } // if/else
    } // submitRegistration

    /**
     * On Samsung devices this reads the "ril.serialnumber" property through reflection on the
     * hidden SystemProperties.get. Because that method is static, the class object passed to
     * invoke is ignored. Any exception or an empty result falls through to Build.SERIAL.
     */
    @SuppressLint("HardwareIds")
    private String getSerialNumber() {
        String serialNumber;
        try {
            if ("samsung".equalsIgnoreCase(Build.BRAND)) {
                // This trick applies to Samsung devices only. The remaining
                // devices are still using generic android.os.Build.SERIAL.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serialNumber = (String) get.invoke(c, "ril.serialnumber");
                if (!TextUtils.isEmpty(serialNumber))
                    return serialNumber;
            }
        } catch (Exception ignored) {

        } // try/catch

        serialNumber = Build.SERIAL;

        return serialNumber;
    } // getSerialNumber

    private float getDiskCapacity() {

        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());

        long bytesAvailable;

        // Both factors are long, so the product of block size and available blocks cannot overflow
        // int on large partitions.
        bytesAvailable = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();

        // Dividing by 1024³ gives binary gigabytes, for example 8,589,934,592 free bytes becomes
        // 8.0.
        float availableSpace = bytesAvailable / (1024.f * 1024.f * 1024.f);

        availableSpace = NumberRounder.round(availableSpace, 4);

        return availableSpace;
    } // getDiskCapacity

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentViewGroup,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.register, parentViewGroup);

        getDialog().setTitle(getString(R.string.registration));

        emailInput = (EditText) v.findViewById(R.id.editEmail);
        passwordInput = (EditText) v.findViewById(R.id.editPassword);
        cancelButton = (Button) v.findViewById(R.id.btnCancel);

        registerButton = (Button) v.findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return v;
    }

    /**
     * Handle click event based upon which button was clicked
     * @param view - the view clicked
     */
    @Override
    public void onClick(View view) {

        // Both fields are rechecked on every click, so each error marker reflects the current text
        // before isInputValid reads it.
        if (view.equals(registerButton)) {
            String email = emailInput.getText().toString();
            // An empty email is rejected before EmailValidator is consulted.
            if (email.length() < 1 || !EmailValidator.isValid(email)) {
                emailInput.setError(getString(R.string.invalid_email));
            } else {
                // if it was invalid, and now it's fixed obviously we need to shed the error
                emailInput.setError(null);
            } // if

            String password = passwordInput.getText().toString();
            if (password.length() < 1) {
                passwordInput.setError(getString(R.string.invalid_password));
            } else {
                // if it was invalid, and now it's fixed obviously we need to shed the error
                passwordInput.setError(null);
            } // if

            // if input is valid then submit the registration to the server
            if (isInputValid()) {
                submitRegistration();
            } // if

        } else if (view.equals(cancelButton)) {
            // End the app
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    } // onClick

    /**
     * Inner class to handle the asynchronous call to register the device
     */
    private class RegisterTask extends AsyncTask<Register, Void, DeviceRegistration> {

        /**
         * The application's context, which outlives a host activity that is recreated, for example
         * on rotation, while the request runs.
         */
        private Context context;

        /**
         * Runs on the UI thread while the fragment is still attached, so getActivity() is usable
         * here to capture the application context and build the dialog.
         */
        protected void onPreExecute() {
            context = getActivity().getApplicationContext();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.authenticating);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } // onPreExecute

        @Override
        protected DeviceRegistration doInBackground(Register... params) {
            return requestRegistration(params);
        } // doInBackground

        @Override
        protected void onPostExecute(DeviceRegistration result) {
            onRegistered(result);
        } // onPostExecute

        protected DeviceRegistration requestRegistration(Register... params) {
            RegistrationClient client = new RegistrationClient();
            // Only params[0] is sent, so the task must be executed with at least one Register.
            return client.registerDevice(getActivity(), params[0]);
        } // requestRegistration

        protected void onRegistered(DeviceRegistration registration) {
            // A host activity destroyed meanwhile has taken both dialogs' windows with it.
            if (isAdded()) {
                progressDialog.dismiss();
            }

            // A null result leaves the registration dialog open, with no preference written and no
            // broadcast sent, so the user can correct the input and press Register again.
            if (null != registration) {
                SharedPreferences prefs = context.getSharedPreferences("MobileAgentPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The "registered" flag in "MobileAgentPrefs" persists the successful
                // registration; apply writes it to disk asynchronously.
                editor.putBoolean("registered", true);
                editor.apply();

                if (isAdded()) {
                    getDialog().dismiss();
                }

                // broadcast intent so that the certs get installed
                String jsonDeviceRegistration = JsonSerializer.getInstance().getGson().toJson(registration);

                Intent intent = new Intent();
                intent.setAction("com.solneto.mobility.client.MobileAgent.INSTALL_CERTS");
                // setPackage limits delivery of the INSTALL_CERTS broadcast to receivers inside
                // this app's own package.
                intent.setPackage(context.getPackageName());
                intent.putExtra("DeviceRegistration", jsonDeviceRegistration);
                context.sendBroadcast(intent);
            } // if
        } // onRegistered
    } // RegisterTask
} // RegisterFragment
