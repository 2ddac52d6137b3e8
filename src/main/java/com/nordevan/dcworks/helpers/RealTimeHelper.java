/*
 * Wraps the app's cloud data operations as blocking static calls: user lookup, table reads and
 * lookups, adds, updates, deletes, token refresh, proxied API calls and the update-version check.
 * Most methods build an HTTPS request to a function on the azurewebsites.net host named in the
 * config, send JSON with OkHttp, and parse the reply with Jackson or Gson. getLatestVersion
 * instead queries Azure Table Storage directly through the storage SDK. Each function or table
 * request runs on a fresh thread that the caller joins at once, so results come back through
 * one-element arrays or a result object changed in place. Before an add or update, the image and
 * file helpers upload local or data-URI values to storage and swap in the returned URLs, and the
 * request methods log failures and turn them into a null, empty, false, -1 or message result
 * rather than throwing.
 */
package com.nordevan.dcworks.helpers;

import android.content.Context;
import android.util.Log;

import com.nordevan.dcworks.R;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceUserModel;
import com.nordevan.dcworks.models.GetTableEntityRequest;
import com.nordevan.dcworks.models.LatestVersion;
import com.nordevan.dcworks.models.LoginRequest;
import com.nordevan.dcworks.models.TableColumn;
import com.nordevan.dcworks.models.TableTypeItem;
import com.nordevan.dcworks.models.UpdateRecordFieldsRequest;
import com.nordevan.dcworks.models.UsersTableItem;
import com.nordevan.dcworks.models.api.ApiConnector;
import com.nordevan.dcworks.models.api.ApiReturn;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.ResultContinuation;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableQuery;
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
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Has no fields, so no state is shared between calls; each call builds its own OkHttpClient,
 * mapper and thread. Because of join(), the calling thread waits for the whole request, up to the
 * configured timeouts, or with no read limit where the read timeout is 0.
 */
public class RealTimeHelper {
    /**
     * Looks up a user by name through the AuthDeviceUser function and turns the outcome into a
     * LoginRequest message. The message is "Success", with the user attached, when the returned
     * Username equals the given name. It is "Invalid Password" when a user came back under a
     * different name, and "No User" when nothing was parsed; a non-2xx reply, an I/O error or a
     * parse error all leave the slot null. It is "No Table" when the outer block throws, such as
     * on an interrupted join. Unlike the DeviceUserModel overload, it does not check network
     * availability first.
     */
    public static LoginRequest getCloudDeviceUser(Context context, String functionName, String functionKey, String username) {
        LoginRequest loginRequest = new LoginRequest();

        try {
            // The anonymous Runnable can only capture effectively final locals, so the parsed user
            // leaves the worker through this one-slot array; it stays null unless a 2xx reply
            // parses.
            UsersTableItem[] userTableItem = {null};

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        // Only the connect timeout is set here; read and write keep the client
                        // defaults.
                        client.setConnectTimeout(1, TimeUnit.MINUTES);

                        // username is URL-encoded, but functionName and functionKey are inserted
                        // as given.
                        String functionUrl = "https://" + functionName + ".azurewebsites.net/api/AuthDeviceUser?code=" + functionKey + "&username=" + Helper.urlEncode(username);

                        // The replace rewrites only spaces, e.g. "a b" becomes "a%20b"; every
                        // other character in the URL passes through unchanged.
                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .get()
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            // string() reads the whole body and closes it, which releases the
                            // connection before parsing starts.
                            String responseStr = response.body().string();

                            ObjectMapper mapper = new ObjectMapper();
                            // The empty anonymous TypeReference subclass carries the target type
                            // to Jackson at runtime; a reply Jackson cannot map to UsersTableItem
                            // throws, is caught below and leaves the slot null.
                            userTableItem[0] = mapper.readValue(responseStr, new TypeReference<UsersTableItem>() {
                            });
                        }
                        else {
                            // A non-2xx body is only logged, so a server error ends up reported as
                            // "No User".
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper getCloudDeviceUser() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            // Starting a thread and joining it at once moves the network I/O off the calling
            // thread, since Android rejects network access on the main thread, while keeping this
            // method synchronous. join() also makes the worker's write to userTableItem visible
            // here.
            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();

            if (userTableItem[0] != null) {
                // String.equals is exact and case-sensitive, so "Bob" against "bob" takes the
                // "Invalid Password" branch; a null username throws here and ends in "No Table".
                if (username.equals(userTableItem[0].Username)) {
                    loginRequest.message = "Success";
                    loginRequest.user = userTableItem[0];
                }
                else {
                    loginRequest.message = "Invalid Password";
                }
            }
            else {
                loginRequest.message = "No User";
            }
        } catch (Exception ex) {
            loginRequest.message = "No Table";
            Log.d("DC Works", "DC Works RealTimeHelper getCloudDeviceUser() -> Exception: " + ex.getMessage());
        }

        return loginRequest;
    }

