package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.AzureConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {

    // Job 9: an enrolled device with a downloaded suite opens the main screen on the asset page with the bridge
    @Test
    public void mainScreenLoadsSuiteAndPageWithBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AzureConfig config = new AzureConfig();
        config.suitename = "Suite";
        config.registered = true;
        CosmosDBHelper.updateAzureConfigPref(app, config);
        File applets = new File(app.getFilesDir(), "suite/applets");
        applets.mkdirs();
        Files.write(new File(app.getFilesDir(), "suite/Suite.json").toPath(), "{\"Html\":\"<div id='a'></div>\",\"Apps\":[\"App1\"]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(applets, "App1.json").toPath(), "{\"RealName\":\"App1\",\"Html\":\"<p>App 1</p>\"}".getBytes(StandardCharsets.UTF_8));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(main.webview);
        for (int i = 0; i < 200 && web.getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("<div id='a'></div>", main._suite.Html);
        assertEquals("App1", main._apps.get(0).RealName);
        assertEquals(SyncDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(main.webinterface, web.getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(page("index.html").contains("Android.getLauncherPageHtml()"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    // Every function the app evaluates on the page is defined in both pages
    @Test
    public void pagesDefineEveryFunctionTheAppCalls() throws Exception {
        for (String file : new String[]{"index.html", "old_index.html"}) {
            String page = page(file);
            for (String name : new String[]{"backButtonPressed", "barcodeScanned", "cameraBarcodeScanned", "capturedCameraImage",
                    "colorPickerFinished", "focusOnField", "gotConnectionStatus", "scrollIntoInputField", "setDropdownFieldValue", "stopCameras"}) {
                assertTrue(file + " defines " + name, page.contains("function " + name + "("));
            }
        }
    }

    private static String page(String file) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(file); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
