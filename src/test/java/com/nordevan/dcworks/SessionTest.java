/*
 * Checks how WebInterface answers getStoredUser from the login saved through
 * CosmosDBHelper.setLastLoggedInUser. A recent login whose username and password match a known
 * user comes back as JSON; otherwise the answer is "". storeLogin writes that record directly,
 * with LoggedInTime set back by whole days. Logout and goToUserLogin are checked through the next
 * activity the main screen starts.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceUserModel;
import com.nordevan.dcworks.models.UsersTableItem;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The stored user holds for a day while the users table still knows it; logout and the login page open LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storedUserHoldsForADayAndLogoutGoesToLogin() throws Exception {
        EnrolledDevice.enroll(app);
        MainActivity main = MainScreen.open().get();
        WebInterface page = main.webinterface;
        // The enrolled suite requires a user login.
        assertTrue(page.requiresUserLogin());

        storeLogin("ann", "ann-pass", 0);
        assertEquals("ann", new JSONObject(page.getStoredUser()).getJSONObject("User").getString("Username"));
        // A login two days old is past the one-day hold, so the page returns "" and the stored
        // login is removed.
        storeLogin("ann", "ann-pass", 2);
        assertEquals("", page.getStoredUser());
        assertNull(CosmosDBHelper.getLastLoggedInUser(app));
        // A recent time alone is not enough: the stored password must match the one the users
        // table holds for ann.
        storeLogin("ann", "old-pass", 0);
        assertEquals("", page.getStoredUser());

        storeLogin("ann", "ann-pass", 0);
        page.logout();
        assertNull(CosmosDBHelper.getLastLoggedInUser(app));
        // getNextStartedActivity pops intents in order, so the following check sees only the
        // intent goToUserLogin started.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        page.goToUserLogin();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // An online suite asks AuthDeviceUser: a user added in the cloud after enrollment stays logged in
    @Test
    public void onlineSuiteChecksTheStoredUserWithTheFunctions() throws Exception {
        AzureConfig config = EnrolledDevice.enroll(app);
        config.OfflineSupport = false;
        CosmosDBHelper.updateAzureConfigPref(app, config);
        CloudStandIns.seed("{\"functions\":{\"tables\":{\"DCWorks_Users\":[{\"PartitionKey\":\"Users\",\"Username\":\"cat\",\"Password\":\"cat-pass\"}]}}}");
        WebInterface page = MainScreen.open().get().webinterface;

        storeLogin("cat", "cat-pass", 0);
        assertEquals("cat", new JSONObject(page.getStoredUser()).getJSONObject("User").getString("Username"));
        storeLogin("zed", "zed-pass", 0);
        // zed is in no users table, so the functions reject it and the answer is "".
        assertEquals("", page.getStoredUser());
    }

    /** Stores the user as LoginActivity does on a successful login, the given days ago. */
    private void storeLogin(String username, String password, int daysAgo) {
        DeviceUserModel login = new DeviceUserModel();
        // LoggedInTime is Date.toString() of now minus daysAgo whole days. For example, 2 gives a
        // time 48 hours back.
        login.LoggedInTime = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).toString();
        login.User = new UsersTableItem();
        login.User.Username = username;
        login.User.Password = password;
        CosmosDBHelper.setLastLoggedInUser(app, Helper.serializeObject(login));
    }
}