    /**
     * Runs the same AuthDeviceUser lookup for user.User.Username and returns the parsed
     * UsersTableItem itself, or null. It returns null without any request when
     * Helper.isNetworkAvailable reports no network. It also returns null on non-2xx replies, parse
     * errors, a null user or User (caught inside the worker), or an interrupted join.
     */
    public static UsersTableItem getCloudDeviceUser(Context context, String functionName, String functionKey, DeviceUserModel user) {
        UsersTableItem[] userTableItem = {null};

        if (Helper.isNetworkAvailable(context)) {
            try {
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            OkHttpClient client = new OkHttpClient();
                            client.setConnectTimeout(1, TimeUnit.MINUTES);

                            String functionUrl = "https://" + functionName + ".azurewebsites.net/api/AuthDeviceUser?code=" + functionKey + "&username=" + Helper.urlEncode(user.User.Username);

                            Request request = new Request.Builder()
                                    .url(functionUrl.replace(" ", "%20"))
                                    .get()
                                    .build();

                            Response response = client.newCall(request).execute();

                            if (response.isSuccessful()) {
                                String responseStr = response.body().string();

                                ObjectMapper mapper = new ObjectMapper();
                                userTableItem[0] = mapper.readValue(responseStr, new TypeReference<UsersTableItem>() {
                                });
                            } else {
                                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                            }
                        } catch (Exception ex) {
                            Log.d("DC Works", "DC Works RealTimeHelper getCloudDeviceUser() -> Request Exception: " + ex.getMessage());
                        }
                    }
                };

