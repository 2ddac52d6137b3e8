/*
 * Runs on a boot-completed or quick-boot broadcast. If the device is enrolled it starts
 * SyncDataService through Helper; otherwise it starts EnrollmentValues' enrollment file listener.
 * On Android 13 and later the service is started only when notification permission is granted,
 * since the service posts a notification in onCreate. Any exception thrown while handling the
 * broadcast is printed and not rethrown.
 */
package com.nordevan.dcworks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.nordevan.dcworks.enrollment.EnrollmentValues;
import com.nordevan.dcworks.helpers.Helper;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                String action = intent.getAction();
                // The action comparison ignores case. A null action fails both tests, so the
                // intent is ignored.
                if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action) || "android.intent.action.QUICKBOOT_POWERON".equalsIgnoreCase(action)) {
                    Log.d("DC Works", "DC Works bootup receiver");
                    if(Helper.hasEnrollmentInfo(context)){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                Helper.startService(context, new Intent(context, SyncDataService.class));
                            }
                        }else{
                            Helper.startService(context, new Intent(context, SyncDataService.class));
                        }
                    }else{
                        EnrollmentValues.startEnrollmentFileListener(context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
