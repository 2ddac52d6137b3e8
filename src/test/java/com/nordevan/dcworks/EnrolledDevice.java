package com.nordevan.dcworks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;

import com.nordevan.dcworks.helpers.AzureDBHelper;
import com.nordevan.dcworks.helpers.AzureStorageHelper;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.AzureMonitorFile;
import com.nordevan.dcworks.models.Device;
import com.nordevan.dcworks.models.License;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTConfiguration;
import com.nordevan.dcworks.standins.CloudStandIns;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: seeds the cloud stand-ins with the sample run (stubs/sample) and takes the device through the
 * enrollment steps that follow the licence step, joined as EnrollmentActivity.startEnrollmentProcess joins them, so
 * the device ends enrolled in suite DemoSuite with its config stored as enrollment leaves it.
 */
public final class EnrolledDevice {
    /**
     * Tests expect the serial the app derives from ANDROID_ID to equal this value.
     */
    public static final String SERIAL = "TESTSERIAL01";

    public static AzureConfig enroll(Context context) throws Exception {
        CloudStandIns.reset();
        CloudStandIns.seedRun(CloudStandIns.SAMPLE);
        // Must be set before the serial is read below, which is derived with this setting in
        // place.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, SERIAL);
        String serial = Helper.getDeviceSerialNumber(context, Build.MANUFACTURER);
        // Stands for the licence the licence step would assign; the licence server stand-in issues none.
        License license = new License();
        license.id = "licence-1";
        license.deviceid = serial;
        license.inuse = true;

        // The config read here supplies the storage and API settings every download below uses.
        AzureConfig config = CosmosDBHelper.getAzureConfig(CloudStandIns.DB, CloudStandIns.DB_KEY);
        config.registered = true;
        config.serialnumber = serial;
        config.suitename = "DemoSuite";
        // Stored once so preferences hold the registered config during the downloads; stored again
        // at the end with their results.
        CosmosDBHelper.updateAzureConfigPref(context, config);

        Device device = new Device();
        device.DisplayName = serial;
        device.id = serial;
        device.AssignedLicense = license;
        device.AssignedSuite = config.suitename;
        device.Model = Build.MODEL;
        device.Manufacturer = Build.MANUFACTURER;
        device.Status = "Enrolled";
        // The returned device replaces the local one, and its AssignedSuite picks the suite JSON
        // downloaded next.
        device = CosmosDBHelper.createDCWorksDevice(CloudStandIns.DB, CloudStandIns.DB_KEY, device);

        // The folders must exist before the downloads write into files/suite.
        for (String folder : new String[]{"/suite/", "/suite/applets/", "/suite/images/", "/suite/audio/", "/suite/videos/"}) {
            Helper.createAppDirectory(folder, context);
        }
        RTConfiguration suite = AzureStorageHelper.downloadSuiteJsonFile(context, config.storagename, config.storagekey, device.AssignedSuite);
        // A suite marked SPA skips the image download and adds an empty list.
        List<AzureMonitorFile> suiteImages = suite.SPA ? new ArrayList<>()
                : AzureStorageHelper.downloadSuiteImages(context, config.storagename, config.storagekey, suite);
        List<RTApp> apps = AzureStorageHelper.downloadSuiteAppletsJson(context, config.storagename, config.storagekey, suite);
        List<AzureMonitorFile> appletMedia = AzureStorageHelper.downloadAppletsMedia(context, config.storagename, config.storagekey, apps);
        config.monitorfiles = AzureStorageHelper.getMonitorFiles(context, suite);
        config.monitorfiles.addAll(appletMedia);
        config.monitorfiles.addAll(suiteImages);
        config.OfflineSupport = suite.OfflineSupport;
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // Runs after the applet download because it takes the apps list; rows are written through
        // sqLiteHelper.
        config.tables = AzureDBHelper.downloadDatabaseTables(context, suite, apps, config.apifunctionname, config.apifunctionkey, sqLiteHelper);
        sqLiteHelper.createStoredTransactionsTable();
        CosmosDBHelper.updateAzureConfigPref(context, config);
        // Closed after the final store; column opens its own helper.
        sqLiteHelper.close();
        return config;
    }

    /** The first column of a query on the app's SQLite database, as text. */
    public static List<String> column(Context context, String sql) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor and then the database, even if the query throws.
        try (SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase(); Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // Each row's first column is added as text; a NULL cell adds null.
                values.add(cursor.getString(0));
            }
        }
        return values;
    }
}
