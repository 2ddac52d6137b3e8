/*
 * Mirrors tables served by an HTTP API at <app>.azurewebsites.net into a local SQLite store
 * through SQLiteHelper, and sends queued local changes back to it. The two download methods build
 * one DeviceTableModel per distinct DatabaseName_Name pair across all apps, keeping the definition
 * whose LastModified parses later. They hand each model to createTableOnDevice, which creates the
 * table and fills it page by page from GetTableEntities. checkTableForUpdate later pulls only rows
 * whose RTTime falls between the model's LastModified and now, and advances LastModified only when
 * every page succeeds; a failed download sets LastModified to BEFORE_ANY_ROW instead.
 * submitStoredTransactions replays stored Add, Update, Delete and BatchDelete records and removes
 * each one only once its server call reports success.
 */
package com.nordevan.dcworks.helpers;

import android.content.Context;
import android.util.Log;

import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceTableModel;
import com.nordevan.dcworks.models.GetTableEntityRequest;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTConfiguration;
import com.nordevan.dcworks.models.SQLLiteColumn;
import com.nordevan.dcworks.models.TableTypeItem;
import com.nordevan.dcworks.models.UsersTableItem;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state besides one constant: every method is static, and each network method builds its
 * own OkHttpClient, so calls share nothing but the SQLiteHelper and config objects passed in.
 */
public class AzureDBHelper {
    // The LastModified of a table whose download failed: the next update check pulls all its rows.
    private static final String BEFORE_ANY_ROW = "Thu, 01 Jan 1970 00:00:00 UTC";

