package com.nordevan.dcworks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.AzureConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test support: an enrolled device whose suite (suite/Suite.json) and applets (suite/applets/NAME.json)
 * are already downloaded, and the main screen opened on it as the app opens it.
 */
public final class MainScreen {

    /** Stores the config and writes the suite JSON and each applet's JSON ({"RealName":...}). */
    public static AzureConfig enrolled(String suiteJson, String... appletJsons) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AzureConfig config = new AzureConfig();
        config.suitename = "Suite";
        config.registered = true;
        CosmosDBHelper.updateAzureConfigPref(app, config);
        File applets = new File(app.getFilesDir(), "suite/applets");
        applets.mkdirs();
        write(new File(app.getFilesDir(), "suite/Suite.json"), suiteJson);
        for (String applet : appletJsons) {
            String name = applet.replaceAll("(?s).*\"RealName\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            write(new File(applets, name + ".json"), applet);
        }
        return config;
    }

    /** Opens MainActivity and waits until its background load has put the page into the WebView. */
    public static ActivityController<MainActivity> open() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 200 && shadowOf(controller.get().webview).getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
