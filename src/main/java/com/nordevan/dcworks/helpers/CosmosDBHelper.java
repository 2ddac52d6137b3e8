/*
 * Reads and writes documents in Azure Cosmos DB through its REST interface over HTTPS, and keeps
 * the license, the Azure configuration and the last user in the app's SharedPreferences. Each
 * remote method follows the same path: it builds a resource path of the form
 * dbs/{dbName}/colls/{collection}/docs/{id}, takes a fresh date string from createDateForCosmosDB,
 * signs verb, resource type, path and date with generateAuthToken, then sends one OkHttp request
 * whose x-ms-date header carries that same date. Failures are logged and turned into null or an
 * empty string rather than thrown. The license selection helpers work on lists such as the one
 * getAllLicenses returns, and createDCWorksDevice chooses between a create and a patch.
 */
package com.nordevan.dcworks.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.nordevan.dcworks.R;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.Device;
import com.nordevan.dcworks.models.DeviceUserModel;
import com.nordevan.dcworks.models.Enums;
import com.nordevan.dcworks.models.License;
import com.nordevan.dcworks.models.Operation;
import com.nordevan.dcworks.models.PatchOperation;
import com.nordevan.dcworks.models.RTLicenseList;
import com.nordevan.dcworks.models.api.ApiConnector;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member is static and the class holds no fields, so methods share nothing but the
 * SharedPreferences file; each network call builds its own OkHttpClient and request.
 */
public class CosmosDBHelper {

    /**
     * Produces the HTTP date that goes both into the x-ms-date header and into the signed payload;
     * a request is only accepted when the two strings are identical, so each caller takes the
     * value once and reuses it for both.
     */
    public static String createDateForCosmosDB(){
        // Get Current Date
        Date datenow = new Date(System.currentTimeMillis());
        // Locale.US keeps weekday and month names in English whatever the device language is,
        // since localized names would not match the date format the server expects.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        // Formatting in UTC makes the literal "GMT" appended below describe the printed time
        // correctly; the device's local zone would shift the clock by its offset.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s %s", sdf.format(datenow), "GMT");
    }

