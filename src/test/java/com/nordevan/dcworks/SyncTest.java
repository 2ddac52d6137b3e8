/*
 * Runs SyncDataService against the CloudStandIns tables. Queued offline writes are sent once the
 * sync intent arrives, while a failing send keeps its transaction and reports an error. A row
 * changed in the cloud is pulled into SQLite, and table intents send updates and deletes. Setup
 * enrolls, grants notifications, records sync progress broadcasts in reports and waits until the
 * service's SyncManager thread sleeps. The work runs on that thread, so tests poll with await,
 * which idles the main looper between checks.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.RealTimeHelper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceTableModel;
import com.nordevan.dcworks.models.TableTypeItem;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Stored transactions and SyncDataService's table intents reach the table functions (cloud stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String TABLE = "Demo_Items";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final SQLiteHelper sqLiteHelper = new SQLiteHelper(app);
    /**
     * Progress messages from reportsyncprogress broadcasts, in arrival order.
     * failedSendKeepsTheStoredTransaction compares the whole list.
     */
    private final List<String> reports = new ArrayList<>();
    private AzureConfig config;
    private ServiceController<SyncDataService> service;

    @Before
    public void enrolledDeviceWithSyncService() throws Exception {
        config = EnrolledDevice.enroll(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.nordevan.dcworks.reportsyncprogress"));
        // Threads alive before the service starts are excluded, so only threads it creates can
        // match.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service = Robolectric.buildService(SyncDataService.class).create();
        // The SyncManager loop's first round runs at once; only what the test asks for sends once it sleeps.
        await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> !before.contains(e.getKey()) && sleepsInSyncManager(e.getValue())));
    }

    private static boolean sleepsInSyncManager(StackTraceElement[] stack) {
        // A frame named sleep whose caller frame belongs to a nested or anonymous class of
        // SyncManager (a name starting SyncManager$) marks the loop as sleeping. The i + 1 <
        // length bound keeps the caller index in range.
        for (int i = 0; i + 1 < stack.length; i++) {
            if (stack[i].getMethodName().equals("sleep") && stack[i + 1].getClassName().startsWith(SyncManager.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    @After
    public void stopService() {
        // Ends the service after each test, including its SyncManager loop.
        service.destroy();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 25 ms for up to 1200 rounds, about 30 seconds, idling the main looper so
        // posted work and broadcasts run. On timeout it returns quietly, and the assertions that
        // follow report the failure.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the sync service the last intent the app started for it. */
    private void deliverSyncIntent() {
        Intent intent;
        // Pops started-service intents and skips any whose action is not ACTION_SYNC_RECORDS. The
        // first match is handed on.
        while ((intent = shadowOf(app).getNextStartedService()) != null && !Constants.ACTION_SYNC_RECORDS.equals(intent.getAction())) {
        }
        service.get().onStartCommand(intent, 0, 1);
    }

    private Map<String, Object> row(Object rowKey) throws Exception {
        // RowKey may come back as a number printed "1.0", so ".0" is dropped before comparing with
        // the requested key. No match gives an empty map, so get returns null rather than
        // throwing.
        return CloudStandIns.rows(TABLE).stream().filter(r -> String.valueOf(rowKey).equals(String.valueOf(r.get("RowKey")).replace(".0", ""))).findAny().orElse(Map.of());
    }

    @Test
    public void offlineWriteIsQueuedAndSubmitStoredTransactionsSendsAndClearsIt() throws Exception {
        // Without a network, addDBRecord only fills the stored transaction queue.
        shadowOf(network).setDefaultNetworkActive(false);
        MainActivity main = MainScreen.open().get();
        String tableJson = new Gson().toJson(config.tables.stream().filter(t -> t.DeviceTableName.equals(TABLE)).findAny().get().AzureTableType);
        main.webinterface.addDBRecord(tableJson, TABLE, "Items", "{\"PartitionKey\":\"Items\",\"Name\":\"Gear\",\"Qty\":3}");
        assertEquals("Add", sqLiteHelper.getStoredTransactions().get(0).get("Type"));

        shadowOf(network).setDefaultNetworkActive(true);
        // submitStoredTransactions starts a sync intent rather than sending, and deliverSyncIntent
        // hands that intent to the service.
        main.webinterface.submitStoredTransactions(null, null);
        deliverSyncIntent();
        await(() -> sqLiteHelper.getStoredTransactions().isEmpty());
        assertTrue(CloudStandIns.rows(TABLE).stream().anyMatch(r -> "Gear".equals(r.get("Name")) && "Open".equals(r.get("RTStatus"))));
    }

    @Test
    public void failedSendKeepsTheStoredTransaction() throws Exception {
        sqLiteHelper.addStoredTransaction("Delete", TABLE, TABLE, "Items", "1");
        // The functions' key is reseeded to a different value, so the Delete the device sends
        // fails.
        CloudStandIns.seed("{\"functions\":{\"key\":\"another-key\"}}");
        MainScreen.open().get().webinterface.forceSyncRecords("Demo", "Items", false, true);
        deliverSyncIntent();
        await(() -> !reports.isEmpty());
        assertEquals(List.of("An error occurred syncing 'Items' table!"), reports);
        // The failed Delete stays queued, and cloud row 1 stays Open.
        assertEquals(1, sqLiteHelper.getStoredTransactions().size());
        assertEquals("Open", row(1).get("RTStatus"));
    }

    // A row changed in the cloud is pulled into SQLite; a config that an update check reloads meanwhile keeps its new table
    @Test
    public void changedRowIsPulledAndAConfigReloadedMeanwhileIsKept() throws Exception {
        SyncManager sync = service.get()._syncManager;
        TableTypeItem type = config.tables.stream().filter(t -> t.DeviceTableName.equals(TABLE)).findAny().get().AzureTableType;
        // Clamp is added straight to the cloud table, so only a pull can bring it into SQLite.
        RealTimeHelper.addDBItemRow(app, config, type, new HashMap<>(Map.of("PartitionKey", "Items", "Name", "Clamp", "Qty", 7)));
        Thread.sleep(1100);
        // This override runs the normal update and then writes a reloaded config with an extra
        // Demo_Added table. It then calls tablesChanged, as an update check finishing in the
        // middle of a pull would.
        sync._sqLiteHelper = new SQLiteHelper(app) {
            @Override
            public void updateTableItems(AzureConfig ach, String tableName, List<HashMap<String, Object>> remoteRecords) {
                super.updateTableItems(ach, tableName, remoteRecords);
                // The Gson round trip copies config, so adding the table leaves the test's own
                // config untouched.
                AzureConfig reloaded = new Gson().fromJson(new Gson().toJson(config), AzureConfig.class);
                DeviceTableModel added = new DeviceTableModel();
                added.DeviceTableName = "Demo_Added";
                reloaded.tables.add(added);
                CosmosDBHelper.updateAzureConfigPref(app, reloaded);
                sync.tablesChanged();
            }
        };
        sync.checkTablesForUpdate();
        assertEquals(List.of("7"), EnrolledDevice.column(app, "SELECT dcworks_Qty FROM " + TABLE + " WHERE dcworks_Name = 'Clamp'"));
        // After the pull, initAzureConfig must keep Demo_Added, the table written while the pull
        // ran.
        sync.initAzureConfig();
        assertTrue(sync._azureConfig.tables.stream().anyMatch(t -> "Demo_Added".equals(t.DeviceTableName)));
    }

    @Test
    public void tableIntentsReachTheFunctions() throws Exception {
        // RowKey is numeric in the update and a string in the deletes. The batch delete carries
        // two rows.
        String[][] intents = {{Constants.ACTION_DB_UPDATED, "{\"PartitionKey\":\"Items\",\"RowKey\":1,\"Name\":\"Bolt M8\"}"},
                {Constants.ACTION_DB_ROW_DELETED, "{\"PartitionKey\":\"Items\",\"RowKey\":\"2\"}"},
                {Constants.ACTION_DB_BATCH_DELETED, "[{\"RowKey\":\"3\"},{\"RowKey\":\"4\"}]"}};
        for (String[] intent : intents) {
            service.get().onStartCommand(new Intent(intent[0]).putExtra(Constants.EXTRA_TABLE_NAME, TABLE).putExtra(Constants.EXTRA_TABLE_ROW, intent[1]), 0, 1);
        }
        // The intents are handled off the test thread, so all three outcomes are polled. An
        // exception while reading the rows counts as not done yet.
        await(() -> {
            try {
                return "Closed".equals(row(4).get("RTStatus")) && "Closed".equals(row(2).get("RTStatus")) && "Bolt M8".equals(row(1).get("Name"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Bolt M8", row(1).get("Name"));
        // Deleted and batch-deleted rows stay in the cloud table with RTStatus Closed.
        for (int rowKey : new int[]{2, 3, 4}) {
            assertEquals("Closed", row(rowKey).get("RTStatus"));
        }
    }
}