    /**
     * Builds and downloads every table from scratch and returns their models, plus the users table
     * when UserLogin is set. The network calls block, so the calling thread waits for every
     * download. A failed download of one table is caught inside createTableOnDevice and only marks
     * that table, but any exception that reaches the catch below empties the whole list, so the
     * caller gets either every model or none.
     */
    public static List<DeviceTableModel> downloadDatabaseTables(Context context, RTConfiguration _rtConfig, List<RTApp> _rtApps, String _appName, String _apiKey, SQLiteHelper _sqLiteHelper) {
        List<DeviceTableModel> tableModels = new ArrayList<>();
        //Look for tables on each app
        try {
            //create tableModels for every table we are going to need
            for (RTApp app : _rtApps) {
                if (app.Tables != null) {
                    //Check for matching TableNames - keeping newest table
                    for (TableTypeItem type : app.Tables) {
                        // The same name serves as both the SQLite table name and the table
                        // parameter of the API, e.g. DatabaseName "Sales" and Name "Orders" give
                        // "Sales_Orders".
                        String deviceTableName = String.format("%s_%s", type.DatabaseName, type.Name);
                        //Check for same table name
                        boolean sameNameFound = tableModels.stream().anyMatch(table -> table.DeviceTableName.equals(deviceTableName));
                        if (sameNameFound) {
                            //Compare timestamps and if new replace with more recent object
                            DeviceTableModel oldTable = tableModels.stream().filter(table -> table.DeviceTableName.equals(deviceTableName)).findAny().orElse(null);
                            if (oldTable != null) {
                                // tableIsNewer is false for equal or unparsable timestamps, so on
                                // a tie the definition seen first stays.
                                if (tableIsNewer(type, oldTable.AzureTableType)) {
                                    tableModels.remove(oldTable);
                                    // Clearing the flag lets the block below add the newer
                                    // definition in place of the removed one; it goes to the end
                                    // of the list, not to the old position.
                                    sameNameFound = false;
                                    Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTables() found newer table object to use!");
                                }
                            }
                        }
                        if (!sameNameFound) {
                            //If we did not find a match go ahead and add DeviceTableModel
                            DeviceTableModel table = new DeviceTableModel();
                            table.UsersTable = false;
                            table.DeviceTableName = deviceTableName;
                            table.AzureTableName = deviceTableName;
                            table.AzureTableType = type;
                            // The timestamp is taken before any rows are fetched, so rows changed
                            // while the download runs still fall inside the next update window,
                            // which starts at LastModified.
                            table.LastModified = Helper.getServerStringFromDate();
                            tableModels.add(table);
                        }
                    }
                }
            }
            Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTables() tables to create:\n" + new Gson().toJson(tableModels));
            for (DeviceTableModel table : tableModels) {
                createTableOnDevice(context, table, _appName, _apiKey, _sqLiteHelper);
            }
            //Create Users Table
            if (_rtConfig.UserLogin) {
                DeviceTableModel table = new DeviceTableModel();
                String deviceTableName = "DCWorks_Users";
                table.AzureTableName = deviceTableName;
                table.DeviceTableName = deviceTableName;
                table.UsersTable = true;
                table.LastModified = Helper.getServerStringFromDate();
                tableModels.add(table);
                // A failed users fetch gets the same BEFORE_ANY_ROW marker as a failed data table.
                if (!createUsersTableOnDevice(context, _appName, _apiKey, _sqLiteHelper)) table.LastModified = BEFORE_ANY_ROW;
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTables() -> Exception: " + ex.getMessage());
            tableModels.clear();
        }
        return tableModels;
    }

    /**
     * Parses both LastModified strings with the deprecated Date.parse into milliseconds and
     * compares them. It is true only when the new value is strictly later: for example 2000
     * against 1000 gives true, and 1000 against 1000 gives false. A null or unparsable string
     * throws inside the try and also yields false.
     */
    public static boolean tableIsNewer(TableTypeItem newTable, TableTypeItem oldTable) {
        boolean isNewer = false;
        try {
            long newLastModified = Date.parse(newTable.LastModified);
            long oldLastModified = Date.parse(oldTable.LastModified);
            if (newLastModified > oldLastModified) {
                isNewer = true;
            }
        } catch (Exception ex) {
        }
        return isNewer;
    }

    /**
     * Same as downloadDatabaseTables, but it reconciles the result with the models already on the
     * device. A table whose definition differs by Helper.tablesAreSame is dropped and downloaded
     * again. A table that is not on the device yet is downloaded. An unchanged table is not
     * fetched and keeps its stored LastModified. Device tables that no app defines any more are
     * neither deleted nor included in the result.
     */
    public static List<DeviceTableModel> downloadDatabaseTablesWithCurrentCheck(Context context, RTConfiguration _rtConfig, List<RTApp> _rtApps, String _appName, String _apiKey, SQLiteHelper _sqLiteHelper, List<DeviceTableModel> deviceTableModels) {
        List<DeviceTableModel> tableModels = new ArrayList<>();
        List<DeviceTableModel> tablesToCreate = new ArrayList<>();
        List<DeviceTableModel> tablesToDelete = new ArrayList<>();
        //Look for tables on each app
        try {
            //create tableModels for every table we are going to need
            for (RTApp app : _rtApps) {
                if (app.Tables != null) {
                    for (TableTypeItem type : app.Tables) {
                        String deviceTableName = String.format("%s_%s", type.DatabaseName, type.Name);
                        //Check for same table name
                        boolean sameNameFound = tableModels.stream().anyMatch(table -> table.DeviceTableName.equals(deviceTableName));
                        if (sameNameFound) {
                            //Compare timestamps and if new replace with more recent object
                            DeviceTableModel oldTable = tableModels.stream().filter(table -> table.DeviceTableName.equals(deviceTableName)).findAny().orElse(null);
                            if (oldTable != null) {
                                if (tableIsNewer(type, oldTable.AzureTableType)) {
                                    Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTablesWithCurrentCheck() found newer table object to use!");
                                    tableModels.remove(oldTable);
                                    sameNameFound = false;
                                }
                            }
                        }
                        if (!sameNameFound) {
                            //If we did not find a match go ahead and add DeviceTableModel
                            DeviceTableModel table = new DeviceTableModel();
                            table.UsersTable = false;
                            table.DeviceTableName = deviceTableName;
                            table.AzureTableName = deviceTableName;
                            table.AzureTableType = type;
                            table.LastModified = Helper.getServerStringFromDate();
                            tableModels.add(table);
                        }
                    }
                }
            }
            //Compare with current tables
            for (DeviceTableModel table : tableModels) {
                if (!table.UsersTable) {
                    // Matches the device model by DeviceTableName only; the comparison of the
                    // definitions is left to Helper.tablesAreSame.
                    DeviceTableModel oldTable = deviceTableModels.stream().filter(m -> m.DeviceTableName.equals(table.DeviceTableName)).findAny().orElse(null);
                    if (oldTable != null) {
                        if (!Helper.tablesAreSame(oldTable, table)) {
                            // The replacement reuses the old name, which is why every deletion
                            // below runs before any creation.
                            tablesToDelete.add(oldTable);
                            tablesToCreate.add(table);
                        } else {
                            // Keeping the stored timestamp makes the next update check resume from
                            // where this table last synced; using the fresh timestamp would skip
                            // rows changed in between.
                            table.LastModified = oldTable.LastModified;
                        }
                    } else {
                        tablesToCreate.add(table);
                    }
                }
            }
            Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTablesWithCurrentCheck() tables to delete:\n" + new Gson().toJson(tablesToDelete));
            for (DeviceTableModel m : tablesToDelete) {
                _sqLiteHelper.deleteTable(m.DeviceTableName);
            }
            Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTablesWithCurrentCheck() tables to create:\n" + new Gson().toJson(tablesToCreate));
            for (DeviceTableModel table : tablesToCreate) {
                createTableOnDevice(context, table, _appName, _apiKey, _sqLiteHelper);
            }
            //Create Users Table
            if (_rtConfig.UserLogin) {
                // An existing users table model is reused as it is, with its own LastModified, and
                // its rows are not downloaded again.
                DeviceTableModel table = deviceTableModels.stream().filter(m -> m.UsersTable).findAny().orElse(null);
                if (table == null) {
                    table = new DeviceTableModel();
                    String deviceTableName = "DCWorks_Users";
                    table.AzureTableName = deviceTableName;
                    table.DeviceTableName = deviceTableName;
                    table.UsersTable = true;
                    table.LastModified = Helper.getServerStringFromDate();
                    tableModels.add(table);
                    if (!createUsersTableOnDevice(context, _appName, _apiKey, _sqLiteHelper)) table.LastModified = BEFORE_ANY_ROW;
                } else {
                    tableModels.add(table);
                }
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper downloadDatabaseTables() -> Exception: " + ex.getMessage());
            tableModels.clear();
        }
        return tableModels;
    }

    /**
     * Fetches all users with a GET to GetDeviceUsers and parses the JSON array into UsersTableItem
     * objects with Jackson. It then creates DCWorks_Users with a fixed set of 13 columns. On an
     * HTTP error the table is still created, but empty, and the method returns false. A network or
     * parse exception skips creating the table and also returns false.
     */
    public static boolean createUsersTableOnDevice(Context context, String _appName, String _apiKey, SQLiteHelper _sqLiteHelper) {
        try {
            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is raised here; reads use the client's default timeout.
            client.setConnectTimeout(10, TimeUnit.MINUTES);
            String dbURL = "https://" + _appName + ".azurewebsites.net/api/GetDeviceUsers?code=" + _apiKey;
            // Spaces are the only characters escaped before the URL is built.
            Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).get().build();
            Response response = client.newCall(dbRequest).execute();
            List<UsersTableItem> users = null;
            if (response.isSuccessful()) {
                String results = response.body().string();
                users = new ObjectMapper().readValue(results, new TypeReference<List<UsersTableItem>>() {
                });
            } else {
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
            List<SQLLiteColumn> columns = new ArrayList<>();
            columns.add(new SQLLiteColumn("RowKey", "INTEGER"));
            columns.add(new SQLLiteColumn("PartitionKey", "TEXT"));
            columns.add(new SQLLiteColumn("RTStatus", "TEXT"));
            columns.add(new SQLLiteColumn("RTTime", "INTEGER"));
            columns.add(new SQLLiteColumn("FirstName", "TEXT"));
            columns.add(new SQLLiteColumn("LastName", "TEXT"));
            columns.add(new SQLLiteColumn("Email", "TEXT"));
            columns.add(new SQLLiteColumn("Username", "TEXT"));
            columns.add(new SQLLiteColumn("Password", "TEXT"));
            columns.add(new SQLLiteColumn("Department", "TEXT"));
            columns.add(new SQLLiteColumn("JobTitle", "TEXT"));
            columns.add(new SQLLiteColumn("Location", "TEXT"));
            columns.add(new SQLLiteColumn("Tag", "TEXT"));
            // A failed fetch still leaves an empty table behind, so later queries against
            // DCWorks_Users find it.
            _sqLiteHelper.createTableAndInsertUsers("DCWorks_Users", columns, users == null ? new ArrayList<>() : users);
            // True only when the server answered with success and the body parsed.
            return users != null;
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper createUsersTableOnDevice() -> Exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * First creates the table empty from AzureTableType.TableColumns, then fills it page by page.
     * Each page is a POST to GetTableEntities asking for up to BATCH_SIZE rows whose PartitionKey
     * equals the type's Name and whose RTStatus is "Open". Each response is streamed and inserted
     * in batches. An HTTP error or an exception sets LastModified to BEFORE_ANY_ROW and stops, but
     * rows inserted from earlier pages stay. A null response body returns without that marker.
     */
    public static void createTableOnDevice(Context context, DeviceTableModel dbTable, String _appName, String _apiKey, SQLiteHelper _sqLiteHelper) {
        try {
            //Generate table with columns
            _sqLiteHelper.createTableAndInsertItems(dbTable, dbTable.DeviceTableName, dbTable.AzureTableType.TableColumns, new ArrayList<>());
            //Insert Items
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(10, TimeUnit.MINUTES);
            // In OkHttp a timeout of 0 means no limit, so reading a large page never times out.
            client.setReadTimeout(0, TimeUnit.MINUTES);
            //Check azure table for values
            int BATCH_SIZE = 10000;
            int page = 0;
            boolean keepLoading = true;
            int totalItems = 0;
            while(keepLoading){
                //Build POST header with search criteria
                GetTableEntityRequest f = new GetTableEntityRequest();
                f.filterColumns = new ArrayList<>();
                f.filterOps = new ArrayList<>();
                f.filterValues = new ArrayList<>();
                f.filterOperands = new ArrayList<>();
                f.filterColumns.add("PartitionKey");
                f.filterOps.add("=");
                f.filterValues.add(dbTable.AzureTableType.Name);
                f.filterOperands.add("And");
                f.filterColumns.add("RTStatus");
                f.filterOps.add("=");
                f.filterValues.add("Open");
                f.filterOperands.add("And");
                f.pageSize = BATCH_SIZE;
                // Pages are zero-based offsets in rows: page 0 asks from row 0, and page 2 asks
                // from row 20000.
                f.pageOffset = page * BATCH_SIZE;
                String RTRequestJSON = new Gson().toJson(f);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), RTRequestJSON);
                //Send database query
                Log.d("DC Works", "DC Works Database Query Request (Page " + page + "): " + RTRequestJSON);
                String dbURL = "https://" + _appName + ".azurewebsites.net/api/GetTableEntities?code=" + _apiKey + "&table=" + dbTable.AzureTableName;
                Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).post(body).build();
                //Get & parse response
                Response response = client.newCall(dbRequest).execute();
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        return;
                    }
                    // Stream the response and read the array of items
                    List<HashMap<String, Object>> currentBatch = new ArrayList<>();
                    ObjectMapper mapper = new ObjectMapper();
                    // Streaming with a JsonParser means a page is never held as one string; at
                    // most BATCH_SIZE maps are in memory at once.
                    try (InputStream inputStream = responseBody.byteStream()) {
                        JsonParser parser = mapper.createParser(inputStream);
                        // Confirm that we're starting with an array
                        if (parser.nextToken() != JsonToken.START_ARRAY) {
                            throw new IOException("Expected JSON array at root");
                        }
                        int currentBatchCount = 0;
                        // readValue consumes a whole object and leaves the parser on its closing
                        // brace, so the next nextToken moves to the next array element; any
                        // element that is not an object is skipped.
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            if (parser.currentToken() != JsonToken.START_OBJECT) {
                                continue;
                            }
                            // Deserialize a single item to a Map
                            HashMap<String, Object> item = mapper.readValue(parser, HashMap.class);
                            currentBatch.add(item);
                            // The page size equals BATCH_SIZE, so a full page is flushed here
                            // exactly once, at its 10000th item, and a shorter page is written
                            // only by the remainder block below.
                            if (currentBatch.size() >= BATCH_SIZE) {
                                currentBatchCount += BATCH_SIZE;
                                totalItems += BATCH_SIZE;
                                //Insert current into database and clear current
                                _sqLiteHelper.insertTableItems(dbTable, dbTable.DeviceTableName, currentBatch);
                                currentBatch.clear();
                            }
                        }
                        //Insert the Rest
                        if (currentBatch.size() > 0) {
                            totalItems += currentBatch.size();
                            currentBatchCount += currentBatch.size();
                            _sqLiteHelper.insertTableItems(dbTable, dbTable.DeviceTableName, currentBatch);
                            currentBatch.clear();
                        }
                        //A full page means there may be more items to load
                        keepLoading = currentBatchCount == BATCH_SIZE;
                    }
                } else {
                    Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                    // Marking the table makes the next update check request every row from the
                    // start.
                    dbTable.LastModified = BEFORE_ANY_ROW;
                    return;
                }
                page++;
            }
            // totalItems sums every page, so it is the number of rows inserted for the table.
            Log.d("DC Works", "DC Works createTableOnDevice() total for "+dbTable.AzureTableType.DisplayName+": " + totalItems);
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper createTableOnDevice() -> Exception: " + ex.getMessage());
            dbTable.LastModified = BEFORE_ANY_ROW;
        }
    }

    /**
     * Fetches the rows of one table whose RTTime lies from tm.LastModified up to a fresh
     * timestamp, page by page, and passes each batch to updateTableItems. The work runs on a new
     * thread and is joined at once, so the caller blocks until it ends. tm is changed in place and
     * returned. Unlike the first download there is no RTStatus filter, so rows of any status in
     * the window are passed on. With no network nothing is requested and tm is returned unchanged.
     */
    public static DeviceTableModel checkTableForUpdate(Context _context, DeviceTableModel tm, SQLiteHelper _sqLiteHelper, AzureConfig _azureConfig) {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String deviceTableName = tm.DeviceTableName;
                        String azureTableName = tm.AzureTableName;
                        String lastModified = tm.LastModified;
                        // Captured before the first request, this value is both the exclusive
                        // upper bound of the query and the new LastModified. Consecutive windows
                        // [old, new) and [new, next) therefore neither overlap nor leave a gap.
                        String newLastMod = Helper.getServerStringFromDate();

                        if (Helper.isNetworkAvailable(_context)) {
                            OkHttpClient client = new OkHttpClient();
                            client.setConnectTimeout(10, TimeUnit.MINUTES);
                            client.setReadTimeout(0, TimeUnit.MINUTES);
                            //Check azure table for values
                            int page = 0;
                            int BATCH_SIZE = 10000;

                            boolean keepLoading = true;
                            while(keepLoading){
                                //Build POST header with search criteria
                                GetTableEntityRequest f = new GetTableEntityRequest();
                                f.filterColumns = new ArrayList<>();
                                f.filterOps = new ArrayList<>();
                                f.filterValues = new ArrayList<>();
                                f.filterOperands = new ArrayList<>();
                                f.filterColumns.add("PartitionKey");
                                f.filterOps.add("=");
                                f.filterValues.add(tm.AzureTableType.Name);
                                f.filterOperands.add("And");
                                f.filterColumns.add("RTTime");
                                f.filterOps.add(">=");
                                f.filterValues.add(Helper.getGMTTime(lastModified));
                                f.filterOperands.add("And");
                                f.filterColumns.add("RTTime");
                                f.filterOps.add("<");
                                f.filterValues.add(Helper.getGMTTime(newLastMod));
                                f.filterOperands.add("And");
                                f.pageSize = BATCH_SIZE;
                                f.pageOffset = page * BATCH_SIZE;
                                String RTRequestJSON = new Gson().toJson(f);
                                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), RTRequestJSON);
                                //Send database query
                                Log.d("DC Works", "DC Works Database Query Request (Page " + page + "): " + RTRequestJSON);
                                // Name and key come from AzureConfig here, not from parameters as
                                // in the download methods.
                                String dbURL = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + _azureConfig.apifunctionkey + "&table=" + azureTableName;
                                Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).post(body).build();
                                //Get & parse response
                                Response response = client.newCall(dbRequest).execute();
                                if (response.isSuccessful()) {
                                    ResponseBody responseBody = response.body();
                                    if (responseBody == null) {
                                        // Unlike createTableOnDevice this throws, so an empty body
                                        // leaves LastModified unchanged and the same window is
                                        // retried next time.
                                        throw new IOException("Body empty!");
                                    }
                                    // Stream the response and read the array of items
                                    List<HashMap<String, Object>> currentBatch = new ArrayList<>();
                                    ObjectMapper mapper = new ObjectMapper();
                                    try (InputStream inputStream = responseBody.byteStream()) {
                                        JsonParser parser = mapper.createParser(inputStream);
                                        // Confirm that we're starting with an array
                                        if (parser.nextToken() != JsonToken.START_ARRAY) {
                                            throw new IOException("Expected JSON array at root");
                                        }
                                        // Declared per page, so the stop rule below counts only
                                        // the current page, as createTableOnDevice does.
                                        int totalItems = 0;
                                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                                            if (parser.currentToken() != JsonToken.START_OBJECT) {
                                                continue;
                                            }
                                            // Deserialize a single item to a Map
                                            HashMap<String, Object> item = mapper.readValue(parser, HashMap.class);
                                            currentBatch.add(item);
                                            if (currentBatch.size() >= BATCH_SIZE) {
                                                totalItems += BATCH_SIZE;
                                                _sqLiteHelper.updateTableItems(_azureConfig, deviceTableName, currentBatch);
                                                currentBatch.clear();
                                            }
                                        }
                                        //Insert the Rest
                                        if (currentBatch.size() > 0) {
                                            totalItems += currentBatch.size();
                                            _sqLiteHelper.updateTableItems(_azureConfig, deviceTableName, currentBatch);
                                            currentBatch.clear();
                                        }
                                        keepLoading = totalItems == BATCH_SIZE;
                                    }
                                } else {
                                    // Throwing leaves the loop before LastModified is advanced, so
                                    // rows from pages already applied are requested again on the
                                    // next check.
                                    throw new IOException("DC Works Database Query Failed: " + response.body().string());
                                }
                                page++;
                            }
                            //Successfully made it here, now finally update last modified time locally
                            tm.LastModified = newLastMod;
                        }
                    } catch (Exception exIn) {
                        Log.d("DC Works", "DC Works AzureDBHelper checkTableForUpdate() -> Exception: " + exIn.getMessage());
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
            // join turns the worker into a synchronous call. An interrupt ends the wait early and
            // returns tm while the worker may still be running and may change tm afterwards.
            thread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DC Works", "DC Works AzureDBHelper checkTableForUpdate() -> Exception: " + ex.getMessage());
        }
        return tm;
    }

    /**
     * Replays stored local changes against the server, one record at a time. Each record is
     * deleted from the store only after its call succeeds, so records left when the device is
     * offline or the call fails stay queued for a later run. If no configured table has this
     * AzureTableName, deviceTable is null and the dereference throws. The catch then ends the call
     * with nothing sent, and an exception in any one record also ends the loop.
     */
    public static void submitStoredTransactions(Context context, List<HashMap<String, String>> _dbTransactions, String _dbtable, SQLiteHelper _sqLiteHelper, AzureConfig _azureConfig) {
        try {
            DeviceTableModel deviceTable = _azureConfig.tables.stream().filter(table -> table.AzureTableName.equals(_dbtable)).findAny().orElse(null);
            TableTypeItem tableType = deviceTable.AzureTableType;
            for(HashMap<String, String> transaction  : _dbTransactions){
                String action = transaction.get("Type");
                // LocalTableName is used for the SQLite reads and writes, while the Delete and
                // BatchDelete calls send _dbtable to the server.
                String dbtable = transaction.get("LocalTableName");
                String rk = transaction.get("RowKey");
                String pk = transaction.get("PartitionKey");
                switch (action){
                    case ("Add"):{
                        if(Helper.isNetworkAvailable(context)) {
                            HashMap<String, Object> itemToAdd = _sqLiteHelper.getTableItem(_azureConfig, dbtable, rk, pk);
                            // The local row no longer exists, so there is nothing to send and the
                            // record is discarded; continue moves to the next record.
                            if(itemToAdd == null){
                                _sqLiteHelper.deleteStoredTransaction(transaction);
                                continue;
                            }
                            // -1 means the add failed, and the record stays queued; otherwise the
                            // local row takes the key the server assigned.
                            int newRowKey = RealTimeHelper.addDBItemRow(context, _azureConfig, tableType, itemToAdd);
                            if(newRowKey != -1) {
                                _sqLiteHelper.replaceRowKey(dbtable, rk, newRowKey);
                                _sqLiteHelper.deleteStoredTransaction(transaction);
                            }
                        }
                        break;
                    }
                    case ("Update"):{
                        if(Helper.isNetworkAvailable(context)) {
                            HashMap<String, Object> itemToUpdate = _sqLiteHelper.getTableItem(_azureConfig, dbtable, rk, pk);
                            if(itemToUpdate == null){
                                _sqLiteHelper.deleteStoredTransaction(transaction);
                                continue;
                            }
                            boolean updated = RealTimeHelper.updateDBItem(context, _azureConfig, tableType, itemToUpdate);
                            if(updated) {
                                _sqLiteHelper.deleteStoredTransaction(transaction);
                            }
                        }
                        break;
                    }
                    case ("Delete"):{
                        if(Helper.isNetworkAvailable(context)) {
                            // Only the row key reaches the server; deleteFromAzureTable puts rk in
                            // the URL as id.
                            boolean deleted = deleteFromAzureTable(_dbtable, pk, rk, _azureConfig);
                            if(deleted){
                                _sqLiteHelper.deleteStoredTransaction(transaction);
                            }
                        }
                        break;
                    }
                    case ("BatchDelete"):{
                        if(Helper.isNetworkAvailable(context)) {
                            // For this type the RowKey field holds a serialized list of row keys,
                            // which deleteAllFromAzureTable parses back.
                            boolean deleted = deleteAllFromAzureTable(_dbtable, pk, rk, _azureConfig);
                            if(deleted){
                                _sqLiteHelper.deleteStoredTransaction(transaction);
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DC Works", "DC Works AzureDBHelper submitStoredTransactions() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Parses rKeyListString with Helper.deserializeObject into a list, POSTs it as a JSON array to
     * DeleteRowKeys, and reports whether that succeeded. The result sits in a one-element array
     * because the anonymous Runnable can only capture effectively final locals; the array starts
     * at true and any failure on either thread sets it to false. The worker is joined at once, so
     * the call blocks like the others.
     */
    public static boolean deleteAllFromAzureTable(String _dbtable, String _partitionkey, String rKeyListString, AzureConfig _azureConfig) {
        boolean[] deleted = {true};
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Integer> rKeyList = (List<Integer>) Helper.deserializeObject(rKeyListString, List.class);
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(5, TimeUnit.MINUTES);
                        client.setReadTimeout(5, TimeUnit.MINUTES);
                        client.setWriteTimeout(5, TimeUnit.MINUTES);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(rKeyList));
                        String dbURL = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/DeleteRowKeys?code=" + _azureConfig.apifunctionkey + "&table=" + _dbtable;
                        Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).post(body).build();
                        Response response = client.newCall(dbRequest).execute();
                        if (response.isSuccessful()) {
                            // string() reads the whole body and closes it, which releases the
                            // connection even though the text is not used.
                            response.body().string();
                        } else {
                            deleted[0] = false;
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception exIn) {
                        deleted[0] = false;
                        Log.d("DC Works", "DC Works AzureDBHelper deleteAllFromAzureTable() -> Exception: " + exIn.getMessage());
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
            thread.join();
        } catch (Exception ex) {
            deleted[0] = false;
            Log.d("DC Works", "DC Works AzureDBHelper deleteAllFromAzureTable() -> Exception: " + ex.getMessage());
        }
        return deleted[0];
    }

    /**
     * The same DeleteRowKeys request as the overload above, but run on the calling thread with
     * only a connect timeout. It returns nothing, so failures are only logged.
     */
    public static void deleteAllFromAzureTable(String _dbtable, String rKeyListString, AzureConfig _azureConfig) {
        try {
            List<Integer> rKeyList = (List<Integer>) Helper.deserializeObject(rKeyListString, List.class);
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(5, TimeUnit.MINUTES);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(rKeyList));
            String dbURL = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/DeleteRowKeys?code=" + _azureConfig.apifunctionkey + "&table=" + _dbtable;
            Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).post(body).build();
            Response response = client.newCall(dbRequest).execute();
            if (response.isSuccessful()) {
                response.body().string();
            } else {
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper deleteAllFromAzureTable() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Sends a DELETE to DeleteTableEntity with the row key as id and returns whether it succeeded,
     * using the same one-element array and joined worker thread as deleteAllFromAzureTable. Its
     * timeouts are seconds rather than minutes, so an unreachable server fails within about a
     * minute.
     */
    public static boolean deleteFromAzureTable(String _dbtable, String _partitionkey, String _rowkey, AzureConfig _azureConfig) {
        boolean[] deleted = {true};
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);
                        //Send database query
                        String dbURL = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/DeleteTableEntity?code=" + _azureConfig.apifunctionkey + "&table=" + _dbtable + "&id=" + _rowkey;
                        Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).delete().build();
                        //Get response
                        Response response = client.newCall(dbRequest).execute();
                        if (response.isSuccessful()) {
                            response.body().string();
                        } else {
                            deleted[0] = false;
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception exIn) {
                        deleted[0] = false;
                        Log.d("DC Works", "DC Works AzureDBHelper deleteFromAzureTable() -> Exception: " + exIn.getMessage());
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
            thread.join();
        } catch (Exception ex) {
            deleted[0] = false;
            Log.d("DC Works", "DC Works AzureDBHelper deleteFromAzureTable() -> Exception: " + ex.getMessage());
        }
        return deleted[0];
    }

    /**
     * PUTs the item, serialized by Helper.serializeDBItem, to UpdateTableEntity on the calling
     * thread. There is no result, so failures are only logged. A connect timeout of 0 means no
     * limit in OkHttp.
     */
    public static void updateAzureTable(String _dbtable, HashMap<String, Object> item, AzureConfig _azureConfig) {
        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(0, TimeUnit.MINUTES);
            //Send database item
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Helper.serializeDBItem(item));
            String dbURL = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/UpdateTableEntity?code=" + _azureConfig.apifunctionkey + "&table=" + _dbtable;
            Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).put(body).build();
            //Get response
            Response response = client.newCall(dbRequest).execute();
            if (response.isSuccessful()) {
                response.body().string();
            } else {
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper updateAzureTable() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * POSTs the serialized item to AddTableEntity and parses the created entity returned in the
     * body. It returns that entity's RowKey, or -1 on an HTTP error or any exception.
     */
    public static int addToAzureTable(String _dbtable, HashMap<String, Object> item, AzureConfig _azureConfig) {
        int rowKey = -1;
        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(0, TimeUnit.MINUTES);
            //Send database query
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Helper.serializeDBItem(item));
            String dbURL = "https://" + _azureConfig.apifunctionname + ".azurewebsites.net/api/AddTableEntity?code=" + _azureConfig.apifunctionkey + "&table=" + _dbtable;
            Request dbRequest = new Request.Builder().url(dbURL.replace(" ", "%20")).post(body).build();
            //Get & parse response
            Response response = client.newCall(dbRequest).execute();
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                ObjectMapper objectMapper = new ObjectMapper();
                HashMap<String, Object> newItem = objectMapper.readValue(responseStr, new TypeReference<HashMap<String, Object>>() {
                });
                Object newRowKey = newItem.get("RowKey");
                // Jackson maps a whole JSON number that fits in an int to Integer and a decimal to
                // Double, so 42 and 42.0 both give 42. A missing RowKey fails on unboxing and a
                // Long fails on the cast; both are caught below and leave -1.
                rowKey = newRowKey instanceof Double ? ((Double) newRowKey).intValue() : (Integer) newRowKey;
            } else {
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works AzureDBHelper updateAzureTable() -> Exception: " + ex.getMessage());
        }
        return rowKey;
    }
}
