/*
 * Keeps a local SQLite store and remote Azure tables in step in both directions. Local changes are
 * queued as stored transactions and pushed out, with each queued row dropped once its remote call
 * succeeds. Remote rows whose update column falls after a table's LastModified are pulled page by
 * page and written to the local table, and LastModified is then advanced and the config saved to
 * preferences. A background thread runs a push and then a pull every 150 seconds, and
 * forceUpdateSync does the same on demand for one table or for all of them. Both claim the shared
 * _updating flag first, so only one pass runs at a time.
 */
package com.nordevan.dcworks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordevan.dcworks.helpers.AzureDBHelper;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.RealTimeHelper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceTableModel;
import com.nordevan.dcworks.models.GetTableEntityRequest;
import com.nordevan.dcworks.models.TableTypeItem;
import com.nordevan.dcworks.models.UpdateRecordFieldsRequest;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the loaded Azure config, the SQLite helper and both sync workers. Callers share one
 * instance so that every pass goes through the same _updating flag.
 */
public class SyncManager {
    private Context _context;
    /**
     * The flag is volatile so that the loop thread sees the change made by stopUpdateThread; false
     * ends the loop.
     */
    private volatile boolean _sync = true;
    /**
     * Stays null until preferences hold a config. The background loop checks for null, but most
     * other methods dereference it directly.
     */
    public AzureConfig _azureConfig = null;
    public SQLiteHelper _sqLiteHelper = null;
    /**
     * Set by whichever sync pass is running and cleared when that pass ends. compareAndSet(false,
     * true) is the only way a pass claims it, so the background loop and forced syncs never
     * overlap.
     */
    public final AtomicBoolean _updating = new AtomicBoolean(false);

