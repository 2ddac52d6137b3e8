/*
 * Tests the page-to-app bridge (WebInterface) on a main screen opened through MainScreen with
 * small suite JSON, checking each effect through Robolectric shadows: the media player and
 * vibrator, toasts, the spinner, alert dialogs, JavaScript evaluated on the WebView, and the log.
 * The suite's ShowLoadingUI flag decides whether setLoading shows anything at all. The beep test
 * changes how shadow data sources are identified, so a player's source can be compared with the
 * raw resource by content.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    // The beep plays res/raw/beep through MyBeepManager and vibrates
    @Test
    public void playBeepPlaysTheRawBeep() throws Exception {
        // The suite has empty Html and no applets, which is enough for the bridge to exist.
        MainScreen.enrolled("{\"Html\":\"\"}");
        MainActivity main = MainScreen.open().get();
        // Each data source built from a descriptor is keyed by the first 64 bytes at its offset,
        // so two descriptors for the same resource compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> header(fd, offset));
        // Gives every data source default media info so the shadow player accepts the beep and can
        // reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every shadow player as it is created; the first one recorded is the one playBeep
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        main.webinterface.playBeep();

        // Opens the beep again only to build the expected data source; try-with-resources closes
        // it afterwards.
        try (AssetFileDescriptor beep = main.getResources().openRawResourceFd(R.raw.beep)) {
            assertEquals(DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength()), players.get(0).getDataSource());
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The beep also vibrates for 200 ms.
        assertEquals(200, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    // Toast, spinner, popups and log, each as the page asks through the bridge
    @Test
    public void feedbackReachesTheUser() throws Exception {
        // ShowLoadingUI true is what lets setLoading show the spinner.
        MainScreen.enrolled("{\"Html\":\"\",\"ShowLoadingUI\":true}");
        MainActivity main = MainScreen.open().get();
        WebInterface page = main.webinterface;

        page.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        page.setLoading(true);
        assertEquals(View.VISIBLE, main.loadingSpinner.getVisibility());
        page.setLoading(false);
        assertEquals(View.GONE, main.loadingSpinner.getVisibility());

        page.displayPopup("Note", "Stock is low", "OK");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note: Stock is low", shadowOf(popup).getTitle() + ": " + shadowOf(popup).getMessage());

        page.showInvalidFieldDataPopup("qty", "Invalid", "Quantity is required", "OK");
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid: Quantity is required", shadowOf(invalid).getTitle() + ": " + shadowOf(invalid).getMessage());
        // The positive button of the invalid-field popup dismisses it and asks the page to focus
        // the named field.
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the evaluation the click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("focusOnField(\"qty\");", shadowOf(main.webview).getLastEvaluatedJavascript());
        assertFalse(invalid.isShowing());

        page.submitLog("step 3 done");
        // Page logs go out under the "DC Works" tag.
        assertTrue(ShadowLog.getLogsForTag("DC Works").stream().anyMatch(l -> l.msg.equals("step 3 done")));
    }

    // No spinner unless the suite asks for the loading UI; no popup without a body
    @Test
    public void spinnerAndPopupOnlyWhenAskedFor() throws Exception {
        MainScreen.enrolled("{\"Html\":\"\"}");
        MainActivity main = MainScreen.open().get();

        // Without ShowLoadingUI the spinner stays GONE even when loading is turned on.
        main.webinterface.setLoading(true);
        assertEquals(View.GONE, main.loadingSpinner.getVisibility());
        // An empty body means no dialog is created, so the latest alert stays null.
        main.webinterface.displayPopup("Note", "", "OK");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // The first bytes the descriptor holds from its offset, so a player's data source names the sound it plays
    private static String header(FileDescriptor fd, long offset) {
        try {
            ByteBuffer bytes = ByteBuffer.allocate(64);
            // A positional channel read fills up to 64 bytes from offset without moving the
            // descriptor's position; bytes past the end stay zero.
            new FileInputStream(fd).getChannel().read(bytes, offset);
            return Arrays.toString(bytes.array());
        } catch (Exception e) {
            // The transform lambda cannot throw checked exceptions, so they are wrapped.
            throw new RuntimeException(e);
        }
    }
}
