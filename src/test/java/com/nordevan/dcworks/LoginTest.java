/*
 * Tests LoginActivity through a helper that fills in the credentials, clicks login and reports
 * either the screen opened next or the alert shown. Offline suites check the users table of the
 * enrolled device; switching OfflineSupport off in the stored config sends login to the cloud
 * functions instead, which are seeded through CloudStandIns. A successful login is also checked
 * through the last logged-in user that CosmosDBHelper keeps. The update broadcasts that other
 * screens receive are checked to reach the login screen as well.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.standins.CloudStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Logging in from the SQLite users table (offline suites) and through AuthDeviceUser (online suites). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs in on a new login screen; gives the screen opened, else the alert shown. */
    private String login(String username, String password) {
        // A new activity on every call keeps an earlier attempt's fields or alert from carrying
        // over.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity._usernameTv.setText(username);
        activity._passwordTv.setText(password);
        activity.loginClicked(activity._loginBtn);
        // Idling runs the work the click posts, so the next activity or the alert exists before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // When nothing was started, an alert is assumed to exist, so a login that does neither
        // fails here.
        return next != null ? next.getComponent().getClassName() : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    @Test
    public void offlineLoginChecksTheUsersTable() throws Exception {
        // The assertions expect the enrolled users table to hold ann with password ann-pass.
        EnrolledDevice.enroll(app);
        assertEquals("Invalid Password: Password is invalid", login("ann", "wrong"));
        assertEquals(MainActivity.class.getName(), login("ann", "ann-pass"));
        // A successful login stores the user, so the stored last name shows which user logged in.
        assertEquals("Archer", CosmosDBHelper.getLastLoggedInUser(app).User.LastName);
    }

    @Test
    public void onlineLoginAsksTheFunctions() throws Exception {
        AzureConfig config = EnrolledDevice.enroll(app);
        // Storing the config with offline support off switches login to the online path.
        config.OfflineSupport = false;
        CosmosDBHelper.updateAzureConfigPref(app, config);
        // A user added in the cloud after enrollment, so only the online path knows her
        CloudStandIns.seed("{\"functions\":{\"tables\":{\"DCWorks_Users\":[{\"PartitionKey\":\"Users\",\"Username\":\"cat\",\"Password\":\"cat-pass\",\"LastName\":\"Cole\"}]}}}");
        // An unknown user gets a different alert from a wrong password.
        assertEquals("Invalid Username: Username does not exist", login("zed", "x"));
        assertEquals(MainActivity.class.getName(), login("cat", "cat-pass"));
        assertEquals("Cole", CosmosDBHelper.getLastLoggedInUser(app).User.LastName);
    }

    // The update manager's broadcasts reach the login screen too
    @Test
    public void updateBroadcastsShowTheRestartAlert() {
        // The device is stored as enrolled so the login screen opens normally.
        StartTest.storeEnrolled(app, true);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Each pair holds the action suffix and the alert title it should produce.
        for (String[] update : new String[][]{{"suiteupdated", "Suite Changed"}, {"appsupdated", "Apps Updated"}}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.nordevan.dcworks." + update[0]));
            ShadowLooper.idleMainLooper();
            assertEquals(update[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }
}
