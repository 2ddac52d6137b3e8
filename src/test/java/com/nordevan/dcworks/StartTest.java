/*
 * Covers StartActivity's routing and StartupReceiver's handling of boot broadcasts. storeEnrolled
 * writes the Azure config preference as minimal JSON holding only the registered flag, and grant
 * adds runtime permissions to the shadow application. Tests set both before building the activity
 * or calling onReceive, because both are read at that point. Robolectric records started
 * activities and services, and the tests pop them in order.
 */
package com.nordevan.dcworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

/** Launch routing and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * commit writes synchronously, so the value is in place before the activity or receiver under
     * test reads it.
     */
    static void storeEnrolled(Context c, boolean registered) {
        c.getSharedPreferences(c.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE).edit()
                .putString(c.getString(R.string.pref_key_azure_config), "{\"registered\":" + registered + "}").commit();
    }

    /**
     * Grants accumulate on the shadow application for the rest of the test.
     */
    private static void grant(String... permissions) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(permissions);
    }

    @Test
    public void newDeviceAsksForPermissionsThenRoutesToAbout() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric records a permission request as an activity started with this action. The
        // null that follows shows nothing else was started before the answer.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(Arrays.asList(shadowOf(start).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)));
        // -1 is PackageManager.PERMISSION_DENIED. Even after a denial, a device that is not
        // enrolled goes on to AboutActivity.
        start.onRequestPermissionsResult(0, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertEquals(AboutActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    // The screen routed to closes the start screen when it leaves, so back never shows the blank start screen
    @Test
    public void enrolledDeviceWithPermissionsRoutesToMain() {
        storeEnrolled(RuntimeEnvironment.getApplication(), true);
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult main = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        // Android delivers a result to StartActivity only for a non-negative request code.
        assertTrue("a result comes back", main.requestCode >= 0);
        // Feeding back the result MainActivity gives when it leaves must finish the start screen.
        shadowOf(start).receiveResult(main.intent, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void bootStartsSyncServiceOnlyWhenEnrolledAndNotificationsAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        storeEnrolled(app, true);
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The device is enrolled but POST_NOTIFICATIONS is not granted, so no service starts.
        assertNull(shadowOf(app).getNextStartedService());
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The receiver accepts this quick-boot action as well as BOOT_COMPLETED.
        new StartupReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertEquals(SyncDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Other broadcasts start nothing, even when the device is enrolled and permission is
        // granted.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
