/*
 * Tests the main screen on a device prepared by MainScreen: the suite and applet JSON are read
 * back into the activity, the sync service is started, the bridge is registered as "Android", the
 * asset page is loaded and a connectivity receiver is registered. A second test reads both bundled
 * pages as text and checks that each function the app evaluates on the page is declared in each
 * page.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // An enrolled device with a downloaded suite opens the main screen on the asset page with the bridge
    @Test
    public void mainScreenLoadsSuiteAndPageWithBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MainScreen writes the applet to suite/applets/App1.json, named from its RealName field.
        MainScreen.enrolled("{\"Html\":\"<div id='a'></div>\",\"Apps\":[\"App1\"]}", "{\"RealName\":\"App1\",\"Html\":\"<p>App 1</p>\"}");
        MainActivity main = MainScreen.open().get();
        ShadowWebView web = shadowOf(main.webview);

        assertEquals("<div id='a'></div>", main._suite.Html);
        assertEquals("App1", main._apps.get(0).RealName);
        // Opening the main screen starts the data sync service.
        assertEquals(SyncDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The page reaches the bridge under the name Android.
        assertSame(main.webinterface, web.getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // The loaded page calls the bridge for the launcher HTML.
        assertTrue(page("index.html").contains("Android.getLauncherPageHtml()"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // Every missing permission is asked for, in one request
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)));
        // Shows the hidden layout, which is normally not visible.
        main.showHiddenLayout();
        assertEquals(View.VISIBLE, main.hiddenLayout.getVisibility());
    }

    // Every function the app evaluates on the page is defined in both pages
    @Test
    public void pagesDefineEveryFunctionTheAppCalls() throws Exception {
        // old_index.html is checked as well, so both pages stay in step with the app.
        for (String file : new String[]{"index.html", "old_index.html"}) {
            String page = page(file);
            for (String name : new String[]{"backButtonPressed", "barcodeScanned", "cameraBarcodeScanned", "capturedCameraImage",
                    "colorPickerFinished", "focusOnField", "gotConnectionStatus", "scrollIntoInputField", "setDropdownFieldValue", "stopCameras"}) {
                // A plain text search matches only declarations written as "function name(".
                assertTrue(file + " defines " + name, page.contains("function " + name + "("));
            }
        }
    }

    private static String page(String file) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(file); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so next() returns the complete
            // file.
            return s.useDelimiter("\\A").next();
        }
    }
}
