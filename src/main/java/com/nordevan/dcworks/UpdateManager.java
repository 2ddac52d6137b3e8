/*
 * Keeps an enrolled device in step with its cloud setup. A background thread wakes every 15
 * minutes and runs checkForUpdates when the stored suite has AutoUpdate set; checkForUpdateAction
 * runs the same check once on request. Each check reloads the AzureConfig from shared preferences,
 * refreshes the license check-in and reads the device record. It then either un-enrolls the
 * device, or downloads a changed suite, newer monitored files and a newer app APK. It saves the
 * config and tells SyncDataService and local broadcast listeners what changed. getNewerFiles and
 * downloadSuite read _azureConfig, so they rely on checkForUpdates having loaded it first.
 */
package com.nordevan.dcworks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordevan.dcworks.helpers.AzureDBHelper;
import com.nordevan.dcworks.helpers.AzureStorageHelper;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.RealTimeHelper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.AzureMonitorFile;
import com.nordevan.dcworks.models.Device;
import com.nordevan.dcworks.models.DeviceTableModel;
import com.nordevan.dcworks.models.LatestVersion;
import com.nordevan.dcworks.models.License;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTConfiguration;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UpdateManager {
    private Context _context;
    /**
     * Cleared by stopUpdateThread so the periodic loop ends after its current pass.
     */
    private boolean _update = true;
    private Thread _updateThread;
    /**
     * Loaded from preferences by initAzureConfig and null when the device is not enrolled;
     * checkForUpdates edits it in place and saves it back.
     */
    public AzureConfig _azureConfig = null;
    /**
     * Shared with downloadSuite, which passes it to the table download and creates the stored
     * transactions table through it.
     */
    public SQLiteHelper _sqLiteHelper = null;

    public UpdateManager(Context context)
    {
        Log.d("DC Works", "DC Works UpdateManager constructor()");
        _context = context;
        _sqLiteHelper = new SQLiteHelper(_context);
        // The periodic thread starts here, but its first check comes only after the first
        // 15-minute sleep.
        startUpdateThread();
    }

    /**
     * Reloaded before every check, so changes saved by SyncManager or an earlier check are kept.
     */
    public void initAzureConfig()
    {
        SharedPreferences prefs = _context.getSharedPreferences(_context.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        String azureConfigSettings = prefs.getString(_context.getString(R.string.pref_key_azure_config), "");
        // An empty or missing preference means not enrolled and leaves _azureConfig null;
        // otherwise a fresh AzureConfig is deserialized from the stored JSON, which replaces any
        // unsaved edits to the previous object.
        _azureConfig = azureConfigSettings.equals("") ? null : (AzureConfig)Helper.deserializeObject(azureConfigSettings, AzureConfig.class);
    }

    public void startUpdateThread()
    {
        Log.d("DC Works", "DC Works UpdateManager startUpdateThread()");
        _updateThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (_update) {
                    try {
                        // The models hold no interval, so a suite with AutoUpdate is checked every
                        // 15 minutes. stopUpdateThread interrupts the sleep.
                        Thread.sleep(15 * 60 * 1000);
                        initAzureConfig();
                        // The suite JSON path is files dir + SUITE_DIRECTORY + suitename +
                        // ".json"; if reading it throws, the catch below only logs it and the loop
                        // sleeps again.
                        if (_azureConfig != null && Helper.getRTConfigurationFile(_context, _context.getFilesDir() + Constants.SUITE_DIRECTORY + _azureConfig.suitename + ".json").AutoUpdate)
                            checkForUpdates();
                    } catch (Exception ex) {
                        // A failed pass is only logged, so a later pass still runs while _update
                        // is set.
                        Log.d("DC Works", "DC Works UpdateManager startUpdateThread() -> Exception: " + ex.getMessage());
                    }
                }
            }
        });
        _updateThread.start();
    }

    public void stopUpdateThread()
    {
        _update = false;
        // The flag is cleared before the interrupt, so once the sleep's InterruptedException is
        // caught and logged, the while test ends the loop.
        _updateThread.interrupt();
    }

    /**
     * Runs one check at once on a new thread; its end is broadcast for the alert.
     */
    public void checkForUpdateAction()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // The result text becomes the broadcast message, for example "No updates were
                    // found!".
                    sendBroadcast("com.nordevan.dcworks.updateactiondone", checkForUpdates());
                } catch (Exception ex) {
                    Log.d("DC Works", "DC Works UpdateManager checkForUpdateAction() -> Exception: " + ex.getMessage());
                    sendBroadcast("com.nordevan.dcworks.updateactionfailed", "The update check failed! " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns the message for the alert. The periodic and the requested check never run at once.
     */
    public synchronized String checkForUpdates() throws Exception
    {
        // Reloading here picks up the latest saved config, including when the call comes from
        // checkForUpdateAction.
        initAzureConfig();
        if (_azureConfig == null)
            throw new Exception("This device is not enrolled!");
        // Network is checked before any database or storage call is made.
        Helper.assertNetwork(_context);

        List<String> updates = new ArrayList<>();
        String dbName = CosmosDBHelper.getDatabaseNameFromEndpoint(_azureConfig.dbendpoint);

        // Only a license the server still assigns to this device is checked in and stored; a
        // refused request changes nothing.
        License stored = CosmosDBHelper.getDCWorksLicensePref(_context);
        // With no stored license, nothing is fetched and ownLicense stays false.
        License license = stored == null ? null : CosmosDBHelper.getLicenseFromDatabase(dbName, _azureConfig.dbkey, stored.id);
        // This device owns the license only when it is in use and its deviceid equals this
        // device's serial number; this also gates the license release below.
        boolean ownLicense = license != null && license.inuse && _azureConfig.serialnumber.equals(license.deviceid);
        if (ownLicense)
        {
            license.lastcheckin = CosmosDBHelper.getLicenseDateFormatted();
            CosmosDBHelper.updateDCWorksLicenseCheckIn(dbName, _azureConfig.dbkey, license);
            CosmosDBHelper.updateDCWorksLicensePref(_context, license);
        }
        // The expiry test reads the stored preference, which was just refreshed when the license
        // is this device's own.
        if (CosmosDBHelper.isDCWorksLicenseExpired(_context))
            sendBroadcast("com.nordevan.dcworks.licenseexpired", "The DC Works license of this device has expired! Please contact your administrator.");

        Device device = CosmosDBHelper.getDeviceFromDatabase(dbName, _azureConfig.dbkey, _azureConfig.serialnumber);
        if (device == null)
            throw new Exception("Could not read this device from the database!");

        // Any Status other than the exact text Enrolled, null included, un-enrolls the device.
        if (!"Enrolled".equals(device.Status))
        {
            // The license of an un-enrolled device is given back.
            if (ownLicense)
            {
                license.inuse = false;
                license.deviceid = "";
                CosmosDBHelper.updateDCWorksLicense(dbName, _azureConfig.dbkey, license);
            }
            // Once the config preference is deleted, the next initAzureConfig finds none, so the
            // periodic thread skips checks and a requested check throws the not-enrolled
            // exception.
            CosmosDBHelper.deleteAzureConfigPref(_context);
            Helper.deleteAppDirectory(Constants.SUITE_DIRECTORY, _context);
            startSyncService(Constants.ACTION_UNENROLLED);
            sendBroadcast("com.nordevan.dcworks.unenrolled", null);
            return "This device was un-enrolled!";
        }

        boolean suiteChanged = !device.AssignedSuite.equals(_azureConfig.suitename);
        boolean tablesChanged = false;
        // On a suite change the monitor files are not compared, because downloadSuite replaces the
        // whole list.
        List<AzureMonitorFile> newer = suiteChanged ? new ArrayList<>() : getNewerFiles();
        // A newer suite or applet JSON can name other applets, media and tables, so the whole
        // suite is downloaded again; newer media files alone are downloaded one by one.
        if (suiteChanged || newer.stream().anyMatch(file -> file.FileType.endsWith("Json")))
        {
            tablesChanged = downloadSuite(device.AssignedSuite);
        }
        else
        {
            for (AzureMonitorFile file : newer)
            {
                // On success, LastModified takes the downloaded file's time in Date.toString()
                // form, which getNewerFiles parses back; a failed download keeps the old time, so
                // the file counts as newer again on the next check.
                if (AzureStorageHelper.updateDownloadFile(_azureConfig.storagename, _azureConfig.storagekey, file.ContainerName, file.FileName, file.DeviceFilePath))
                    file.LastModified = new Date(new File(file.DeviceFilePath).lastModified()).toString();
            }
        }

        // A non-empty newer list covers both the full download and the per-file download, so the
        // edited config is saved after either one.
        if (suiteChanged || newer.size() > 0)
        {
            CosmosDBHelper.updateAzureConfigPref(_context, _azureConfig);
            // SyncManager reloads the config, so its own saves keep these changes.
            startSyncService(Constants.ACTION_TABLES_CHANGED);
            sendBroadcast(suiteChanged ? "com.nordevan.dcworks.suiteupdated" : "com.nordevan.dcworks.appsupdated", null);
            updates.add(suiteChanged ? "The suite assigned to this device was changed!" : "The apps assigned to this device were updated!");
        }
        if (tablesChanged)
        {
            sendBroadcast("com.nordevan.dcworks.tableupdated", null);
            updates.add("The tables of this device were updated!");
        }

        LatestVersion latest = RealTimeHelper.getLatestVersion(_context);
        // Versions compare as doubles, so VERSION_NAME must parse as one; for example 1.10 reads
        // as 1.1 and counts as older than 1.9.
        if (latest != null && latest.Version > Double.parseDouble(BuildConfig.VERSION_NAME))
        {
            // The APK is saved in the app's files directory under its blob name.
            String apk = _context.getFilesDir() + "/" + latest.Apk;
            if (!AzureStorageHelper.downloadFile(latest.Name, latest.Key, latest.Container, latest.Apk, apk))
                throw new Exception("Error downloading version " + latest.Version + " of the app!");
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Helper.getApkUri(_context, apk), "application/vnd.android.package-archive");
            // NEW_TASK lets a non-activity context start the installer, and
            // GRANT_READ_URI_PERMISSION lets the installer read the URI built by Helper.getApkUri.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            _context.startActivity(install);
            updates.add("Version " + latest.Version + " of the app was downloaded!");
        }

        // Messages are joined one per line; a suite change together with changed tables gives two
        // lines.
        return updates.isEmpty() ? "No updates were found!" : String.join("\n", updates);
    }

    /**
     * The monitor files whose blob was modified after the time stored with them.
     */
    public List<AzureMonitorFile> getNewerFiles() throws Exception
    {
        List<AzureMonitorFile> newer = new ArrayList<>();
        // The connection string is built from the config's storage account name and key, with the
        // core.windows.net suffix.
        CloudBlobClient blobClient = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;" + "AccountName=" + _azureConfig.storagename + ";AccountKey=" + _azureConfig.storagekey + ";EndpointSuffix=core.windows.net").createCloudBlobClient();
        // LastModified holds the blob's time as Date.toString() text.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        for (AzureMonitorFile file : _azureConfig.monitorfiles)
        {
            CloudBlockBlob blob = blobClient.getContainerReference(file.ContainerName).getBlockBlobReference(file.FileName);
            // A blob that no longer exists is never reported as newer. A LastModified text not in
            // the parsed format throws ParseException, which ends the whole check.
            if (blob.exists() && blob.getProperties().getLastModified().after(format.parse(file.LastModified)))
                newer.add(file);
        }
        return newer;
    }

    /**
     * Downloads the suite, its applets and media and its tables as enrollment does, into
     * _azureConfig. Returns true when the device's tables changed.
     */
    public boolean downloadSuite(String suiteName) throws Exception
    {
        String name = _azureConfig.storagename;
        String key = _azureConfig.storagekey;
        RTConfiguration suite = AzureStorageHelper.downloadSuiteJsonFile(_context, name, key, suiteName);
        if (suite == null)
            throw new Exception("Error downloading the suite!");
        List<RTApp> apps = AzureStorageHelper.downloadSuiteAppletsJson(_context, name, key, suite);
        // An empty applet list is treated as a failed download.
        if (apps.size() == 0)
            throw new Exception("Error downloading suite files!");

        // The list starts from the suite's own monitor entries and gains each applet's media, plus
        // the suite images when the suite is not SPA.
        List<AzureMonitorFile> files = AzureStorageHelper.getMonitorFiles(_context, suite);
        files.addAll(AzureStorageHelper.downloadAppletsMedia(_context, name, key, apps));
        if (!suite.SPA)
            files.addAll(AzureStorageHelper.downloadSuiteImages(_context, name, key, suite));

        List<DeviceTableModel> tables = new ArrayList<>();
        if (suite.OfflineSupport)
        {
            // The current tables are passed in so the helper can compare the download against
            // them.
            tables = AzureDBHelper.downloadDatabaseTablesWithCurrentCheck(_context, suite, apps, _azureConfig.apifunctionname, _azureConfig.apifunctionkey, _sqLiteHelper, _azureConfig.tables);
            // Unchanged tables keep their entries, so their LastModified skips no rows not yet
            // pulled.
            tables.replaceAll(t -> _azureConfig.tables.stream().filter(o -> !t.UsersTable && Helper.tablesAreSame(o, t)).findAny().orElse(t));
            // The stored transactions table is created only when offline support switches on in
            // this update.
            if (!_azureConfig.OfflineSupport)
                _sqLiteHelper.createStoredTransactionsTable();
        }
        // Tables changed when the counts differ or a new entry is missing from the old list.
        // Because of the replaceAll above, unchanged non-users tables are the very same entries,
        // so 3 old tables and 3 matching new ones give false. With offline support off the list is
        // empty, so the result is true only when the old config had tables.
        boolean tablesChanged = tables.size() != _azureConfig.tables.size() || !_azureConfig.tables.containsAll(tables);

        // The fields are assigned only after every download above has succeeded; checkForUpdates
        // saves them to preferences.
        _azureConfig.suitename = suiteName;
        _azureConfig.monitorfiles = files;
        _azureConfig.OfflineSupport = suite.OfflineSupport;
        _azureConfig.tables = tables;
        return tablesChanged;
    }

    public void startSyncService(String action)
    {
        Intent intent = new Intent(_context, SyncDataService.class);
        intent.setAction(action);
        Helper.startService(_context, intent);
    }

    public void sendBroadcast(String action, String message)
    {
        HashMap<String, String> info = new HashMap<>();
        // A null message is stored as a null value under the "message" key.
        info.put("message", message);
        Helper.sendLocalBroadcast(_context, action, info, null, null);
    }
}
