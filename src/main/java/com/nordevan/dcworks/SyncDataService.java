/*
 * Long-running service that turns intent actions into calls on a SyncManager or an UpdateManager.
 * Both managers are created in onCreate and kept for the service's life. Each start command first
 * makes sure the sync notification is showing, then maps the action to one manager call, passing
 * table name, row, key or sync flags from the extras. Every path returns START_STICKY, so the
 * system may restart the service after killing it. The unenrolled action stops both managers'
 * threads and calls stopSelf, and onDestroy stops them again.
 */
package com.nordevan.dcworks;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nordevan.dcworks.helpers.Helper;

/**
 * manage azure sync options
 * sync local DB changes to Azure tables
 */
public class SyncDataService extends Service {

    public SyncManager _syncManager;
    public UpdateManager _updateManager;

    public void onCreate() {
        super.onCreate();
        // The notification gets a random id from Helper and opens MainActivity when touched.
        // FLAG_IMMUTABLE is set because PendingIntents targeting Android 12 and later must declare
        // their mutability.
        Helper.doNotify(this, "DC Works Sync Service", "Touch for more options.", R.drawable.sync_service, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE), true, Helper.getRandomInt());
        _syncManager = new SyncManager(this);
        _updateManager = new UpdateManager(this);

    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // onCreate posts the notification only once, so each command checks that it is still
        // showing and posts it again if not.
        if (!Helper.isNotificationShowing(this)) {
            Helper.doNotify(this, "DC Works Sync Service", "Touch for more options.", R.drawable.sync_service, PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE), true, Helper.getRandomInt());
        }

        // A sticky restart delivers a null intent. Such a call skips the switch and only reaches
        // the START_STICKY return below.
        if(intent!=null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case Constants.ACTION_CHECK_FOR_UPDATES:
                        _updateManager.checkForUpdateAction();
                        return START_STICKY;

                    case Constants.ACTION_TABLES_CHANGED:
                        _syncManager.tablesChanged();
                        return START_STICKY;

                    case Constants.ACTION_SYNC_RECORDS:
                        // "database" and "table" are null when absent, and both boolean flags
                        // default to false.
                        _syncManager.forceUpdateSync(
                                intent.getStringExtra("database"),
                                intent.getStringExtra("table"),
                                intent.getBooleanExtra("fullSync", false),
                                intent.getBooleanExtra("reportProgress", false)
                        );

                        return START_STICKY;
                    case Constants.ACTION_DB_UPDATED:
                        // Only the table name and the row are passed; the last four arguments are
                        // left null.
                        _syncManager.updateAzureTable(
                                intent.getStringExtra(Constants.EXTRA_TABLE_NAME),
                                intent.getStringExtra(Constants.EXTRA_TABLE_ROW),
                                null,
                                null,
                                null,
                                null
                        );
                        return START_STICKY;
                    case Constants.ACTION_DB_BATCH_DELETED:
                        _syncManager.deleteFromAzureTableBatch(
                                intent.getStringExtra(Constants.EXTRA_TABLE_NAME),
                                intent.getStringExtra(Constants.EXTRA_TABLE_ROW)
                        );
                        return START_STICKY;
                    // Same batch delete as above, but with the key extra passed between the table
                    // name and the row.
                    case Constants.ACTION_DB_BATCH_DELETED_WITHKEY:
                        _syncManager.deleteFromAzureTableBatch(
                                intent.getStringExtra(Constants.EXTRA_TABLE_NAME),
                                intent.getStringExtra(Constants.EXTRA_TABLE_KEY),
                                intent.getStringExtra(Constants.EXTRA_TABLE_ROW)
                        );
                        return START_STICKY;
                    case Constants.ACTION_DB_ROW_DELETED:
                        _syncManager.deleteFromAzureTable(
                                intent.getStringExtra(Constants.EXTRA_TABLE_NAME),
                                intent.getStringExtra(Constants.EXTRA_TABLE_ROW)
                        );
                        return START_STICKY;
                    // This is the last case, so control leaves the switch and reaches the return
                    // below. stopSelf leads to onDestroy, which calls stopUpdateThread on both
                    // managers a second time.
                    case Constants.ACTION_UNENROLLED:
                        _syncManager.stopUpdateThread();
                        _updateManager.stopUpdateThread();
                        stopSelf();
                }
            }

        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Returning null means no client can bind; the service is driven only through start commands.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public boolean onUnbind(Intent arg0) {
        return false;
    }

    public void onDestroy() {
        // The null checks cover an onDestroy that runs before onCreate has assigned both managers.
        if(_updateManager !=null) {
            _updateManager.stopUpdateThread();
        }
        if(_syncManager !=null) {
            _syncManager.stopUpdateThread();
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