    /**
     * Builds the value of the authorization header for a master-key request: an HMAC-SHA256 over a
     * five-line payload, Base64-encoded, placed in a type, ver and sig query string and
     * URL-encoded as a whole. verb and resourceType are the request method and the kind of
     * resource, resourceId is the path the request targets, and dateTime must be the exact string
     * sent as x-ms-date. Returns null when any step throws, for instance on bad Base64 in
     * masterKey.
     */
    public static String generateAuthToken(String verb,
                                           String resourceType,
                                           String resourceId,
                                           String dateTime,
                                           String masterKey,
                                           String keyType,
                                           String tokenVersion
                                         ){
        try{
            // The key arrives as Base64 text; its decoded bytes, not the text, are the HMAC key.
            // Text that is not valid Base64 makes decode throw IllegalArgumentException, which the
            // catch below turns into null.
            byte[] byteKey = Base64.decode(masterKey.getBytes(), Base64.DEFAULT);

            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec macKey = new SecretKeySpec(byteKey, "HmacSHA256");
            sha256.init(macKey);

            // The payload is verb, resource type, resource id and date, each followed by a
            // newline, plus an empty last line, so the string ends with two newlines. Only
            // resourceId keeps its case, because document and collection ids are case-sensitive
            // while the other parts are compared in lower case.
            String payLoad = String.format("%s\n%s\n%s\n%s\n%s\n", verb.toLowerCase(Locale.ROOT),
                    resourceType.toLowerCase(Locale.ROOT),
                    resourceId,
                    dateTime.toLowerCase(Locale.ROOT),
                    "");

            // An HMAC-SHA256 result is 32 bytes, which Base64 turns into 44 characters;
            // Base64.DEFAULT also appends a line break, which is stripped on the next line because
            // a newline inside the header value would break the signature.
            String signedContent = Base64.encodeToString(sha256.doFinal(payLoad.getBytes("UTF-8")), Base64.DEFAULT);
            signedContent = signedContent.replace("\n", "");
            // With keyType "master" and tokenVersion "1.0" this yields type=master&ver=1.0&sig=
            // followed by the signature; encoding the whole string turns "&" into %26, "=" into
            // %3D and "+" or "/" in the signature into %2B and %2F.
            String requestString = String.format("type=%s&ver=%s&sig=%s", keyType, tokenVersion, signedContent);
            return URLEncoder.encode(requestString, "UTF-8");
        }
        catch (Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper generateAuthToken() -> Exception: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns the first license in the list that is marked in use and bound to deviceId, or null
     * when the list is empty or none matches; entries not in use are skipped before their deviceid
     * is read. An in-use entry whose deviceid is null throws NullPointerException, so in-use
     * licenses must carry a device id.
     */
    public static License deviceAlreadyLicensed(List<License> allLicenses, String deviceId){
        License returnLicense = null;
        for(License l : allLicenses){
            if(l.inuse){
                if(l.deviceid.equals(deviceId)){
                    returnLicense = l;
                    break;
                }
            }
        }
        return returnLicense;
    }

    /**
     * Returns the first license that is not in use and whose expiration lies after the current
     * moment, in list order, so the caller's ordering decides which free license is handed out.
     * Returns null for an empty list or when every free license has expired; a license expiring
     * exactly now counts as expired because after() is strict.
     */
    public static License getAvailableLicense(List<License> allLicenses){
        License returnLicense = null;
        Date currentDate = new Date();
        for(License l : allLicenses){
            if(!l.inuse){
                //check expiration
                Date licDate = new Date(l.expiration);
                if(licDate.after(currentDate)){
                    returnLicense = l;
                    break;
                }
            }
        }
        return returnLicense;
    }

    /**
     * Formats the current time in UTC as month/day/year with a 12-hour clock and an AM or PM
     * marker; Locale.US fixes the marker text. assignLicenseToDevice stores this string as
     * dateassigned.
     */
    public static String getLicenseDateFormatted(){
        Date datenow = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = sdf.format(datenow);
        return dateString;
    }

    /**
     * Fetches one document from the ApiConnectors collection by id and deserializes it into an
     * ApiConnector, or returns null when the request fails, the document is absent or the thread
     * is interrupted. The request runs on a new thread, since Android throws
     * NetworkOnMainThreadException for network access on the main thread, but join makes the
     * caller wait for it, so the call is still blocking.
     */
    public static ApiConnector getApiConnector(final String dbName, final String dbKey, final String getThisId){
        // A one-element array lets the anonymous Runnable hand its result back, because Java only
        // lets it capture effectively final locals and the array reference itself never changes.
        final ApiConnector[] returnConnector = {null};
        try {
            Runnable backgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String dateHeaderUpdated = createDateForCosmosDB();
                        // dbName serves both as the account part of the host name and as the
                        // database id in this path, so the database must carry the account's name;
                        // the same holds in every method below.
                        String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "ApiConnectors", getThisId);
                        // The token is signed over the path without the scheme and host, exactly
                        // as it appears after the host in the URL.
                        String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
                        //Get Method
                        OkHttpClient getClient = new OkHttpClient();
                        // Only spaces are percent-encoded here; any other character in dbName or
                        // the id that needs escaping goes into the URL as it is, while the
                        // signature above is computed over the raw path.
                        String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
                        Request request = new Request.Builder()
                                .addHeader("x-ms-date", dateHeaderUpdated)
                                .addHeader("x-ms-version", "2020-07-15")
                                .addHeader("x-ms-documentdb-partitionkey", "[\"" + getThisId + "\"]")
                                .addHeader("authorization", token)
                                .addHeader("Accept", "application/json")
                                .url(url)
                                .get()
                                .build();
                        // execute() is synchronous and blocks this background thread until the
                        // response arrives or a network error throws.
                        Response getResponse = getClient.newCall(request).execute();
                        if (getResponse.isSuccessful()) {
                            String data = getResponse.body().string();
                            // body().string() reads the whole body and closes the response, so the
                            // body can be read only once.
                            returnConnector[0] = (ApiConnector) Helper.deserializeObject(data, ApiConnector.class);
                        } else {
                            Log.d("DC Works", "DC Works Database Query Failed: " + getResponse.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works CosmosDBHelper getApiConnector() -> Exception: " + ex.getMessage());
                    }
                }
            };
            Thread backgroundThread = new Thread(backgroundRunnable);
            backgroundThread.start();
            // join makes getApiConnector wait for the request; if the waiting thread is
            // interrupted, join throws InterruptedException, the outer catch logs it and the
            // method returns whatever the array holds at that moment, usually null.
            backgroundThread.join();
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getApiConnector() -> Exception: " + ex.getMessage());
        }
        return returnConnector[0];
    }

