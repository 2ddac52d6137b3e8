package com.nordevan.dcworks.enrollment;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import com.nordevan.dcworks.EnrollmentActivity;
import com.nordevan.dcworks.helpers.Helper;

import java.io.File;

/**
 * Watches the app's external files folder for enrollment.dcworks. When a valid file is written or
 * moved there, EnrollmentActivity is opened; its onResume enrolls from the file and deletes it.
 */
public class EnrollmentValues {

    public static final String ENROLLMENT_FILE_NAME = "enrollment.dcworks";

    private static FileObserver _fileObserver;

    /**
     * A valid file holds an enrollment code with both the "[>" and "<]" markers.
     */
    public static boolean isValidEnrollmentFile(String contents) {
        return contents != null && contents.contains("[>") && contents.contains("<]");
    }

    /**
     * Does nothing while a watch is already running. Events arrive on the observer's own thread,
     * and the activity is started from the application context with NEW_TASK, since a boot
     * broadcast has no activity to start from.
     */
    public static synchronized void startEnrollmentFileListener(Context context) {
        if (_fileObserver != null) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        final File folder = appContext.getExternalFilesDir(null);
        _fileObserver = new FileObserver(folder.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.MODIFY) {
            @Override
            public void onEvent(int event, String path) {
                if (!ENROLLMENT_FILE_NAME.equals(path) || !isValidEnrollmentFile(Helper.readFileToString(new File(folder, path)))) {
                    return;
                }

                // SINGLE_TOP folds the repeated events of one write into the screen already shown.
                Intent intent = new Intent(appContext, EnrollmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appContext.startActivity(intent);
            }
        };
        _fileObserver.startWatching();
    }

    public static synchronized void stopEnrollmentFileListener(Context context) {
        if (_fileObserver != null) {
            _fileObserver.stopWatching();
            _fileObserver = null;
        }
    }
}
