package com.solneto.mobility.client.MobileAgent.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.solneto.mobility.client.MobileAgent.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

    /**
     * Reads the asset line by line and joins the lines without separators, which is harmless
     * because the text is rendered as HTML. An IOException keeps whatever was appended before it,
     * possibly nothing.
     */
    private String loadAboutInfo() {
        StringBuilder contents = new StringBuilder();
        try {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(getAssets().open("aboutinfo.htm"),"UTF-8"));

            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                contents.append(nextLine);
            }
            reader.close();

        } catch (IOException e) {

        } // try / catch

        if (TextUtils.isEmpty(contents.toString())) return "";

        return contents.toString();
    } // loadAboutInfo

    // region Activity Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        TextView textVersion = (TextView) findViewById(R.id.tvVersion);

        // The development label stays as the text when the package lookup below throws
        // NameNotFoundException.
        String strVersion = getString(R.string.menu_version_dev);

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    "com.solneto.mobility.client.MobileAgent", PackageManager.GET_META_DATA
            );

            // For example, versionName "1.2" with versionCode 5 produces "<label>: <b>1.2</b>
            // (5)", and Html.fromHtml later renders the number in bold.
            strVersion = getString(R.string.menu_version)
                    + ": <b>" + info.versionName + "</b>"
                    + " (" + info.versionCode + ")";

            String version = "prod";
            if (!version.equals("prod")) {
                strVersion += " [" + version + "]";
            } // if
        } catch (PackageManager.NameNotFoundException pnfex) {
            pnfex.printStackTrace();
        } // try/catch

        textVersion.setText(Html.fromHtml(strVersion));

        /* copyright etc */
        TextView textInfo = (TextView) findViewById(R.id.tvInfo);
        String strInfo = loadAboutInfo();

        // If the asset lacks the placeholder, or the read failed and the text is empty, replace
        // leaves the text unchanged.
        strInfo = strInfo.replace("<!--COPYRIGHT-->",
                "Copyright &copy; "
                        + Calendar.getInstance().get(Calendar.YEAR)
                        + ", "
                        + getString(R.string.org_name)
                        + "<br/>All rights reserved."
        );

        textInfo.setText(Html.fromHtml(strInfo));
    } // onCreate
    // endregion
} // AboutActivity
