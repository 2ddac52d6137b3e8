/*
 * Checks how the main screen's web interface reaches device features and hands their results back
 * to the page: barcode scans and photos through activity results, downloads and picked files
 * through content URIs, remote images fetched over HTTP. Setup registers a camera, clears
 * FileProvider's cached roots and places the public folders under external storage before opening
 * the main screen, so each test starts from the same file layout. Results are injected with
 * Robolectric's receiveResult on the intent MainActivity started, and assertions read the
 * JavaScript the WebView last evaluated. The file-chooser test installs a proxy WebView provider,
 * which the @After step removes so it does not carry into later tests.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

/** Camera scan, photos, downloads through the FileProvider, remote images as data URLs, the WebView's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
    /**
     * Fixed bytes written and read back so contents can be compared byte for byte; nothing parses
     * them.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};

    private MainActivity main;

    @Before
    public void openMainScreenWithCamera() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registering camera "0" gives the camera service one camera, as a device able to take
        // photos would have.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // FileProvider keeps the roots of an earlier test's folders; the public folders (Pictures) lie under the
        // external storage root, as on a device
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainScreen.enrolled("{\"Html\":\"<div></div>\",\"Apps\":[]}");
        main = MainScreen.open().get();
    }

    @After
    public void dropWebViewProvider() {
        // Clears the static provider so the proxy set by useWebViewProvider does not stay for the
        // next test's WebView.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    // takeImage opens the camera scan; its result reaches the page with the friendly type name
    @Test
    public void cameraScanReachesThePage() {
        // Turns on Robolectric's check that a started intent resolves to an activity, throwing
        // ActivityNotFoundException otherwise, as a device would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.webinterface.takeImage("Field1");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The field name is held on the web interface between request and result, which is how the
        // result knows which field it belongs to.
        assertEquals("Field1", main.webinterface.getFieldForImageCapture());
        // The QR_CODE format arrives in the call as "QR Code", so the page gets a readable type
        // name rather than the scanner's constant.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABC-123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("cameraBarcodeScanned(\"Field1\",\"ABC-123\", \"QR Code\");", shadowOf(main.webview).getLastEvaluatedJavascript());

        main.webinterface.takeImage("Field1");
        // A cancelled result with null data gives a toast; the page call is not checked here.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled Image Scan!", ShadowToast.getTextOfLatestToast());
    }

    // takePhotoFromCamera hands the camera a FileProvider URI of a new file; the page gets the written file's URL
    @Test
    public void photoFileUrlReachesThePage() throws Exception {
        main.webinterface.takePhotoFromCamera("Photo1");
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Acts as the camera app: writes the bytes through the URI from EXTRA_OUTPUT, so the file
        // holds them before the result arrives.
        try (OutputStream camera = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            camera.write(IMAGE);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // The capture intent also carries the file's path in a "file" extra, which is how the test
        // finds where the bytes landed.
        File photo = new File(capture.getStringExtra("file"));
        assertArrayEquals(IMAGE, Files.readAllBytes(photo.toPath()));
        assertEquals("capturedCameraImage(\"Photo1\",\"file://" + photo + "\");", shadowOf(main.webview).getLastEvaluatedJavascript());
    }

    // downloadFile saves the bytes under the file's own name (no folders) and opens them through the FileProvider
    @Test
    public void downloadedFileOpensThroughFileProvider() throws Exception {
        // The ../reports/ prefix checks that folders are dropped: the URI path must end in just
        // Report.pdf.
        main.webinterface.downloadFile("../reports/Report.pdf", Base64.encodeToString(IMAGE, Base64.NO_WRAP), "application/pdf");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The authority equals the app's package name, under which the FileProvider answers.
        assertEquals("com.nordevan.dcworks", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Report.pdf"));
        // Without the read grant a viewer app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the URI maps back to the saved bytes.
        try (InputStream viewer = main.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(IMAGE, viewer.readAllBytes());
        }
    }

    // fetchImageDataUrl: an image served here comes back as a data URL with its type; a failed fetch or a non-http URL gives ""
    @Test
    public void servedImageComesBackAsDataUrl() throws Exception {
        // Port 0 lets the system pick a free loopback port; the real one is read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.jpg", exchange -> {
            // The header carries a charset parameter, yet the expected data URL shows only
            // image/jpeg, so the parameter must be dropped.
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg; charset=binary");
            exchange.sendResponseHeaders(200, IMAGE.length);
            exchange.getResponseBody().write(IMAGE);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            assertEquals("data:image/jpeg;base64," + Base64.encodeToString(IMAGE, Base64.NO_WRAP), main.webinterface.fetchImageDataUrl(site + "/logo.jpg"));
            // The unknown path gets HttpServer's 404, and the fetch returns an empty string rather
            // than throwing.
            assertEquals("", main.webinterface.fetchImageDataUrl(site + "/missing.png"));
        } finally {
            server.stop(0);
        }
        // A file URL is not fetched and also yields an empty string.
        assertEquals("", main.webinterface.fetchImageDataUrl("file:///android_asset/logo.png"));
    }

    // The page's file input: the chooser's pick reaches the WebView's callback
    @Test
    public void fileChooserPickReachesItsCallback() {
        // Needed before the chooser result is parsed, because parseResult goes through the WebView
        // provider.
        useWebViewProvider();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // A one-element array lets the lambda callback store the value it receives.
        Uri[][] received = {null};
        shadowOf(main.webview).getWebChromeClient().onShowFileChooser(main.webview, value -> received[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // receiveResult routes the pick to MainActivity's result handling; the assertion shows it
        // reaches the saved callback.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    /**
     * Stands in for the system WebView provider, which Robolectric does not have: FileChooserParams.parseResult
     * asks it to read the chooser's result (the picked URI of a successful pick, else none).
     */
    private static void useWebViewProvider() {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // The statics proxy answers parseFileChooserResult with the data URI of an OK result
        // carrying one, and null in every other case, including every other method.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                method.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK && args[1] != null && ((Intent) args[1]).getData() != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy returns the statics from getStatics and null from any other method.
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) ->
                method.getName().equals("getStatics") ? statics : null);
        // Setting WebViewFactory's static field makes framework calls use this provider instead of
        // loading one.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }
}
