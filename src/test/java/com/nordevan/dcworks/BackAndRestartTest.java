/*
 * Drives MainActivity under Robolectric to check how it handles the back key and the app's local
 * broadcasts. Each test opens an enrolled main screen with an empty page, acts on it, then reads
 * back the JavaScript the WebView last evaluated, the alert Robolectric last recorded, or the next
 * started activity. The send helper is the shared step: it posts a local broadcast with a message
 * extra, runs the main looper so the receiver fires, and returns the latest alert.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackAndRestartTest {

    // Back reaches the page and the main screen stays
    @Test
    public void backIsHandedToThePage() throws Exception {
        MainScreen.enrolled("{\"Html\":\"\"}");
        MainActivity main = MainScreen.open().get();

        // Back goes through the dispatcher, so a callback MainActivity registered gets it instead
        // of the default finish.
        main.getOnBackPressedDispatcher().onBackPressed();

        assertEquals("javascript:backButtonPressed();", shadowOf(main.webview).getLastEvaluatedJavascript());
        assertFalse(main.isFinishing());
    }

    // Each restart broadcast shows its alert, and OK restarts the app at StartActivity
    @Test
    public void restartBroadcastsAlertThenRestartAtStart() throws Exception {
        MainScreen.enrolled("{\"Html\":\"\"}");
        MainActivity main = MainScreen.open().get();
        String[][] cases = {{"unenrolled", "Device Un-enrolled"}, {"suiteupdated", "Suite Changed"}, {"appsupdated", "Apps Updated"}};
        // Drains the started-activity queue first; otherwise the read after OK would return a
        // prompt instead of the restart intent.
        while (shadowOf(main).getNextStartedActivity() != null) { } // the main screen's permission prompts
        for (String[] c : cases) {
            AlertDialog alert = send(main, "com.nordevan.dcworks." + c[0]);
            assertEquals(c[1], shadowOf(alert).getTitle().toString());

            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets work posted by the OK handler run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
            // The two flags together make the restart replace the task rather than stack on the
            // main screen.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        }
    }

    // The licence expiry alert shows only once
    @Test
    public void licenceExpiredAlertShowsOnce() throws Exception {
        MainScreen.enrolled("{\"Html\":\"\"}");
        MainActivity main = MainScreen.open().get();

        AlertDialog first = send(main, "com.nordevan.dcworks.licenseexpired");
        assertEquals("License Expired", shadowOf(first).getTitle().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // assertSame shows a second licenseexpired broadcast raises no new dialog; the
        // suiteupdated check proves the helper would see a new one.
        assertSame(first, send(main, "com.nordevan.dcworks.licenseexpired"));
        assertNotSame(first, send(main, "com.nordevan.dcworks.suiteupdated"));
    }

    private static AlertDialog send(MainActivity main, String action) {
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(action).putExtra("message", "Renew it"));
        // Local broadcasts reach receivers through the main looper, so without idling no alert
        // would exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
