/*
 * Robolectric tests that drive the enrollment and About screens by setting text and clicking
 * buttons, then read back alerts, view visibility, the enrollment state and any started
 * activities. Codes are built here by AES-CBC encrypting JSON and wrapping the Base64 result in
 * markers, so they take the same decode path a scanned code takes. With the network switched off,
 * enrollment always fails at its first step, which gives a fixed alert to wait for. The enrollment
 * file in external storage links the file tests, and the listener watching it is stopped after
 * every test.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.nordevan.dcworks.enrollment.EnrollmentValues;
import com.nordevan.dcworks.models.Enums;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The About screen, enrolling by code and by enrollment file. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write this path and the file listener reacts to it, so each test must leave the
     * listener stopped.
     */
    private final File file = new File(app.getExternalFilesDir(null), "enrollment.dcworks");

    /** An enrollment code made with AESDecoder's algorithm and key: Base64(IV + AES/CBC(json)) between the markers. */
    static String code(String json) throws Exception {
        // PKCS5 padding rounds the plaintext up to whole 16-byte blocks, so a 40-byte JSON gives
        // 48 encrypted bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 32 ASCII characters make a 256-bit key, and the IV is 16 zero bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("1U3XeqBhXpUAKSTsr+Go9lu0AcskP9Xo".getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes stay zero because Java zero-fills new arrays, so the IV prefix
        // matches the IV passed to init above.
        byte[] payload = new byte[16 + encrypted.length];
        System.arraycopy(encrypted, 0, payload, 16, encrypted.length);
        // Removing the closing marker from this result gives the unmarked case in
        // badCodesAreRefused.
        return "[>" + Base64.getEncoder().encodeToString(payload) + "<]";
    }

    /**
     * Holds the three fields a code needs; the incomplete bad code is this JSON without SuiteName.
     */
    static final String JSON = "{\"DBName\":\"testdb\",\"DBKey\":\"a2V5\",\"SuiteName\":\"Suite\"}";

    /**
     * Gives null when no alert has been shown since the last reset, otherwise "Title: Message",
     * the form the assertions compare.
     */
    private String lastAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    /** Waits for the enrollment thread's alert; with no network its first step fails. */
    private String awaitAlert() throws InterruptedException {
        // Polls for up to about 5 s (200 × 25 ms), idling the main looper each round so work
        // posted from the enrollment thread runs and can show its alert.
        for (int i = 0; i < 200 && lastAlert() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lastAlert();
    }

    private void noNetwork() {
        // Marks the default network inactive so enrollment's connectivity check fails with "No
        // network connectivity!".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        Intent intent = null;
        // Polls for up to about 1 s (40 × 25 ms) and returns null if nothing starts, which is how
        // a refused file is detected.
        for (int i = 0; i < 40 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(25);
        }
        return intent;
    }

    /**
     * Without this, the listener keeps running into the next test and could react to that test's
     * file.
     */
    @After
    public void stopListener() {
        EnrollmentValues.stopEnrollmentFileListener(app);
    }

    // A good code decrypts and starts the enrollment, which fails at its first network step here
    @Test
    public void goodCodeRunsEnrollmentProcess() throws Exception {
        noNetwork();
        EnrollmentActivity enroll = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        // The text field takes the code as a scan would put it there.
        enroll._enrollTv.setText(code(JSON));
        enroll._enrollBtn.performClick();
        // These views change at once on the click, before the background enrollment ends.
        assertEquals(View.VISIBLE, enroll._enrollStatusLayout.getVisibility());
        assertEquals(View.GONE, enroll._enrollLayout.getVisibility());
        assertEquals("Enroll Failed: No network connectivity!", awaitAlert());
        // After the failure the state goes back to SCANCODE and the form is shown again, so the
        // user can retry.
        assertEquals(Enums.EnrollmentState.SCANCODE, enroll._enrollState);
        assertEquals(View.VISIBLE, enroll._enrollLayout.getVisibility());
    }

    // Empty, unmarked, undecodable and incomplete codes are refused before any enrollment
    @Test
    public void badCodesAreRefused() throws Exception {
        EnrollmentActivity enroll = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        // The four inputs are empty, missing the end marker, marked but not ciphertext, and valid
        // ciphertext of JSON lacking SuiteName.
        for (String bad : new String[]{"", code(JSON).replace("<]", ""), "[>not a code<]", code("{\"DBName\":\"testdb\",\"DBKey\":\"a2V5\"}")}) {
            // Clearing the alert means lastAlert sees only this input's result.
            ShadowAlertDialog.reset();
            enroll._enrollTv.setText(bad);
            enroll._enrollBtn.performClick();
            // Passing the bad input as the message names which input failed.
            assertEquals(bad, "Invalid: Invalid enrollment barcode!", lastAlert());
            assertEquals(Enums.EnrollmentState.SCANCODE, enroll._enrollState);
        }
    }

    // From boot on an unenrolled device, a valid file opens enrollment, which enrolls from it and deletes it
    @Test
    public void enrollmentFileOpensEnrollmentOnlyWhenValid() throws Exception {
        noNetwork();
        // The boot broadcast on an unenrolled device is what starts the file listener here.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Files.writeString(file.toPath(), "no enrollment code");
        assertNull(awaitStartedActivity());
        Robolectric.buildActivity(EnrollmentActivity.class).setup(); // leaves the invalid file, restarts the listener
        assertTrue(file.exists());

        // A valid code written to the same path is picked up by the listener restarted above.
        Files.writeString(file.toPath(), code(JSON));
        Intent started = awaitStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), started.getComponent().getClassName());
        // The flag is needed because the listener starts the activity from a non-activity context.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launching with the listener's intent lets the activity enroll from the file, which it
        // then deletes.
        Robolectric.buildActivity(EnrollmentActivity.class, started).setup();
        assertFalse(file.exists());
        assertEquals("Enroll Failed: No network connectivity!", awaitAlert());
    }

    // Enroll and Learn more open their screens, a waiting file opens enrollment, back leaves the app
    @Test
    public void aboutScreen() throws Exception {
        // The file is written before About opens, so opening About already sends the user to
        // enrollment.
        Files.writeString(file.toPath(), code(JSON));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(EnrollmentActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about._enrollBtn.performClick();
        assertEquals(EnrollmentActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about._learnMoreBtn.performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.sample-vendor.example", web.getAction() + " " + web.getDataString());
        // Back on About finishes the activity instead of going back to another screen.
        about.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(about.isFinishing());
    }
}
