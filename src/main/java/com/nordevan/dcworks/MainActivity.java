/*
 * Hosts a web page from the app's assets in a full-screen WebView and bridges device features to
 * it: hardware barcode scanners, camera and ZXing barcode capture, the file picker and sync status
 * broadcasts. onCreate hides the system bars, starts SyncDataService, registers the local and
 * connectivity receivers and builds the WebInterface, then calls start(). start() loads the
 * scanner, stored config, suite and apps on a background thread and then sets up and shows the
 * WebView on the UI thread. Native events reach the page by calling named JavaScript functions
 * through evaluateJavascript, and the page calls back through the object exposed as "Android". The
 * lastImageId and lastFile fields link each camera or barcode request to its result in
 * onActivityResult.
 */
package com.nordevan.dcworks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordevan.amlscanner.AMLBarcodeScanner;
import com.nordevan.amlscanner.OnScannedListener;
import com.nordevan.amlscanner.settings.ScannerSettings;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTConfiguration;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    
    /**
     * Set once in onCreate from the window's decor view and reused by every applyImmersiveMode
     * call, so the bars can be hidden again after focus, resume or keyboard changes.
     */
    private WindowInsetsControllerCompat _windowInsetsController;
    
    /**
     * Hides the status and navigation bars with the transient-by-swipe behaviour, so a swipe shows
     * them briefly and they hide again on their own. It only logs when the controller has not been
     * set yet.
     */
    private void applyImmersiveMode() {
        if (_windowInsetsController != null) {
            // Make sure behavior is set
            _windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // hide both status bar & navigation bar
            _windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            Log.d("DCWorks", "Applied immersive mode");
        } else {
            Log.e("DCWorks", "WindowInsetsController is null");
        }
    }
    
    /**
     * Asks the page to run its scrollIntoInputField() function so the focused field stays visible
     * above the keyboard; the script's result is ignored.
     */
    private void injectScrollToInputScript() {
        if (webview != null) {
            webview.evaluateJavascript("javascript:scrollIntoInputField();", null);
        }
    }
    
    /**
     * The order matters: the layout must be set before the views are looked up, and the
     * WebInterface and receivers must exist before start() runs, because start() and the
     * broadcasts use webinterface and webview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        final View decorView = getWindow().getDecorView();
        _windowInsetsController = WindowCompat.getInsetsController(getWindow(), decorView);
        applyImmersiveMode();
        
        // Handle IME visibility changes to reapply immersive mode
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            // Each time the insets change, this checks whether the soft keyboard (IME) is visible,
            // so the listener can tell the keyboard opening from the keyboard closing.
            boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            
            // When the keyboard closes, the bars are hidden again after 100 ms on the main looper
            // and the decor view takes focus back. When it opens, the page is told to scroll the
            // input into view.
            if (!keyboardVisible) {
                // Keyboard closed, reapply immersive mode with small delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyImmersiveMode();
                    // Ensure view can receive input
                    v.requestFocus();
                }, 100);
            } else {
                // When keyboard appears, scroll to focused input
                injectScrollToInputScript();
            }
            
            // The insets are returned unchanged, not consumed, so child views still get them.
            return insets;
        });
        
        // From Android 13 on, notifications need a runtime permission. Without it, the sync
        // service is not started and only an alert is shown. On older versions the service always
        // starts.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                showAlert("Missing permissions", "The app will not be able to sync data because of missing permissions.");
            } else {
                Helper.startService(this, new Intent(this, SyncDataService.class));
            }
        } else {
            Helper.startService(this, new Intent(this, SyncDataService.class));
        }
        
        // Receives the app's local broadcasts. Suite, app and enrollment changes force a restart
        // through StartActivity. Update results and sync progress are shown in a plain dialog. The
        // tableupdated action is registered but does nothing.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null) {
                    // equalsIgnoreCase makes the action matching case-insensitive; any action not
                    // listed falls through with no effect.
                    if(action.equalsIgnoreCase("com.nordevan.dcworks.unenrolled")) {
                        showRestartAlert("Device Un-enrolled", "The application will restart because this device was un-enrolled from DC Works!");
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.suiteupdated")) {
                        showRestartAlert("Suite Changed", "The application will restart because the suite assigned to this device was changed!");
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.appsupdated")) {
                        showRestartAlert("Apps Updated", "The application will restart because the apps assigned to this device were updated!");
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.tableupdated")) {
                        // Ignored
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.updateactiondone")) {
                        String message = intent.getStringExtra("message");
                        showUpdateAlert("Update Finished", message);
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.updateactionfailed")) {
                        String message = intent.getStringExtra("message");
                        showUpdateAlert("Update Failed", message);
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.reportsyncprogress")) {
                        String message = intent.getStringExtra("message");
                        showUpdateAlert("Table Sync", message);
                    } else if(action.equalsIgnoreCase("com.nordevan.dcworks.licenseexpired")) {
                        // The flag keeps the license-expired dialog to once per activity instance;
                        // a restart creates a new instance, which can show it again.
                        if(!_showedLicenseExpired) {
                            _showedLicenseExpired = true;
                            String message = intent.getStringExtra("message");
                            showUpdateAlert("License Expired", message);
                        }
                    }
                }
            }
        };
        
        // The filter must list every action handled above, or the receiver never sees it.
        IntentFilter broadcastFilter = new IntentFilter("com.nordevan.dcworks.unenrolled");
        broadcastFilter.addAction("com.nordevan.dcworks.suiteupdated");
        broadcastFilter.addAction("com.nordevan.dcworks.appsupdated");
        broadcastFilter.addAction("com.nordevan.dcworks.tableupdated");
        broadcastFilter.addAction("com.nordevan.dcworks.updateactionfailed");
        broadcastFilter.addAction("com.nordevan.dcworks.updateactiondone");
        broadcastFilter.addAction("com.nordevan.dcworks.reportsyncprogress");
        broadcastFilter.addAction("com.nordevan.dcworks.licenseexpired");
        // Registered with LocalBroadcastManager, so only broadcasts sent in-process through the
        // same manager arrive; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastFilter);

        // Register callback with AndroidX dispatcher
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Dispatch JS backButtonPressed() if available
                if (webview != null) {
                    webview.evaluateJavascript("javascript:backButtonPressed();", null);
                }
                // Do NOT call super or finish() — blocks default exit
            }
        };
        // The callback is enabled from the start and tied to this activity's lifecycle, so every
        // back press goes to the page's backButtonPressed() and the activity is never closed by
        // back.
        getOnBackPressedDispatcher().addCallback(this, callback);
        
        sqLiteHelper = new SQLiteHelper(this);
        
        webview = findViewById(R.id.webview);
        loadStatusProg = findViewById(R.id.load_status_prog);
        loadingSpinner = findViewById(R.id.loading_spinner);
        loadStatusTv = findViewById(R.id.load_status_tv);
        hiddenLayout = findViewById(R.id.hidden_layout);
        
        // Kept for playBeep; playBeep checks for null before use.
        beepManager = new MyBeepManager(this);
        
        // The same activity is passed for all three constructor arguments; the resulting object is
        // exposed to the page as "Android" in start().
        webinterface = new WebInterface(this, this, this);
        
        // CONNECTIVITY_ACTION is registered in code, not the manifest, so it is received only
        // while this activity is registered; onDestroy unregisters it.
        _connectivityReceiver = new ConnectivityDetection();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(_connectivityReceiver, filter);
        
        // Must run last, after the views, webinterface and receivers above are set.
        start(this);
    }
    
    // Update icons based on actual internet connectivity
    public class ConnectivityDetection extends BroadcastReceiver {
        /**
         * Both branches pass the same flag on to webinterface.setConnectionIcons; only the log
         * line differs. The null check covers a broadcast that arrives before the WebInterface
         * exists.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = Helper.isNetworkAvailable(context);
            
            if (isConnected) {
                Log.d("DC Works Log", "DC Works Log ConnectivityDetection onReceive() -> Network is available");
                if(webinterface != null) {
                    webinterface.setConnectionIcons(isConnected);
                }
            } else {
                Log.d("DC Works Log", "DC Works Log ConnectivityDetection onReceive() -> Network is not available");
                if(webinterface != null) {
                    webinterface.setConnectionIcons(isConnected);
                }
            }
        }
    }
    
    /**
     * Changes view visibility directly, so it must be called on the UI thread.
     */
    public void showHiddenLayout() {
        hiddenLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Tapping Ok releases the scanner first, so the hardware is freed before StartActivity opens.
     * The clear-task and new-task flags then make StartActivity the only activity in a fresh task,
     * which ends this one.
     */
    public void showRestartAlert(String title, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        uninitScanner();
                        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Shows a dialog with a single Ok button that only closes it. The message comes straight from
     * the broadcast extra and may be null.
     */
    public void showUpdateAlert(String title, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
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
     * Posts the change to the UI thread, so it can be called from any thread, including
     * JavaScript-bridge threads.
     */
    public void setLoadingSpinner(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                } else {
                    loadingSpinner.setVisibility(View.GONE);
                }
            }
        });
    }
    
    // Beep feedback Method
    public void playBeep() {
        // Does nothing if no beep manager was created.
        if (beepManager != null) {
            beepManager.beep();
        }
    }
    
    /**
     * Same dialog as showUpdateAlert. onCreate uses it for the missing notification permission.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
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
     * Shared by captureBarcode and takePhoto: each call overwrites them, and onActivityResult
     * reads them, so only the latest request's id and file are reported back to the page.
     */
    public String lastImageId = null, lastFile = null;
    public AzureConfig _azureConfig = null;
    public ScannerSettings _backupSettings;
    public BroadcastReceiver broadcastReceiver;
    public SQLiteHelper sqLiteHelper;
    RelativeLayout mainLayout, hiddenLayout;
    ProgressBar loadStatusProg, loadingSpinner;
    TextView loadStatusTv;
    private MyBeepManager beepManager;
    /**
     * Reset only when a new activity instance is created.
     */
    private boolean _showedLicenseExpired = false;
    private ConnectivityDetection _connectivityReceiver;
    
    /**
     * The background thread keeps disk and preference reads off the UI thread. Its steps run in
     * order: loadSuite needs _azureConfig from initAzureConfig, loadSuiteApps needs _suite, and
     * the UI step reads _suite. The permission request below runs at once on the calling thread,
     * in parallel with the background work.
     */
    public void start(Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The scanner is set up first; on the EMDK path this only starts the asynchronous
                // open and returns.
                initScanner();
                initAzureConfig();
                loadSuite();
                loadSuiteApps();
                
                // UI tasks must run on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A plain WebViewClient makes the WebView load links itself instead of
                        // handing them to another app.
                        webview.setWebViewClient(new WebViewClient());
                                        
                        webview.getSettings().setSupportZoom(true);
                        webview.getSettings().setBuiltInZoomControls(true); // Allow built-in zoom
                        webview.getSettings().setDisplayZoomControls(false); // Hide the zoom buttons

                        // JavaScript is required for the bridge and for every evaluateJavascript
                        // call in this class. Autoplay without a tap is allowed, so the page can
                        // start media streams on its own.
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
                        webview.getSettings().setAllowFileAccess(true);
                        webview.getSettings().setAllowContentAccess(true);
                        // These two settings let script in the asset pages read other file:
                        // resources and make requests to other origins.
                        webview.getSettings().setAllowFileAccessFromFileURLs(true);
                        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);

                        webview.setWebChromeClient(new WebChromeClient() {
                            // Every resource the page asks for (such as camera or microphone) is
                            // granted without a prompt; the Android runtime permissions requested
                            // in start() must still be held for capture to work.
                            @Override
                            public void onPermissionRequest(final PermissionRequest request) {
                                // Grant camera/mic to the web content
                                request.grant(request.getResources());
                            }
                            
                            @Override
                            public boolean onShowFileChooser(
                                    WebView webView,
                                    ValueCallback<Uri[]> filePathCallback,
                                    FileChooserParams fileChooserParams) {

                                // A newer chooser request cancels the older one by answering its
                                // callback with null, so no pending callback is left unanswered.
                                if (fileUploadCallback != null) {
                                    fileUploadCallback.onReceiveValue(null);
                                }

                                // The callback is held until onActivityResult answers it for
                                // MY_FILE_PICKER_CODE.
                                fileUploadCallback = filePathCallback;

                                try {
                                    // createIntent builds the picker intent from the page's accept
                                    // types and multiple-selection flag.
                                    Intent intent = fileChooserParams.createIntent();
                                    startActivityForResult(intent, MY_FILE_PICKER_CODE);
                                } catch (Exception e) {
                                    fileUploadCallback = null;
                                    Toast.makeText(getBaseContext(), "Cannot open file picker.", Toast.LENGTH_SHORT).show();
                                    // Returning false tells the WebView the chooser was not shown;
                                    // the callback was cleared first so it is not answered a
                                    // second time later.
                                    return false;
                                }

                                return true;
                            }

                        });

                        // Exposes webinterface to page script as the global object Android; it is
                        // added before loadUrl so the page has it from the first load.
                        webview.addJavascriptInterface(webinterface, "Android");
                        
                        // Versions below Android 8.0 (O) get the separate old_index.html asset;
                        // all newer versions load index.html.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            webview.loadUrl("file:///android_asset/old_index.html");
                        } else {
                            webview.loadUrl("file:///android_asset/index.html");
                        }
                        
                        // The progress bar and status text are hidden once the page starts
                        // loading; the spinner is kept and only recoloured.
                        loadStatusProg.setVisibility(View.GONE);
                        loadStatusTv.setVisibility(View.GONE);
                        
                        // Requires _suite to be non-null. The color string goes through
                        // Color.parseColor, so a value such as "#FF0000" tints the spinner red; a
                        // malformed string makes parseColor throw.
                        if(_suite.LoadingBackgroundColor != null) {
                            loadingSpinner.getIndeterminateDrawable().setColorFilter(Color.parseColor(_suite.LoadingBackgroundColor), PorterDuff.Mode.SRC_IN);
                        }
                        
                        // The WebView is shown only at the end, after its settings, interface and
                        // URL are in place.
                        webview.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        // A plain thread with no handle kept; nothing waits for it or stops it.
        Thread thread = new Thread(runnable);
        thread.start();
        
        // See if we have permissions and ask for them if needed, all in one request: a request
        // made while another is pending is refused
        List<String> permissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }
        
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) !=  PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) !=  PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        }
        // Only permissions not yet held are requested, and nothing is requested if all are held.
        // For example, with only CAMERA missing on Android 13, the array is just CAMERA.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), MY_PERMISSIONS_RECORD_AUDIO);
        }
    }
    
    /**
     * All four constants equal 1, so they cannot be told apart by request code; the combined
     * request in start() uses MY_PERMISSIONS_RECORD_AUDIO.
     */
    private static final int MY_PERMISSIONS_RECORD_AUDIO = 1, MY_PERMISSIONS_CAMERA = 1, MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS = 1, MY_PERMISSIONS_READ_MEDIA = 1;
    
    /**
     * Holds at most one pending WebView file-chooser callback between onShowFileChooser and
     * onActivityResult.
     */
    private ValueCallback<Uri[]> fileUploadCallback = null;
    private static final int MY_FILE_PICKER_CODE = Constants.PICK_FILE_CODE;
    
    /**
     * Only the Bluetooth print request code is handled here; results for other codes are passed to
     * the superclass only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Result of the Bluetooth print permission request
        if (requestCode == WebInterface.REQ_BT_PRINT) {
            if(webinterface != null) {
                // An empty result array, which a cancelled request returns, counts as denied.
                // Otherwise any single denial makes the whole result false.
                boolean permissionsGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
                webinterface.onBtPrintPermissionResult(permissionsGranted);
            }
        }
    }
    
    public RTConfiguration _suite = null;
    
    /**
     * Needs _azureConfig to be non-null; it is read from preferences by initAzureConfig, which
     * start() runs just before.
     */
    public void loadSuite() {
        _suite = Helper.getSuiteFile(this, _azureConfig.suitename);
    }
    
    public List<RTApp> _apps = null;
    
    /**
     * Needs _suite from loadSuite; the list is stored for other parts of the app to read.
     */
    public void loadSuiteApps() {
        _apps = Helper.getSuiteApps(this, _suite);
    }
    
    /**
     * The empty-string default means "nothing stored", and in that case _azureConfig is left as it
     * was (null on first run). A stored value is parsed as JSON into AzureConfig with Gson.
     */
    public void initAzureConfig() {
        SharedPreferences regPrefs = getSharedPreferences(getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        String s = regPrefs.getString(getString(R.string.pref_key_azure_config), "");
        if(!s.equals("")) {
            Gson gson = new Gson();
            _azureConfig = gson.fromJson(s, AzureConfig.class);
        }
    }
    
    /**
     * The scanner is released before LoginActivity starts so the next screen can claim the
     * hardware; this activity is not finished.
     */
    public void navigateToUserLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        uninitScanner();
        startActivity(intent);
    }
    
    // Scanner setup
    public String _manufacturer = Build.MANUFACTURER;
    /**
     * Only one of the AMLBarcodeScanner or EMDK fields is used on a device, chosen by comparing
     * _manufacturer with fixed strings in initScanner and uninitScanner.
     */
    AMLBarcodeScanner _amlScanner = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;
    private EMDKManager _emdkManager = null;
    
    /**
     * Synchronized with uninitScanner so set-up and release from the background thread, lifecycle
     * callbacks and dialogs do not interleave. Each path returns at once if its scanner or manager
     * already exists, so repeated calls are harmless; other manufacturers get no hardware scanner.
     */
    public synchronized void initScanner() {
        if (_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            if(_amlScanner == null) {
                Log.d("DC Works", "DC Works initScanner");
                try {
                    // The scanner is created, keyboard wedge turned off so scans do not arrive as
                    // typed keys, listener attached, and only then opened, so no scan arrives
                    // before a listener exists.
                    _amlScanner = new AMLBarcodeScanner(this);
                    _amlScanner.disableKeyboardWedge();
                    _amlScanner.setOnScannedListener(new OnScannedListener() {
                        @Override
                        public void onScanned(final String barcodeData, final String barcodeType) {
                            Log.d("DC Works", "DC Works barcodeScanned");
                            // The page's barcodeScanned gets the raw data and a type name from
                            // getBarcodeTypeFromAMLAimId, which may be null or "Invalid AIM ID".
                            webview.evaluateJavascript("barcodeScanned(" + Helper.serializeObject(barcodeData) + ", " + Helper.serializeObject(getBarcodeTypeFromAMLAimId(barcodeType)) + ");", null);
                        }
                    });
                    _amlScanner.open();
                } catch (Exception ex) {
                    Log.d("DCWorks", "init AML Scanner failed");
                }
            }
        } else if (_manufacturer.equals("Zebra Technologies")) {
            // EMDKManager.getEMDKManager opens asynchronously; the manager and scanner fields are
            // set later in onOpened, not by the time this method returns.
            if(_emdkManager == null) {
                EMDKManager.getEMDKManager(MainActivity.this, new EMDKManager.EMDKListener() {
                    @Override
                    public void onOpened(EMDKManager emdkManager) {
                        _emdkManager = emdkManager;
                        barcodeManager = (BarcodeManager) _emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
                        // A scanner set up earlier is kept, so listeners are not attached twice.
                        if (scanner == null) {
                            // Supply the default scanner device to be used
                            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
                            if (scanner != null) {
                                scanner.addDataListener(new Scanner.DataListener() {
                                    @Override
                                    public void onData(ScanDataCollection scanDataCollection) {
                                        // Only successful results are handled. The loop keeps just
                                        // the last entry, so with several entries only the final
                                        // one is sent, and an empty list sends two empty strings.
                                        // One-element arrays let the values be read inside the
                                        // inner Runnable.
                                        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                                            final String[] dataStr = {""};
                                            final String[] labelTypeStr = {""};
                                            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                                            for (ScanDataCollection.ScanData data : scanData) {
                                                dataStr[0] = data.getData();
                                                labelTypeStr[0] = data.getLabelType().name();
                                            }
                                            // The listener runs off the UI thread, so the WebView
                                            // call is posted to the UI thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    webview.evaluateJavascript("barcodeScanned(" + Helper.serializeObject(dataStr[0]) + ", " + Helper.serializeObject(labelTypeStr[0]) + ");", null);
                                                }
                                            });
                                        }
                                    }
                                });
                                scanner.addStatusListener(new Scanner.StatusListener() {
                                    @Override
                                    public void onStatus(StatusData statusData) {
                                        // Each time the scanner goes idle, haptic feedback is
                                        // turned on where supported and read() is called again to
                                        // arm the next scan, so the hard trigger keeps working
                                        // after each read.
                                        if (statusData.getState() == StatusData.ScannerStates.IDLE) {
                                            try {
                                                Scanner scanner = MainActivity.this.scanner;
                                                ScannerConfig config = scanner.getConfig();
                                                if (config.isParamSupported("config.scanParams.decodeHapticFeedback")) {
                                                    config.scanParams.decodeHapticFeedback = true;
                                                }
                                                scanner.setConfig(config);
                                            } catch (ScannerException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                MainActivity.this.scanner.read();
                                            } catch (ScannerException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                // HARD means scans start from the physical trigger, not from
                                // software.
                                scanner.triggerType = Scanner.TriggerType.HARD;
                                try {
                                    // If enabling fails, the device is released and the field
                                    // cleared so nothing holds an unusable scanner; failures while
                                    // releasing are only printed.
                                    scanner.enable();
                                } catch (ScannerException e) {
                                    if (scanner != null) {
                                        try {
                                            scanner.release();
                                        } catch (Exception ex) {
                                            e.printStackTrace();
                                        }
                                        scanner = null;
                                    }
                                }
                            }
                        }
                    }
            
                    @Override
                    public void onClosed() {
                        // Releases and clears the manager when the EMDK closes it, so a later
                        // initScanner opens a new one.
                        if (_emdkManager != null) {
                            _emdkManager.release();
                            _emdkManager = null;
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Releasing the EMDK manager releases the features taken from it. The AMLBarcodeScanner path
     * closes and clears its scanner so initScanner can create a new one on resume.
     */
    public synchronized void uninitScanner() {
        if (_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            if (_amlScanner != null) {
                _amlScanner.close();
                _amlScanner = null;
            }
        } else if (_manufacturer.equals("Zebra Technologies")) {
            if (_emdkManager != null) {
                _emdkManager.release();
                _emdkManager = null;
            }
        }
    }
    
    WebView webview;
    WebInterface webinterface;
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webview != null) {
            // Asks the page to stop its cameras before teardown; any exception from the call is
            // ignored so the cleanup below still runs.
            try {
                webview.evaluateJavascript("stopCameras();", null);
            } catch(Exception ex) {}
        }
        // After the scanner, both receivers are unregistered so no broadcast reaches a destroyed
        // activity; the connectivity field is nulled so a second unregister cannot happen.
        uninitScanner();
        if(broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        if (_connectivityReceiver != null) {
            unregisterReceiver(_connectivityReceiver);
            _connectivityReceiver = null;
        }
    }
    
    /**
     * System bars can reappear when dialogs or other windows take focus, so they are hidden again
     * whenever focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only the AMLBarcodeScanner path is opened on resume and closed in onPause; the EMDK path
        // stays open until release in onDestroy, a restart or the login screen.
        if (_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            initScanner();
        }
        // reapply when activity resumes
        applyImmersiveMode();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            uninitScanner();
        }
    }
    
    /**
     * Starts the ZXing scan activity; the result comes back in onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    public void captureBarcode(String reqCode) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(true);
        // A null request code becomes the empty string, so lastImageId is never null after a
        // barcode request.
        if(reqCode == null) reqCode = "";
        integrator.addExtra("parameter", reqCode);
        lastImageId = reqCode;
        integrator.setPrompt("Scan a barcode");
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }
    
    /**
     * Shows no picker; it posts colorPickerFinished with the parameter and the color as a
     * six-digit hex string. The mask drops the alpha byte: 0xFF336699 becomes 0x336699 and so
     * "#336699", and -1 gives "#FFFFFF".
     */
    public void openColorPicker(final String parameter, int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("colorPickerFinished(" + Helper.serializeObject(parameter) + "," + Helper.serializeObject(String.format("#%06X", (0xFFFFFF & color))) + ");", null);
            }
        });
    }
    
    /**
     * Posts focusOnField to the UI thread so it can be called from the bridge thread; the id is
     * passed through Helper.serializeObject before it is placed in the script.
     */
    public void focusField(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("focusOnField(" + Helper.serializeObject(id) + ");", null);
            }
        });
    }
    
    /**
     * Posts setDropdownFieldValue with the field id and value on the UI thread, both passed
     * through Helper.serializeObject.
     */
    public void sendDropdownResponse(final String fieldId, final String fieldValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("setDropdownFieldValue(" + Helper.serializeObject(fieldId) + "," + Helper.serializeObject(fieldValue) + ");", null);
            }
        });
    }
    
    /**
     * Creates an empty PNG file under the public Pictures/dcworks folder and asks a camera app to
     * write the photo there. The result is handled in onActivityResult under
     * MY_CAMERA_PICKER_REQUEST_CODE.
     */
    public void takePhoto(String parameter) {
        String imgPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/dcworks/";
        File folder = new File(imgPath);
        // The result of mkdirs is not checked; if the folder cannot be made, createNewFile below
        // throws, and the toast and return handle it.
        folder.mkdirs();
        
        String imageFileLocation = imgPath + UUID.randomUUID().toString() + ".png";
        
        File file = new File(imageFileLocation);
        try {
            // The file must exist before FileProvider.getUriForFile maps it to a content URI.
            file.createNewFile();
        } catch (IOException e) {
            Toast.makeText(this, "Failed to create the image file! " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The authority string must match a FileProvider declared in the manifest with a path
        // covering this folder, or getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(this, "com.nordevan.dcworks", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        intent.putExtra("parameter", parameter);
        intent.putExtra("file", imageFileLocation);
        // The grant flags let the camera app write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Stored because the camera result does not return them; a second takePhoto before the
        // first returns overwrites both.
        lastImageId = parameter;
        lastFile = imageFileLocation;
        startActivityForResult(intent, MY_CAMERA_PICKER_REQUEST_CODE);
    }
    
    private static final int MY_CAMERA_PICKER_REQUEST_CODE = Constants.TAKE_PHOTO_CODE;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The file-picker branch answers the callback once, clears it and returns, so the later
        // branches never see this code.
        if (requestCode == MY_FILE_PICKER_CODE) {
            if (fileUploadCallback != null) {
                Uri[] results = null;

                // Cancelled or empty results send null, which the WebView treats as no file
                // chosen.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    results = WebChromeClient.FileChooserParams
                            .parseResult(resultCode, data);
                }

                fileUploadCallback.onReceiveValue(results);
                fileUploadCallback = null;
            }
            return;
        }

        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(result != null) {
                // Null contents means the scan was cancelled; only a toast is shown and the page
                // is not told.
                if(result.getContents() == null) {
                    Toast.makeText(getBaseContext(), "Cancelled Image Scan!", Toast.LENGTH_SHORT).show();
                } else {
                    String format = result.getFormatName();
                    String contents = result.getContents();
                    // cameraBarcodeScanned gets the request id saved in captureBarcode, the
                    // contents and a readable format name. String.valueOf turns a null id into the
                    // text "null".
                    webview.evaluateJavascript("cameraBarcodeScanned(" + Helper.serializeObject(String.valueOf(lastImageId)) + "," + Helper.serializeObject(contents) + ", " + Helper.serializeObject(getZxingFriendlyBarcodeName(format)) + ");", null);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == MY_CAMERA_PICKER_REQUEST_CODE) {
            // Only RESULT_OK is handled; a cancelled capture sends nothing to the page and leaves
            // the empty file created in takePhoto.
            if (resultCode == RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);
                try {
                    if (lastFile != null) {
                        MediaScannerConnection.scanFile(this, new String[]{lastFile}, new String[]{"image/png"}, null);
                        webview.evaluateJavascript("capturedCameraImage(" + Helper.serializeObject(String.valueOf(lastImageId)) + "," + Helper.serializeObject("file://" + lastFile) + ");", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Only the first three characters (bracket, symbology letter, modifier) are used, so "]Q1abc"
     * gives "QR Code (FNC1 First)". Null, fewer than three characters or no leading bracket give
     * "Invalid AIM ID"; a well-formed but unlisted code such as "]A9" reaches the default and
     * returns null.
     */
    public String getBarcodeTypeFromAMLAimId(String aimId) {
        // Validate input
        if (aimId == null || aimId.length() < 3 || !aimId.startsWith("]")) {
            return "Invalid AIM ID";
        }
        
        // Extract first three characters
        String aimCode = aimId.substring(0, 3);
        
        // Map to a descriptive string
        switch (aimCode) {
            // Case-sensitive match: "]d0" and "]D0" map to different names.
            case "]A0":
                return "Code 39";
            case "]A1":
                return "Code 39 (Check Digit Verified)";
            case "]A3":
                return "Code 39 (Check Digit Verified and Stripped)";
            case "]A4":
                return "Code 39 (Full ASCII Conversion)";
            case "]A5":
                return "Code 39 (Full ASCII, Check Digit Verified)";
            case "]A7":
                return "Code 39 (Full ASCII, Check Digit Verified and Stripped)";
            case "]B0":
                return "Telepen";
            case "]C0":
                return "Code 128";
            case "]C1":
                return "GS1-128 (FNC1 in First Position)";
            case "]C2":
                return "Code 128 (FNC1 in Second Position)";
            case "]C4":
                return "ISBT 128 (Concatenated)";
            case "]D0":
                return "Code One";
            case "]E0":
                return "UPC/EAN (UPC-A / UPC-E / EAN-13)";
            case "]E1":
                return "UPC/EAN (2-Digit Supplement)";
            case "]E2":
                return "UPC/EAN (5-Digit Supplement)";
            case "]E3":
                return "UPC/EAN (Combined with Supplement)";
            case "]E4":
                return "EAN-8";
            case "]E6":
                return "UPC-E";
            case "]F0":
                return "Codabar";
            case "]F1":
            case "]F2":
                return "Codabar (Check Digit Verified)";
            case "]F3":
            case "]F4":
                return "Codabar (Check Digit Verified and Stripped)";
            case "]G0":
                return "Code 93";
            case "]H0":
                return "Code 11 (Single Check Digit)";
            case "]H1":
                return "Code 11 (Two Check Digits)";
            case "]H3":
                return "Code 11 (Check Digits Validated, Not Transmitted)";
            case "]I0":
                return "Interleaved 2 of 5";
            case "]I1":
                return "Interleaved 2 of 5 (Check Digit Verified)";
            case "]I3":
                return "Interleaved 2 of 5 (Check Digit Verified and Stripped)";
            case "]K0":
                return "Code 16K";
            case "]L0":
                return "PDF417 / MicroPDF417 (Standard Protocol)";
            case "]L1":
                return "PDF417 (ECI Protocol)";
            case "]L2":
                return "PDF417 (Basic Channel Mode)";
            case "]M0":
                return "MSI Plessey";
            case "]M1":
                return "MSI Plessey (Mod 10 Check Digit)";
            case "]N0":
                return "Anker Code";
            case "]O0":
                return "Codablock";
            case "]P0":
                return "UK Plessey";
            case "]Q0":
                return "QR Code / Micro QR Code";
            case "]Q1":
                return "QR Code (FNC1 First)";
            case "]Q2":
                return "QR Code (ECI Implemented)";
            case "]Q3":
                return "GS1 QR Code (FNC1 First, ECI)";
            case "]Q4":
                return "QR Code (FNC1 Second)";
            case "]Q5":
                return "QR Code (FNC1 First, ECI)";
            case "]Q6":
                return "QR Code (FNC1 Second, ECI)";
            case "]R0":
                return "Straight 2 of 5 (Industrial, Two-Bar Start/Stop)";
            case "]S0":
                return "Discrete 2 of 5 / Industrial 2 of 5 / Standard 2 of 5 (IATA)";
            case "]T0":
                return "Code 49";
            case "]U0":
                return "MaxiCode";
            case "]U2":
                return "MaxiCode (Mode 2/3)";
            case "]X0":
                return "Matrix 2 of 5 / ISBN/ISSN / Composite / DotCode / Other Barcode";
            case "]X2":
                return "Matrix 2 of 5 (Check Digit Verified)";
            case "]X3":
                return "Matrix 2 of 5 (Check Digit Verified and Stripped)";
            case "]Z0":
                return "Non-Barcode Data";
            case "]d0":
                return "Data Matrix (ECC 000-140)";
            case "]d1":
                return "Data Matrix (ECC 200)";
            case "]d2":
                return "GS1 Data Matrix (ECC 200, FNC1 First/Fifth)";
            case "]d3":
                return "Data Matrix (ECC 200, FNC1 Second/Sixth)";
            case "]d4":
                return "Data Matrix (ECC 200, ECI Implemented)";
            case "]d5":
                return "GS1 Data Matrix (ECC 200, FNC1 First/Fifth, ECI)";
            case "]d6":
                return "Data Matrix (ECC 200, FNC1 Second/Sixth, ECI)";
            case "]e0":
                return "GS1 DataBar";
            case "]g0":
                return "Grid Matrix";
            case "]h0":
                return "Han Xin Code";
            case "]z0":
                return "Aztec Code";
            case "]z3":
                return "Aztec Code (FNC1)";
            // Null, not "Invalid AIM ID", for unlisted codes, so the page gets null as the type.
            default:
                return null;
        }
    }
    
    /**
     * Null or empty input gives "Unknown"; listed ZXing format names get a readable form.
     */
    public String getZxingFriendlyBarcodeName(String barcodeFormat) {
        if(Helper.stringIsNullOrEmpty(barcodeFormat)) {
            return "Unknown";
        } else {
            switch(barcodeFormat) {
                case "PDF_417":
                    return "PDF417";
                case "UPC_E":
                    return "UPC-E";
                case "UPC_A":
                    return "UPC-A";
                case "EAN_8":
                    return "EAN-8";
                case "EAN_13":
                    return "EAN-13";
                case "RSS_14":
                    return "RSS 14";
                case "RSS_EXPANDED":
                    return "RSS EXPANDED";
                case "UPC_EAN_EXTENSION":
                    return "UPC-EAN Extension";
                case "CODE_39":
                    return "Code 39";
                case "CODE_93":
                    return "Code 93";
                case "CODE_128":
                    return "Code 128";
                case "ITF":
                    return "ITF";
                case "CODABAR":
                    return "Codabar";
                case "QR_CODE":
                    return "QR Code";
                case "DATA_MATRIX":
                    return "Data Matrix";
                case "MAXICODE":
                    return "MaxiCode";
                case "AZTEC":
                    return "Aztec";
                default:
                    // Unlisted names just have underscores turned into spaces, so a name such as
                    // A_B becomes "A B".
                    return barcodeFormat.toString().replace("_", " ");
            }
        }
    }
    
    /**
     * For content URIs the extension comes from the resolver's MIME type; for others it is taken
     * from the path. Either lookup can return null when no mapping exists.
     */
    public static String getFileExtension(Context context, Uri uri){
        String extension;

        //Check uri scheme
        if(uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)){
            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        }else {
            //If scheme is a File
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());

        }

        return extension;
    }
    
    /**
     * PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts line
     * breaks into the encoded text.
     */
    private String encodeImage(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
    
}
