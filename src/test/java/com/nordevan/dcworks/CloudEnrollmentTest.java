package com.nordevan.dcworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.Device;
import com.nordevan.dcworks.models.Enums;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Enrolling by code and the steps behind the licence, against the cloud stand-ins, and the Cosmos DB request signature. */
@RunWith(RobolectricTestRunner.class)
public class CloudEnrollmentTest {
    /**
     * The Robolectric application is the Context for files, preferences and SQLite in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // A good code runs the enrollment until the licence server refuses; the screen returns to code entry
    @Test
    public void enrollByCodeStopsAtTheRefusedLicence() throws Exception {
        CloudStandIns.reset();
        CloudStandIns.seedRun(CloudStandIns.SAMPLE);
        EnrollmentActivity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        activity._enrollTv.setText(EnrollmentTest.code("{\"SuiteName\":\"DemoSuite\",\"DBName\":\"" + CloudStandIns.DB + "\",\"DBKey\":\"" + CloudStandIns.DB_KEY + "\"}"));
        activity.enrollClicked(activity._enrollBtn);
        // Waits by sleeping and idling the main looper, up to 400 rounds of 25 ms, ten seconds in
        // all; if no alert appears, the next line fails on null.
        for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enroll Failed: Error retrieving licenses from database!", shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        // After the failure the code field is visible again and the state is back to SCANCODE,
        // ready for another code.
        assertEquals(View.VISIBLE, activity._enrollTv.getVisibility());
        assertEquals(Enums.EnrollmentState.SCANCODE, activity._enrollState);
        // Zero Devices documents shows the refused licence stopped enrollment before any device
        // record was written.
        assertEquals(0, CloudStandIns.dump().getAsJsonObject("cosmos").getAsJsonObject(CloudStandIns.DB).getAsJsonObject("collections").getAsJsonArray("Devices").size());
    }

    // The steps behind the licence fill files/suite and SQLite and store the config
    @Test
    public void stepsBehindTheLicenceDownloadSuiteAndTables() throws Exception {
        AzureConfig config = EnrolledDevice.enroll(app);

        File suite = new File(app.getFilesDir(), "suite");
        // Comparing the logo with the sample blob shows the file was copied from blob storage
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(CloudStandIns.SAMPLE, "blobs/images/logo.png").toPath()), Files.readAllBytes(new File(suite, "images/logo.png").toPath()));
        assertTrue(new File(suite, "DemoSuite.json").isFile() && new File(suite, "applets/Inventory.json").isFile() && new File(suite, "images/box.png").isFile());
        // The expected order follows the append order in EnrolledDevice.enroll: getMonitorFiles,
        // then applet media, then suite images.
        assertEquals(Arrays.asList("DemoSuite.json", "Inventory.json", "box.png", "logo.png"), config.monitorfiles.stream().map(f -> f.FileName).collect(Collectors.toList()));
        // Reads the config back from preferences as JSON, the form updateAzureConfigPref stored it
        // in.
        AzureConfig stored = new Gson().fromJson(app.getSharedPreferences(app.getString(R.string.device_azure_prefs), 0).getString(app.getString(R.string.pref_key_azure_config), ""), AzureConfig.class);
        assertTrue(stored.registered && stored.OfflineSupport);
        assertEquals(Arrays.asList("Demo_Items", "DCWorks_Users"), stored.tables.stream().map(t -> t.DeviceTableName).collect(Collectors.toList()));
        // Ordering by dcworks_RowKey gives a fixed order to compare against.
        assertEquals(Arrays.asList("Bolt", "Nut", "Washer", "bracket"), EnrolledDevice.column(app, "SELECT dcworks_Name FROM Demo_Items ORDER BY dcworks_RowKey"));
        assertEquals(Arrays.asList("ann", "bob"), EnrolledDevice.column(app, "SELECT dcworks_Username FROM DCWorks_Users ORDER BY dcworks_RowKey"));
        // An empty list shows the table exists, since rawQuery on a missing table would throw, and
        // holds no rows.
        assertEquals(Arrays.asList(), EnrolledDevice.column(app, "SELECT dcworks_Type FROM DCWorksCachedTransactions"));

        // The device record is created, not written again when the device enrolls again unchanged, and updated when it
        // enrolls again into another suite
        Device device = CosmosDBHelper.getDeviceFromDatabase(CloudStandIns.DB, CloudStandIns.DB_KEY, EnrolledDevice.SERIAL);
        assertEquals("DemoSuite", device.AssignedSuite);
        assertEquals(EnrolledDevice.SERIAL, device.AssignedLicense.deviceid);
        // Cosmos DB gives a document a new _etag on each write, so an equal etag afterwards shows
        // the unchanged device was not written again.
        String etag = deviceEtag();
        CosmosDBHelper.createDCWorksDevice(CloudStandIns.DB, CloudStandIns.DB_KEY, device);
        assertEquals(etag, deviceEtag());
        // With the suite changed, the same call must update the existing record, read back as
        // OtherSuite.
        device.AssignedSuite = "OtherSuite";
        CosmosDBHelper.createDCWorksDevice(CloudStandIns.DB, CloudStandIns.DB_KEY, device);
        assertEquals("OtherSuite", CosmosDBHelper.getDeviceFromDatabase(CloudStandIns.DB, CloudStandIns.DB_KEY, EnrolledDevice.SERIAL).AssignedSuite);
    }

    private static String deviceEtag() throws Exception {
        return CloudStandIns.dump().getAsJsonObject("cosmos").getAsJsonObject(CloudStandIns.DB).getAsJsonObject("collections")
                .getAsJsonArray("Devices").get(0).getAsJsonObject().get("_etag").getAsString();
    }

    // Cosmos DB answers only requests signed with the database's master key over the lower-cased verb, type and date
    @Test
    public void cosmosRequestsCarryTheMasterKeySignature() throws Exception {
        CloudStandIns.reset();
        CloudStandIns.seedRun(CloudStandIns.SAMPLE);
        assertEquals(CloudStandIns.STORAGE, CosmosDBHelper.getAzureConfig(CloudStandIns.DB, CloudStandIns.DB_KEY).storagename);
        // The storage key signs a different signature, so the request fails and the call returns
        // null.
        assertNull(CosmosDBHelper.getAzureConfig(CloudStandIns.DB, CloudStandIns.STORAGE_KEY));

        Mac mac = Mac.getInstance("HmacSHA256");
        // The master key is Base64 text, decoded to raw bytes for the HMAC key.
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(CloudStandIns.DB_KEY), "HmacSHA256"));
        // String to sign: verb and resource type lower-cased, resource link kept as given, date
        // lower-cased, each followed by a newline, then one empty line.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal("patch\ndocs\ndbs/Db/colls/Devices/docs/Id 1\nthu, 27 apr 2017 00:51:12 gmt\n\n".getBytes(StandardCharsets.UTF_8)));
        // The whole token is URL-encoded, including the = and & between its parts.
        assertEquals(URLEncoder.encode("type=master&ver=1.0&sig=" + signature, "UTF-8"),
                CosmosDBHelper.generateAuthToken("PATCH", "Docs", "dbs/Db/colls/Devices/docs/Id 1", "Thu, 27 Apr 2017 00:51:12 GMT", CloudStandIns.DB_KEY, "master", "1.0"));
    }
}
