/*
 * Shows an about screen whose two buttons open EnrollmentActivity or an external web page, and
 * keeps the window in immersive mode. Immersive mode is applied again on resume, on regaining
 * window focus, and 100 ms after the on-screen keyboard hides. A receiver registered in onCreate
 * and unregistered in onDestroy moves to MainActivity when the app signals enrollment. Each
 * onResume also looks for an enrollment file in the app's external files directory and, if its
 * contents validate, opens EnrollmentActivity. Back exits through finishAffinity instead of
 * returning to an earlier screen.
 */
package com.nordevan.dcworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.nordevan.dcworks.enrollment.EnrollmentValues;
import com.nordevan.dcworks.helpers.AESDecoder;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.models.EnrollmentBarcode;
import com.google.gson.Gson;

import java.io.File;

public class AboutActivity extends AppCompatActivity {

    public Button _learnMoreBtn;
    public Button _enrollBtn;
    /**
     * Stays null until onCreate assigns it, which is why applyImmersiveMode checks for null.
     */
    private WindowInsetsControllerCompat _windowInsetsController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        _learnMoreBtn = findViewById(R.id.learn_more_btn);

        _enrollBtn = findViewById(R.id.enroll_btn);
        // Starts EnrollmentActivity on top of this one, so this activity stays in the back stack.
        _enrollBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent enrollmentIntent = new Intent(AboutActivity.this, EnrollmentActivity.class);
                startActivity(enrollmentIntent);
            }
        });

        _learnMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("https://www.sample-vendor.example");
            }
        });

        // Get the WindowInsetsControllerCompat instance
        _windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // Hides the system bars right away; the listener below and the lifecycle callbacks hide
        // them again whenever they come back.
        applyImmersiveMode();

        // Re-apply immersive mode once the keyboard is hidden
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
            // The listener runs on every insets change, but it acts only when the IME is not
            // visible, that is, after the keyboard has closed.
            if (!insets.isVisible(WindowInsetsCompat.Type.ime())) {
                // The 100 ms delay lets the keyboard finish hiding before the bars are hidden and
                // focus goes back to the decor view.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyImmersiveMode();
                    view.requestFocus();
                }, 100);
            }
            // Returns the insets unchanged so normal inset handling continues.
            return insets;
        });

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Finishes this activity and the activities below it in the task that share its
                // affinity, so Back leaves the app instead of going back one screen.
                finishAffinity();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. This registration is paired
        // with the unregister call in onDestroy.
        registerReceiver(_workManagerReceiver, new IntentFilter("WORK_MANAGER_ENROLLED_DCWORKS"), Context.RECEIVER_NOT_EXPORTED);

        // restart file listener
        EnrollmentValues.stopEnrollmentFileListener(this);
        // Stop is called before start, so each onCreate restarts the listener instead of only
        // starting another one.
        EnrollmentValues.startEnrollmentFileListener(this);
    }

    /**
     * This is a field initializer, so the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver _workManagerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action != null) {
                if(action.equals("WORK_MANAGER_ENROLLED_DCWORKS")) {
                    // Starts MainActivity without finishing this activity.
                    Intent mainIntent = new Intent(AboutActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                }
            }
        }
    };

    private void openWebPage(String webpageUrl) {

        Uri webpage = Uri.parse(webpageUrl.startsWith("http://") || webpageUrl.startsWith("https://") ? webpageUrl : "http://" + webpageUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Only delegates; the new intent is not read.
        super.onNewIntent(intent);
    }

    private void applyImmersiveMode() {
        if (_windowInsetsController != null) {
            // Hidden bars can be revealed for a moment by swiping from the edge, and then hide
            // again by themselves.
            _windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            _windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unregister the BroadcastReceiver here
        if(_workManagerReceiver != null) {
            unregisterReceiver(_workManagerReceiver);
        }
    }

    /**
     * Called on every onResume, so coming back to this screen while a valid file is still present
     * opens EnrollmentActivity again.
     */
    public void checkIfEnrollmentFileExists() {
      try {

        File enrollFile = new File(getExternalFilesDir(null), EnrollmentValues.ENROLLMENT_FILE_NAME);
        // With no file present, nothing happens.
        if(!enrollFile.exists()) {
          return;
        }

        String contents =  "";

        try {
          contents = Helper.readFileToString(enrollFile);
          // Contents that fail validation end the check without opening enrollment.
          if(!EnrollmentValues.isValidEnrollmentFile(contents)) {
            return;
          }

          // Removes every "[>" and "<]" marker wherever it appears, for example "[>abc<]" becomes
          // "abc".
          contents = contents.replace("[>", "");
          contents = contents.replace("<]", "");
        }
        catch(Exception ex) {
          ex.printStackTrace();
          return;
        }

        // Decode or JSON failures are only printed. They do not stop EnrollmentActivity from
        // starting below.
        try {

          AESDecoder aesDecoder = new AESDecoder();
          String json = aesDecoder.decodeAndDecrypt(contents);
          Gson gson = new Gson();
          EnrollmentBarcode enrollmentBarcode = gson.fromJson(json, EnrollmentBarcode.class);
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }

        // Reached whenever the file exists and its contents validated, whatever the decode result
        // was.
        Intent activity = new Intent(this, EnrollmentActivity.class);
        startActivity(activity);
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }

    @Override
    public void onResume() {

        super.onResume();
        applyImmersiveMode();
        // Immersive mode is applied before the file check, which may start another activity.
        checkIfEnrollmentFileExists();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Applies only when focus is gained, for example after a dialog or the notification shade
        // closes.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }
}
