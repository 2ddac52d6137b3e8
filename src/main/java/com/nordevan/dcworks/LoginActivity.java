/*
 * Login screen that checks a username and password against a device user looked up either in local
 * SQLite or through a cloud call. The choice between them depends on the OfflineSupport flag in an
 * Azure config stored as JSON in shared preferences. loginClicked turns the lookup message into a
 * state, shows an alert for failures, compares the password itself, and on success saves a
 * last-logged-in record and starts MainActivity in a cleared task. A local broadcast receiver
 * shows a restart dialog when the device is un-enrolled or its suite or apps change. Pressing OK
 * in that dialog relaunches StartActivity as the only activity. Back is disabled, and immersive
 * mode is handled the same way as on the other screens.
 */
package com.nordevan.dcworks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.RealTimeHelper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceUserModel;
import com.nordevan.dcworks.models.LoginRequest;
import com.google.gson.Gson;

import java.util.Date;

public class LoginActivity extends AppCompatActivity {

    Button _loginBtn;
    EditText _usernameTv;
    EditText _passwordTv;
    /**
     * Holds the result of the current lookup. It is reset to null at the end of every
     * loginClicked, so each click starts without an earlier result.
     */
    LoginRequest _loginRequest = null;
    /**
     * Stays null when no config JSON is stored; loginClicked reads its fields directly.
     */
    public AzureConfig _azureConfig = null;
    /**
     * Receives local broadcasts only. It is registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver broadcastReceiver;
    public SQLiteHelper _sqLiteHelper;
    private WindowInsetsControllerCompat _windowInsetsController;
    TextView _versNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Get the WindowInsetsControllerCompat instance
        _windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        applyImmersiveMode();

        // Re-apply immersive mode once the keyboard is hidden
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
            // As on the about screen, bars are hidden again 100 ms after the keyboard closes, and
            // focus moves back to the decor view.
            if (!insets.isVisible(WindowInsetsCompat.Type.ime())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyImmersiveMode();
                    view.requestFocus();
                }, 100);
            }
            return insets;
        });

        // Must run before any login click, because loginClicked reads _azureConfig.
        initAzureConfig();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // Actions are compared ignoring case. Each of the three actions shows a
                    // restart dialog with its own title and text.
                    if (action.equalsIgnoreCase("com.nordevan.dcworks.unenrolled")) {
                        // alert user app will restart
                        showRestartAlert("Device Un-enrolled", "The application will restart because this device was un-enrolled from DC Works!");
                    } else if (action.equalsIgnoreCase("com.nordevan.dcworks.suiteupdated")) {
                        // alert user app will restart
                        showRestartAlert("Suite Changed", "The application will restart because the suite assigned to this device was changed!");
                    } else if (action.equalsIgnoreCase("com.nordevan.dcworks.appsupdated")) {
                        // alert user app will restart
                        showRestartAlert("Apps Updated", "The application will restart because the apps assigned to this device were updated!");
                    }
                }
            }
        };

        // Register the BroadcastReceiver for specific actions
        IntentFilter filter = new IntentFilter("com.nordevan.dcworks.unenrolled");
        filter.addAction("com.nordevan.dcworks.suiteupdated");
        filter.addAction("com.nordevan.dcworks.appsupdated");
        // LocalBroadcastManager delivers only broadcasts sent through the same manager inside this
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // Back navigation is disabled on the login screen
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        };

        // The callback is enabled and its body is empty, so Back presses are consumed and do
        // nothing.
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Created once here; the offline lookup in loginClicked uses it.
        _sqLiteHelper = new SQLiteHelper(this);

        _versNum = findViewById(R.id.text_view_version_number);
        // Shows VERSION_NAME from BuildConfig on the login screen.
        _versNum.setText(BuildConfig.VERSION_NAME);

        _usernameTv = findViewById(R.id.login_username_tv);
        _passwordTv = findViewById(R.id.login_password_tv);
        _loginBtn = findViewById(R.id.login_btn);
    }

    private void applyImmersiveMode() {
        if (_windowInsetsController != null) {
            _windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            _windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            // Logs each time it is applied, and logs an error when the controller is missing.
            Log.d("DCWorks", "Applied immersive mode");
        } else {
            Log.e("DCWorks", "WindowInsetsController is null");
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unregister the BroadcastReceiver here
        if (broadcastReceiver != null) {
            // Pairs with the registration in onCreate, using the same LocalBroadcastManager
            // instance.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        applyImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    public void initAzureConfig() {

        SharedPreferences prefs = getSharedPreferences(getString(R.string.device_azure_prefs), MODE_PRIVATE);
        // An empty default means a missing key leaves _azureConfig null.
        String val = prefs.getString(getString(R.string.pref_key_azure_config), "");
        if (!val.equals("")) {
            Gson gson = new Gson();
            _azureConfig = gson.fromJson(val, AzureConfig.class);
        }
    }

    public void showRestartAlert(String title, String msgTxt) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msgTxt);
        // Because the dialog can be cancelled, closing it with Back or an outside touch dismisses
        // it without restarting the app.
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // Create an Intent to start your StartActivity
                        Intent startActivityIntent = new Intent(getApplicationContext(), StartActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes the existing task, so
                        // StartActivity becomes the root and this screen is finished.
                        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Start the activity
                        startActivity(startActivityIntent);
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Plain informational dialog; OK only dismisses it.
     */
    public void showAlert(String title, String msgTxt) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msgTxt);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Has the signature of a layout onClick handler; nothing in this class sets a click listener
     * on _loginBtn.
     */
    public void loginClicked(View view) {

        // -1 means no known result. It stays -1 when there is no network or the lookup message is
        // not recognised.
        int getDeviceUserState = -1;
        boolean isOnline = false;

        String username = _usernameTv.getText().toString();
        String password = _passwordTv.getText().toString();

        // An empty username stops here; the password is checked later, and only for a successful
        // lookup.
        if (Helper.stringIsNullOrEmpty(username)) {
            showAlert("Invalid Username", "Username cannot be empty");
            return;
        } else {

            // With offline support, only the local SQLite user table is consulted and the network
            // is never checked.
            if (_azureConfig.OfflineSupport) {

                _loginRequest = _sqLiteHelper.getDeviceUser(username);

                // The message is mapped to a state: "No Table" becomes 0, "No User" 1, "Invalid
                // Password" 2, "Success" 3, and anything else -1.
                switch (_loginRequest.message) {
                    case "No Table":
                        getDeviceUserState = 0;
                        break;
                    case "No User":
                        getDeviceUserState = 1;
                        break;
                    case "Invalid Password":
                        getDeviceUserState = 2;
                        break;
                    case "Success":
                        getDeviceUserState = 3;
                        break;
                    default:
                        getDeviceUserState = -1;
                        break;
                }

            } else {

                // Without offline support, a network connection is needed for the cloud lookup.
                isOnline = Helper.isNetworkAvailable(this);

                if (isOnline) {

                    // Passes the function name and key taken from the stored config, together with
                    // the typed username.
                    _loginRequest = RealTimeHelper.getCloudDeviceUser(this, _azureConfig.apifunctionname, _azureConfig.apifunctionkey, username);
                    switch (_loginRequest.message) {
                        case "No Table":
                            getDeviceUserState = 0;
                            break;
                        case "No User":
                            getDeviceUserState = 1;
                            break;
                        case "Invalid Password":
                            getDeviceUserState = 2;
                            break;
                        case "Success":
                            getDeviceUserState = 3;
                            break;
                        default:
                            getDeviceUserState = -1;
                            break;
                    }
                } else {
                    // _loginRequest is still null here, because it is reset at the end of every
                    // click, so the password block below is skipped.
                    showAlert("No Network", "Failed to login! No network connection!");
                }
            }

            // States 0 and 1 show the same message. State 3 and -1 show nothing here, so an
            // unrecognised message fails without any alert.
            switch (getDeviceUserState) {
                case 0: {
                    showAlert("Invalid Username", "Username does not exist");
                    break;
                }
                case 1: {
                    showAlert("Invalid Username", "Username does not exist");
                    break;
                }
                case 2: {
                    showAlert("Invalid Password", "Password incorrect");
                    break;
                }
                case 3:
                    break;
            }
        }

        // Login is allowed only when the message is "Success"; the password comparison happens
        // here, against the user record that was returned.
        if(_loginRequest !=null) {
            if(_loginRequest.message.equals("Success")) {
                // When the stored password is empty, any typed password is accepted. For example,
                // stored "" and typed "abc" fails both checks and falls through to success.
                if (Helper.stringIsNullOrEmpty(password) && !Helper.stringIsNullOrEmpty(_loginRequest.user.Password)) {
                    showAlert("Invalid Password", "Password is invalid");
                } else if (!Helper.stringIsNullOrEmpty(_loginRequest.user.Password) && !password.equals(_loginRequest.user.Password)) {
                    showAlert("Invalid Password", "Password is invalid");
                } else {
                    // successful login
                    DeviceUserModel lastLogin = new DeviceUserModel();
                    // Stored in Date.toString's default format, in the device's time zone.
                    lastLogin.LoggedInTime = (new java.util.Date()).toString();
                    lastLogin.User = _loginRequest.user;
                    String deviceUserJson = Helper.serializeObject(lastLogin);
                    // Saves the serialized login record through CosmosDBHelper before moving on.
                    CosmosDBHelper.setLastLoggedInUser(this, deviceUserJson);

                    Intent mainActivity = new Intent(this, MainActivity.class);
                    // Clearing the task means Back from MainActivity does not come back to the
                    // login screen.
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainActivity);
                }
            }
        }
        _loginRequest = null;
    }
}