    /**
     * Returns the raw JSON of one document in the Labels collection, looked up by dId, which is
     * also its partition key. The request runs on a separate thread that the caller joins, as in
     * getApiConnector. Returns an empty string, never null, when the request fails, the document
     * is missing or the wait is interrupted, so callers test for emptiness rather than for null.
     */
    public static String getLabelJson(final String dbName, final String dbKey, final String dId){
        // The empty string set here is the result on every failure path, because only a successful
        // response overwrites it.
        final String[] returnJson = {""};
        try {
            Runnable backgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String dateHeaderUpdated = createDateForCosmosDB();
                        String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Labels", dId);
                        String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
                        //Get Method
                        OkHttpClient getClient = new OkHttpClient();
                        String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
                        Request request = new Request.Builder()
                                .addHeader("x-ms-date", dateHeaderUpdated)
                                .addHeader("x-ms-version", "2020-07-15")
                                .addHeader("x-ms-documentdb-partitionkey", "[\"" + dId + "\"]")
                                .addHeader("authorization", token)
                                .addHeader("Accept", "application/json")
                                .url(url)
                                .get()
                                .build();
                        Response getResponse = getClient.newCall(request).execute();
                        if (getResponse.isSuccessful()) {
                            returnJson[0] = getResponse.body().string();
                        } else {
                            Log.d("DC Works", "DC Works getLabelJson Failed: " + getResponse.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works CosmosDBHelper getLabelJson() -> Exception: " + ex.getMessage());
                    }
                }
            };
            Thread backgroundThread = new Thread(backgroundRunnable);
            backgroundThread.start();
            backgroundThread.join();
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getLabelJson() -> Exception: " + ex.getMessage());
        }
        return returnJson[0];
    }

    /**
     * Same flow as getLabelJson against the Printers collection: raw JSON of the document whose id
     * and partition key are dId, or an empty string on any failure.
     */
    public static String getPrinterJson(final String dbName, final String dbKey, final String dId){
        final String[] returnJson = {""};
        try {
            Runnable backgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String dateHeaderUpdated = createDateForCosmosDB();
                        String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Printers", dId);
                        String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
                        //Get Method
                        OkHttpClient getClient = new OkHttpClient();
                        String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
                        Request request = new Request.Builder()
                                .addHeader("x-ms-date", dateHeaderUpdated)
                                .addHeader("x-ms-version", "2020-07-15")
                                .addHeader("x-ms-documentdb-partitionkey", "[\"" + dId + "\"]")
                                .addHeader("authorization", token)
                                .addHeader("Accept", "application/json")
                                .url(url)
                                .get()
                                .build();
                        Response getResponse = getClient.newCall(request).execute();
                        if (getResponse.isSuccessful()) {
                            returnJson[0] = getResponse.body().string();
                        } else {
                            Log.d("DC Works", "DC Works getPrinterJson Failed: " + getResponse.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works CosmosDBHelper getPrinterJson() -> Exception: " + ex.getMessage());
                    }
                }
            };
            Thread backgroundThread = new Thread(backgroundRunnable);
            backgroundThread.start();
            backgroundThread.join();
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getPrinterJson() -> Exception: " + ex.getMessage());
        }
        return returnJson[0];
    }

    /**
     * Same flow as getLabelJson against the PdfTemplates collection: raw JSON of the document
     * whose id and partition key are dId, or an empty string on any failure.
     */
    public static String getPdfTemplateJson(final String dbName, final String dbKey, final String dId){
        final String[] returnJson = {""};
        try {
            Runnable backgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String dateHeaderUpdated = createDateForCosmosDB();
                        String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "PdfTemplates", dId);
                        String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
                        //Get Method
                        OkHttpClient getClient = new OkHttpClient();
                        String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
                        Request request = new Request.Builder()
                                .addHeader("x-ms-date", dateHeaderUpdated)
                                .addHeader("x-ms-version", "2020-07-15")
                                .addHeader("x-ms-documentdb-partitionkey", "[\"" + dId + "\"]")
                                .addHeader("authorization", token)
                                .addHeader("Accept", "application/json")
                                .url(url)
                                .get()
                                .build();
                        Response getResponse = getClient.newCall(request).execute();
                        if (getResponse.isSuccessful()) {
                            returnJson[0] = getResponse.body().string();
                        } else {
                            Log.d("DC Works", "DC Works getPdfTemplateJson Failed: " + getResponse.body().string());
                        }
                    } catch (Exception ex) {
                        Log.d("DC Works", "DC Works CosmosDBHelper getPdfTemplateJson() -> Exception: " + ex.getMessage());
                    }
                }
            };
            Thread backgroundThread = new Thread(backgroundRunnable);
            backgroundThread.start();
            backgroundThread.join();
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getPdfTemplateJson() -> Exception: " + ex.getMessage());
        }
        return returnJson[0];
    }

    /**
     * Reads one document from the Devices collection by deviceId and deserializes it into a
     * Device. Unlike getApiConnector, it sends the request on the calling thread, so on Android it
     * must not be called from the main thread. Returns null when the document does not exist, when
     * the server rejects the request or when any exception occurs.
     */
    public static Device getDeviceFromDatabase(String dbName, String dbKey, String deviceId){
        Device returnDevice = null;
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Devices", deviceId);
            String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
            //Get Method
            OkHttpClient getClient = new OkHttpClient();
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + deviceId + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .get()
                    .build();
            Response getResponse = getClient.newCall(request).execute();
            if(getResponse.isSuccessful()){
                String data = getResponse.body().string();
                returnDevice = (Device)Helper.deserializeObject(data, Device.class);
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + getResponse.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getDeviceFromDatabase() -> Exception: " + ex.getMessage());
        }
        return returnDevice;
    }

    /**
     * Reads one document from the Licenses collection by licenseId, which is also its partition
     * key, and deserializes it into a License. Runs on the calling thread like
     * getDeviceFromDatabase and returns null on a missing document, a rejected request or any
     * exception.
     */
    public static License getLicenseFromDatabase(String dbName, String dbKey, String licenseId){
        License returnlicense = null;
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Licenses", licenseId);
            String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
            //Get Method
            OkHttpClient getClient = new OkHttpClient();
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + licenseId + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .get()
                    .build();
            Response getResponse = getClient.newCall(request).execute();
            if(getResponse.isSuccessful()){
                String data = getResponse.body().string();
                returnlicense = (License)Helper.deserializeObject(data, License.class);
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + getResponse.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getDeviceFromDatabase() -> Exception: " + ex.getMessage());
        }
        return returnlicense;
    }

    /**
     * Marks a license as taken by deviceId through a partial document update: it sets inuse to
     * true, deviceid to the given id and dateassigned to the current UTC time from
     * getLicenseDateFormatted. Returns the License parsed from the server's answer, or null when
     * the request fails or throws. Only toUpdate.id is read from the passed license; its other
     * fields are not sent.
     */
    public static License assignLicenseToDevice(String dbName, String dbKey, License toUpdate, String deviceId){
        License returnLicense = null;
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Licenses", toUpdate.id);
            // The verb is signed in lower case by generateAuthToken, so the PATCH below must match
            // this value.
            String token = generateAuthToken(Enums.HttpMethod.PATCH.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");

            OkHttpClient habit = new OkHttpClient();
            PatchOperation patchOperationlicense = new PatchOperation();
            // Each operation is a "set" on one top-level property; the PatchOperation holding them
            // is serialized by Gson into the request body in this order.
            Operation[] oplicense = {
                    newOperation("set", "/inuse", true),
                    newOperation("set", "/deviceid", deviceId),
                    newOperation("set", "/dateassigned", getLicenseDateFormatted())
            };
            patchOperationlicense.setOperations(oplicense);
            Gson g = new Gson();

            String jsonlicense = g.toJson(patchOperationlicense);
            RequestBody bodylicense = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonlicense);

            //Patch Method
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + toUpdate.id + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .patch(bodylicense)
                    .build();
            // Runs on the calling thread, so it must be called off the Android main thread.
            Response response = habit.newCall(request).execute();
            if(response.isSuccessful()){
                String data = response.body().string();
                Gson gson = new Gson();
                // A successful patch answers with the whole updated document, so the returned
                // License holds every field stored on the server, not only the three just set.
                returnLicense = gson.fromJson(data, License.class);
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper assignLicenseToDevice() -> Exception: " + ex.getMessage());
        }
        return returnLicense;
    }

    public static String getDatabaseNameFromEndpoint(String endPoint){
        String returnString = endPoint;
        returnString = returnString.replace("https://", "");
        returnString = returnString.replace(".documents.azure.com:443/", "");
        return returnString;
    }

    /**
     * Deletes the device document whose id, and partition key, is d.id; nothing is returned, so
     * callers cannot tell a success from a failure, which is only logged. Runs on the calling
     * thread.
     */
    public static void deleteDCWorksDevice(String dbName, String dbKey, Device d){
        try{
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Devices", d.id);
            String token = generateAuthToken(Enums.HttpMethod.DELETE.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
            //Delete Method
            OkHttpClient getClient = new OkHttpClient();
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + d.id + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .delete()
                    .build();
            Response getResponse = getClient.newCall(request).execute();
            if(getResponse.isSuccessful()){
                // The body is read only to consume it; string() closes the response afterwards.
                getResponse.body().string();
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + getResponse.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper deleteDCWorksDevice() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Patches an existing device document in place: Model, Manufacturer, AssignedSuite,
     * AssignedLicense and Status are overwritten with the values from d. Returns the whole updated
     * Device parsed from the response, or null on failure. d.AssignedLicense must not be null,
     * since its fields are read without a check and the resulting exception only ends in a log
     * line and a null result.
     */
    public static Device updateDCWorksDevice(String dbName, String dbKey, Device d){
        Device returnDevice = null;
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Devices", d.id);
            String token = generateAuthToken(Enums.HttpMethod.PATCH.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");

            OkHttpClient client = new OkHttpClient();
            PatchOperation patchOperation = new PatchOperation();
            // A fresh License is filled field by field from d.AssignedLicense, so the nested
            // object written under /AssignedLicense carries the copied fields plus whatever a new
            // License holds by default.
            License assigned = new License();
            assigned.deviceid = d.AssignedLicense.deviceid;
            assigned.inuse = d.AssignedLicense.inuse;
            assigned.id = d.AssignedLicense.deviceid;
            assigned.expiration = d.AssignedLicense.expiration;
            assigned.dateassigned = d.AssignedLicense.dateassigned;
            // A "set" on each of these paths replaces the stored property, or adds it if absent,
            // without touching other properties of the document.
            Operation[] op = {
                    newOperation("set", "/Model", d.Model),
                    newOperation("set", "/Manufacturer", d.Manufacturer),
                    newOperation("set", "/AssignedSuite", d.AssignedSuite),
                    newOperation("set", "/AssignedLicense", assigned),
                    newOperation("set", "/Status", d.Status)
            };

            patchOperation.setOperations(op);
            Gson g = new Gson();
            String json = g.toJson(patchOperation);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            //Patch Method
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + d.id + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .patch(body)
                    .build();
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                String data = response.body().string();
                Gson gson = new Gson();
                returnDevice = gson.fromJson(data, Device.class);
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper updateDC WorksDevice() -> Exception: " + ex.getMessage());
        }
        return returnDevice;
    }

    /**
     * Writes only the lastcheckin property of the license document l.id, leaving inuse, deviceid
     * and the other fields on the server untouched. Runs on the calling thread, returns nothing,
     * and failures are only logged.
     */
    public static void updateDCWorksLicenseCheckIn(String dbName, String dbKey, License l){
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Licenses", l.id);
            String token = generateAuthToken(Enums.HttpMethod.PATCH.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");

            OkHttpClient habit = new OkHttpClient();
            PatchOperation patchOperation = new PatchOperation();
            Operation[] op = {
                    newOperation("set", "/lastcheckin", l.lastcheckin)
            };

            patchOperation.setOperations(op);
            Gson g = new Gson();
            String json = g.toJson(patchOperation);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            //Patch Method
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + l.id + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .patch(body)
                    .build();
            Response response = habit.newCall(request).execute();
            if(response.isSuccessful()){
                // Reading the body consumes and closes the response; its content is not used.
                response.body().string();
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper updateDCWorksLicenseCheckIn() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Copies four fields of l onto the stored license document l.id: dateassigned, deviceid, inuse
     * and lastcheckin. Null values in l are sent as they are, so passing a license with inuse
     * false and a null deviceid clears the binding. Runs on the calling thread; the result is only
     * logged on failure.
     */
    public static void updateDCWorksLicense(String dbName, String dbKey, License l){
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Licenses", l.id);
            String token = generateAuthToken(Enums.HttpMethod.PATCH.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");

            OkHttpClient habit = new OkHttpClient();
            PatchOperation patchOperation = new PatchOperation();
            Operation[] op = {
                    newOperation("set", "/dateassigned", l.dateassigned),
                    newOperation("set", "/deviceid", l.deviceid),
                    newOperation("set", "/inuse", l.inuse),
                    newOperation("set", "/lastcheckin", l.lastcheckin)
            };

            patchOperation.setOperations(op);
            Gson g = new Gson();
            String json = g.toJson(patchOperation);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            //Patch Method
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + l.id + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .patch(body)
                    .build();
            Response response = habit.newCall(request).execute();
            if(response.isSuccessful()){
                response.body().string();
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper updateDCWorksLicense() -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Builds a single patch step from an operation name such as "set", a JSON path such as
     * "/inuse" and the value to write; the value is serialized later by Gson along with the whole
     * PatchOperation.
     */
    private static Operation newOperation(String op, String path, Object value){
        Operation newOp = new Operation();
        newOp.setOp(op);
        newOp.setPath(path);
        newOp.setValue(value);
        return newOp;
    }

    /**
     * Stores l as Gson JSON under the license key of the shared Azure preferences file, replacing
     * any previous license. getDCWorksLicensePref and isDCWorksLicenseExpired read this same key
     * back.
     */
    public static void updateDCWorksLicensePref(Context c, License l){
        SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        Gson g = new Gson();
        e.putString(c.getString(R.string.pref_key_dcworks_license), g.toJson(l));
        // commit writes to disk synchronously before returning, so a read right after sees the new
        // value; its boolean result is ignored.
        e.commit();
    }

    /**
     * Reads back the license saved by updateDCWorksLicensePref. When the key is missing, or was
     * blanked by deleteAzureConfigPref, the empty default makes Gson return null; malformed JSON
     * throws and is also turned into null.
     */
    public static License getDCWorksLicensePref(Context c){
        try {
            SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
            Gson g = new Gson();
            return g.fromJson(pref.getString(c.getString(R.string.pref_key_dcworks_license), ""), License.class);
        }
        catch(Exception ex){
            return null;
        }
    }

    /**
     * Reports a stored license as expired only once the current time is at least seven days past
     * its expiration, so a license stays usable for a week after it lapses. When no license is
     * stored, stored is null and the exception it causes is swallowed, so the answer is false.
     */
    public static boolean isDCWorksLicenseExpired(Context c){
        boolean returnBool = false;
        try {
            SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
            Gson g = new Gson();
            License stored = g.fromJson(pref.getString(c.getString(R.string.pref_key_dcworks_license), ""), License.class);
            Date dev = new Date(stored.expiration);
            long millis = dev.getTime();
            long diff = System.currentTimeMillis() - millis;
            // Seven days is 604800000 ms: with an expiration at time t, a call at t plus six days
            // gives a diff of 518400000 and returns false, while a call at t plus seven days or
            // later returns true. An expiration still in the future gives a negative diff and
            // false.
            if(diff >= TimeUnit.DAYS.toMillis((long)7)){
                returnBool = true;
            }
        }
        catch(Exception ex){}
        return returnBool;
    }

    /**
     * Saves userId as a plain string under the logged-in-user key. getLastLoggedInUser parses this
     * value as a DeviceUserModel, so callers must pass that object's serialized form for it to be
     * read back.
     */
    public static void setLastLoggedInUser(Context c, String userId){
        SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(c.getString(R.string.pref_key_logged_in_user), userId);
        e.commit();
    }

    /**
     * Returns the user saved by setLastLoggedInUser, or null when nothing is stored or the stored
     * value is empty; no exception handling wraps the parse, so whatever Helper.deserializeObject
     * does on bad input reaches the caller.
     */
    public static DeviceUserModel getLastLoggedInUser(Context c){
        DeviceUserModel returnUser = null;
        SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        String returnCode = pref.getString(c.getString(R.string.pref_key_logged_in_user), "");
        if(!Helper.stringIsNullOrEmpty(returnCode)){
            returnUser = (DeviceUserModel)Helper.deserializeObject(returnCode, DeviceUserModel.class);
        }
        return returnUser;
    }

    /**
     * Serializes config with Helper.serializeObject and stores it under the Azure config key of
     * the same preferences file that holds the license.
     */
    public static void updateAzureConfigPref(Context c, AzureConfig config){
        SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        String json = Helper.serializeObject(config);
        e.putString(c.getString(R.string.pref_key_azure_config), json);
        e.commit();
    }

    /**
     * Blanks both the Azure config and the stored license by writing empty strings instead of
     * removing the keys; readers treat the empty value as absent, so getDCWorksLicensePref returns
     * null afterwards and isDCWorksLicenseExpired returns false.
     */
    public static void deleteAzureConfigPref(Context c){
        SharedPreferences pref = c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(c.getString(R.string.pref_key_azure_config), "");
        e.putString(c.getString(R.string.pref_key_dcworks_license), "");
        e.commit();
    }

    /**
     * Makes sure the device document for d exists and matches d: it first reads the document by
     * d.id, creates it through createNewDCWorksDevice when the read fails for any reason,
     * including a not-found answer, and patches it through updateDCWorksDevice only when a
     * compared field differs. Returns the stored device, or null if the create or the update
     * fails. Runs on the calling thread.
     */
    public static Device createDCWorksDevice(String dbName, String dbKey, Device d){
        Device existing = null;
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Devices", d.id);
            String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
            //Get Method
            OkHttpClient getClient = new OkHttpClient();
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + d.id + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .get()
                    .build();
            Response getResponse = getClient.newCall(request).execute();
            if (getResponse.isSuccessful()) {
                String data = getResponse.body().string();
                Gson g = new Gson();
                existing = g.fromJson(data, Device.class);
            } else {
                Log.d("DC Works", "DC Works Database Query Failed: " + getResponse.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper createDC WorksDevice() -> Exception: " + ex.getMessage());
            // Any exception is treated the same as a missing document, so the create path below
            // also runs after a network error.
            existing = null;
        }
        if(null == existing){
            // The create posts with the upsert header, so even if the read failed for a reason
            // other than absence, an existing document with this id is replaced rather than
            // duplicated.
            existing = createNewDCWorksDevice(dbName, dbKey, d);
        }
        else{
            // The five fields of d must be non-null, since equals is called on them outside any
            // try block. If all five match, the document just read is returned and no write
            // happens; a change in any one, for example only Status, triggers the patch.
            if(!d.Status.equals(existing.Status)
                    || !d.AssignedSuite.equals(existing.AssignedSuite)
                    || !d.Model.equals(existing.Model)
                    || !d.Manufacturer.equals(existing.Manufacturer)
                    || !d.DisplayName.equals(existing.DisplayName)){
                existing = updateDCWorksDevice(dbName, dbKey, d);
            }
        }
        return existing;
    }

    /**
     * Writes d as a new document in the Devices collection and returns the stored Device from the
     * response, or null on failure. The body is built from a map of the fields sent, so only id,
     * Model, Manufacturer, AssignedLicense, AssignedSuite, Status and DisplayName are stored.
     * d.AssignedLicense must not be null, or the exception is logged and null is returned.
     */
    public static Device createNewDCWorksDevice(String dbName, String dbKey, Device d){
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs", dbName, "Devices");
            String pathUrl2 = String.format("dbs/%s/colls/%s", dbName, "Devices");
            // A document create is signed against the collection path, without the trailing /docs,
            // while the request itself is sent to the /docs path built above.
            String token = generateAuthToken(Enums.HttpMethod.POST.toString(), "docs", pathUrl2, dateHeaderUpdated, dbKey, "master", "1.0");
            HashMap<String, Object> device = new HashMap<String, Object>();
            device.put("id", d.id);
            device.put("Model", d.Model);
            device.put("Manufacturer", d.Manufacturer);
            License assigned = new License();
            assigned.deviceid = d.AssignedLicense.deviceid;
            assigned.inuse = d.AssignedLicense.inuse;
            assigned.id = d.AssignedLicense.deviceid;
            assigned.expiration = d.AssignedLicense.expiration;
            assigned.dateassigned = d.AssignedLicense.dateassigned;
            device.put("AssignedLicense", assigned);
            device.put("AssignedSuite", d.AssignedSuite);
            device.put("Status", d.Status);
            device.put("DisplayName", d.DisplayName);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(device));
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + d.id + "\"]")
                    .addHeader("x-ms-documentdb-is-upsert", "true")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20"))
                    .post(body)
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if(response.isSuccessful()){
                String data = response.body().string();
                Gson g = new Gson();
                return g.fromJson(data, Device.class);
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper createNewDC WorksDevice() -> Exception: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Loads the configuration document from the Config collection whose id and partition key both
     * equal dbName, and parses it into an AzureConfig. Returns null when the document is missing,
     * the request is rejected or any exception occurs. Runs on the calling thread.
     */
    public static AzureConfig getAzureConfig(String dbName, String dbKey){
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs/%s", dbName, "Config", dbName);
            String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl, dateHeaderUpdated, dbKey, "master", "1.0");
            //Get Method
            OkHttpClient getClient = new OkHttpClient();
            String url = String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20");
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-documentdb-partitionkey", "[\"" + dbName + "\"]")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(url)
                    .get()
                    .build();
            Response getResponse = getClient.newCall(request).execute();
            if (getResponse.isSuccessful()) {
                String results = getResponse.body().string();
                Gson g = new Gson();
                return g.fromJson(results, AzureConfig.class);
            } else {
                Log.d("DC Works", "DC Works Database Query Failed: " + getResponse.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getAzureConfig() -> Exception: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Lists the documents of the Licenses collection in a single read of the collection feed and
     * returns them in the order the server sends them; the orderBy argument is not used in the
     * request. Returns null on a rejected request or any exception, so callers must check for null
     * before passing the list to getAvailableLicense or deviceAlreadyLicensed.
     */
    public static List<License> getAllLicenses(String dbName, String dbKey, String orderBy){
        try {
            String dateHeaderUpdated = createDateForCosmosDB();
            String pathUrl = String.format("dbs/%s/colls/%s/docs", dbName, "Licenses");
            String pathUrl2 = String.format("dbs/%s/colls/%s", dbName, "Licenses");
            // Listing a collection's documents is signed over the collection path, not over the
            // /docs path the request is sent to.
            String token = generateAuthToken(Enums.HttpMethod.GET.toString(), "docs", pathUrl2, dateHeaderUpdated, dbKey, "master", "1.0");
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .addHeader("x-ms-date", dateHeaderUpdated)
                    .addHeader("x-ms-version", "2020-07-15")
                    .addHeader("x-ms-max-item-count", "999")
                    .addHeader("authorization", token)
                    .addHeader("Accept", "application/json")
                    .url(String.format("%s%s", "https://" + dbName + ".documents.azure.com:443/", pathUrl).replace(" ", "%20"))
                    .get()
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if(response.isSuccessful()){
                String data = response.body().string();
                Gson g = new Gson();
                RTLicenseList result = g.fromJson(data, RTLicenseList.class);
                // A feed response wraps the documents in a "Documents" array, which RTLicenseList
                // maps to this field; an empty collection gives an empty list.
                return result.Documents;
            }
            else{
                Log.d("DC Works", "DC Works Database Query Failed: " + response.body().string());
            }
        }
        catch(Exception ex){
            Log.d("DC Works", "DC Works CosmosDBHelper getAllLicenses() -> Exception: " + ex.getMessage());
        }
        return null;
    }

}
