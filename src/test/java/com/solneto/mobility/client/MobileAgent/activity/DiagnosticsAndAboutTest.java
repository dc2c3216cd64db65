/*
 * Drives AboutActivity and DiagnosticsActivity under Robolectric, opening them with the Intents
 * that MainActivity's menu items start, and checks what they show. The diagnostics screen fills
 * its log view and builds its archive off the main thread, so those tests wait through Await,
 * which runs the main looper while it polls. The last test clears LogArchiver's static capture
 * directory, so the activity has no capture to archive.
 */
package com.solneto.mobility.client.MobileAgent.activity;

import static com.solneto.mobility.client.MobileAgent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

import com.solneto.mobility.client.MobileAgent.R;
import com.solneto.mobility.client.MobileAgent.util.LogArchiver;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsAndAboutTest {

    /**
     * Builds a fresh MainActivity, clicks the given menu item and returns the Intent that click
     * started, so the target activity is launched with exactly what the menu sends; it returns
     * null if the click starts nothing.
     */
    private static Intent fromMenu(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }


    @Test
    public void aboutShowsVersionAndCopyright() {
        Intent intent = fromMenu(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        // The version line must be a Spanned whose first StyleSpan covers exactly the version
        // name, so both the text and its bold formatting are checked.
        Spanned version = (Spanned) ((TextView) about.findViewById(R.id.tvVersion)).getText();
        assertEquals("Version: 1.0 (1)", version.toString());
        StyleSpan bold = version.getSpans(0, version.length(), StyleSpan.class)[0];
        assertEquals("1.0", version.subSequence(version.getSpanStart(bold), version.getSpanEnd(bold)).toString());
        String info = ((TextView) about.findViewById(R.id.tvInfo)).getText().toString();
        assertTrue(info, info.contains("Copyright \u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + ", "
                + about.getString(R.string.org_name)));
        assertFalse(info.contains("COPYRIGHT"));
    }

    @Test
    public void diagnosticsShowsTheLogNewestFirstAndRefreshes() throws Exception {
        // Two lines are logged in this order, and the screen must list the later one above the
        // earlier one.
        Log.i("DiagnosticsTest", "older line");
        Log.i("DiagnosticsTest", "newer line");
        Intent intent = fromMenu(R.id.action_diagnostics);
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class, intent).setup().get();
        TextView output = diagnostics.findViewById(R.id.tvLogOutput);

        // The text is filled in off the main thread, so the test waits for the older line before
        // it compares the positions of the two lines.
        await(() -> output.getText().toString().contains("older line"));
        String text = output.getText().toString();
        assertTrue(text.indexOf("newer line") < text.indexOf("older line"));

        Log.i("DiagnosticsTest", "line after the first load");
        // Refresh must reload the log: a line written after the first load appears only after the
        // click.
        diagnostics.findViewById(R.id.btnRefresh).performClick();
        await(() -> output.getText().toString().contains("line after the first load"));
    }

    @Test
    public void emailWithoutCaptureShowsError103() throws Exception {
        // With the static capture directory cleared, LogArchiver.create returns null, and the
        // activity must report that as error 103 in a toast.
        ReflectionHelpers.setStaticField(LogArchiver.class, "logDir", null);
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();

        diagnostics.findViewById(R.id.btnEmail).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Create ZIP File Error: 103", ShadowToast.getTextOfLatestToast());
        // No send Intent may be started when no archive was built.
        assertEquals(null, shadowOf(diagnostics).getNextStartedActivity());
    }
}
