/*
 * Checks that each filter and sort case yields the same ordered names whether the main screen
 * reads offline or online. The Before step enrolls the device, grants the notification permission,
 * builds MainActivity and keeps the first table of its first applet. check then sets the
 * activity's OfflineSupport flag to each mode in turn and calls getTableItems with the parsed
 * filters and sorts, comparing the Name of every returned row. The dropdown test flips the same
 * flag around loadDropdownItems and reads the items of the dialog it shows.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.gson.Gson;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.models.TableTypeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The filter and sort rules of table reads (Helper.GetSqlOp, the date filters, SQLiteHelper's queries) give the same
 * rows from SQLite on an offline suite as from the GetTableEntities function on an online one. Sample rows (Name,
 * Qty, Due, Done, Location): Bolt 40 2025-03-01 false A1, Nut 5 2025-01-15 true A2, Washer 0 - false "",
 * bracket 12 2025-02-10 false B1.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private TableTypeItem table;

    @Before
    public void enrolledMainScreen() throws Exception {
        EnrolledDevice.enroll(app);
        // Granted before the activity is built, so setup runs with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every check below reads this table as Demo_Items, partition Items, page 0.
        table = main._apps.get(0).Tables.get(0);
    }

    /**
     * The list comparison is ordered, so a case passes only if both modes return the same rows in
     * the same sequence.
     */
    private void check(List<String> names, String filters, String sorts) {
        for (boolean offline : new boolean[]{true, false}) {
            // The flag is set on the live activity's config rather than in stored prefs, and the
            // assertion message names the mode that failed.
            main._azureConfig.OfflineSupport = offline;
            assertEquals(offline ? "offline" : "online", names, main.webinterface.getTableItems(table, "Demo_Items", "Items", 0,
                    Helper.deserializeFilters(filters), Helper.deserializeSorts(sorts)).stream().map(r -> r.get("Name")).collect(Collectors.toList()));
        }
    }

    @Test
    public void textAndColumnFiltersJoinAndOrAndSort() {
        // Name contains "OL" keeps Bolt, so the match ignores case; the Or filter adds Washer
        // through its empty Location. Sorting by Qty descending gives Bolt (40) then Washer (0).
        check(Arrays.asList("Bolt", "Washer"),
                "[{\"Column\":\"Name\",\"Operator\":\"Contains\",\"FilterText\":\"OL\",\"DataType\":\"Text\",\"Operand\":\"And\"},"
                        + "{\"Column\":\"Location\",\"Operator\":\"Is Empty\",\"DataType\":\"Text\",\"Operand\":\"Or\"}]",
                "[{\"SortColumn\":\"Qty\",\"SortType\":\"Descending\"}]");
        // Only Bolt has Location A1. Ascending by Name puts lower-case "bracket" after "Nut" and
        // "Washer", so the sort compares by character code and not by case-folded text.
        check(Arrays.asList("Nut", "Washer", "bracket"),
                "[{\"Column\":\"Location\",\"Operator\":\"Not Equals\",\"FilterText\":\"A1\",\"DataType\":\"Text\",\"Operand\":\"And\"}]",
                "[{\"SortColumn\":\"Name\",\"SortType\":\"Ascending\"}]");
        // With IsColumnFilter, FilterText names another column: each row's Name is tested against
        // its own Location. Washer drops out because its Location is empty and every text contains
        // the empty text.
        check(Arrays.asList("Bolt", "Nut", "bracket"),
                "[{\"Column\":\"Name\",\"Operator\":\"Not Contains\",\"FilterText\":\"Location\",\"IsColumnFilter\":true,\"Operand\":\"And\"}]",
                "[{\"SortColumn\":\"Name\",\"SortType\":\"Ascending\"}]");
    }

    @Test
    public void numberAndDateFilters() {
        // Greater Than Or Equal includes the bound: bracket's 12 passes while Nut's 5 and Washer's
        // 0 fail.
        check(Arrays.asList("Bolt", "bracket"),
                "[{\"Column\":\"Qty\",\"Operator\":\"Greater Than Or Equal\",\"FilterText\":\"12\",\"DataType\":\"Number\",\"Operand\":\"And\"}]",
                "[{\"SortColumn\":\"Name\",\"SortType\":\"Ascending\"}]");
        // Nut's Due is the only one before the static date. Washer, with no Due, drops out.
        check(Arrays.asList("Nut"),
                "[{\"Column\":\"Due\",\"Operator\":\"Less Than\",\"DataType\":\"Date\",\"IsDateFilter\":true,\"DateFilter\":\"Static\","
                        + "\"DateValue\":\"Sat, 01 Feb 2025 00:00:00 GMT\",\"Operand\":\"And\"}]", "[]");
        // A 3650-day window reaches back past all three dated rows, and Washer again drops out for
        // having no Due. Ascending by Due yields Nut, bracket, Bolt.
        check(Arrays.asList("Nut", "bracket", "Bolt"),
                "[{\"Column\":\"Due\",\"Operator\":\"Greater Than\",\"DataType\":\"Date\",\"IsDateFilter\":true,\"DateFilter\":\"Last _ days\","
                        + "\"DateFilterValue\":3650,\"Operand\":\"And\"}]", "[{\"SortColumn\":\"Due\",\"SortType\":\"Ascending\"}]");
    }

    @Test
    public void dropdownListsUniqueNonEmptyValuesInOrder() {
        for (boolean offline : new boolean[]{true, false}) {
            main._azureConfig.OfflineSupport = offline;
            // The table goes in as JSON because loadDropdownItems takes the page's form of it. The
            // four Done values are false, true, false, false.
            main.webinterface.loadDropdownItems(new Gson().toJson(table), "Demo", "Items", "Done", false, "field", "", 0, "[]");
            // Each value appears once, as text, in the dialog's item list.
            assertEquals(Arrays.asList("false", "true"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        }
    }
}
