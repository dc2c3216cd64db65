/*
 * Lets the user view the device's logcat output and email an archive of diagnostic logs. Opening
 * the screen and pressing Refresh both start a LogLoadTask on the thread pool. That task dumps
 * logcat in the background, reverses up to 2000 lines so the newest come first, and puts them in
 * the text view. Pressing Email starts an EmailLogTask. It builds a subject, a body and an archive
 * path off the UI thread, then on the UI thread either opens a send chooser or shows a toast with
 * an error code. Each task shows a non-cancelable progress dialog in onPreExecute and dismisses it
 * when it finishes.
 */
package com.solneto.mobility.client.MobileAgent.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.util.LogArchiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiagnosticsActivity extends AppCompatActivity {
    private static final String TAG = DiagnosticsActivity.class.getSimpleName();

    /**
     * Locale.US keeps the abbreviated month name in English whatever the device locale is. The
     * subject and body dates therefore look like day/abbreviated month/four-digit year.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("dd/MMM/yyyy", Locale.US);

    /**
     * Replaces the whole log view text and is only called from the tasks' UI-thread completion.
     */
    private void showLog(String log) {
        TextView tv = (TextView) findViewById(R.id.tvLogOutput);
        tv.setText(log);
    } // showLog

    // region Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);

        Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // THREAD_POOL_EXECUTOR lets this task run alongside an email task instead of
                // waiting behind it on AsyncTask's default serial executor.
                new LogLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button btnEmail = (Button) findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EmailLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Fills the view once when the screen is created, without waiting for a Refresh press.
        new LogLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } // onCreate

    private class LogLoadTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;

        @Override
        protected String doInBackground(Void... _nothing) {
            return readLogcat(_nothing);
        } // doInBackground

        protected String readLogcat(Void... _nothing) {
            // The post-increment check keeps the first 2000 lines: the first line sees count 0,
            // and the 2001st line sees count 2000 and breaks the loop.
            int MAX_LINE = 2000;
            int count = 0;

            StringBuilder out = new StringBuilder();
            // Every line is inserted at position 0, so this seed "-" ends up as the last line.
            // When logcat cannot be started, the view shows only "-".
            out.append("-");

            try {
                // "-d" makes logcat dump the buffer and exit, so readLine reaches end of stream.
                // "threadtime" adds the date, time and thread ids to each line, and "*:V" includes
                // every tag at verbose level.
                Process process = Runtime
                        .getRuntime()
                        .exec(new String[] { "logcat", "-d", "-v", "threadtime", "*:V" });

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (count++ >= MAX_LINE) { break; }

                    // logcat prints the oldest entries first, so inserting at the front reverses
                    // the order and puts the newest entry at the top.
                    out.insert(0, line + "\n");
                } // while
                bufferedReader.close();
                process.destroy();
            } catch (IOException ex) {
                // An IOException after some lines were read still returns the lines collected so
                // far.
                Log.e(TAG, "Could not repopulate Log View window", ex);
            } // try/catch

            return out.toString();
        } // readLogcat

        @Override
        protected void onPostExecute(String log) {
            displayLog(log);
        } // onPostExecute

        protected void displayLog(String log) {
            // Calls the superclass hook here because this method stands in for onPostExecute.
            super.onPostExecute(log);

            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            } // if

            showLog(log);
        } // displayLog

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show a progress/spinner
            mProgressDialog = new ProgressDialog(DiagnosticsActivity.this);

            mProgressDialog.setMessage("Refreshing...");
            mProgressDialog.setIndeterminate(true);
            // Non-cancelable, so the user cannot dismiss the spinner before the task's completion
            // step dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } // onPreExecute
    } // class LogLoadTask

    /**
     * The three fields carry the archive path, subject and body from the background step to
     * sendEmail on the UI thread. mZipPath starting empty is what sendEmail uses to detect that no
     * archive was produced.
     */
    private class EmailLogTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog mProgressDialog;
        private String mZipPath = "";
        private String mBody = "";
        private String mSubject = "";

        @Override
        protected String doInBackground(Void... _nothing) {
            return createLogArchive(_nothing);
        } // doInBackground

        @Override
        protected void onPostExecute(String status) {
            sendEmail(status);
        } // onPostExecute

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show a progress/spinner
            mProgressDialog = new ProgressDialog(DiagnosticsActivity.this);

            mProgressDialog.setMessage("Preparing Email...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } // onPreExecute

        protected String createLogArchive(Void... _nothing) {
            // "ok" is the success marker that sendEmail compares against; any other string is
            // shown to the user as a toast.
            String sendResult = "ok";

            // Used as the date text if formatting throws.
            String today = "today";

            try {
                today = DATE_FORMAT.format(new Date());
            } catch (Exception ex) {
                // Absolutely ignore any exception in this date formatting
            } // try/catch

            mSubject = "Diagnostic Logs - " + today;

            mBody = "Example Software Inc.\nAndroid App: WSS Mobile Agent\n\n"
                    + "Attached are the Diagnostics Logs as of: " + today;

            try {
                // Create the LogArchiver without a target file
                LogArchiver archiver = LogArchiver.create(null);

                // AssertionError is an Error, not an Exception, so a null archiver lands in the
                // Throwable catch and yields the 102 message.
                if (null == archiver) {
                    throw new AssertionError("Could not access DiagLogsHelper");
                }

                File archive = archiver.getArchiveFile();
                mZipPath = archive.getPath();
            } catch (Exception ex) {
                // The code is joined directly to the exception message with no separator, for
                // example "Send Email Error: 101" followed by the message text.
                sendResult = "Send Email Error: 101" + ex.getMessage();
            } catch (Throwable tex) {
                sendResult = "Send Email Error: 102" + tex.getMessage();
            } // try/catch

            return sendResult;
        } // createLogArchive

        protected void sendEmail(String sendResult) {
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            } // if

            // Both conditions are required, so a reported success with an empty path still goes to
            // the error branch.
            if (sendResult.equals("ok") && !TextUtils.isEmpty(mZipPath)) {
                File f = new File(mZipPath);

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                intent.putExtra(Intent.EXTRA_TEXT, mBody);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

                startActivity(Intent.createChooser(intent, "Sending Email"));
            } else {
                // mZipPath is assigned last in the try block, so any failure in createLogArchive
                // leaves it empty. This branch then replaces the 101 or 102 text with the 103
                // message.
                if (TextUtils.isEmpty(mZipPath)) {
                    sendResult = "Create ZIP File Error: 103";
                } // if

                Toast.makeText(DiagnosticsActivity.this, sendResult, Toast.LENGTH_SHORT).show();
            } // if
        } // sendEmail
    } // class EmailLogTask
} // DiagnosticsActivity
