package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's table reads on a device enrolled in the sample suite, from SQLite on an offline suite and from
 * the GetTableEntities function on an online one; a dropdown choice goes back to the page through setDropdownFieldValue.
 */
@RunWith(RobolectricTestRunner.class)
public class TableReadTest {
    private static final String QTY_OVER_4 = "[{\"Column\":\"Qty\",\"Operator\":\"Greater Than\",\"FilterText\":\"4\",\"DataType\":\"Number\",\"Operand\":\"And\"}]";
    private static final String IN_A = "[{\"Column\":\"Location\",\"Operator\":\"Starts With\",\"FilterText\":\"A\",\"DataType\":\"Text\",\"Operand\":\"And\"}]";
    private static final String QTY_DOWN = "[{\"SortColumn\":\"Qty\",\"SortType\":\"Descending\"}]";
    private static final String BY_QTY = "{\"SortColumn\":\"Qty\",\"SortDataType\":\"Number\"}";
    // A row added in the cloud after enrollment: only the online reads see it
    private static final String PIN = "{\"functions\":{\"tables\":{\"Demo_Items\":[{\"PartitionKey\":\"Items\",\"Name\":\"Pin\",\"Qty\":90,\"Location\":\"A3\"}]}}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    private WebInterface open(boolean offline) throws Exception {
        AzureConfig config = EnrolledDevice.enroll(app);
        config.OfflineSupport = offline;
        CosmosDBHelper.updateAzureConfigPref(app, config);
        CloudStandIns.seed(PIN);
        main = MainScreen.open().get();
        return main.webinterface;
    }

    @Test
    public void offlineSuiteReadsSqlite() throws Exception {
        WebInterface page = open(true);
        String table = table(page);

        assertEquals("[Bolt, bracket, Nut]", names(page.loadGridItems(table, "Demo_Items", "Items", 0, QTY_OVER_4, QTY_DOWN)));
        String inA = page.searchTable(table, "Demo_Items", "Items", 0, IN_A);
        assertEquals("[Bolt, Nut]", names(inA));
        // An empty text leaves every row in
        assertEquals("[Bolt, Nut, Washer, bracket]", names(page.searchTable(table, "Demo_Items", "Items", 0,
                "[{\"Column\":\"Name\",\"Operator\":\"Contains\",\"FilterText\":\"\",\"DataType\":\"Text\",\"Operand\":\"And\"}]")));
        assertEquals("Nut", name(page.lookupItem(table, "Demo_Items", "Items", 0, nameIs("Nut"))));
        assertEquals("", page.lookupItem(table, "Demo_Items", "Items", 0, nameIs("Pin")));
        assertEquals("Washer", name(page.lookupFirstItem(table, "Demo_Items", "Items", 0, "[]", BY_QTY)));
        assertEquals("Bolt", name(page.lookupLastItem(table, "Demo_Items", "Items", 0, "[]", BY_QTY)));

        // The column's distinct non-empty values, in order; the item tapped goes to the page
        page.loadDropdownItems(table, "Demo", "Items", "Location", false, "loc", "A1", 0, "[]");
        choose(2, false);
        assertEquals("setDropdownFieldValue(\"loc\",\"B1\");", lastJs());
        // Names of the records the page holds, several chosen
        page.loadDropdownItemsFromRecord(inA, "Name", true, "names", "Bolt");
        choose(1, true);
        assertEquals("setDropdownFieldValue(\"names\",\"Bolt,Nut\");", lastJs());
    }

    @Test
    public void onlineSuiteAsksTheTableFunction() throws Exception {
        WebInterface page = open(false);
        String table = table(page);

        assertEquals("[Pin, Bolt, bracket, Nut]", names(page.loadGridItems(table, "Demo_Items", "Items", 0, QTY_OVER_4, QTY_DOWN)));
        assertEquals("Pin", name(page.lookupLastItem(table, "Demo_Items", "Items", 0, IN_A, BY_QTY)));

        page.loadDropdownItems(table, "Demo", "Items", "Location", false, "loc", "", 0, IN_A);
        assertEquals("[A1, A2, A3]", List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).toString());
        choose(2, false);
        assertEquals("setDropdownFieldValue(\"loc\",\"A3\");", lastJs());
        // A Number column lists its values' text
        page.loadDropdownItems(table, "Demo", "Items", "Qty", false, "qty", "", 0, IN_A);
        assertEquals("[5, 40, 90]", List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).toString());
        // A fixed list keeps the current value when confirmed unchanged
        page.loadDropdownItemsStatic("[\"S\",\"M\",\"L\"]", false, "size", "M");
        choose(-1, true);
        assertEquals("setDropdownFieldValue(\"size\",\"M\");", lastJs());
        // A multi-select checks the current value's items, not the items inside their text
        page.loadDropdownItemsStatic("[\"S\",\"M\",\"XS\"]", true, "sizes", "XS");
        choose(-1, true);
        assertEquals("setDropdownFieldValue(\"sizes\",\"XS\");", lastJs());
    }

    private static String table(WebInterface page) throws Exception {
        return new JSONObject(page.getAppObject("Inventory")).getJSONArray("Tables").getJSONObject(0).toString();
    }

    /** Taps an item (unless -1) on the dialog shown last, then its Update button if asked. */
    private static void choose(int item, boolean update) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (item >= 0) shadowOf(dialog).clickOnItem(item);
        if (update) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String lastJs() {
        return shadowOf(main.webview).getLastEvaluatedJavascript();
    }

    private static String nameIs(String name) {
        return "[{\"Column\":\"Name\",\"Operator\":\"Equals\",\"FilterText\":\"" + name + "\",\"DataType\":\"Text\",\"Operand\":\"And\"}]";
    }

    private static String name(String row) throws Exception {
        return new JSONObject(row).getString("Name");
    }

    private static String names(String json) throws Exception {
        JSONArray rows = new JSONArray(json);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) names.add(rows.getJSONObject(i).getString("Name"));
        return names.toString();
    }
}