                Thread mythread = new Thread(runnable);
                mythread.start();
                mythread.join();
            } catch (Exception ex) {
                // Clears the slot so a failure in this outer block yields null.
                userTableItem[0] = null;
                Log.d("DC Works", "DC Works RealTimeHelper getCloudDeviceUser() -> Exception: " + ex.getMessage());
            }
        }

        return userTableItem[0];
    }

    /**
     * Posts the GetTableEntityRequest as JSON to GetTableEntities for the given table and streams
     * the reply, adding each top-level object of the root array as a HashMap. It returns an empty
     * list for non-2xx replies and for errors before parsing starts. If parsing fails midway, the
     * objects already read stay in the list; a stream cut after the first of three records returns
     * one map.
     */
    public static List<HashMap<String, Object>> getAllTableItems(Context context, AzureConfig config, String table, GetTableEntityRequest getRequest) {
        // Creating the generic array is unchecked; the single slot lets the worker's list reach
        // the caller, and it starts non-null, so the caller never gets null.
        List<HashMap<String, Object>>[] dbTableEntities = new List[]{new ArrayList<HashMap<String, Object>>()};

        try{
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        if (dbTableEntities[0] == null) {
                            dbTableEntities[0] = new ArrayList<HashMap<String, Object>>();
                        }

                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(5, TimeUnit.MINUTES);
                        // A read timeout of 0 turns off OkHttp's read limit, so a large result set
                        // can stream for as long as the server keeps sending; only connecting is
                        // capped, at five minutes.
                        client.setReadTimeout(0, TimeUnit.MINUTES);

                        String jsonBody = new Gson().toJson(getRequest);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

                        // The full request JSON, filter values included, goes to the debug log.
                        Log.d("DC Works", "DC Works Database Query Request: " + jsonBody);

                        // table is appended raw; the replace below turns "Work Orders" into
                        // "Work%20Orders", but table names must not contain other characters that
                        // need escaping in a query string.
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + config.apifunctionkey + "&table=" + table;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();

                            // try-with-resources closes the stream even when parsing throws.
                            // Reading token by token avoids holding the whole reply in one String.
                            try (InputStream raw = responseBody.byteStream()) {
                                ObjectMapper mapper = new ObjectMapper();
                                JsonParser parser = mapper.createParser(raw);
                                JsonToken currentToken = parser.nextToken();
                                // Any root other than an array, such as an error object, throws
                                // and is logged, leaving whatever the list holds, which is empty
                                // at this point.
                                if (currentToken != JsonToken.START_ARRAY) {
                                    throw new IOException("Expected JSON array at root");
                                }

                                currentToken = parser.nextToken(); // Start of first object or END_ARRAY
                                while (currentToken != JsonToken.END_ARRAY) {
                                    // readValue on a START_OBJECT consumes tokens through the
                                    // matching END_OBJECT, so the nextToken below lands on the
                                    // next element. Scalar elements fail this test and are
                                    // skipped: [{"RowKey":1},7,{"RowKey":2}] yields two maps.
                                    if (parser.currentToken() == JsonToken.START_OBJECT) {
                                        // With raw HashMap.class, Jackson chooses the value types:
                                        // JSON integers become Integer (Long or BigInteger when
                                        // larger), decimals become Double, nested objects become
                                        // LinkedHashMap and arrays become ArrayList.
                                        HashMap<String, Object> obj = mapper.readValue(parser, HashMap.class);
                                        dbTableEntities[0].add(obj);
                                    }
                                    currentToken = parser.nextToken(); // move to next array element or eventually END_ARRAY
                                }
                            }
                        } else {
                            // The error body is logged and the list stays empty, so callers see
                            // "no rows" for server errors as well.
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper getAllTableItems() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works RealTimeHelper getAllTableItems() -> Exception: " + ex.getMessage());
        }

        return dbTableEntities[0];
    }

    /**
     * Sends the GetTableEntityRequest as JSON to DeleteTableEntities for the named table and
     * returns true only on a 2xx reply; the reply content is discarded. Non-2xx replies, I/O
     * errors and an interrupted join all leave the starting false.
     */
    public static boolean deleteAllTableItems(Context context, AzureConfig config, String table, GetTableEntityRequest getRequest) {
        boolean[] delete_success = {false};

        try{
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(5, TimeUnit.MINUTES);
                        // Unlike the read methods, all three timeouts are capped at five minutes
                        // here, so a delete that answers later than that is reported as false even
                        // if the server completes it.
                        client.setReadTimeout(5, TimeUnit.MINUTES);
                        client.setWriteTimeout(5, TimeUnit.MINUTES);

                        String jsonBody = new Gson().toJson(getRequest);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

                        Log.d("DC Works", "DC Works Database Query Request: " + jsonBody);

                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/DeleteTableEntities?code=" + config.apifunctionkey + "&table=" + table;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            // Closing the body releases the connection without reading content
                            // this method never uses.
                            response.body().close();
                            delete_success[0] = true;
                        } else {
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper deleteAllTableItems() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works RealTimeHelper deleteAllTableItems() -> Exception: " + ex.getMessage());
        }

        return delete_success[0];
    }

    /**
     * Reads the single entity with PartitionKey "AutoUpdate" and RowKey "LatestVersion" from a
     * fixed storage table, using a connection string taken from a string resource. It copies the
     * Apk, Container, Key, Name and Version properties into a LatestVersion. It returns null when
     * no entity is found or the query fails. It also returns null when any of those five
     * properties is missing, because get returns null and the dereference throws into the outer
     * catch.
     */
    public static LatestVersion getLatestVersion(Context context) {
        LatestVersion updateVersion = null;

        try {
            // A plain list works here without a one-slot array, because the worker only adds to it
            // and never reassigns the reference.
            List<DynamicTableEntity> versionQueryResults = new ArrayList<>();

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        CloudStorageAccount cloudStorageAccount = CloudStorageAccount.parse(context.getString(R.string.auto_update_table_connection));
                        CloudTableClient serviceClient = cloudStorageAccount.createCloudTableClient();
                        CloudTable table = serviceClient.getTableReference("DCWorks_AutoUpdateTable");

                        TableQuery<DynamicTableEntity> rangeQuery = new TableQuery<DynamicTableEntity>(DynamicTableEntity.class);

                        rangeQuery.setFilterString(TableQuery.combineFilters(
                                TableQuery.generateFilterCondition("PartitionKey", TableQuery.QueryComparisons.EQUAL,"AutoUpdate"),
                                TableQuery.Operators.AND,
                                TableQuery.generateFilterCondition("RowKey", TableQuery.QueryComparisons.EQUAL,"LatestVersion")));
                        // setTakeCount limits each segment to one entity, but the loop still
                        // follows continuation tokens until the service returns none, collecting
                        // every segment's results.
                        rangeQuery.setTakeCount(1);
                        ResultContinuation token = null;
                        do {
                            ResultSegment<DynamicTableEntity> segment = table.executeSegmented(rangeQuery, token);
                            token = segment.getContinuationToken();

                            versionQueryResults.addAll(segment.getResults());
                        } while (token != null);
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper getAllTableItems() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();

            // Only the first entity is used; a PartitionKey and RowKey pair identifies at most one
            // table entity, so there is at most one match.
            if (versionQueryResults.size() > 0) {
                HashMap<String, EntityProperty> versionHashMap = versionQueryResults.get(0).getProperties();

                LatestVersion latestVersion = new LatestVersion();
                latestVersion.Apk = versionHashMap.get("Apk").getValueAsString();
                latestVersion.Container = versionHashMap.get("Container").getValueAsString();
                latestVersion.Key = versionHashMap.get("Key").getValueAsString();
                latestVersion.Name = versionHashMap.get("Name").getValueAsString();
                latestVersion.Version = versionHashMap.get("Version").getValueAsDouble();

                updateVersion = latestVersion;
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works RealTimeHelper getLatestVersion() -> Exception: " + ex.getMessage());
        }

        return updateVersion;
    }

    /**
     * Fetches the entities of table.PartitionKey through GetTableEntities and returns the values
     * of one column, one entry for each entity that has that key. Rows
     * [{Name:"A"},{Name:null},{Id:3}] with column "Name" give ["A", null]. Non-2xx replies and
     * errors before parsing give an empty list.
     */
    public static List<String> getAllTablesColumn(Context context, AzureConfig config, TableTypeItem table, String column, GetTableEntityRequest getRequest) {
        List<HashMap<String, Object>> dbTableEntities = new ArrayList<HashMap<String, Object>>();

        List<String> allTables = new ArrayList<String>();

        try{
            // The slot starts out pointing at the empty dbTableEntities, so it is never null; the
            // worker swaps in a fresh list only after a 2xx reply.
            List<HashMap<String, Object>>[] tryTableEntities = new List[]{dbTableEntities};
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(5, TimeUnit.MINUTES);
                        client.setReadTimeout(0, TimeUnit.MINUTES);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(getRequest));
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + config.apifunctionkey + "&table=" + table.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            // Unlike getAllTableItems, the whole reply is buffered into one String
                            // before parsing.
                            String responseStr = response.body().string();

                            tryTableEntities[0] = new ArrayList<HashMap<String, Object>>();

                            HashMap<String, Object> entity_item;

                            ObjectMapper objectMapper = new ObjectMapper();
                            JsonParser jsParser = objectMapper.createParser(responseStr);
                            if (jsParser.nextToken() != JsonToken.START_ARRAY) {
                                throw new IOException("Expected JSON array at root");
                            }
                            // The loop condition advances the parser itself. readValue leaves it
                            // on the object's END_OBJECT, so the next check moves to the following
                            // element. If an error occurs after some objects, those already added
                            // stay in the fresh list and still reach the column scan.
                            while (jsParser.nextToken() != JsonToken.END_ARRAY) {
                                if (jsParser.getCurrentToken() == JsonToken.START_OBJECT) {
                                    entity_item = objectMapper.readValue(jsParser, HashMap.class);

                                    tryTableEntities[0].add(entity_item);
                                }
                            }
                        }
                        else {
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }

                        if (tryTableEntities[0] == null) {
                            tryTableEntities[0] = new ArrayList<HashMap<String, Object>>();
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper getAllTablesColumn() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();

            dbTableEntities = tryTableEntities[0];

            for (HashMap<String, Object> map_entry : dbTableEntities) {
                if (map_entry.containsKey(column)) {
                    // Objects.toString uses each value's own text, so an Integer gives "3" and a
                    // Double gives "3.0", while a present but null value adds a null entry.
                    allTables.add(Objects.toString(map_entry.get(column), null));
                }
            }
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works RealTimeHelper getAllTablesColumn() -> Exception: " + ex.getMessage());
        }

        return allTables;
    }

    /**
     * Posts the connector, serialized by Gson, to UpdateOauth2Token and returns the connector Gson
     * parses from a 2xx reply. Every other path returns null with nothing logged: a non-2xx
     * status, an I/O or parse error, or an interrupted join. Callers therefore cannot tell these
     * cases apart.
     */
    public static ApiConnector updateOauthToken(AzureConfig config, ApiConnector connector) {
        ApiConnector[] updatedConnector = {null};

        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(5, TimeUnit.MINUTES);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(connector));
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/UpdateOauth2Token"  + "?code=" + config.apifunctionkey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            String responseStr = response.body().string();

                            Gson gson = new Gson();
                            updatedConnector[0] = gson.fromJson(responseStr, ApiConnector.class);
                        }
                    } catch (Exception ex) {}
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {}

        return updatedConnector[0];
    }

    /**
     * Posts mappings, already a JSON string, as the body to MakeApiCall, with the api and call ids
     * in the query, and returns an ApiReturn that is never null. Its fields start at
     * Exception=false, Success=false and ReturnContent="". On a 2xx reply they take the server's
     * own ApiReturn values. On a non-2xx reply they hold the raw error body with Success and
     * Exception false, and on any throw they hold Exception=true with the exception message.
     */
    public static ApiReturn makeApiCall(Context context, AzureConfig config, String apiId, String callId, String mappings) {
        ApiReturn apiReturn = new ApiReturn();
        apiReturn.Exception = false;
        apiReturn.Success = false;
        apiReturn.ReturnContent = "";

        try {
            // apiReturn is effectively final, so the worker sets its fields directly without a
            // one-slot array.
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(5, TimeUnit.MINUTES);

                        // mappings is sent exactly as given; it is neither parsed nor checked
                        // here.
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mappings);

                        // apiId and callId are appended unencoded; only their spaces are rewritten
                        // by the replace below.
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/MakeApiCall" + "?code=" + config.apifunctionkey + "&api=" + apiId + "&call=" + callId;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            String responseStr = response.body().string();

                            Gson gson = new Gson();
                            // Gson returns null for an empty body, and reading apiResult.Success
                            // then throws; the catch below reports that as Exception=true.
                            ApiReturn apiResult = gson.fromJson(responseStr, ApiReturn.class);

                            apiReturn.Success = apiResult.Success;
                            apiReturn.Exception = apiResult.Exception;
                            apiReturn.ReturnContent = apiResult.ReturnContent;
                            // StatusCode is set only on this 2xx path; the other two paths leave
                            // it at its initial value.
                            apiReturn.StatusCode = apiResult.StatusCode;
                        }
                        else {
                            String responseStr = response.body().string();

                            apiReturn.Success = false;
                            apiReturn.Exception = false;
                            apiReturn.ReturnContent = responseStr;
                        }
                    } catch (Exception ex) {
                        // Failures here go to printStackTrace and into the returned object rather
                        // than the debug log.
                        ex.printStackTrace();

                        apiReturn.Exception = true;
                        apiReturn.ReturnContent = ex.getMessage();
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            ex.printStackTrace();

            apiReturn.Exception = true;
            apiReturn.ReturnContent = ex.getMessage();
        }

        return apiReturn;
    }

    /**
     * Queries table.PartitionKey through GetTableEntities for rows whose RTStatus is "Open" and
     * whose column equals columnVal. One optional extra condition can narrow the result, and limit
     * can cap it. It returns the matched entities as maps; non-2xx replies and errors before
     * parsing give an empty list.
     */
    public static List<HashMap<String, Object>> lookupFromTable(Context context, AzureConfig config, TableTypeItem table,
                                                                String column, String columnVal, String filterColumn, String filterOp, String filterVal, int limit) {
        List<HashMap<String, Object>>[] dbTableEntities = new List[]{new ArrayList<HashMap<String, Object>>()};

        try{
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // The lists are filled in step, one entry per condition in filterColumns,
                        // filterOps and filterValues. filterOperands receives "And" for each of
                        // the two fixed conditions.
                        GetTableEntityRequest getRequest = new GetTableEntityRequest();
                        getRequest.filterColumns = new ArrayList<>();
                        getRequest.filterOps = new ArrayList<>();
                        getRequest.filterValues = new ArrayList<>();
                        getRequest.filterOperands = new ArrayList<>();

                        getRequest.filterColumns.add("RTStatus");
                        getRequest.filterOps.add("=");
                        getRequest.filterValues.add("Open");
                        getRequest.filterOperands.add("And");

                        getRequest.filterColumns.add(column);
                        getRequest.filterOps.add("=");
                        getRequest.filterValues.add(columnVal);
                        getRequest.filterOperands.add("And");

                        // -1 means no cap, and the limit field then keeps its default; limit 50
                        // sets it to 50.
                        if (limit != -1) {
                            getRequest.limit = limit;
                        }

                        // The extra condition is added only when filterColumn and filterOp are
                        // non-empty and filterVal is non-null; an empty filterVal still counts.
                        // filterOp is mapped through Helper.GetSqlOp, while the fixed conditions
                        // use "=" directly. This condition adds no entry to filterOperands.
                        if (!Helper.stringIsNullOrEmpty(filterColumn) && !Helper.stringIsNullOrEmpty(filterOp) && filterVal != null) {
                            getRequest.filterColumns.add(filterColumn);
                            getRequest.filterOps.add(Helper.GetSqlOp(filterOp));
                            getRequest.filterValues.add(filterVal);
                        }

                        OkHttpClient client = new OkHttpClient();
                        // Only the connect timeout is set, so reads keep the client default
                        // instead of the unlimited read of getAllTableItems.
                        client.setConnectTimeout(5, TimeUnit.MINUTES);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(getRequest));
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/GetTableEntities?code=" + config.apifunctionkey + "&table=" + table.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            String responseStr = response.body().string();

                            // A fresh list replaces the initial one only on 2xx; a parse error
                            // midway keeps the rows already added.
                            dbTableEntities[0] = new ArrayList<HashMap<String, Object>>();

                            HashMap<String, Object> entity_item;

                            ObjectMapper objectMapper = new ObjectMapper();
                            JsonParser jsParser = objectMapper.createParser(responseStr);
                            if (jsParser.nextToken() != JsonToken.START_ARRAY) {
                                throw new IOException("Expected JSON array at root");
                            }
                            while (jsParser.nextToken() != JsonToken.END_ARRAY) {
                                if (jsParser.getCurrentToken() == JsonToken.START_OBJECT) {
                                    entity_item = objectMapper.readValue(jsParser, HashMap.class);

                                    dbTableEntities[0].add(entity_item);
                                }
                            }
                        }
                        else {
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }

                        if (dbTableEntities[0] == null) {
                            dbTableEntities[0] = new ArrayList<HashMap<String, Object>>();
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper lookupFromTable() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works RealTimeHelper lookupFromTable() -> Exception: " + ex.getMessage());
        }

        return dbTableEntities[0];
    }

    /**
     * First uploads image files and file or data-URI values found in map, changing map so those
     * columns hold remote URLs. It then posts the item, serialized by Helper.serializeDBItem, to
     * AddTableEntity and returns the entity map the server sends back. It returns null on non-2xx
     * replies, request or parse errors, or when an upload helper throws; a non-String value in an
     * image column, for example, causes a ClassCastException.
     */
    public static HashMap<String, Object> addDBItem(Context context, AzureConfig config, TableTypeItem tableType, HashMap<String, Object> map) {
        HashMap<String, Object>[] return_item = new HashMap[]{null};

        try {
            // The upload helpers run on the calling thread before the worker starts, so their
            // storage uploads fall outside the worker's timeouts; the image pass runs first and
            // its result feeds the file pass.
            HashMap<String, Object> send_item = handleFileFields(config, tableType, handleImageFields(config, tableType, map));

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        // Single-record writes use short limits: 10 s to connect and 30 s each to
                        // read and write, so a slow add fails and returns null rather than waiting
                        // for minutes.
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Helper.serializeDBItem(send_item));
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/AddTableEntity" + "?code=" + config.apifunctionkey + "&table=" + tableType.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            String responseStr = response.body().string();

                            ObjectMapper mapper = new ObjectMapper();
                            // Value types follow Jackson's defaults, so a numeric RowKey arrives
                            // as Integer or Double depending on whether the JSON number has a
                            // fraction.
                            return_item[0] = mapper.readValue(responseStr, new TypeReference<HashMap<String, Object>>() {
                            });
                        }
                        else {
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works RealTimeHelper addDBItem() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            Log.d("DC Works", "DC Works RealTimeHelper addDBItem() -> Exception: " + ex.getMessage());
        }

        return return_item[0];
    }

    public static HashMap<String, Object> handleImageFields(AzureConfig config, TableTypeItem tableType, HashMap<String, Object> sentItem) {
        if (tableType != null) {
            // When tableType is non-null, its TableColumns list must be non-null for the stream to
            // start.
            List<TableColumn> image_columns = tableType.TableColumns.stream()
                    .filter(tableColumn -> tableColumn.BasicType && tableColumn.DataType.equals("Image"))
                    .collect(Collectors.toList());

            if (image_columns.size() > 0) {
                for (TableColumn column : image_columns) {
                    if (sentItem.containsKey(column.Name)) {
                        // The cast assumes image values are strings; any other type throws
                        // ClassCastException out of this method to the caller.
                        String item_value = (String) sentItem.get(column.Name);

                        if (item_value != null && item_value.startsWith("file://")) {
                            String local_file = item_value.replace("file://", "");

                            String remote_url = AzureStorageHelper.uploadDataImageFile(config.storagename, config.storagekey, local_file);

                            // When the upload yields no URL, the value keeps its local file URI.
                            if (!Helper.stringIsNullOrEmpty(remote_url)) {
                                sentItem.replace(column.Name, remote_url);
                            }
                        }
                    }
                }
            }
        }

        return sentItem;
    }

    /**
     * Runs the same upload-and-replace pass, but only for image columns that are both listed in
     * FieldsToUpdate and present in Record. Columns not being updated are therefore never
     * uploaded. It edits updateRequest.Record in place and returns that same map.
     */
    public static HashMap<String, Object> handleImageFields(AzureConfig config, TableTypeItem tableType, UpdateRecordFieldsRequest updateRequest) {
        if (tableType != null) {
            List<TableColumn> image_columns = tableType.TableColumns.stream()
                    .filter(tableColumn -> tableColumn.BasicType && tableColumn.DataType.equals("Image"))
                    .collect(Collectors.toList());

            if (image_columns.size() > 0) {
                for (TableColumn column : image_columns) {
                    if (updateRequest.FieldsToUpdate.contains(column.Name) && updateRequest.Record.containsKey(column.Name)) {
                        String item_value = (String) updateRequest.Record.get(column.Name);

                        if (item_value != null && item_value.startsWith("file://")) {
                            String local_file = item_value.replace("file://", "");

                            String remote_url = AzureStorageHelper.uploadDataImageFile(config.storagename, config.storagekey, local_file);

                            if (!Helper.stringIsNullOrEmpty(remote_url)) {
                                updateRequest.Record.replace(column.Name, remote_url);
                            }
                        }
                    }
                }
            }
        }

        return updateRequest.Record;
    }

    public static HashMap<String, Object> handleFileFields(AzureConfig config, TableTypeItem tableType, HashMap<String, Object> sendItem) {
        if (tableType != null) {
            List<TableColumn> file_columns = tableType.TableColumns.stream()
                    .filter(tableColumn -> tableColumn.BasicType && tableColumn.DataType.equals("File"))
                    .collect(Collectors.toList());

            for (TableColumn column : file_columns) {
                if (sendItem.containsKey(column.Name)) {
                    String item_value = (String) sendItem.get(column.Name);

                    // Starting empty means a value matching neither prefix fails the
                    // stringIsNullOrEmpty check below and is left alone.
                    String remote_url = "";
                    if (item_value != null && item_value.startsWith("data:")) {
                        String file_name = Helper.getFileNameFromDataUri(item_value);

                        remote_url = AzureStorageHelper.uploadDataFileData(config.storagename, config.storagekey, file_name, item_value);
                    }
                    else if (item_value != null && item_value.startsWith("file://")) {
                        String local_file = item_value.replace("file://", "");

                        remote_url = AzureStorageHelper.uploadDataFile(config.storagename, config.storagekey, local_file);
                    }

                    if (!Helper.stringIsNullOrEmpty(remote_url)) {
                        sendItem.replace(column.Name, remote_url);
                    }
                }
            }
        }

        return sendItem;
    }

    /**
     * Follows the same two upload routes as the map version, limited to columns listed in
     * FieldsToUpdate and present in Record. It writes into updateRequest.Record and returns it.
     */
    public static HashMap<String, Object> handleFileFields(AzureConfig config, TableTypeItem tableType, UpdateRecordFieldsRequest updateRequest) {
        if (tableType != null) {
            List<TableColumn> file_columns = tableType.TableColumns.stream()
                    .filter(tableColumn -> tableColumn.BasicType && tableColumn.DataType.equals("File"))
                    .collect(Collectors.toList());

            for (TableColumn column : file_columns) {
                if (updateRequest.FieldsToUpdate.contains(column.Name) && updateRequest.Record.containsKey(column.Name)) {
                    String item_value = (String) updateRequest.Record.get(column.Name);

                    String remote_url = "";
                    if (item_value != null && item_value.startsWith("data:")) {
                        String file_name = Helper.getFileNameFromDataUri(item_value);

                        remote_url = AzureStorageHelper.uploadDataFileData(config.storagename, config.storagekey, file_name, item_value);
                    }
                    else if (item_value != null && item_value.startsWith("file://")) {
                        String local_file = item_value.replace("file://", "");

                        remote_url = AzureStorageHelper.uploadDataFile(config.storagename, config.storagekey, local_file);
                    }

                    if (!Helper.stringIsNullOrEmpty(remote_url)) {
                        updateRequest.Record.replace(column.Name, remote_url);
                    }
                }
            }
        }

        return updateRequest.Record;
    }

    /**
     * Performs the same uploads and AddTableEntity post as addDBItem, but returns only the new
     * entity's RowKey as an int, or -1 on any failure.
     */
    public static int addDBItemRow(Context context, AzureConfig config, TableTypeItem tableType, HashMap<String, Object> map) {
        int[] row_key = {-1};

        try {
            HashMap<String, Object> send_item = handleFileFields(config, tableType, handleImageFields(config, tableType, map));

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Helper.serializeDBItem(send_item));
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/AddTableEntity" + "?code=" + config.apifunctionkey + "&table=" + tableType.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            String responseStr = response.body().string();

                            ObjectMapper mapper = new ObjectMapper();

                            HashMap<String, Object> return_item = mapper.readValue(responseStr, new TypeReference<HashMap<String, Object>>() {
                            });

                            Object rowKeyObj = return_item.get("RowKey");

                            int keyReturned = -1;
                            // A Double is truncated by intValue, so 42.0 and 42.9 both give 42;
                            // every other case is cast to Integer. A missing RowKey (null) throws
                            // NullPointerException and a Long or String throws ClassCastException;
                            // both are caught below and become -1.
                            if (rowKeyObj instanceof Double) {
                                keyReturned = ((Double) rowKeyObj).intValue();
                            }
                            else {
                                keyReturned = ((Integer)rowKeyObj).intValue();
                            }

                            row_key[0] = keyReturned;
                        }
                        else {
                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        row_key[0] = -1;
                        Log.d("DC Works", "DC Works RealTimeHelper addDBItem() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            row_key[0] = -1;
            Log.d("DC Works", "DC Works RealTimeHelper addDBItem() -> Exception: " + ex.getMessage());
        }

        return row_key[0];
    }

    /**
     * Uploads image and file values as addDBItem does, then sends the whole serialized item with
     * PUT to UpdateTableEntity. The flag starts true and is cleared on a non-2xx reply or on an
     * error caught in either thread, so true means the server answered 2xx.
     */
    public static boolean updateDBItem(Context context, AzureConfig config, TableTypeItem tableType, HashMap<String, Object> map) {
        boolean[] updateSuccess = {true};

        try {
            HashMap<String, Object> sentItem = handleFileFields(config, tableType, handleImageFields(config, tableType, map));

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);

                        String jsonObj = Helper.serializeDBItem(sentItem);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj);
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/UpdateTableEntity" + "?code=" + config.apifunctionkey + "&table=" + tableType.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .put(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            // The body is read only to drain and close it; its content is ignored.
                            response.body().string();
                        }
                        else {
                            updateSuccess[0] = false;

                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        updateSuccess[0] = false;
                        Log.d("DC Works", "DC Works RealTimeHelper updateDBItem() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            updateSuccess[0] = false;
            Log.d("DC Works", "DC Works RealTimeHelper updateDBItem() -> Exception: " + ex.getMessage());
        }

        return updateSuccess[0];
    }

    /**
     * Sends a partial update: image and file columns named in FieldsToUpdate are uploaded first.
     * The request is then serialized by Helper.serializeUpdateRequestObject and sent with PUT to
     * UpdateTableEntityFields. Returns true on a 2xx reply and false on a non-2xx reply or any
     * caught error.
     */
    public static boolean updateDBItemFields(Context context, AzureConfig config, TableTypeItem tableType, UpdateRecordFieldsRequest updateRequest) {
        boolean[] updateSuccess = {true};

        try {
            // Both helpers edit Record in place and return it, so these assignments keep the same
            // map. A throw from either, such as a non-String image value, skips the request and
            // returns false.
            updateRequest.Record = handleImageFields(config, tableType, updateRequest);
            updateRequest.Record = handleFileFields(config, tableType, updateRequest);

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);

                        String jsonObj = Helper.serializeUpdateRequestObject(updateRequest);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj);
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/UpdateTableEntityFields" + "?code=" + config.apifunctionkey + "&table=" + tableType.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .put(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            response.body().string();
                        }
                        else {
                            updateSuccess[0] = false;

                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        updateSuccess[0] = false;
                        Log.d("DC Works", "DC Works RealTimeHelper updateDBItem() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            updateSuccess[0] = false;
            Log.d("DC Works", "DC Works RealTimeHelper updateDBItem() -> Exception: " + ex.getMessage());
        }

        return updateSuccess[0];
    }

    /**
     * Deletes one entity with an HTTP DELETE to DeleteTableEntity, using the map's "RowKey" as the
     * id. Returns true on 2xx and false otherwise.
     */
    public static boolean deleteDBItem(Context context, AzureConfig config, TableTypeItem tableType, HashMap<String, Object> map) {
        boolean[] deleteSuccess = {true};

        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(10, TimeUnit.SECONDS);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);

                        // The (int) cast unboxes RowKey as an Integer. A Double such as 42.0, a
                        // String or a missing key throws inside the worker and yields false, so
                        // the map must carry RowKey as an Integer, as Jackson produces for
                        // whole-number JSON.
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/DeleteTableEntity" + "?code=" + config.apifunctionkey + "&table=" + tableType.PartitionKey + "&id=" + String.valueOf((int)map.get("RowKey"));

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .delete()
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            response.body().string();
                        }
                        else {
                            deleteSuccess[0] = false;

                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        deleteSuccess[0] = false;
                        Log.d("DC Works", "DC Works RealTimeHelper deleteDBItem() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            deleteSuccess[0] = false;
            Log.d("DC Works", "DC Works RealTimeHelper deleteDBItem() -> Exception: " + ex.getMessage());
        }

        return deleteSuccess[0];
    }

    /**
     * Collects the RowKey of each record that has one and posts them as a JSON array to
     * DeleteRowKeys in a single request. Returns true on 2xx and false on non-2xx or any error; an
     * empty recordList, or one without keys, still sends "[]".
     */
    public static boolean deleteAllDBItemsWithKey(Context context, AzureConfig config, TableTypeItem tableType, String key, List<HashMap<String, Object>> recordList) {
        boolean[] deleteSuccess = {true};

        try {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        List<String> keyList = new ArrayList<String>();

                        for (HashMap<String, Object> map : recordList) {
                            if (map.containsKey("RowKey")) {
                                // String.valueOf keeps each value's own text, so Integer 42
                                // becomes "42", Double 42.0 becomes "42.0" and a present null
                                // RowKey becomes "null".
                                keyList.add(String.valueOf(map.get("RowKey")));
                            }
                        }

                        OkHttpClient client = new OkHttpClient();
                        client.setConnectTimeout(1, TimeUnit.MINUTES);
                        client.setReadTimeout(30, TimeUnit.SECONDS);
                        client.setWriteTimeout(30, TimeUnit.SECONDS);

                        // Gson writes the list as an array of strings, e.g. ["3","7"], even when
                        // the keys were numbers.
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(keyList));
                        String functionUrl = "https://" + config.apifunctionname + ".azurewebsites.net/api/DeleteRowKeys?code=" + config.apifunctionkey + "&table=" + tableType.PartitionKey;

                        Request request = new Request.Builder()
                                .url(functionUrl.replace(" ", "%20"))
                                .post(body)
                                .build();

                        Response response = client.newCall(request).execute();

                        if (response.isSuccessful()) {
                            response.body().string();
                        }
                        else {
                            deleteSuccess[0] = false;

                            Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
                        }
                    } catch (Exception ex) {
                        deleteSuccess[0] = false;
                        Log.d("DC Works", "DC Works RealTimeHelper deleteAllDBItems() -> Request Exception: " + ex.getMessage());
                    }
                }
            };

            Thread mythread = new Thread(runnable);
            mythread.start();

            mythread.join();
        } catch (Exception ex) {
            deleteSuccess[0] = false;
            Log.d("DC Works", "DC Works RealTimeHelper deleteAllDBItems() -> Exception: " + ex.getMessage());
        }

        return deleteSuccess[0];
    }
}
