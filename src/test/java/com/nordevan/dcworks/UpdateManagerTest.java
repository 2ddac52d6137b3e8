/*
 * Tests the update check that SyncDataService runs when sent ACTION_CHECK_FOR_UPDATES, judging
 * each outcome by the sequence of local broadcasts it sends. Each test starts with a freshly
 * enrolled device, a receiver recording seven app actions and a created service. A test then
 * changes the cloud side by seeding documents or uploading blobs. check calls onStartCommand by
 * hand and waits until the check's closing broadcast arrives. Afterwards the test inspects what
 * the service left behind: stored prefs, files under the app's files directory, SQLite rows, and
 * the services or activities it started.
 */
package com.nordevan.dcworks;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableOperation;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.License;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The update check SyncDataService runs for ACTION_CHECK_FOR_UPDATES, on an enrolled device against the cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, in arrival order, and never cleared within a
     * test, so indexes match check's returned list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AzureConfig config;
    private ServiceController<SyncDataService> service;

    @Before
    public void enrolledDeviceWithSyncService() throws Exception {
        config = EnrolledDevice.enroll(app);
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded, so any other broadcast the service sends never appears
        // in check's result.
        for (String action : new String[]{"unenrolled", "suiteupdated", "appsupdated", "tableupdated", "updateactiondone", "updateactionfailed", "licenseexpired"}) {
            filter.addAction("com.nordevan.dcworks." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but not started, and check delivers the start command itself.
        service = Robolectric.buildService(SyncDataService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Asks the service for a check as WebInterface.checkAppsForUpdate does; returns the broadcasts up to the check's end. */
    private List<String> check() throws Exception {
        // Flags 0 and start id 1, as for a first plain start.
        service.get().onStartCommand(new Intent(Constants.ACTION_CHECK_FOR_UPDATES), 0, 1);
        // Polls at most 2400 times at 25 ms, about 60 seconds, stopping once either
        // updateactiondone or updateactionfailed has arrived, since both contain "updateaction".
        for (int i = 0; i < 2400 && broadcasts.stream().noneMatch(b -> b.getAction().contains("updateaction")); i++) {
            Thread.sleep(25);
            // LocalBroadcastManager delivers through the main looper, so without idling it here
            // the receiver would never run and the loop would time out.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The package prefix is stripped so assertions can list short action names.
        return broadcasts.stream().map(b -> b.getAction().replace("com.nordevan.dcworks.", "")).collect(Collectors.toList());
    }

    private String message(int index) {
        return broadcasts.get(index).getStringExtra("message");
    }

    private void device(String status, String suite) throws Exception {
        // Seeds one Devices document whose id is this device's serial number, setting the status
        // and assigned suite the check reads back.
        CloudStandIns.seed("{\"cosmos\":{\"" + CloudStandIns.DB + "\":{\"collections\":{\"Devices\":[{\"id\":\"" + config.serialnumber
                + "\",\"Status\":\"" + status + "\",\"AssignedSuite\":\"" + suite + "\"}]}}}}");
    }

    @Test
    public void checkWithNothingChangedEndsInDoneOnly() throws Exception {
        // With nothing seeded, the check sends only the closing broadcast.
        assertEquals(List.of("updateactiondone"), check());
        assertEquals("No updates were found!", message(0));
    }

    @Test
    public void unenrolledDeviceClearsItsConfigAndStopsTheService() throws Exception {
        device("Unenrolled", "DemoSuite");
        assertEquals(List.of("unenrolled", "updateactiondone"), check());
        assertFalse(Helper.hasEnrollmentInfo(app));
        // Besides clearing enrollment, the check starts the service again with ACTION_UNENROLLED.
        assertEquals(Constants.ACTION_UNENROLLED, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void changedSuiteIsDownloaded() throws Exception {
        // The suite blob is uploaded before the device record names it, so the check can download
        // it once it sees the new assignment.
        CloudStandIns.uploadBlob("appsuites", "OtherSuite.json", "{\"RealName\":\"OtherSuite\",\"Apps\":[\"Inventory\"],\"UserLogin\":true,\"OfflineSupport\":true}".getBytes(UTF_8));
        device("Enrolled", "OtherSuite");
        assertEquals(List.of("suiteupdated", "updateactiondone"), check());
        // Reads the stored config back through the same prefs file and key the app uses.
        AzureConfig stored = (AzureConfig) Helper.deserializeObject(app.getSharedPreferences(app.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.pref_key_azure_config), ""), AzureConfig.class);
        assertEquals("OtherSuite", stored.suitename);
        assertTrue(new File(app.getFilesDir(), "suite/OtherSuite.json").exists());
    }

    @Test
    public void newerAppletImageIsDownloadedAgain() throws Exception {
        // The wait makes the new upload's modified time strictly later than that of the image
        // already downloaded at enrollment.
        Thread.sleep(1100); // blob times have whole seconds
        CloudStandIns.uploadBlob("images", "box.png", new byte[]{1, 2, 3});
        assertEquals(List.of("appsupdated", "updateactiondone"), check());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "suite/images/box.png").toPath()));
    }

    /** The sample applet's table gets a Notes column. */
    private static void addNotesColumn() throws Exception {
        // Starts from the sample's applet JSON and inserts Notes as the first entry of
        // TableColumns; the bracket is escaped because replaceFirst takes a regex.
        String applet = new String(Files.readAllBytes(new File(CloudStandIns.SAMPLE, "blobs/apps/Inventory.json").toPath()), UTF_8);
        Thread.sleep(1100);
        CloudStandIns.uploadBlob("apps", "Inventory.json", applet.replaceFirst("\"TableColumns\": \\[",
                "\"TableColumns\": [{\"Id\": 7, \"Name\": \"Notes\", \"DisplayName\": \"Notes\", \"DataType\": \"Text\", \"BasicType\": true},").getBytes(UTF_8));
    }

    private int notesRows() {
        // SQLite rejects a query naming a column the table lacks, so a count of 4 shows both that
        // the column was added and that the four sample rows were reloaded.
        try (Cursor rows = new SQLiteHelper(app).getReadableDatabase().rawQuery("SELECT dcworks_Notes FROM Demo_Items", null)) {
            return rows.getCount();
        }
    }

    @Test
    public void changedTableIsAppliedAndSyncManagerTold() throws Exception {
        addNotesColumn();
        assertEquals(List.of("appsupdated", "tableupdated", "updateactiondone"), check());
        // The service also starts itself with ACTION_TABLES_CHANGED to pass the change on.
        assertEquals(Constants.ACTION_TABLES_CHANGED, shadowOf(app).getNextStartedService().getAction());
        assertEquals(4, notesRows());
    }

    // The rows of a changed table whose download failed arrive with the sync that follows
    @Test
    public void changedTableWhoseDownloadFailedIsFilledByTheNextSync() throws Exception {
        addNotesColumn();
        // A different functions key makes the table download fail. The check still reports
        // tableupdated and done, leaving the new column with no rows.
        CloudStandIns.seed("{\"functions\":{\"key\":\"another-key\"}}");
        assertEquals(List.of("appsupdated", "tableupdated", "updateactiondone"), check());
        assertEquals(0, notesRows());
        CloudStandIns.seed("{\"functions\":{\"key\":\"" + CloudStandIns.FUNCTIONS_KEY + "\"}}");
        // Calls the service's own SyncManager directly, in this order, in place of the start that
        // ACTION_TABLES_CHANGED would cause.
        SyncManager sync = service.get()._syncManager;
        sync.tablesChanged();
        sync.checkTablesForUpdate();
        assertEquals(4, notesRows());
    }

    @Test
    public void expiredStoredLicenseIsBroadcastAndRefusedCheckInChangesNothing() throws Exception {
        License license = new License();
        license.id = "licence-1";
        license.deviceid = config.serialnumber;
        license.inuse = true;
        // An expiration date in the past makes the stored license expired, so licenseexpired
        // precedes done and lastcheckin stays null.
        license.expiration = "01/01/2020";
        CosmosDBHelper.updateDCWorksLicensePref(app, license);
        assertEquals(List.of("licenseexpired", "updateactiondone"), check());
        assertTrue(message(0).contains("expired"));
        assertNull(CosmosDBHelper.getDCWorksLicensePref(app).lastcheckin);
    }

    @Test
    public void newerAppVersionIsOfferedForInstall() throws Exception {
        CloudStandIns.uploadBlob("apk", "dcworks.apk", new byte[]{4, 5});
        HashMap<String, EntityProperty> version = new HashMap<>();
        version.put("Name", new EntityProperty(CloudStandIns.STORAGE));
        version.put("Key", new EntityProperty(CloudStandIns.STORAGE_KEY));
        version.put("Container", new EntityProperty("apk"));
        version.put("Apk", new EntityProperty("dcworks.apk"));
        // The test expects 2.61 to be offered, so the check must count it as newer than the
        // installed version.
        version.put("Version", new EntityProperty(2.61));
        // The row goes into DCWorks_AutoUpdateTable under partition AutoUpdate and row
        // LatestVersion, through the app's own connection string, and points at the apk blob
        // uploaded above.
        CloudStorageAccount.parse(app.getString(R.string.auto_update_table_connection)).createCloudTableClient()
                .getTableReference("DCWorks_AutoUpdateTable").execute(TableOperation.insertOrReplace(new DynamicTableEntity("AutoUpdate", "LatestVersion", version)));
        assertEquals(List.of("updateactiondone"), check());
        assertTrue(message(0).contains("2.61"));
        // The offer opens an ACTION_VIEW activity for the package-archive MIME type, through a
        // content URI whose authority is the app's package name, after saving the apk bytes in the
        // files directory.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.nordevan.dcworks", install.getData().getAuthority());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(app.getFilesDir(), "dcworks.apk").toPath()));
    }

    @Test
    public void checkWithoutNetworkEndsInFailed() throws Exception {
        // With no active default network the check sends only the failed broadcast, with no done
        // broadcast after it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertEquals(List.of("updateactionfailed"), check());
        assertTrue(message(0).contains("No network connectivity!"));
    }
}
