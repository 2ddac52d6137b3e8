package com.nordevan.dcworks.standins;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.RetryNoRetry;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableOperation;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the cloud stand-ins of stubs/cloud for the tests and the start, and seeds them: server.js (Cosmos DB and the
 * table functions) and Azurite's blob and table services (through azurite.js), each its own process on port 443 of the
 * address that stubs/cloud/hosts gives its names. The test JVM reaches them through the app's own https URLs (surefire's
 * argLine sets the hosts file and the trust store). Started once per JVM, stopped when the JVM exits.
 */
public final class CloudStandIns {
    /** Cosmos DB account and database (https://dcworkstest.documents.azure.com:443/) and its master key. */
    public static final String DB = "dcworkstest";
    public static final String DB_KEY = "0dh5WIQ2BCnvu93Nno4QVefPXjXszHBcNvWMJ5Te17QI0ga/sAdFupLcU+SBqsnTrzR5Hmw6/i2WsHX/NgOung==";
    /** Function app (https://dcworkstest.azurewebsites.net/api/...) and its code. */
    public static final String FUNCTIONS = "dcworkstest";
    public static final String FUNCTIONS_KEY = "XvHHZ38-x7Z7dygHWEBE8kFOCGZsjhiOQeTXzCxy";
    /** Storage account of the suites, applets, media and uploads. */
    public static final String STORAGE = "dcworkstest";
    public static final String STORAGE_KEY = "VZh6DB4Akk26sDFsRa58mjAu0R/txrCuxjg7tYF84dT1y0QN1Db95kwLgO+HcXFFZFM3yeXYyG3PQgy5BEt96Q==";
    /** Storage account of R.string.auto_update_table_connection (its table DCWorks_AutoUpdateTable). */
    public static final String UPDATES = "dcworksupdates";
    public static final String UPDATES_KEY = "ZGN3b3Jrcy11cGRhdGUtc3RhbmRpbi1rZXk=";

    private static final File ROOT = new File(System.getProperty("standins.root", System.getProperty("user.dir")));
    /** The sample run (suite, applet, media, config, users, a table) that the tests and the start seed with seedRun. */
    public static final File SAMPLE = new File(ROOT, "stubs/sample");
    private static final File CLOUD = new File(ROOT, "stubs/cloud");
    private static final File CERTS = new File(ROOT, "target/standin-certs");
    private static final File LOGS = new File(ROOT, "target/standin-logs");
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static boolean started;

    static {
        HTTP.setConnectTimeout(10, TimeUnit.SECONDS);
        HTTP.setReadTimeout(30, TimeUnit.SECONDS);
    }

    private CloudStandIns() {
    }

    /** Starts the three stand-ins once per JVM; waits at most a minute for each to answer. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (started) {
            return;
        }
        List<Process> processes = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroy)));
        String p12 = new File(CERTS, "server.p12").getPath();
        launch(processes, DB + ".documents.azure.com", "cloud", "node", "server.js", "--pfx", p12, "--pwd", "standin",
                "--ca", new File(CERTS, "server.pem").getPath(), "--hosts", "hosts");
        launch(processes, STORAGE + ".blob.core.windows.net", "blob", "node", "azurite.js", "blob", "--blobHost", "127.0.0.2",
                "--blobPort", "443", "--cert", p12, "--pwd", "standin", "--skipApiVersionCheck", "--disableTelemetry",
                "--inMemoryPersistence", "--silent");
        launch(processes, STORAGE + ".table.core.windows.net", "table", "node", "azurite.js", "table", "--tableHost", "127.0.0.3",
                "--tablePort", "443", "--cert", p12, "--pwd", "standin", "--skipApiVersionCheck", "--disableTelemetry",
                "--inMemoryPersistence", "--silent");
        started = true;
    }

    /** Starts one stand-in and waits until it answers; waits first while another run's stand-ins hold its port. */
    private static void launch(List<Process> processes, String host, String name, String... command) throws IOException, InterruptedException {
        LOGS.mkdirs();
        File log = new File(LOGS, name + ".log");
        for (long end = System.currentTimeMillis() + 600_000; ; ) {
            while (answers(host)) {
                if (System.currentTimeMillis() > end) {
                    throw new IOException(host + ":443 is held by another process (another test run's stand-ins?)");
                }
                Thread.sleep(1000);
            }
            ProcessBuilder builder = new ProcessBuilder(command).directory(CLOUD).redirectErrorStream(true).redirectOutput(log);
            builder.environment().put("AZURITE_ACCOUNTS", STORAGE + ":" + STORAGE_KEY + ";" + UPDATES + ":" + UPDATES_KEY);
            Process process = builder.start();
            for (long up = System.currentTimeMillis() + 60_000; process.isAlive() && !answers(host) && System.currentTimeMillis() < up; ) {
                Thread.sleep(200);
            }
            Thread.sleep(300);
            if (process.isAlive() && answers(host)) {
                processes.add(process);
                return;
            }
            process.destroy();
            String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            if (!output.contains("EADDRINUSE")) {
                throw new IOException(name + " stand-in did not start: " + output);
            }
        }
    }

