/*
 * Feeds scans from the Zebra Scanner, the AML scanner and the camera capture intent into
 * EnrollmentActivity's code field and into the web page of MainActivity. Each test sets the device
 * manufacturer before the activity is built, fires a scan through that library's pullTrigger or
 * returns a capture result, then reads the field or the last JavaScript the web view evaluated.
 * Activities a test builds through a controller are paused, stopped and destroyed at its end.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.nordevan.amlscanner.AMLBarcodeScanner;
import com.symbol.emdk.barcode.ScanDataCollection.LabelType;
import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Hardware and camera scans reach the enrollment code field and the main screen's page. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    // A Zebra scan is cut to its [> <] markers (a stray "<]" before them aside); one without markers leaves the field alone
    @Test
    public void zebraScanFillsEnrollmentCode() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        EnrollmentActivity enroll = controller.get();
        enroll._enrollTv.setText("typed");
        // pullTrigger returning true shows the scan was delivered. With no "[>" and "<]" markers,
        // the typed text stays.
        assertTrue(Scanner.pullTrigger("no markers\r\n", LabelType.QRCODE));
        assertEquals("typed", enroll._enrollTv.getText().toString());
        // Text before "[>" and the trailing CR LF are cut off, while the markers themselves are
        // kept.
        assertTrue(Scanner.pullTrigger("xx[>code<]\r\n", LabelType.QRCODE));
        assertEquals("[>code<]", enroll._enrollTv.getText().toString());
        // The "<]" that comes before the first "[>" is passed over, so the cut still runs from
        // "[>" to the "<]" after it.
        assertTrue(Scanner.pullTrigger("<]xx[>next<]\r\n", LabelType.QRCODE));
        assertEquals("[>next<]", enroll._enrollTv.getText().toString());
        controller.pause().stop().destroy();
    }

    // The same through the AML scanner
    @Test
    public void amlScanFillsEnrollmentCode() {
        ShadowBuild.setManufacturer("AML");
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        // AML hands over its symbology as a string, here "QR".
        assertTrue(AMLBarcodeScanner.pullTrigger("<]xx[>code<]\r\n", "QR"));
        assertEquals("[>code<]", controller.get()._enrollTv.getText().toString());
        controller.pause().stop().destroy();
    }

    // The camera button starts the capture activity the app declares; its result fills the code field
    @Test
    public void cameraScanFillsEnrollmentCode() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric throws when no declared activity resolves a started
        // intent. The button's start therefore proves the capture activity is declared.
        shadowOf(app).checkActivities(true);
        // Registers camera "0" so the device reports a camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        EnrollmentActivity enroll = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        enroll.findViewById(R.id.camera_enroll_btn).performClick();
        Intent scan = shadowOf(enroll).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // Returns RESULT_OK with a SCAN_RESULT extra, as a finished capture would.
        shadowOf(enroll).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "[>code<]"));
        assertEquals("[>code<]", enroll._enrollTv.getText().toString());
    }

    // A Zebra scan reaches the page as barcodeScanned with its data and label type
    @Test
    public void zebraScanReachesMainPage() throws Exception {
        ShadowBuild.setManufacturer("Zebra Technologies");
        MainScreen.enrolled("{\"Html\":\"<div></div>\",\"Apps\":[]}");
        ActivityController<MainActivity> controller = MainScreen.open();
        // pullTrigger returns false until the scan path is ready. The loop retries every 25 ms for
        // up to 200 tries, idling the main looper each time so work queued there runs.
        for (int i = 0; i < 200 && !Scanner.pullTrigger("ABC-123", LabelType.EAN13); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle so the JavaScript call the scan posted to the main thread is evaluated
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("barcodeScanned(\"ABC-123\", \"EAN13\");", shadowOf(controller.get().webview).getLastEvaluatedJavascript());
        controller.pause().stop().destroy();
    }

    // An AML scan reaches the page with the name its AIM id stands for
    @Test
    public void amlScanReachesMainPageWithItsType() throws Exception {
        ShadowBuild.setManufacturer("AML");
        MainScreen.enrolled("{\"Html\":\"<div></div>\",\"Apps\":[]}");
        ActivityController<MainActivity> controller = MainScreen.open();
        // "]C0" is an AIM symbology identifier, and the page must receive the name "Code 128" for
        // it.
        assertTrue(AMLBarcodeScanner.pullTrigger("ABC-123", "]C0"));
        assertEquals("barcodeScanned(\"ABC-123\", \"Code 128\");", shadowOf(controller.get().webview).getLastEvaluatedJavascript());
        controller.pause().stop().destroy();
    }
}