    /**
     * Runs forced syncs one at a time in submission order. It uses a daemon thread so that a
     * queued or waiting sync does not keep the process alive.
     */
    private final ExecutorService _forceSyncExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DCWorks-ForceSync");
        t.setDaemon(true);
        return t;
    });

    /**
     * The order matters: the SQLite helper and config must exist before the loop thread starts
     * reading them.
     */
    public SyncManager(Context context)
    {
        Log.d("DC Works", "DC Works SyncManager constructor()");
        _context = context;
        _sqLiteHelper = new SQLiteHelper(_context);

        initAzureConfig();
        startUpdateThread();
    }

    public void initAzureConfig()
    {
        Log.d("DC Works", "DC Works SyncManager initAzureConfig()");
        // Reads the serialized config from a private preferences file. The default of "" marks
        // that nothing has been stored yet.
        SharedPreferences prefs = _context.getSharedPreferences(_context.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        String azureConfigSettings = prefs.getString(_context.getString(R.string.pref_key_azure_config), "");
        // With nothing stored, _azureConfig keeps its current value and is not reset to null.
        if (!azureConfigSettings.equals(""))
            _azureConfig = (AzureConfig)Helper.deserializeObject(azureConfigSettings, AzureConfig.class);
    }

    /**
     * Reloading swaps in a new config object, and checkTablesForUpdate compares references to
     * detect this so that it does not overwrite the reloaded config.
     */
    public void tablesChanged()
    {
        initAzureConfig();
    }

    /**
     * Called from the queue with tableRow's local table name as modelTypeName and the stored
     * RowKey as storedRowKey. That old key is what replaceRowKey swaps out.
     */
    public void addToAzureTable(String azureTableName, String tableRow, String modelTypeName, String storedRowKey, String storedPartitionKey, HashMap<String, String> storedTransaction)
    {
        try{
            HashMap<String, Object> row = Helper.deserializeHashMap(tableRow);
            // Looks up the table type by Azure table name. An unknown name makes orElse return
            // null, and the dereference then throws into the catch below, so the stored
            // transaction is kept.
            TableTypeItem tableTypeItem = _azureConfig.tables.stream().filter(o -> o.AzureTableName.equals(azureTableName)).findAny().orElse(null).AzureTableType;
            // Returns the key the remote side assigned; -1 is the only result treated as failure.
            int rowKey = RealTimeHelper.addDBItemRow(_context, _azureConfig, tableTypeItem, row);
            if (rowKey != -1)
            {
                // The local row gets the new key before the transaction is dropped. If the key
                // swap throws, the transaction remains queued.
                _sqLiteHelper.replaceRowKey(modelTypeName, storedRowKey, rowKey);
                _sqLiteHelper.deleteStoredTransaction(storedTransaction);
            }
        }catch(Exception ex){
            Log.d("DC Works", "DC Works SyncManager updateAzureTable() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Does the same work as updateAzureTableSync, but on a new thread, so the caller neither waits
     * for the result nor sees it.
     */
    public void updateAzureTable(String tableName, String tableRow, String modelTypeName, String storedRowKey, String storedPartitionKey, HashMap<String, String> storedTransaction)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try{
                    HashMap<String, Object> row = Helper.deserializeHashMap(tableRow);
                    TableTypeItem tableTypeItem = _azureConfig.tables.stream().filter(o -> o.AzureTableName.equals(tableName)).findAny().orElse(null).AzureTableType;
                    boolean success = RealTimeHelper.updateDBItem(_context, _azureConfig, tableTypeItem, row);
                    // A null storedTransaction means a direct update with nothing queued to
                    // remove.
                    if (success && storedTransaction != null)
                    {
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                    }
                }catch(Exception ex){
                    Log.d("DC Works", "DC Works SyncManager updateAzureTable() -> Exception: " + ex.getMessage());
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Runs on the caller's thread, so submitStoredTransactions finishes each update before reading
     * the next transaction. Failures are only logged, and the transaction stays queued for the
     * next pass.
     */
    public void updateAzureTableSync(String azureTableName, String tableRow, String modelTypeName, String storedRowKey, String storedPartitionKey, HashMap<String, String> storedTransaction)
    {
        try
        {
            HashMap<String, Object> row = Helper.deserializeHashMap(tableRow);
            TableTypeItem tableTypeItem = _azureConfig.tables.stream().filter(o -> o.AzureTableName.equals(azureTableName)).findAny().orElse(null).AzureTableType;
            boolean success = RealTimeHelper.updateDBItem(_context, _azureConfig, tableTypeItem, row);
            if (success && storedTransaction != null)
            {
                _sqLiteHelper.deleteStoredTransaction(storedTransaction);
            }
        }
        catch(Exception ex)
        {
            Log.d("DC Works", "DC Works SyncManager updateAzureTable() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Sends only the changed fields described by updateRequest instead of a whole serialized row.
     * It otherwise follows the same lookup, success and cleanup rules as updateAzureTableSync.
     */
    public void updateFieldsAzureTableSync(String azureTableName, UpdateRecordFieldsRequest updateRequest, String modelTypeName, String storedRowKey, String storedPartitionKey, HashMap<String, String> storedTransaction)
    {
        try
        {
            TableTypeItem tableTypeItem = _azureConfig.tables.stream().filter(o -> o.AzureTableName.equals(azureTableName)).findAny().orElse(null).AzureTableType;
            boolean success = RealTimeHelper.updateDBItemFields(_context, _azureConfig, tableTypeItem, updateRequest);
            if (success && storedTransaction != null)
            {
                _sqLiteHelper.deleteStoredTransaction(storedTransaction);
            }
        }
        catch(Exception ex)
        {
            Log.d("DC Works", "DC Works SyncManager updateAzureTable() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Fire-and-forget delete of one row. The keys come from the row's JSON, and the boolean result
     * is discarded.
     */
    public void deleteFromAzureTable(String tableName, String row)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    HashMap<String, Object> data = Helper.deserializeHashMap(row);

                    // Both keys are cast to String, so a row whose PartitionKey or RowKey is
                    // stored as a non-string throws ClassCastException into the log.
                    AzureDBHelper.deleteFromAzureTable(
                            tableName,
                            (String)data.get("PartitionKey"),
                            (String)data.get("RowKey"),
                            _azureConfig);
                } catch (Exception ex) {
                    Log.d("DC Works", "DC Works SyncManager deleteFromAzureTable() -> Exception: " + ex.getMessage());
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Asynchronous form of deleteAllFromAzureTable; any failure is only logged.
     */
    public void deleteFromAzureTableBatch(String tableName, String partitionKey, String localTableName)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    AzureDBHelper.deleteAllFromAzureTable(tableName, partitionKey, localTableName, _azureConfig);
                } catch (Exception ex) {
                    Log.d("DC Works", "DC Works SyncManager deleteFromAzureTableBatch() -> Exception: " + ex.getMessage());
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Deletes the listed rows by RowKey alone. The keys are gathered from the JSON row array and
     * sent as one JSON array string, for example ["a","b"] for two rows.
     */
    public void deleteFromAzureTableBatch(String tableName, String tableRows)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    List<HashMap<String, Object>> data = Helper.deserializeHashMaps(tableRows);

                    List<String> rowKeys = new ArrayList<String>();
                    for (HashMap<String, Object> row : data) {
                        rowKeys.add((String)row.get("RowKey"));
                    }

                    String keys = new Gson().toJson(rowKeys);
                    AzureDBHelper.deleteAllFromAzureTable(tableName, keys, _azureConfig);
                } catch (Exception ex) {
                    Log.d("DC Works", "DC Works SyncManager deleteFromAzureTableBatch() -> Exception: " + ex.getMessage());
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Synchronous and returns the helper's result, with false on any exception.
     * submitStoredTransactions relies on that boolean to decide whether to drop a BatchDelete
     * transaction.
     */
    public boolean deleteAllFromAzureTable(String tableName, String partitionKey, String localTableName)
    {
        try
        {
            return AzureDBHelper.deleteAllFromAzureTable(tableName, partitionKey, localTableName, _azureConfig);
        }
        catch (Exception ex)
        {
            Log.d("DC Works", "DC Works SyncManager deleteAllFromAzureTable() -> Exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Synchronous single-row delete. A true result is what lets a queued Delete transaction be
     * removed.
     */
    public boolean deleteFromAzureTable(String tableName, String partitionKey, String rowKey)
    {
        try
        {
            return AzureDBHelper.deleteFromAzureTable(tableName,partitionKey, rowKey, _azureConfig);
        }
        catch (Exception ex)
        {
            Log.d("DC Works", "DC Works SyncManager deleteFromAzureTable() -> Exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Queues a push then pull for one table (databaseName_tableName) or, if either name is empty,
     * for every table. Status messages are broadcast only when reportStatus is set.
     */
    public void forceUpdateSync(String databaseName, String tableName, boolean reprocessData, boolean reportStatus)
    {
        Log.d("DC Works", "DC Works SyncManager forceUdpateSync()");
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // When offline support is off, the method returns without claiming the flag and
                // without any report.
                if (!_azureConfig.OfflineSupport)
                    return;

                boolean acquired = false;
                try
                {
                    // Wait up to two minutes for a running sync to finish
                    long deadline = System.currentTimeMillis() + 120000L;
                    while (true)
                    {
                        // Polls every 200 ms for up to 120000 ms (two minutes) to claim the flag.
                        // A background pass that holds it longer makes this request give up.
                        acquired = _updating.compareAndSet(false, true);
                        if (acquired || System.currentTimeMillis() >= deadline)
                            break;
                        Thread.sleep(200);
                    }
                    if (acquired) {
                        Log.d("DC Works", "DC Works SyncManager forceUpdateSync started update");
                        if (!Helper.stringIsNullOrEmpty(databaseName) && !Helper.stringIsNullOrEmpty(tableName))
                        {
                            // The table's queued changes go out before the pull, so pulled rows
                            // are written after the local edits have been sent.
                            submitStoredTransactions(databaseName + "_" + tableName);
                            checkTableForUpdate(databaseName + "_" + tableName, reprocessData, reportStatus);
                        }
                        else
                        {
                            submitStoredTransactions();
                            checkTablesForUpdate();
                        }
                    }
                    else
                    {
                        // Reached after the two-minute wait expires with the flag still held by
                        // another pass.
                        if (reportStatus) {
                            sendSyncReport("Could not sync the table because it is already being synced!");
                        }
                    }
                }
                catch (Exception ex)
                {
                    if (reportStatus) {
                        sendSyncReport("An error occurred while force syncing the table!");
                    }

                    Log.d("DC Works", "DC Works SyncManager forceUpdateSync() -> Exception: " + ex.getMessage());
                }
                finally
                {
                    // Only the pass that claimed the flag clears it. A request that timed out must
                    // not release a flag owned by another pass.
                    if (acquired)
                        _updating.set(false);
                }
            }
        };
        try
        {
            // After stopUpdateThread shuts the executor down, submit throws, and the request is
            // logged and dropped.
            _forceSyncExecutor.submit(runnable);
        }
        catch (RejectedExecutionException ex)
        {
            Log.d("DC Works", "DC Works SyncManager forceUpdateSync() -> executor shut down, request dropped");
        }
    }

    public void startUpdateThread()
    {
        Log.d("DC Works", "DC Works SyncManager startUpdateThread()");
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Each iteration does at most one pass and then sleeps 150 * 1000 ms (150
                // seconds), so clearing _sync takes effect only after the current sleep.
                while (_sync) {
                    try {
                        Log.d("DC Works", "DC Works SyncManager started update");
                        // The loop keeps running with a null config and simply skips the pass
                        // until a config is loaded.
                        if (_azureConfig != null && _azureConfig.OfflineSupport) {
                            // If a forced sync holds the flag, this cycle is skipped rather than
                            // waited for.
                            if (_updating.compareAndSet(false, true)) {
                                submitStoredTransactions();
                                checkTablesForUpdate();
                                _updating.set(false);
                            }
                        }

                        Thread.sleep(150 * 1000);
                    } catch (Exception ex) {
                        // An exception from the pass would otherwise leave the flag set and block
                        // every later pass.
                        _updating.set(false);

                        Log.d("DC Works", "DC Works SyncManager startUpdateThread() -> Exception: " + ex.getMessage());
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

	/**
	 * Stops the background loop after its current sleep. It also shuts the executor, which
	 * finishes already queued forced syncs but rejects new ones.
	 */
	public void stopUpdateThread()
	{
		_sync = false;

		ExecutorService executor = _forceSyncExecutor;
		if (executor != null)
            executor.shutdown();
	}

    /**
     * Replays every queued local change in the order the helper returns them. A transaction is
     * removed only when its remote call succeeds, or when the local row it refers to no longer
     * exists.
     */
    public void submitStoredTransactions()
    {
        Log.d("DC Works", "DC Works SyncManager submitStoredTransactions()");

        // Each stored transaction is a string map with Type, LocalTableName, AzureTableName,
        // PartitionKey and RowKey entries.
        List<HashMap<String, String>> storedTransactions = _sqLiteHelper.getStoredTransactions();
        for (HashMap<String, String> storedTransaction : storedTransactions)
        {
            String action = storedTransaction.get("Type");
            String tableName = storedTransaction.get("LocalTableName");
            String azureTableName = storedTransaction.get("AzureTableName");
            String partitionKey = storedTransaction.get("PartitionKey");
            String rowKey = storedTransaction.get("RowKey");
            // Any Type other than the five handled here is skipped and stays stored.
            if (action.equals("Update"))
            {
                // Network is checked for each transaction, so losing the connection midway leaves
                // the remaining transactions queued.
                if (Helper.isNetworkAvailable(_context))
                {
                    // The current local row is sent, not a snapshot from when the change was
                    // queued.
                    HashMap<String, Object> item = _sqLiteHelper.getTableItem(_azureConfig, tableName, rowKey, partitionKey);
                    if (item != null)
                        updateAzureTableSync(azureTableName, Helper.serializeObject(item), tableName, rowKey, partitionKey, storedTransaction);
                    else
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("UpdateFields"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    // For UpdateFields the RowKey entry holds a serialized
                    // UpdateRecordFieldsRequest, and the record's own RowKey is used for the local
                    // lookup.
                    UpdateRecordFieldsRequest updateRequest = Helper.deserializeUpdateRequest(rowKey);
                    Log.d("DC Works", "DC Works SyncManager submitStoredTransactions() got UpdateRecordFieldsRequest");
                    HashMap<String, Object> item = _sqLiteHelper.getTableItem(_azureConfig, tableName, updateRequest.Record.get("RowKey").toString(), partitionKey);
                    if (item != null)
                        updateFieldsAzureTableSync(azureTableName, updateRequest, tableName, rowKey, partitionKey, storedTransaction);
                    else
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("Add"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    HashMap<String, Object> item = _sqLiteHelper.getTableItem(_azureConfig, tableName, rowKey, partitionKey);
                    if (item != null)
                        addToAzureTable(azureTableName, Helper.serializeObject(item), tableName, rowKey, partitionKey, storedTransaction);
                    else
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("Delete"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    if (deleteFromAzureTable(azureTableName, partitionKey, rowKey))
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("BatchDelete"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    // For BatchDelete the RowKey entry is passed as the local table name argument
                    // of deleteAllFromAzureTable.
                    if (deleteAllFromAzureTable(azureTableName, partitionKey, rowKey))
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
        }
    }

    /**
     * Same replay as the overload above, limited to the transactions the helper returns for
     * tableName. forceUpdateSync passes databaseName_tableName here.
     */
    public void submitStoredTransactions(String tableName)
    {
        Log.d("DC Works", "DC Works SyncManager submitStoredTransactions()");

        List<HashMap<String, String>> storedTransactions = _sqLiteHelper.getStoredTransactions(tableName);
        for (HashMap<String, String> storedTransaction : storedTransactions)
        {
            String action = storedTransaction.get("Type");
            String modelTypeName = storedTransaction.get("LocalTableName");
            String azureTableName = storedTransaction.get("AzureTableName");
            String partitionKey = storedTransaction.get("PartitionKey");
            String rowKey = storedTransaction.get("RowKey");
            if (action.equals("Update"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    HashMap<String, Object> item = _sqLiteHelper.getTableItem(_azureConfig, modelTypeName, rowKey, partitionKey);
                    if (item != null)
                        updateAzureTableSync(azureTableName, Helper.serializeObject(item), modelTypeName, rowKey, partitionKey, storedTransaction);
                    else
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("UpdateFields"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    UpdateRecordFieldsRequest updateRequest = Helper.deserializeUpdateRequest(rowKey);
                    HashMap<String, Object> item = _sqLiteHelper.getTableItem(_azureConfig, modelTypeName, updateRequest.Record.get("RowKey").toString(), partitionKey);
                    if (item != null)
                        updateFieldsAzureTableSync(azureTableName, updateRequest, modelTypeName, rowKey, partitionKey, storedTransaction);
                    else
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("Add"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    HashMap<String, Object> item = _sqLiteHelper.getTableItem(_azureConfig, modelTypeName, rowKey, partitionKey);
                    if (item != null)
                        addToAzureTable(azureTableName, Helper.serializeObject(item), modelTypeName, rowKey, partitionKey, storedTransaction);
                    else
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("Delete"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    if (deleteFromAzureTable(azureTableName, partitionKey, rowKey))
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
            else if (action.equals("BatchDelete"))
            {
                if (Helper.isNetworkAvailable(_context))
                {
                    if (deleteAllFromAzureTable(azureTableName, partitionKey, rowKey))
                        _sqLiteHelper.deleteStoredTransaction(storedTransaction);
                }
            }
        }
    }

    public void checkTableForUpdate(String tableName, boolean reprocessData, boolean reportStatus)
    {
        // Finds the table by Azure table name. An unknown name leaves m null and throws before any
        // request, and that exception reaches forceUpdateSync's catch.
        DeviceTableModel m = _azureConfig.tables.stream().filter(o -> o.AzureTableName.equals(tableName)).findAny().orElse(null);
        String modelTypeName = m.DeviceTableName;
        String azureTableName = m.AzureTableName;
        String lastModified = m.LastModified;

        //Take the current date for when the sync started
        String nextModified = Helper.getServerStringFromDate();
        // The display name is used only in the broadcast status messages.
        String name = m.AzureTableType.DisplayName;
        boolean updated = false;
        // Without a network connection nothing is fetched, updated stays false and LastModified is
        // left unchanged.
        if (Helper.isNetworkAvailable(_context))
        {
            try
            {
                int totalCount = 0;

                // Rows are requested 10000 at a time. pageOffset counts pages and is converted to
                // a row offset when the request is built.
                final int pageSize = 10000;
                int pageOffset = 0;
                boolean hasMore = true;

                // One client is shared by all pages. A read timeout of 0 disables read timeouts in
                // OkHttp, so a slow, large page is not cut off.
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10, TimeUnit.MINUTES);
                client.setReadTimeout(0, TimeUnit.MINUTES);

                while (hasMore)
                {
                    GetTableEntityRequest request = new GetTableEntityRequest();

                    request.filterColumns = new ArrayList<>();
                    request.filterOps = new ArrayList<>();
                    request.filterValues = new ArrayList<>();
                    request.filterOperands = new ArrayList<>();
                    request.filterColumns.add("PartitionKey");
                    request.filterOps.add("=");
                    request.filterValues.add(m.AzureTableType.Name);
                    request.filterOperands.add("And");

                    // With reprocessData the time window is left out, and the whole partition is
                    // fetched again regardless of LastModified.
                    if (!reprocessData) {
                        request.filterColumns.add(Constants.TABLE_UPDATE_COLUMN);
                        request.filterOps.add(">=");
                        request.filterValues.add(Helper.getGMTTime(lastModified));
                        request.filterOperands.add("And");

                        request.filterColumns.add(Constants.TABLE_UPDATE_COLUMN);
                        request.filterOps.add("<");
                        request.filterValues.add(Helper.getGMTTime(nextModified));
                        request.filterOperands.add("And");
                    }

                    request.pageSize = pageSize;
                    // The offset is sent in rows: page 2 asks for rows starting at 20000.
                    request.pageOffset = pageOffset * pageSize;

                    String json = new Gson().toJson(request);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                    Log.d("DC Works", "DC Works Database Query Request (Page " + pageOffset + "): " + json);
                    // Spaces in the table name are encoded as %20 on the next line before the
                    // request is built.
                    String url = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + _azureConfig.apifunctionkey + "&table=" + azureTableName;
                    Request requestObj = new Request.Builder().url(url.replace(" ", "%20")).post(body).build();
                    Response response = client.newCall(requestObj).execute();

                    // A failed page throws, which ends the paging. Pages already written stay in
                    // the local table, but LastModified is not advanced.
                    if (!response.isSuccessful()) {
                        String errorMsg = response.body().string();
                        throw new IOException("DC Works Database Query Failed: " + errorMsg);
                    }

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        throw new IOException("Body empty!");
                    }

                    List<HashMap<String, Object>> buffer = new ArrayList<>();

                    int countInThisPage = 0;

                    ObjectMapper objectMapper = new ObjectMapper();

                    // Rows are parsed from the stream one object at a time rather than reading the
                    // whole body into memory.
                    try (InputStream in = responseBody.byteStream()) {
                        JsonParser jp = objectMapper.createParser(in);

                        // Move to the start of the array
                        if (jp.nextToken() != JsonToken.START_ARRAY) {
                            throw new IOException("Expected JSON array at root");
                        }

                        // Only object elements become rows; any other array element is skipped.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            if (jp.currentToken() == JsonToken.START_OBJECT) {
                                // Deserialize directly to the HashMap
                                HashMap<String, Object> row = objectMapper.readValue(jp, HashMap.class);
                                buffer.add(row);

                                // Batch for Database Performance
                                if (buffer.size() >= 10000) {
                                    // Because the flush size equals pageSize, a full page is
                                    // written in one flush here and the final flush below finds
                                    // the buffer empty.
                                    countInThisPage += 10000;
                                    totalCount += 10000;
                                    _sqLiteHelper.updateTableItems(_azureConfig, modelTypeName, buffer);
                                    buffer.clear();
                                }
                            }
                        }

                        // Final flush for the remaining items in this page
                        if (!buffer.isEmpty()) {
                            // Counts only the rows in the final partial buffer; totalCount decides
                            // whether the sync counts as an update.
                            totalCount += buffer.size();
                            countInThisPage += buffer.size();
                            _sqLiteHelper.updateTableItems(_azureConfig, modelTypeName, buffer);
                            buffer.clear();
                        }
                    }

                    // A full page means more may follow. For example, 25000 matching rows give
                    // pages of 10000, 10000 and 5000, and the loop stops after the third; exactly
                    // 20000 rows need a third request that returns 0.
                    hasMore = (countInThisPage == pageSize);
                    pageOffset++;
                }

                // An empty result leaves LastModified unchanged, so the same window is queried
                // again next time.
                updated = totalCount > 0;

                if (reportStatus) {
                    sendSyncReport("Successfully synced '" + name + "' table! A total of " + totalCount + " records were synced!");
                }
            }
            catch (Exception ex)
            {
                if (reportStatus) {
                    sendSyncReport("An error occurred syncing '" + name + "' table!");
                }

                Log.d("DC Works", "DC Works SyncManager checkTablesForUpdate() -> Exception: " + ex.getMessage());
            }
        }
        else
        {
            if (reportStatus) {
                sendSyncReport("Could not force sync '" + name + "' table because there is no network connection!");
            }
        }

        if (updated)
        {
            // The entry is looked up again on the current _azureConfig, so a config reloaded
            // meanwhile still receives the new LastModified before it is saved.
            _azureConfig.tables.stream().filter(o -> o.AzureTableName.equals(tableName)).findAny().ifPresent(item -> item.LastModified = nextModified);
            CosmosDBHelper.updateAzureConfigPref(_context, _azureConfig);
        }
    }

    /**
     * Send a local broadcast for the sync report progress.
     *
     * @param message The message to display.
     */
    public void sendSyncReport(String message) {
        HashMap<String, String> info = new HashMap<>();

        info.put("message", message);
        // Receivers of this local broadcast read the text from the "message" key.
        Helper.sendLocalBroadcast(_context, "com.nordevan.dcworks.reportsyncprogress", info, null, null);
    }

    /**
     * Pulls changes for every configured table in turn, with the network checked per table. A
     * failure in one table is logged and the loop moves on to the next.
     */
    public void checkTablesForUpdate()
    {
        List<DeviceTableModel> tables = new ArrayList<>();
        // Works on a snapshot reference, so a concurrent tablesChanged can be detected when the
        // results are saved below.
        AzureConfig config = _azureConfig;

        boolean updated = false;
        // Each entry's LastModified is changed in place on the snapshot's objects as that table
        // succeeds.
        for (DeviceTableModel m : config.tables)
        {
            String modelTypeName = m.DeviceTableName;
            String azureTableName = m.AzureTableName;
            boolean usersTable = m.UsersTable;
            String lastModified = m.LastModified;

            //Take the current date for when the sync started
            String nextModified = Helper.getServerStringFromDate();
            if (Helper.isNetworkAvailable(_context))
            {
                // Users tables take a single unpaged request with their own filter instead of the
                // paged partition query.
                if (usersTable)
                {
                    // An empty list also stands for a failed request, so a failure leaves
                    // LastModified unchanged.
                    List<HashMap<String, Object>> items = getAzureUsersTableItems(azureTableName, lastModified);
                    if (items.size() > 0)
                    {
                        Log.d("DC Works", "DC Works SyncManager checkTablesForUpdate() -> " + items.size() + " entities to update for table " + azureTableName);

                        updated = true;
                        // nextModified was taken before the request, so rows changed while the
                        // sync ran fall into the next window.
                        m.LastModified = nextModified;

                        _sqLiteHelper.updateUserTableItems(_azureConfig, modelTypeName, items);
                    }
                }
                else
                {
                    // Same paged pull as checkTableForUpdate, always limited to the window from
                    // lastModified up to nextModified.
                    try
                    {
                        int totalCount = 0;

                        final int pageSize = 10000;
                        int pageOffset = 0;
                        boolean hasMore = true;

                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(10, TimeUnit.MINUTES);
                        client.setReadTimeout(0, TimeUnit.MINUTES);

                        while (hasMore)
                        {
                            GetTableEntityRequest request = new GetTableEntityRequest();

                            request.filterColumns = new ArrayList<>();
                            request.filterOps = new ArrayList<>();
                            request.filterValues = new ArrayList<>();
                            request.filterOperands = new ArrayList<>();
                            request.filterColumns.add("PartitionKey");
                            request.filterOps.add("=");
                            request.filterValues.add(m.AzureTableType.Name);
                            request.filterOperands.add("And");

                            // The window is inclusive at lastModified and exclusive at
                            // nextModified, so consecutive windows neither overlap nor leave gaps.
                            request.filterColumns.add(Constants.TABLE_UPDATE_COLUMN);
                            request.filterOps.add(">=");
                            request.filterValues.add(Helper.getGMTTime(lastModified));
                            request.filterOperands.add("And");

                            request.filterColumns.add(Constants.TABLE_UPDATE_COLUMN);
                            request.filterOps.add("<");
                            request.filterValues.add(Helper.getGMTTime(nextModified));
                            request.filterOperands.add("And");

                            request.pageSize = pageSize;
                            request.pageOffset = pageOffset * pageSize;

                            String json = new Gson().toJson(request);
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                            Log.d("DC Works", "DC Works Database Query Request (Page " + pageOffset + "): " + json);
                            String url = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + _azureConfig.apifunctionkey + "&table=" + azureTableName;
                            Request requestObj = new Request.Builder().url(url.replace(" ", "%20")).post(body).build();
                            Response response = client.newCall(requestObj).execute();

                            if (!response.isSuccessful()) {
                                String errorMsg = response.body().string();
                                throw new IOException("DC Works Database Query Failed: " + errorMsg);
                            }

                            ResponseBody responseBody = response.body();
                            if (responseBody == null) {
                                throw new IOException("Body empty!");
                            }

                            List<HashMap<String, Object>> buffer = new ArrayList<>();

                            int countInThisPage = 0;

                            ObjectMapper objectMapper = new ObjectMapper();

                            try (InputStream in = responseBody.byteStream()) {
                                JsonParser jp = objectMapper.createParser(in);

                                // Move to the start of the array
                                if (jp.nextToken() != JsonToken.START_ARRAY) {
                                    throw new IOException("Expected JSON array at root");
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.currentToken() == JsonToken.START_OBJECT) {
                                        // Deserialize directly to the HashMap
                                        HashMap<String, Object> row = objectMapper.readValue(jp, HashMap.class);
                                        buffer.add(row);

                                        // Batch for Database Performance
                                        if (buffer.size() >= 10000) {
                                            countInThisPage += 10000;
                                            totalCount += 10000;
                                            _sqLiteHelper.updateTableItems(_azureConfig, modelTypeName, buffer);
                                            buffer.clear();
                                        }
                                    }
                                }

                                // Final flush for the remaining items in this page
                                if (!buffer.isEmpty()) {
                                    totalCount += buffer.size();
                                    countInThisPage += buffer.size();
                                    _sqLiteHelper.updateTableItems(_azureConfig, modelTypeName, buffer);
                                    buffer.clear();
                                }
                            }

                            // The loop stops on the first page shorter than 10000 rows.
                            hasMore = (countInThisPage == pageSize);
                            pageOffset++;
                        }

                        // LastModified advances only when at least one row arrived.
                        if (totalCount > 0)
                        {
                            updated = true;
                            m.LastModified = nextModified;
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d("DC Works", "DC Works SyncManager checkTablesForUpdate() -> Exception: " + ex.getMessage());
                    }
                }
            }

            // Every entry is kept, including failed or skipped ones, so the list written back has
            // the same tables in the same order.
            tables.add(m);
        }

        // A change to any single table causes the full config, with all tables, to be saved,
        // unless tablesChanged has reloaded the config meanwhile: that one is kept.
        if (updated && config == _azureConfig)
        {
            _azureConfig.tables = tables;
            CosmosDBHelper.updateAzureConfigPref(_context, _azureConfig);
        }
    }

	/**
	 * Fetches rows whose status column equals "Open" and whose update column is at or after
	 * lastModified, with no upper bound. It returns an empty list on any failure.
	 */
	public List<HashMap<String, Object>> getAzureUsersTableItems(String azureTableName, String lastModified)
    {
        List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        try
        {
            GetTableEntityRequest request = new GetTableEntityRequest();

            request.filterColumns = new ArrayList<String>();
            request.filterOps = new ArrayList<String>();
            request.filterValues = new ArrayList<Object>();
            request.filterOperands = new ArrayList<String>();
            // Filters on the status column instead of PartitionKey, unlike the other pulls.
            request.filterColumns.add(Constants.TABLE_STATUS_COLUMN);
            request.filterOps.add("=");
            request.filterValues.add("Open");
            request.filterOperands.add("And");

            request.filterColumns.add(Constants.TABLE_UPDATE_COLUMN);
            request.filterOps.add(">=");
            request.filterValues.add(Helper.getGMTTime(lastModified));
            request.filterOperands.add("And");

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(10, TimeUnit.MINUTES);

            String json = new Gson().toJson(request);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            String url = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + _azureConfig.apifunctionkey + "&table=" + azureTableName;
            Request requestObj = new Request.Builder().url(url.replace(" ", "%20")).post(body).build();
            Response response = client.newCall(requestObj).execute();

            // A non-success response is logged and returns the empty list.
            if (response.isSuccessful())
            {
                String responseText = response.body().string();

                items = new ArrayList<HashMap<String, Object>>();

                ObjectMapper objectMapper = new ObjectMapper();
                // Parsing the buffered string follows the same array-of-objects layout as the
                // streamed pulls.
                JsonParser jp = objectMapper.createParser(responseText);

                // Move through the JSON array
                if (jp.nextToken() != JsonToken.START_ARRAY) {
                    throw new IOException("Expected JSON array at root");
                }
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // Only object elements become rows.
                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                        HashMap<String, Object> row = objectMapper.readValue(jp, HashMap.class);
                        items.add(row);
                    }
                }
            }
            else
            {
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex)
        {
            Log.d("DC Works", "DC Works SyncManager getAzureUsersTableItems() -> Exception: " + ex.getMessage());
        }

        // On any exception the list returned is empty, or holds the rows parsed before the
        // failure.
        return items;
    }
}
