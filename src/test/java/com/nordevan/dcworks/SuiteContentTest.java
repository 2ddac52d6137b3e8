/*
 * Checks what the WebInterface bridge serves the page from a downloaded suite and its applets.
 * This covers launcher and applet HTML, scripts, load actions, media mapped to local files,
 * connected icons, input and bound fields, validation colour and device facts. MainScreen.enrolled
 * stores the suite JSON and any applet JSON before the main screen opens, and the bridge then
 * answers from those. Further tests check that AzureStorageHelper's downloads keep multi-byte
 * UTF-8 text intact and that an expired licence withholds applet HTML. values and media turn the
 * bridge's JSON array answers into short lists for comparison.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;

import com.nordevan.dcworks.helpers.AzureStorageHelper;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.License;
import com.nordevan.dcworks.models.RTConfiguration;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuiteContentTest {

    // An applet whose home page p1 holds a container with a table-bound input, a password bound to a plain variable,
    // a connected icon, an image and a video
    static final String APP1 = "{\"RealName\":\"App1\",\"Html\":\"<p>App 1</p>\",\"VariableScripts\":\"var n = 1;\","
            + "\"GlobalVariables\":[{\"Name\":\"Orders\",\"Type\":\"Table\"},{\"Name\":\"Note\",\"Type\":\"String\"}],"
            + "\"SavedStyle\":{\"Colors\":{\"ERROR\":\"#FF0000\"}},"
            + "\"Pages\":[{\"Id\":\"p0\"},{\"Id\":\"p1\",\"HomePage\":true,\"Fields\":["
            + "{\"Id\":\"box\",\"FieldType\":32,\"SubFields\":[{\"Id\":\"qty\",\"FieldType\":4,\"Required\":true,\"BoundVariable\":\"Orders\"}]},"
            + "{\"Id\":\"pw\",\"FieldType\":31,\"Required\":true,\"BoundVariable\":\"Note\"},{\"Id\":\"net\",\"FieldType\":25},"
            + "{\"Id\":\"pic\",\"FieldType\":6,\"ImageSource\":\"https://st.blob.core.windows.net/images/pic.png\"},"
            + "{\"Id\":\"clip\",\"FieldType\":8,\"ImageSource\":\"https://st.blob.core.windows.net/videos/clip.mp4\"}]}]}";

    // The launcher suite and its applet, as the page reads them through the bridge
    @Test
    public void gettersAnswerFromTheDownloadedSuite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is the value getDeviceSerialNumber must return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainScreen.enrolled("{\"Html\":\"<div id='l'></div>\",\"Apps\":[\"App1\"],\"LauncherBackgroundColor\":\"#102030\","
                + "\"LauncherLoadActions\":[{\"Id\":\"a1\",\"Type\":\"Alert\"}],\"LauncherFields\":["
                + "{\"Id\":\"logo\",\"FieldType\":3,\"ImageSource\":\"https://st.blob.core.windows.net/images/logo.png\"},"
                + "{\"Id\":\"wifi\",\"FieldType\":7}]}", APP1);
        WebInterface page = MainScreen.open().get().webinterface;
        String files = "file://" + app.getFilesDir() + "/suite/";

        assertEquals(false, page.isSpaApp());
        assertEquals("<div id='l'></div>", page.getLauncherPageHtml());
        assertEquals("#102030", page.getLauncherBackground());
        assertEquals("[a1]", values(page.getLauncherLoadActions(), "Id").toString());
        // Only the logo field, which has an ImageSource, is listed as launcher media, with Image
        // true.
        assertEquals("[logo " + files + "images/logo.png true]", media(page.getLauncherMedia()));
        assertEquals("[wifi]", values(page.getConnectedIconsForLauncher(), "Id").toString());
        assertEquals("<div id='l'></div>", new JSONObject(page.getSuiteObject()).getString("Html"));

        assertEquals("[p0, p1]", values(new JSONObject(page.getAppObject("App1")).getJSONArray("Pages").toString(), "Id").toString());
        assertEquals("<p>App 1</p>", page.getAppletHtml("App1"));
        assertEquals("var n = 1;", page.getVariableScripts("App1"));
        // The answer is p1, the page flagged HomePage, not the first page p0.
        assertEquals("p1", page.getAppHomePageLoadActions("App1"));
        // The image gets Image true and the video clip gets false, in field order.
        assertEquals("[pic " + files + "images/pic.png true, clip " + files + "videos/clip.mp4 false]", media(page.getAppletMedia("App1")));
        assertEquals("[net]", values(page.getConnectedIconsForPage("App1", "p1"), "Id").toString());
        // Input fields include qty from inside the container box, listed before pw in page order.
        assertEquals("[qty, pw]", values(page.getInputFieldsForPage("App1", "p1"), "Id").toString());
        assertEquals("[qty]", values(page.GetBoundFields("App1", "p1", "Orders"), "Id").toString());
        // pw, bound to the String variable Note, is left out, while qty, bound to the Table
        // variable Orders, is listed.
        assertEquals("[qty]", values(page.GetBoundFieldsInPage("App1", "p1"), "Id").toString());
        // Read from the applet's SavedStyle.Colors.ERROR.
        assertEquals("#FF0000", page.GetValidationColor("App1"));

        assertTrue(page.getDeviceEnrolled());
        assertEquals(android.os.Build.MODEL, page.getDeviceModel());
        assertEquals("a1b2c3", page.getDeviceSerialNumber());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, page.getAppVersion());
        // Robolectric's default network reports as connected.
        assertTrue(page.getNetworkConnectivity());
    }

    // A single-page suite serves its home applet in place of the launcher
    @Test
    public void spaSuiteServesItsHomeApplet() throws Exception {
        // A suite with SPA true and HomePage App1 has no launcher of its own, so the launcher
        // getters answer with App1.
        MainScreen.enrolled("{\"SPA\":true,\"HomePage\":\"App1\"}", APP1);
        WebInterface page = MainScreen.open().get().webinterface;
        String files = "file://" + RuntimeEnvironment.getApplication().getFilesDir() + "/suite/";

        assertTrue(page.isSpaApp());
        assertEquals("<p>App 1</p>", page.getLauncherPageHtml());
        assertEquals("<p>App 1</p>", page.loadSpaAppHtml());
        assertEquals("App1", page.getSpaAppletName());
        assertEquals("var n = 1;", page.getSpaAppVariableScripts());
        assertEquals("p1", page.getSpaAppHomePageLoadActions());
        assertEquals("[pic " + files + "images/pic.png true, clip " + files + "videos/clip.mp4 false]", media(page.getSpaAppletMedia()));
        assertEquals("[net]", values(page.getConnectedIconsForSpa("p1"), "Id").toString());
        // The applet name is ignored in a single-page suite: "AnyName" still answers from App1.
        assertEquals("[qty]", values(page.GetBoundFields("AnyName", "p1", "Orders"), "Id").toString());
        assertEquals("#FF0000", page.GetValidationColor("AnyName"));
    }

    // A suite and an applet whose "€" crosses byte 4096 of the downloaded file reach the page intact
    @Test
    public void multiByteTextAcrossReadsReachesThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreen.enrolled("{}");
        String suiteHead = "{\"RealName\":\"Suite\",\"Apps\":[\"App1\"],\"Html\":\"";
        String appletHead = "{\"RealName\":\"App1\",\"Html\":\"";
        // Worked example: the heads are ASCII, so their characters equal their bytes. Padding to
        // 4095 characters puts "€" at byte offset 4095, and its three UTF-8 bytes fill 4095 to
        // 4097, straddling the 4096 boundary.
        String suiteHtml = "x".repeat(4095 - suiteHead.length()) + "€ Größe";
        String appletHtml = "y".repeat(4095 - appletHead.length()) + "€ Größe";
        // Both files go into CloudStandIns' blob containers appsuites and apps as UTF-8 bytes.
        CloudStandIns.uploadBlob("appsuites", "Suite.json", (suiteHead + suiteHtml + "\"}").getBytes(StandardCharsets.UTF_8));
        CloudStandIns.uploadBlob("apps", "App1.json", (appletHead + appletHtml + "\"}").getBytes(StandardCharsets.UTF_8));

        RTConfiguration suite = AzureStorageHelper.downloadSuiteJsonFile(app, CloudStandIns.STORAGE, CloudStandIns.STORAGE_KEY, "Suite");
        assertEquals(suiteHtml, suite.Html);
        // The applet download takes the suite returned above, whose Apps list names App1.
        assertEquals(appletHtml, AzureStorageHelper.downloadSuiteAppletsJson(app, CloudStandIns.STORAGE, CloudStandIns.STORAGE_KEY, suite).get(0).Html);
        WebInterface page = MainScreen.open().get().webinterface;
        // The page then answers with the same downloaded text, multi-byte characters included.
        assertEquals(suiteHtml, page.getLauncherPageHtml());
        assertEquals(appletHtml, page.getAppletHtml("App1"));
    }

    // A licence expired more than seven days ago withholds the applet HTML with the alert; within the grace it is served
    @Test
    public void expiredLicenceWithholdsAppletHtml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreen.enrolled("{\"SPA\":true,\"HomePage\":\"App1\"}", APP1);
        WebInterface page = MainScreen.open().get().webinterface;

        // Six days past expiry is within the seven-day grace, so the HTML is served and no dialog
        // appears.
        storeLicenceExpiredDaysAgo(app, 6);
        assertEquals("<p>App 1</p>", page.loadSpaAppHtml());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        storeLicenceExpiredDaysAgo(app, 8);
        // Eight days past expiry, both getters return "" and a dialog titled "License Expired" is
        // shown.
        assertEquals("", page.loadSpaAppHtml());
        assertEquals("", page.getAppletHtml("App1"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License Expired", shadowOf(alert).getTitle().toString());
    }

    private static void storeLicenceExpiredDaysAgo(Application app, int days) {
        License licence = new License();
        // expiration uses this US pattern with a 12-hour clock and AM/PM. Days are subtracted as
        // whole 24-hour spans.
        licence.expiration = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
        CosmosDBHelper.updateDCWorksLicensePref(app, licence);
    }

    /**
     * Collects key from each object of a JSON array, in order. An object without the key throws
     * JSONException and fails the test.
     */
    private static List<String> values(String json, String key) throws Exception {
        JSONArray array = new JSONArray(json);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(array.getJSONObject(i).getString(key));
        return values;
    }

    /**
     * Each media entry becomes "FieldId FilePath Image", and the list prints as [a, b].
     */
    private static String media(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            items.add(m.getString("FieldId") + " " + m.getString("FilePath") + " " + m.getBoolean("Image"));
        }
        return items.toString();
    }
}