    private static boolean answers(String host) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Empties the Cosmos DB / table-function stand-in and deletes every blob container of STORAGE. */
    public static void reset() throws Exception {
        start();
        admin("reset", "{}");
        for (CloudBlobContainer container : blobs().listContainers()) {
            container.deleteIfExists();
        }
    }

    /**
     * Merges a seed into the Cosmos DB / table-function stand-in: {"cosmos": {"dcworkstest": {"key": DB_KEY,
     * "collections": {"Config": [docs], ...}}}, "functions": {"key": FUNCTIONS_KEY, "tables": {"<table>": [entities]}}}.
     */
    public static void seed(String json) throws Exception {
        start();
        admin("seed", json);
    }

    /** What the Cosmos DB / table-function stand-in holds now, in the seed's shape. */
    public static JsonObject dump() throws Exception {
        start();
        Response response = HTTP.newCall(new Request.Builder().url(adminUrl("dump")).build()).execute();
        return new Gson().fromJson(response.body().string(), JsonObject.class);
    }

    /** The rows the table functions hold for a table (closed ones included). */
    public static List<Map<String, Object>> rows(String table) throws Exception {
        JsonElement rows = dump().getAsJsonObject("functions").getAsJsonObject("tables").get(table);
        return rows == null ? new ArrayList<>() : new Gson().fromJson(rows, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }

    /** Uploads a blob to a container of STORAGE, creating the container. */
    public static void uploadBlob(String container, String name, byte[] data) throws Exception {
        start();
        CloudBlobContainer blobContainer = blobs().getContainerReference(container);
        blobContainer.createIfNotExists();
        blobContainer.getBlockBlobReference(name).uploadFromByteArray(data, 0, data.length);
    }

    /**
     * Seeds a whole run from a folder like stubs/sample: seed.json goes to seed(); its "autoUpdateTable" entities go to
     * DCWorks_AutoUpdateTable of UPDATES; every file blobs/&lt;container&gt;/&lt;name&gt; becomes a blob of STORAGE.
     */
    public static void seedRun(File folder) throws Exception {
        String json = new String(Files.readAllBytes(new File(folder, "seed.json").toPath()), StandardCharsets.UTF_8);
        seed(json);
        JsonElement updates = new Gson().fromJson(json, JsonObject.class).get("autoUpdateTable");
        if (updates != null) {
            CloudTableClient client = CloudStorageAccount.parse(connection(UPDATES, UPDATES_KEY)).createCloudTableClient();
            client.getDefaultRequestOptions().setRetryPolicyFactory(new RetryNoRetry());
            CloudTable table = client.getTableReference("DCWorks_AutoUpdateTable");
            try {
                table.create(); // not createIfNotExists: the old SDK cannot read Azurite's answer for an existing table
            } catch (StorageException e) {
                if (e.getHttpStatusCode() != 409) {
                    throw e;
                }
            }
            for (JsonElement element : updates.getAsJsonArray()) {
                HashMap<String, EntityProperty> properties = new HashMap<>();
                for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                    if (!field.getKey().equals("PartitionKey") && !field.getKey().equals("RowKey")) {
                        properties.put(field.getKey(), field.getValue().getAsJsonPrimitive().isNumber()
                                ? new EntityProperty(field.getValue().getAsDouble()) : new EntityProperty(field.getValue().getAsString()));
                    }
                }
                JsonObject entity = element.getAsJsonObject();
                table.execute(TableOperation.insertOrReplace(new DynamicTableEntity(entity.get("PartitionKey").getAsString(), entity.get("RowKey").getAsString(), properties)));
            }
        }
        File[] containers = new File(folder, "blobs").listFiles(File::isDirectory);
        for (File container : containers == null ? new File[0] : containers) {
            for (File blob : container.listFiles(File::isFile)) {
                uploadBlob(container.getName(), blob.getName(), Files.readAllBytes(blob.toPath()));
            }
        }
    }

    private static String connection(String account, String key) {
        return "DefaultEndpointsProtocol=https;AccountName=" + account + ";AccountKey=" + key + ";EndpointSuffix=core.windows.net";
    }

    private static CloudBlobClient blobs() throws Exception {
        CloudBlobClient client = CloudStorageAccount.parse(connection(STORAGE, STORAGE_KEY)).createCloudBlobClient();
        client.getDefaultRequestOptions().setRetryPolicyFactory(new RetryNoRetry());
        return client;
    }

    private static String adminUrl(String path) {
        return "https://" + DB + ".documents.azure.com/__standin/" + path;
    }

    private static void admin(String path, String json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Response response = HTTP.newCall(new Request.Builder().url(adminUrl(path)).post(body).build()).execute();
        String answer = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException("stand-in " + path + ": " + response.code() + " " + answer);
        }
    }
}
