/*
 * Checks how the main screen's WebInterface writes the Inventory applet's Demo_Items table, with
 * OfflineSupport switched per test. open() enrolls, stores the config and opens the page. It then
 * reads the table JSON that every write call takes. Results are read from SQLite through
 * EnrolledDevice.column and from the cloud table through CloudStandIns.rows. The seeded cloud rows
 * are Bolt 40, Nut 5, Washer 0 and bracket 12, all Open. That seed is the baseline each expected
 * list is traced from.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.standins.CloudStandIns;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * The page's record writes on a device enrolled in the sample suite. An offline suite changes SQLite and
 * queues a stored transaction, or sends the change at once on a validated network; an online suite calls the table
 * functions. Images and files go to blob storage, or to the device's folders when there is no network.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordWriteTest {
    /**
     * PNG data URL used as the Photo value. The assertions decode the same base64 body to compare
     * the stored or uploaded bytes.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgo=";
    /**
     * Filter for the batch deletes. In these tests it selects only RowKey 4, the bracket row, as
     * the queued "BatchDelete [\"4\"]" and the cloud results show.
     */
    private static final String IN_B = "[{\"Column\":\"Location\",\"Operator\":\"Starts With\",\"FilterText\":\"B\",\"DataType\":\"Text\",\"Operand\":\"And\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebInterface page;
    private String table;

    /**
     * The config must be saved before the main screen opens so the page reads this OfflineSupport
     * mode. table is the first entry of the Inventory applet's Tables, serialized back to JSON.
     */
    private void open(boolean offline) throws Exception {
        AzureConfig config = EnrolledDevice.enroll(app);
        config.OfflineSupport = offline;
        CosmosDBHelper.updateAzureConfigPref(app, config);
        page = MainScreen.open().get().webinterface;
        table = new JSONObject(page.getAppObject("Inventory")).getJSONArray("Tables").getJSONObject(0).toString();
    }

    @Test
    public void offlineWithoutNetworkQueuesTransactions() throws Exception {
        open(true);
        // With no default network, each write goes to SQLite and the stored transaction queue.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);

        page.addDBRecord(table, "Demo_Items", "Items", "{\"PartitionKey\":\"Items\",\"Name\":\"Pin\",\"Qty\":7,\"Photo\":\"" + PNG + "\"}");
        // Only the fields named in the last argument are written. Qty becomes 6, while Name stays
        // Nut even though the JSON says Nuts.
        page.updateDBRecordFields(table, "Demo_Items", "Items", "{\"RowKey\":2,\"Name\":\"Nuts\",\"Qty\":6}", "[\"Qty\"]");
        page.deleteDBRecord(table, "Demo_Items", "Items", "{\"RowKey\":3}");
        page.deleteDBRecordsWithKeyAndFilter(table, "Demo_Items", "Items", 0, IN_B);

        // Worked example: Nut's Qty becomes 6, Washer (RowKey 3) is deleted, bracket goes in the
        // batch delete and Pin is added, leaving these three rows.
        assertEquals(List.of("Bolt 40", "Nut 6", "Pin 7"), EnrolledDevice.column(app, "SELECT dcworks_Name || ' ' || dcworks_Qty FROM Demo_Items ORDER BY dcworks_Name"));
        // The CASE appends the RowKey only to delete types. A batch delete stores its keys as a
        // JSON array.
        assertEquals(List.of("Add", "UpdateFields", "Delete 3", "BatchDelete [\"4\"]"),
                EnrolledDevice.column(app, "SELECT dcworks_Type || CASE WHEN dcworks_Type LIKE '%Delete' THEN ' ' || dcworks_RowKey ELSE '' END FROM DCWorksCachedTransactions"));
        String photo = EnrolledDevice.column(app, "SELECT dcworks_Photo FROM Demo_Items WHERE dcworks_Name = 'Pin'").get(0);
        assertArrayEquals(Base64.getDecoder().decode("iVBORw0KGgo="), Files.readAllBytes(new File(photo.replace("file://", "")).toPath()));
        String file = page.uploadDataFile("note.txt", "data:text/plain;base64,SGk=");
        // Without a network, data files land under files/dcworks/uploadfiles with a generated name
        // that keeps the .txt extension.
        assertTrue(file.startsWith("file://" + app.getFilesDir() + "/dcworks/uploadfiles/") && file.endsWith(".txt"));
        assertEquals("Hi", Files.readString(new File(file.replace("file://", "")).toPath()));
        // A local file path is returned unchanged.
        assertEquals(photo, page.getLocalImage(photo));
        // Nothing reached the cloud
        assertEquals(List.of("Bolt 40 Open", "Nut 5 Open", "Washer 0 Open", "bracket 12 Open"), cloudRows());
    }

    @Test
    public void offlineOnValidatedNetworkSendsAtOnce() throws Exception {
        open(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Marking the active network validated makes the offline suite send each change at once
        // instead of queuing it.
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        JSONObject pin = new JSONObject(page.addDBRecordWithReturn(table, "Demo_Items", "Items", "{\"PartitionKey\":\"Items\",\"Name\":\"Pin\",\"Qty\":7,\"Photo\":\"" + PNG + "\"}"));
        // The cloud assigns RowKey 5, the next key after the four seeded rows. The returned Photo
        // is a URL whose download holds the PNG bytes.
        assertEquals("5", pin.getString("RowKey"));
        assertArrayEquals(Base64.getDecoder().decode("iVBORw0KGgo="), download(pin.getString("Photo")));
        page.updateDBRecord(table, "Demo_Items", "Items", "{\"RowKey\":1,\"PartitionKey\":\"Items\",\"Name\":\"Bolt\",\"Qty\":41}");
        page.deleteDBRecordsWithKeyAndFilter(table, "Demo_Items", "Items", 0, IN_B);

        // Locally the batch delete removes row 4. In the cloud the row is kept with RTStatus
        // Closed.
        assertEquals(List.of("1 Bolt 41", "2 Nut 5", "3 Washer 0", "5 Pin 7"), EnrolledDevice.column(app, "SELECT dcworks_RowKey || ' ' || dcworks_Name || ' ' || dcworks_Qty FROM Demo_Items ORDER BY dcworks_RowKey"));
        assertEquals(List.of(), EnrolledDevice.column(app, "SELECT dcworks_Type FROM DCWorksCachedTransactions"));
        assertEquals(List.of("Bolt 41 Open", "Nut 5 Open", "Washer 0 Open", "bracket 12 Closed", "Pin 7 Open"), cloudRows());
        // Index 4 is the fifth cloud row, Pin, which holds the same Photo URL the page got back.
        assertEquals(pin.getString("Photo"), CloudStandIns.rows("Demo_Items").get(4).get("Photo"));
    }

    // On a device outside UTC the dates keep their instant: the seeded rows' UTC DateCreated, a new record's, and the
    // dates of records the page reads and writes back unchanged, a fraction of a second included
    @Test
    public void datesKeepTheirInstantOutsideUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC exposes any conversion done in local time. The finally block
        // restores the previous default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            open(true);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
            page.addDBRecord(table, "Demo_Items", "Items", "{\"PartitionKey\":\"Items\",\"Name\":\"Pin\",\"Qty\":7,\"Due\":\"2025-03-01T08:00:00.250Z\"}");
            String dates = "SELECT dcworks_DateCreated || ' ' || dcworks_Due FROM Demo_Items WHERE dcworks_Name IN ('Bolt', 'Pin') ORDER BY dcworks_Name";
            List<String> stored = EnrolledDevice.column(app, dates);
            // Bolt's seeded DateCreated and Due are stored as epoch milliseconds. Pin's Due keeps
            // its .250 fraction as the trailing 250.
            assertEquals("1735718400000 1740816000000", stored.get(0));
            assertTrue(stored.get(1), stored.get(1).endsWith(" 1740816000250"));
            // A new record's DateCreated is the time of the write, so it must be within a minute
            // of now.
            assertTrue(Math.abs(Long.parseLong(stored.get(1).split(" ")[0]) - System.currentTimeMillis()) < 60000);

            for (String name : new String[]{"Bolt", "Pin"}) {
                String filter = "[{\"Column\":\"Name\",\"Operator\":\"Equals\",\"FilterText\":\"" + name + "\",\"DataType\":\"Text\",\"Operand\":\"And\"}]";
                // lookupItem returns the row as the page sees it, and updateDBRecord writes it
                // back unchanged. Any shift by the zone offset or any lost millisecond makes the
                // stored values differ.
                page.updateDBRecord(table, "Demo_Items", "Items", page.lookupItem(table, "Demo_Items", "Items", 0, filter));
            }
            assertEquals(stored, EnrolledDevice.column(app, dates));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void onlineSuiteCallsTheTableFunctions() throws Exception {
        open(false);

        page.addOrUpdateDBRecord(table, "Demo_Items", "Items", "{\"Name\":\"Nut\",\"Qty\":9}", "Name", "Nut");
        JSONObject pin = new JSONObject(page.addOrUpdateDBRecordFieldsWithReturn(table, "Demo_Items", "Items", "{\"Name\":\"Pin\",\"Qty\":3}", "Name", "Pin", "[\"Qty\"]"));
        assertEquals(5, pin.getInt("RowKey"));
        page.deleteDBRecord(table, "Demo_Items", "Items", "{\"RowKey\":1}");
        page.deleteDBRecordsWithKeyAndFilter(table, "Demo_Items", "Items", 0, IN_B);
        // Worked example: Nut matched by Name gets Qty 9. Pin had no match, so it was added as
        // RowKey 5. The deletes mark Bolt (RowKey 1) and bracket Closed rather than removing them.
        assertEquals(List.of("Bolt 40 Closed", "Nut 9 Open", "Washer 0 Open", "bracket 12 Closed", "Pin 3 Open"), cloudRows());

        String file = page.uploadDataFile("note.txt", "data:text/plain;base64,SGk=");
        assertTrue(file, file.startsWith("https://" + CloudStandIns.STORAGE + ".blob.core.windows.net/uploadedfiles/"));
        assertEquals("Hi", new String(download(file)));
        // A blob URL has no local image, so the answer is empty.
        assertEquals("", page.getLocalImage(file));
    }

    private static List<String> cloudRows() throws Exception {
        return CloudStandIns.rows("Demo_Items").stream().map(RecordWriteTest::row).collect(Collectors.toList());
    }

    private static String row(Map<String, Object> r) {
        // Qty is read as any Number and rounded, so 40 and 40.0 both print as 40.
        return r.get("Name") + " " + Math.round(((Number) r.get("Qty")).doubleValue()) + " " + r.get("RTStatus");
    }

    private static byte[] download(String url) throws Exception {
        // Plain GET of the URL, returning the whole response body as bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }
}
