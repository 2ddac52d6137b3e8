/*
 * Runs device enrollment: an enrollment code arrives from a hardware scanner, a camera scan, typed
 * text or a file, and is decrypted into an EnrollmentBarcode that drives a background job. That
 * job claims a license, records the device, downloads suite content and config, then opens
 * MainActivity. The hardware scanner is chosen by matching Build.MANUFACTURER. The
 * AMLBarcodeScanner path is opened in onCreate and onResume and closed in onPause. The EMDK path
 * is acquired asynchronously once and released in uninitScanner. _enrollState is shared by the
 * back handler, the UI thread and the enrollment worker thread.
 */
package com.nordevan.dcworks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.nordevan.amlscanner.AMLBarcodeScanner;
import com.nordevan.amlscanner.OnScannedListener;
import com.nordevan.amlscanner.settings.ScannerSettings;
import com.nordevan.dcworks.enrollment.EnrollmentValues;
import com.nordevan.dcworks.helpers.AESDecoder;
import com.nordevan.dcworks.helpers.AzureDBHelper;
import com.nordevan.dcworks.helpers.AzureStorageHelper;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.SQLiteHelper;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.AzureMonitorFile;
import com.nordevan.dcworks.models.Device;
import com.nordevan.dcworks.models.EnrollmentBarcode;
import com.nordevan.dcworks.models.Enums;
import com.nordevan.dcworks.models.License;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EnrollmentActivity extends AppCompatActivity {

    /**
     * Non-null means an AML scanner is open; initScanner returns early while it is set, and
     * uninitScanner closes it and clears it.
     */
    AMLBarcodeScanner _amlScanner = null;
    /**
     * Created in onCreate and used by the worker thread for offline tables; closed and set to null
     * only at the end of a successful enrollment.
     */
    public SQLiteHelper _sqLiteHelper;
    public Button _enrollBtn;
    public EditText _enrollTv;
    /**
     * _enrollLayout holds the code entry controls and _enrollStatusLayout the progress display;
     * enrollment hides the first and shows the second, and failure swaps them back.
     */
    public LinearLayout _enrollLayout, _enrollStatusLayout;
    public ProgressBar _enrollStatusProg;
    public TextView _enrollStatusTv;

    public ScannerSettings _backupSettings;
    /**
     * Set once in onCreate; captureBarcode shows an alert instead of scanning when it is false.
     */
    public boolean _hasCamera;
    TextView _versNum;

    /**
     * Compared by exact string equality to pick a scanner branch; any other value leaves no
     * hardware scanner, while camera scans and typed codes still work.
     */
    public String _manufacturer;


    /**
     * Both are filled in the EMDK onOpened callback; the null check on scanner there keeps
     * listeners from being added twice to one scanner.
     */
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;

    /**
     * Non-null while an EMDK session is held; initScanner only requests a new one when it is null,
     * and uninitScanner releases it.
     */
    private EMDKManager _emdkManager = null;

    private WindowInsetsControllerCompat _windowInsetsController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DCWorks", "DCWorksLife onCreate EnrollmentActivity");
        setContentView(R.layout.activity_enrollment);

        // Must be assigned before applyImmersiveMode runs, otherwise that method only logs an
        // error.
        _windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        applyImmersiveMode();



        // Each insets dispatch while the soft keyboard is hidden schedules immersive mode and
        // refocus 100 ms later on the main thread; insets are returned unchanged so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            if (!insets.isVisible(WindowInsetsCompat.Type.ime())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    applyImmersiveMode();
                    v.requestFocus();
                }, 100);
            }
            return insets;
        });

        // The callback is enabled, so the default back action never runs: back only releases the
        // scanner and opens AboutActivity in SCANCODE, and does nothing while enrolling.
        final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (_enrollState == Enums.EnrollmentState.SCANCODE) {
                    uninitScanner();
                    startActivity(new Intent(EnrollmentActivity.this, AboutActivity.class));
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        _sqLiteHelper = new SQLiteHelper(this);

        _versNum = findViewById(R.id.text_view_version_number);
        _versNum.setText(BuildConfig.VERSION_NAME);

        _enrollStatusLayout = findViewById(R.id.enroll_status_layout);
        _enrollStatusProg = findViewById(R.id.enroll_status_prog);
        _enrollStatusTv = findViewById(R.id.enroll_status_tv);

        _enrollLayout = findViewById(R.id.enroll_linear_layout);
        _enrollBtn = findViewById(R.id.enroll_btn);

        _enrollTv = findViewById(R.id.enrollment_code_tv);
        // Focus starts on the code field, which is where every scan path writes its result.
        _enrollTv.requestFocus();




        _hasCamera = Helper.hasCamera(this);

        _manufacturer = Build.MANUFACTURER;

        // Runs every scanner branch once here; onResume reinitializes only the AML scanner.
        initScanner();


        // Registered as not exported and unregistered in onDestroy.
        registerReceiver(_workManagerReceiver, new IntentFilter("WORK_MANAGER_ENROLLED_DCWORKS"), Context.RECEIVER_NOT_EXPORTED);
        // Stopped before starting, so the file listener is restarted each time onCreate runs.
        EnrollmentValues.stopEnrollmentFileListener(this);
        EnrollmentValues.startEnrollmentFileListener(this);

    }

    /**
     * On the matching action, releases the scanner and opens MainActivity; this activity is not
     * finished here.
     */
    private BroadcastReceiver _workManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("WORK_MANAGER_ENROLLED_DCWORKS")) {
                uninitScanner();
                startActivity(new Intent(EnrollmentActivity.this, MainActivity.class));
            }
        }
    };


    /**
     * Only logs; the new intent is not stored with setIntent, so getIntent still returns the first
     * one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("DCWorks", "DCWorksLife onNewIntent EnrollmentActivity");
        super.onNewIntent(intent);
    }

    /**
     * Hides status and navigation bars; a swipe shows them briefly, and they hide again by
     * themselves.
     */
    private void applyImmersiveMode() {
        if (_windowInsetsController != null) {
            _windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            _windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            Log.d("DCWorks", "Applied immersive mode");
        } else {
            Log.e("DCWorks", "WindowInsetsController is null");
        }
    }

    /**
     * Drops bytes 0 to 31 and 127 from the string's default-charset bytes, then decodes the rest
     * as UTF-8. Example: "[>a\r<]" gives bytes 91,62,97,13,60,93; 13 is dropped, newSize becomes
     * 5, result "[>a<]". Any exception returns the input unchanged.
     */
    private String handleUnprintableChars(String dataStr) {
        try
        {
            List<Byte> bytesList = new ArrayList<>();

            // Bytes above 127 are negative in Java, so bytes of multibyte characters never match a
            // case and are kept.
            byte bytesData[] = dataStr.getBytes();
            // Starts at the full length and loses one per dropped byte, so it ends equal to
            // bytesList.size().
            int newSize = bytesData.length;
            for (byte b : bytesData) {
                switch (b) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 127:
                        //control characters are dropped, so the new array shrinks by one
                        newSize--;
                        break;
                    default:
                        bytesList.add(b);
                        break;
                }
            }

            byte[] bytes = new byte[newSize];

            for (int x = 0; x < bytesList.size(); x++) {
                bytes[x] = bytesList.get(x);
            }

            return new String(bytes, 0, newSize, "UTF-8");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return dataStr;
    }

    public void initScanner() {

        if (_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {

            try {
                // onCreate and onResume both get here; the scanner already open is kept
                if (_amlScanner != null) return;
                _amlScanner = new AMLBarcodeScanner(this);
                _amlScanner.disableKeyboardWedge();
                _amlScanner.setOnScannedListener(new OnScannedListener() {
                    @Override
                    public void onScanned(final String dataStr, String codeType) {

                        // Parsing and the text update are both posted to the UI thread, since
                        // _enrollTv may only be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String finalDataStr = handleUnprintableChars(dataStr);

                                //check the barcode string for the [> and <] characters, if its missing one or the other, then leave this method now
                                int index1 = finalDataStr.indexOf("[>");
                                // Searching from index1 means a "<]" that appears only before "[>"
                                // does not count; when index1 is -1 the search starts at 0, but
                                // the check below still returns.
                                int index2 = finalDataStr.indexOf("<]", index1);
                                if(index1 == -1 || index2 == -1){
                                    return;
                                }

                                // This keeps the first "[>" through the first "<]" after it,
                                // markers included. Example: "xx[>abc<]yy" becomes "[>abc<]".
                                finalDataStr = finalDataStr.substring(index1, index2 + 2);
                                _enrollTv.setText(finalDataStr);
                            }
                        });
                    }
                });

                _amlScanner.open();

            } catch (Exception e) {
                // Any exception from creating or opening the AML scanner is rethrown unchecked out
                // of onCreate or onResume.
                throw new RuntimeException(e);
            }

        } else if (_manufacturer.equals("Zebra Technologies")) {

            // The EMDKManager object will be created and returned in the callback.
            if (_emdkManager == null) {
                // The manager arrives asynchronously; barcodeManager, scanner and _emdkManager are
                // set only inside onOpened.
                EMDKManager.getEMDKManager(EnrollmentActivity.this, new EMDKManager.EMDKListener() {

                    //Callback for the EMDK, we get it here once EMDKManager is ready to use
                    @Override
                    public void onOpened(EMDKManager emdkManager) {

                        _emdkManager = emdkManager;
                        // Get the barcode manager object
                        barcodeManager = (BarcodeManager) _emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

                        if (scanner == null) {

                            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
                            if (scanner != null) {
                                scanner.addDataListener(new Scanner.DataListener() {
                                    @Override
                                    public void onData(ScanDataCollection scanDataCollection) {
                                        // Only SUCCESS collections are used. The loop keeps the
                                        // last ScanData, so with several decoded items only the
                                        // last counts. An empty list leaves "", which fails the
                                        // marker check and is ignored.
                                        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                                            String barcode = "";
                                            ArrayList<ScanDataCollection.ScanData> scanDataList = scanDataCollection.getScanData();
                                            for (ScanDataCollection.ScanData data : scanDataList) {
                                                barcode = data.getData();
                                            }
                                            String dataStr = handleUnprintableChars(barcode);

                                            //check the barcode string for the [> and <] characters, if its missing one or the other, then leave this method now
                                            int index1 = dataStr.indexOf("[>");
                                            int index2 = dataStr.indexOf("<]", index1);
                                            // Same marker trimming as the AML path, but here the
                                            // substring is taken on the listener's thread and only
                                            // setText is posted to the UI thread.
                                            if(index1 != -1 && index2 != -1) {

                                                final String finalDataStr = dataStr.substring(index1, index2 + 2);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        _enrollTv.setText(finalDataStr);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                                scanner.addStatusListener(new Scanner.StatusListener() {
                                    @Override
                                    public void onStatus(StatusData statusData) {
                                        // read() is issued every time the scanner reports IDLE, so
                                        // after enable and after each finished scan a new read is
                                        // pending. Haptic feedback is turned on first where
                                        // supported. Failures are only printed.
                                        if (statusData.getState() == StatusData.ScannerStates.IDLE) {
                                            try {
                                                ScannerConfig config = scanner.getConfig();
                                                if (config.isParamSupported("config.scanParams.decodeHapticFeedback")) {
                                                    config.scanParams.decodeHapticFeedback = true;
                                                }
                                                scanner.setConfig(config);
                                            } catch (ScannerException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                scanner.read();
                                            } catch (ScannerException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                });

                                // Reads start from the physical trigger rather than from software.
                                scanner.triggerType = Scanner.TriggerType.HARD;

                                try {
                                    // Enable the scanner
                                    scanner.enable();

                                } catch (ScannerException e) {
                                    // If enable fails, the scanner is released and cleared,
                                    // leaving the EMDK path without a scanner.
                                    if (scanner != null) {
                                        try {
                                            scanner.release();
                                        } catch (Exception e1) {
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
                        // When EMDK closes the session, the manager is released and the field
                        // cleared.
                        uninitScanner();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the scanner before the receiver is unregistered, for every manufacturer branch.
        uninitScanner();

        if(_workManagerReceiver != null){
            unregisterReceiver(_workManagerReceiver);
        }
    }

    /**
     * The AML scanner is closed and cleared. For EMDK only the manager is released and cleared;
     * barcodeManager and scanner keep their values.
     */
    public void uninitScanner() {
        if (_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            if (_amlScanner != null) {
                _amlScanner.close();
                _amlScanner = null;
            }
        } else if (_manufacturer.equals("Zebra Technologies")) {
            if (_emdkManager != null) {
                // Clean up the objects created by EMDK manager
                _emdkManager.release();
                _emdkManager = null;
            }
        }
    }

    /**
     * Runs on every onResume. A file in the app's external files directory that passes
     * isValidEnrollmentFile is stripped of markers, decrypted and parsed. It is deleted before the
     * fields are checked, then enrollment starts. Files that fail validation stay in place. All
     * errors are only printed.
     */
    public void checkIfEnrollmentFileExists() {
        try{
            File enrollmentFile = new File(getExternalFilesDir(null), EnrollmentValues.ENROLLMENT_FILE_NAME);
            if(enrollmentFile.exists()){

                try{
                    String enrollmentString = Helper.readFileToString(enrollmentFile);
                    if(EnrollmentValues.isValidEnrollmentFile(enrollmentString)){
                        // Removes every occurrence of both markers, not just the outer pair.
                        enrollmentString = enrollmentString.replace("[>", "").replace("<]", "");

                        EnrollmentBarcode enrollmentBarcode;
                        try {
                            String decryptEnrollment = new AESDecoder().decodeAndDecrypt(enrollmentString);
                            enrollmentBarcode = new Gson().fromJson(decryptEnrollment, EnrollmentBarcode.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            enrollmentBarcode = null;
                        }

                        //delete the file so it cant be read multiple times
                        enrollmentFile.delete();

                        // The same three fields enrollClicked requires
                        if (enrollmentBarcode == null || enrollmentBarcode.SuiteName == null || enrollmentBarcode.DBName == null || enrollmentBarcode.DBKey == null) {
                            showAlert("Invalid", "Invalid enrollment barcode!");
                            return;
                        }
                        // Called from onResume on the UI thread, which startEnrollmentProcess
                        // needs because it changes views before starting its worker.
                        startEnrollmentProcess(this, enrollmentBarcode);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Only the AML scanner is reopened here, matching onPause; the EMDK session from onCreate
        // is kept across pauses.
        if(_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            initScanner();
        }


        applyImmersiveMode();
        // Runs after immersive mode so an enrollment file dropped while paused is picked up on
        // return.
        checkIfEnrollmentFileExists();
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

        // The AML scanner is released whenever the activity leaves the foreground.
        if(_manufacturer.equals("AML") || _manufacturer.equals("American Microsystems LTD.")) {
            uninitScanner();
        }

    }


    /**
     * Starts a ZXing camera scan with beep and locked orientation; the result comes back through
     * onActivityResult.
     */
    public void captureBarcode(View v) {
        if (_hasCamera) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setBeepEnabled(true);
            integrator.setPrompt("Scan a barcode");

            //lock the screen orientation while scanning
            integrator.setOrientationLocked(true);

            integrator.initiateScan();

        } else {
            showAlert("No Camera", "This device does not have a camera!");
        }
    }

    public void showAlert(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Returns null for results that did not come from IntentIntegrator; those go to the else
        // branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled, so the field is left unchanged.
            if (result.getContents() == null) {
                Toast.makeText(
                        getBaseContext(),
                        "Cancelled Image Scan!",
                        Toast.LENGTH_SHORT).show();
            } else {
                String barcode = result.getContents();
                // The raw contents are written without control-character stripping or marker
                // trimming; enrollClicked checks them later.
                _enrollTv.setText(barcode);
            }


        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Needs both markers anywhere in the text, then removes every occurrence of them. Example:
     * "ab[>XYZ<]" becomes "abXYZ", which is decrypted and parsed. A blank field, missing markers,
     * a decrypt or parse failure, or a missing field all show the same alert.
     */
    public void enrollClicked(View v) {
        String enrollCode = _enrollTv.getText().toString();

        if (enrollCode.equals("")) {
            showAlert("Invalid", "Invalid enrollment barcode!");
            return;
        }

        int idx1 = enrollCode.indexOf("[>");
        // Searched from the start, unlike the scanner paths, so "<]" may come before "[>" and
        // still pass.
        int idx2 = enrollCode.indexOf("<]");


        if (idx1 == -1 || idx2 == -1) {
            showAlert("Invalid", "Invalid enrollment barcode!");
            return;
        } else {
            enrollCode = enrollCode.replace("[>", "");
            enrollCode = enrollCode.replace("<]", "");

            EnrollmentBarcode enrollmentBarcode;
            try {
                String decryptEnrollment = new AESDecoder().decodeAndDecrypt(enrollCode);
                enrollmentBarcode = new Gson().fromJson(decryptEnrollment, EnrollmentBarcode.class);
            } catch (Exception e) {
                e.printStackTrace();
                enrollmentBarcode = null;
            }

            // SuiteName, DBName and DBKey must all be present; a decrypt or parse failure also
            // ends here as null.
            if (enrollmentBarcode == null || (enrollmentBarcode != null && (enrollmentBarcode.SuiteName == null || enrollmentBarcode.DBName == null || enrollmentBarcode.DBKey == null))) {
                showAlert("Invalid", "Invalid enrollment barcode!");
                return;
            }

            //do the enrollment now
            startEnrollmentProcess(this, enrollmentBarcode);
        }
    }

    /**
     * Safe to call from the worker thread because both view updates are posted to the UI thread;
     * prog is used as given.
     */
    public void setEnrollmentProgress(int prog, String text) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _enrollStatusProg.setProgress(prog);
                _enrollStatusTv.setText(text);
            }
        });
    }

    /**
     * SCANCODE until a code is accepted, ENROLLING during the job, then ENROLLED on success. On
     * failure it is FAILED on the worker thread, then back to SCANCODE once the UI resets.
     */
    public Enums.EnrollmentState _enrollState = Enums.EnrollmentState.SCANCODE;

    /**
     * Must be called on the UI thread because it hides the entry views directly before starting
     * the worker. Each stage checks its result and throws on null or empty results. Any exception
     * lands in the catch, which restores the entry UI and shows the message.
     */
    public void startEnrollmentProcess(final Context context, final EnrollmentBarcode enrollmentBarcode) {

        _enrollState = Enums.EnrollmentState.ENROLLING;

        _enrollLayout.setVisibility(View.GONE);
        _enrollTv.setVisibility(View.GONE);

        setEnrollmentProgress(0, "0% Searching for available license...");
        _enrollStatusLayout.setVisibility(View.VISIBLE);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {

                    // The serial number is the key used to find an existing license, the device id
                    // and the fallback display name.
                    String serialNum = Helper.getDeviceSerialNumber(context, _manufacturer);


                    // Called before each network stage; anything it throws is handled by the catch
                    // below.
                    Helper.assertNetwork(context);
                    List<License> licenses = CosmosDBHelper.getAllLicenses(enrollmentBarcode.DBName, enrollmentBarcode.DBKey, "Licenses");
                    if (licenses == null)
                        throw new Exception("Error retrieving licenses from database!");

                    if (licenses.size() == 0)
                        throw new Exception("No licenses in the database!");

                    // A license already tied to this serial is used first; a free one is requested
                    // only when none is found.
                    License license = CosmosDBHelper.deviceAlreadyLicensed(licenses, serialNum);
                    if (license == null) {
                        license = CosmosDBHelper.getAvailableLicense(licenses);
                    }

                    if (license == null)
                        throw new Exception("No licenses are available for use!");

                    setEnrollmentProgress(10, "10% Assigning license to device " + serialNum + "...");
                    Helper.assertNetwork(context);
                    license = CosmosDBHelper.assignLicenseToDevice(enrollmentBarcode.DBName, enrollmentBarcode.DBKey, license, serialNum);
                    if (license == null)
                        throw new Exception("Error assigning license to device!");

                    //update the license in preferences!
                    CosmosDBHelper.updateDCWorksLicensePref(context, license);


                    setEnrollmentProgress(20, "20% Getting enrollment info...");
                    Helper.assertNetwork(context);
                    AzureConfig azureConfig = CosmosDBHelper.getAzureConfig(enrollmentBarcode.DBName, enrollmentBarcode.DBKey);
                    if (azureConfig == null)
                        throw new Exception("Error getting Azure enrollment info!");

                    // Saved here with registration data, then saved again at the end once monitor
                    // files and tables are filled in.
                    azureConfig.registered = true;
                    azureConfig.serialnumber = serialNum;
                    azureConfig.suitename = enrollmentBarcode.SuiteName;
                    CosmosDBHelper.updateAzureConfigPref(context, azureConfig);

                    setEnrollmentProgress(30, "30% Saving enrollment info...");
                    Helper.assertNetwork(context);
                    Device device = new Device();
                    // Falls back to the serial number when the global device name is null or
                    // empty.
                    device.DisplayName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
                    if(Helper.stringIsNullOrEmpty(device.DisplayName))
                        device.DisplayName = serialNum;
                    device.id = serialNum;
                    device.AssignedLicense = license;
                    device.AssignedSuite = enrollmentBarcode.SuiteName;
                    device.Model = Build.MODEL;
                    device.Manufacturer = _manufacturer;
                    device.Status = "Enrolled";
                    // The returned device replaces the local one, and its AssignedSuite selects
                    // the suite to download.
                    device = CosmosDBHelper.createDCWorksDevice(enrollmentBarcode.DBName, enrollmentBarcode.DBKey, device);
                    if (device == null)
                        throw new Exception("Error adding device to database!");


                    setEnrollmentProgress(50, "50% Downloading DC Works suite...");
                    Helper.assertNetwork(context);
                    // All suite directories are created before any download writes into them.
                    Helper.createAppDirectory(Constants.SUITE_DIRECTORY, context);
                    Helper.createAppDirectory(Constants.APPS_JSON_DIRECTORY, context);
                    Helper.createAppDirectory(Constants.SUITE_IMAGES_DIRECTORY, context);
                    Helper.createAppDirectory(Constants.SUITE_AUDIO_DIRECTORY, context);
                    Helper.createAppDirectory(Constants.SUITE_VIDEOS_DIRECTORY, context);

                    //download and save the suite json file and return its configuration
                    RTConfiguration azureRuntime = AzureStorageHelper.downloadSuiteJsonFile(context, azureConfig.storagename, azureConfig.storagekey, device.AssignedSuite);

                    if (azureRuntime == null)
                        throw new Exception("Error downloading the suite!");

                    //suite images to monitor, only downloaded for non SPA suites
                    List<AzureMonitorFile> suiteImages = new ArrayList<AzureMonitorFile>();
                    if (!azureRuntime.SPA) {
                        suiteImages = AzureStorageHelper.downloadSuiteImages(context, azureConfig.storagename, azureConfig.storagekey, azureRuntime);
                    }

                    setEnrollmentProgress(70, "70% Downloading suite apps...");
                    Helper.assertNetwork(context);
                    List<RTApp> allApps = AzureStorageHelper.downloadSuiteAppletsJson(context, azureConfig.storagename, azureConfig.storagekey, azureRuntime);

                    //download the media files of the applets
                    //and collect them as monitor files
                    List<AzureMonitorFile> appletFileURLs = AzureStorageHelper.downloadAppletsMedia(context, azureConfig.storagename, azureConfig.storagekey, allApps);

                    // Checked only after applet media downloads; an empty app list fails the
                    // enrollment.
                    if (allApps.size() == 0)
                        throw new Exception("Error downloading suite files!");

                    setEnrollmentProgress(80, "80% Downloading database tables...");
                    Helper.assertNetwork(context);

                    // The runtime's monitor files come first, then applet media, then suite
                    // images, which stay empty for SPA suites.
                    azureConfig.monitorfiles = AzureStorageHelper.getMonitorFiles(context, azureRuntime);
                    azureConfig.monitorfiles.addAll(appletFileURLs);
                    azureConfig.monitorfiles.addAll(suiteImages);

                    azureConfig.OfflineSupport = azureRuntime.OfflineSupport;
                    // With offline support, tables are downloaded into the local SQLite helper and
                    // the transactions table is created; otherwise the saved table list is empty.
                    if(azureRuntime.OfflineSupport) {
                        azureConfig.tables = AzureDBHelper.downloadDatabaseTables(context, azureRuntime, allApps, azureConfig.apifunctionname, azureConfig.apifunctionkey, _sqLiteHelper);

                        //also create the dcworks transactions table at this point
                        _sqLiteHelper.createStoredTransactionsTable();


                    }else{
                        azureConfig.tables = new ArrayList<>();
                    }

                    // Overwrites the earlier saved config with the completed one.
                    CosmosDBHelper.updateAzureConfigPref(context, azureConfig);

                    setEnrollmentProgress(100, "100% Device enrolled successfully!");

                    // Nothing in this class uses the helper after a successful enrollment, so it
                    // is closed here.
                    _sqLiteHelper.close();
                    _sqLiteHelper = null;

                    _enrollState = Enums.EnrollmentState.ENROLLED;

                    //clear activity stack after enrollment
                    uninitScanner();
                    // Started from the worker thread. CLEAR_TASK with NEW_TASK removes this
                    // activity and the rest of the task, so back cannot return to enrollment.
                    Intent mainIntent = new Intent(EnrollmentActivity.this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    //chain over to the main activity
                    startActivity(mainIntent);



                } catch (Exception e) {
                    // Reset to SCANCODE inside the UI runnable, so back and a new enrollment work
                    // again; the code field keeps its text.
                    _enrollState = Enums.EnrollmentState.FAILED;
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _enrollStatusLayout.setVisibility(View.GONE);
                            _enrollStatusProg.setProgress(0);
                            _enrollStatusTv.setText("");

                            _enrollState = Enums.EnrollmentState.SCANCODE;
                            _enrollLayout.setVisibility(View.VISIBLE);
                            _enrollTv.setVisibility(View.VISIBLE);

                            // Shows the thrown message, for example "No licenses are available for
                            // use!".
                            showAlert("Enroll Failed", e.getMessage());
                        }
                    });
                }
            }
        };

        // Network and storage work runs on a new plain thread; the worker reaches the views only
        // through runOnUiThread.
        new Thread(run).start();
    }
}
