/*
 * Connects the web page in the app's WebView to native Android features. Each @JavascriptInterface
 * method can be called from page script, and many answer with strings, often JSON, or with "" or
 * null when something is missing. Page and launcher queries read the app, page and suite models
 * that MainActivity holds. Table calls turn page filters into a GetTableEntityRequest through
 * getLocalRequestFilters or getRequestFilters, then send it to the local SQLite helper when
 * offline support is on, or to the cloud helpers otherwise. Offline writes go to the local store
 * first, then either to the cloud at once or into a stored transaction for the sync service. API
 * calls are built here from connector definitions with OkHttp, and label printing can hold one job
 * in the pending fields while Bluetooth permission or a printer choice is outstanding.
 */
package com.nordevan.dcworks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.nordevan.dcworks.helpers.AzureStorageHelper;
import com.nordevan.dcworks.helpers.BlePrintHelper;
import com.nordevan.dcworks.helpers.CosmosDBHelper;
import com.nordevan.dcworks.helpers.Helper;
import com.nordevan.dcworks.helpers.RealTimeHelper;
import com.nordevan.dcworks.helpers.ZebraPrintHelper;
import com.nordevan.dcworks.models.ApiSort;
import com.nordevan.dcworks.models.DeviceUserModel;
import com.nordevan.dcworks.models.Enums;
import com.nordevan.dcworks.models.Enums.ApiAuthType;
import com.nordevan.dcworks.models.Enums.ApiBodyType;
import com.nordevan.dcworks.models.Enums.ApiType;
import com.nordevan.dcworks.models.Enums.ColorChannel;
import com.nordevan.dcworks.models.Enums.FieldType;
import com.nordevan.dcworks.models.Enums.LauncherFieldType;
import com.nordevan.dcworks.models.GetTableEntityRequest;
import com.nordevan.dcworks.models.LauncherField;
import com.nordevan.dcworks.models.LauncherMedia;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTField;
import com.nordevan.dcworks.models.RTPage;
import com.nordevan.dcworks.models.RTVariable;
import com.nordevan.dcworks.models.TableColumn;
import com.nordevan.dcworks.models.TableFilter;
import com.nordevan.dcworks.models.TableSort;
import com.nordevan.dcworks.models.TableTypeItem;
import com.nordevan.dcworks.models.TempFilter;
import com.nordevan.dcworks.models.UpdateRecordFieldsRequest;
import com.nordevan.dcworks.models.UsersTableItem;
import com.nordevan.dcworks.models.api.ApiCall;
import com.nordevan.dcworks.models.api.ApiConnector;
import com.nordevan.dcworks.models.api.ApiHeader;
import com.nordevan.dcworks.models.api.ApiParameter;
import com.nordevan.dcworks.models.api.ApiReturn;
import com.nordevan.dcworks.models.api.OAuthenticator;
import com.nordevan.dcworks.models.api.ProxyRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mrudultora.colorpicker.ColorPickerDialog;
import com.mrudultora.colorpicker.listeners.OnSelectColorListener;
import com.mrudultora.colorpicker.util.ColorItemShape;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is tied to one MainActivity and reads that activity's suite, app list, config and
 * SQLite helper directly. Most methods dereference these without null checks, so they must be
 * loaded before page script calls in.
 */
public class WebInterface {
    /**
     * Id of the page field that asked for the last capture. takeImage sets it,
     * getFieldForImageCapture returns it, and it keeps its value until the next takeImage.
     */
    public String _capturedForField;
    Context _context;
    MainActivity _main;
    Activity _activity;
    /**
     * Camera presence is checked once in the constructor. When it is false, takeImage and
     * takePhotoFromCamera show a toast instead of opening the camera.
     */
    boolean _hasCamera;

    /**
     * Request code passed to requestPermissions when a Bluetooth print is blocked on permissions.
     * It tells this request apart from REQ_BT_PICK in the permission result.
     */
    static final int REQ_BT_PRINT = 9124;
    /**
     * Holds a single parked print job: the label text here and the printer record in the next
     * field. Parking a new job overwrites the previous one. resumePendingPrint, cancelPendingPrint
     * and proceedPrint clear both fields.
     */
    private String _pendingPrintZpl;
    private String _pendingPrintPrinterJson;

    /**
     * Keeps the three references that every bridge call uses. The Activity is needed for runtime
     * permission requests, and the MainActivity for UI-thread work and shared state.
     */
    public WebInterface(Context context, MainActivity main, Activity activity) {
        _context = context;
        _main = main;
        _activity = activity;
        _hasCamera = Helper.hasCamera(_context);
    }

    /**
     * Pushes the network state into the page by calling its global gotConnectionStatus function.
     * The boolean concatenates to the JavaScript literal true or false. Nothing happens while the
     * WebView does not exist yet.
     */
    public void setConnectionIcons(boolean connectedNetworkStatus) {
        if (_main.webview != null) {
            _main.webview.evaluateJavascript("gotConnectionStatus(" + connectedNetworkStatus + ");", null);
        }
    }

    @JavascriptInterface
    public void playBeep() {
        _main.playBeep();
    }

    /**
     * Reports the current connectivity to the page, using the same Helper check that the table
     * methods use to choose between cloud calls and no-network alerts.
     */
    @JavascriptInterface
    public boolean getNetworkConnectivity() {
        return Helper.isNetworkAvailable(_context);
    }

    /**
     * Asks SyncDataService to check for app updates. From Android 8 (API 26) a service started in
     * this way must go through startForegroundService, and earlier versions use startService.
     * forceSyncRecords uses the same pattern.
     */
    @JavascriptInterface
    public void checkAppsForUpdate() {
        Intent syncIntent = new Intent(_context, SyncDataService.class);
        syncIntent.setAction(Constants.ACTION_CHECK_FOR_UPDATES);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            _context.startForegroundService(syncIntent);
        } else {
            _context.startService(syncIntent);
        }
    }

    /**
     * Returns the connected-icon fields of one page as JSON. The app and page lookups are
     * dereferenced without null checks. When either is missing, the exception is swallowed and the
     * method returns null rather than an empty list.
     */
    @JavascriptInterface
    public String getConnectedIconsForPage(String appName, String pageId) {
        String response = null;
        try {
            RTApp app = _main._apps.stream().filter(x -> appName.equals(x.RealName)).findAny().orElse(null);
            RTPage page = app.Pages.stream().filter(x -> pageId.equals(x.Id)).findAny().orElse(null);

            List<RTField> fields = page.getAllFields().stream()
                    .filter(f -> f.FieldType == FieldType.CONNECTEDICON.getValue())
                    .collect(Collectors.toList());
            response = Helper.serializeObject(fields);
        } catch (Exception ex) {

        }

        return response;
    }

    /**
     * Uses the same lookup as getConnectedIconsForPage but keeps the three text-entry field types:
     * single-line input, password and multi-line input. A missing app or page also gives null
     * here.
     */
    @JavascriptInterface
    public String getInputFieldsForPage(String appName, String pageId) {
        String response = null;
        try {
            RTApp app = _main._apps.stream().filter(x -> appName.equals(x.RealName)).findAny().orElse(null);
            RTPage page = app.Pages.stream().filter(x -> pageId.equals(x.Id)).findAny().orElse(null);

            List<RTField> fields = page.getAllFields().stream()
                    .filter(f -> f.FieldType == FieldType.INPUT.getValue() || f.FieldType == FieldType.PASSWORD.getValue() || f.FieldType == FieldType.MULTILINEINPUT.getValue())
                    .collect(Collectors.toList());
            response = Helper.serializeObject(fields);
        } catch (Exception ex) {

        }

        return response;
    }

    /**
     * Lists the fields that must be filled before saving to the table variable named tableName.
     * The filters run in order: a field type that can be required, the Required flag, a non-empty
     * bound variable, and finally a bound variable that is a global Table variable with exactly
     * the name tableName. Any exception during the lookups gives "".
     */
    @JavascriptInterface
    public String GetBoundFields(String appName, String pageId, String tableName) {
        try {
            // A single-page suite keeps all its pages in the app named by the suite's HomePage, so
            // that name replaces appName whatever the page passed in.
            String realName = _main._suite.SPA ? _main._suite.HomePage : appName;

            RTApp app = _main._apps.stream().filter(x -> realName.equals(x.RealName)).findAny().orElse(null);
            RTPage page = app.Pages.stream().filter(x -> pageId.equals(x.Id)).findAny().orElse(null);
            List<RTField> fields = page.getAllFields().stream()
                    .filter(f -> FieldTypeCanBeRequired(f.FieldType))
                    .collect(Collectors.toList());
            fields = fields.stream()
                    .filter(f -> f.Required)
                    .collect(Collectors.toList());
            fields = fields.stream()
                    .filter(f -> !Helper.stringIsNullOrEmpty(f.BoundVariable))
                    .collect(Collectors.toList());
            fields = fields.stream()
                    .filter(f -> IsTableVariable(app, f.BoundVariable) && f.BoundVariable.equals(tableName))
                    .collect(Collectors.toList());
            return Helper.serializeObject(fields);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Field types that can carry a Required flag. The bound-field queries use this to drop every
     * other field type before they check Required.
     */
    public boolean FieldTypeCanBeRequired(int fieldType) {
        return fieldType == FieldType.CHECKBOX.getValue() ||
                fieldType == FieldType.DATETIME.getValue() ||
                fieldType == FieldType.DROPDOWN.getValue() ||
                fieldType == FieldType.IMAGE.getValue() ||
                fieldType == FieldType.INPUT.getValue() ||
                fieldType == FieldType.MULTILINEINPUT.getValue() ||
                fieldType == FieldType.PASSWORD.getValue() ||
                fieldType == FieldType.RADIOBUTTONS.getValue() ||
                fieldType == FieldType.SLIDERINPUT.getValue();
    }

    /**
     * True only when the app declares a global variable with this name whose Type is the string
     * Table. A missing variable leaves variable null, and the resulting exception is caught and
     * reported as false.
     */
    public boolean IsTableVariable(RTApp app, String varName) {
        try {
            RTVariable variable = app.GlobalVariables.stream()
                    .filter(x -> varName.equals(x.Name))
                    .findAny().orElse(null);
            return variable.Type.equals("Table");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Works like GetBoundFields without the table-name match, so it returns the required bound
     * fields for every Table variable on the page at once.
     */
    @JavascriptInterface
    public String GetBoundFieldsInPage(String appName, String pageId) {
        try {
            String realName = _main._suite.SPA ? _main._suite.HomePage : appName;

            RTApp app = _main._apps.stream().filter(x -> realName.equals(x.RealName)).findAny().orElse(null);
            RTPage page = app.Pages.stream().filter(x -> pageId.equals(x.Id)).findAny().orElse(null);
            List<RTField> fields = page.getAllFields().stream()
                    .filter(f -> FieldTypeCanBeRequired(f.FieldType))
                    .collect(Collectors.toList());
            fields = fields.stream()
                    .filter(f -> f.Required)
                    .collect(Collectors.toList());
            fields = fields.stream()
                    .filter(f -> !Helper.stringIsNullOrEmpty(f.BoundVariable))
                    .collect(Collectors.toList());
            fields = fields.stream()
                    .filter(f -> IsTableVariable(app, f.BoundVariable))
                    .collect(Collectors.toList());
            return Helper.serializeObject(fields);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the error-channel color of the app's saved style. Gives "" when the app has no saved
     * style, or when the app lookup fails and the exception is swallowed.
     */
    @JavascriptInterface
    public String GetValidationColor(String appName) {
        try {
            String realName = _main._suite.SPA ? _main._suite.HomePage : appName;

            RTApp app = _main._apps.stream().filter(x -> realName.equals(x.RealName)).findAny().orElse(null);
            if (app.SavedStyle != null)
                return app.SavedStyle.Colors.get(ColorChannel.ERROR);
        } catch (Exception ex) {

        }

        return "";
    }

    /**
     * Returns the launcher fields of the connected-icon type as JSON. When the suite has no
     * launcher field list, the stream call throws and null is returned.
     */
    @JavascriptInterface
    public String getConnectedIconsForLauncher() {
        String response = null;
        try {
            List<LauncherField> fields = _main._suite.LauncherFields.stream()
                    .filter(x -> x.FieldType == LauncherFieldType.CONNECTEDICON.getValue())
                    .collect(Collectors.toList());
            response = Helper.serializeObject(fields);
        } catch (Exception ex) {

        }

        return response;
    }

    /**
     * A single-page suite holds its one app at index 0, so the page is looked up there by Id.
     * Returns null when there are no apps or no such page.
     */
    @JavascriptInterface
    public String getConnectedIconsForSpa(String pageName) {
        String response = null;
        try {
            if (_main._apps.size() > 0) {
                RTPage page = _main._apps.get(0).Pages.stream().filter(x -> pageName.equals(x.Id)).findAny().orElse(null);
                if (page != null) {
                    List<RTField> fields = page.getAllFields().stream()
                            .filter(f -> f.FieldType == FieldType.CONNECTEDICON.getValue())
                            .collect(Collectors.toList());
                    response = Helper.serializeObject(fields);
                }
            }
        } catch (Exception ex) {

        }

        return response;
    }

    /**
     * The spinner is only changed when the suite enables the loading UI. Otherwise the call does
     * nothing.
     */
    @JavascriptInterface
    public void setLoading(boolean loading) {
        if (_main._suite.ShowLoadingUI)
            _main.setLoadingSpinner(loading);
    }

    /**
     * Shows a long toast. This method is also used internally, for example by downloadFile to
     * report its result.
     */
    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void submitLog(String log) {
        Log.d("DC Works", log);
    }

    /**
     * WebView and printing calls belong on the UI thread, and bridge methods run on a background
     * thread, so the work is posted with runOnUiThread. The adapter prints the WebView's current
     * content as a job named Document with default attributes.
     */
    @JavascriptInterface
    public void printDocument() {
        _main.runOnUiThread(new Runnable() {
            @Override public void run() {
                PrintManager printManager = (PrintManager) _context.getSystemService(Context.PRINT_SERVICE);

                PrintDocumentAdapter printAdapter = _main.webview.createPrintDocumentAdapter("Document");

                printManager.print("Document", printAdapter, new PrintAttributes.Builder().build());
            }
        });
    }

    /**
     * Passes the suite's launcher background color through unchanged.
     */
    @JavascriptInterface
    public String getLauncherBackground() {
        return _main._suite.LauncherBackgroundColor;
    }

    /**
     * Returns the suite's launcher load actions serialized as JSON.
     */
    @JavascriptInterface
    public String getLauncherLoadActions() {
        return Helper.serializeObject(_main._suite.LauncherLoadActions);
    }

    @JavascriptInterface
    public String getLauncherMedia() {
        String appletsImagesFolder = "file://" + _context.getFilesDir() + Constants.SUITE_IMAGES_DIRECTORY;

        List<LauncherMedia> mediaList = new ArrayList<>();

        if (!_main._suite.SPA && _main._suite.LauncherFields != null && _main._suite.LauncherFields.size() > 0) {
            List<LauncherField> imagefields = _main._suite.LauncherFields.stream()
                    .filter(x -> x.FieldType == LauncherFieldType.IMAGE.getValue())
                    .collect(Collectors.toList());
            for (LauncherField field : imagefields) {
                LauncherMedia media = new LauncherMedia();
                media.FieldId = field.Id;
                media.Image = true;
                media.FilePath = appletsImagesFolder + AzureStorageHelper.getImageFromAzurePath(_main._azureConfig.storagename, field.ImageSource);
                mediaList.add(media);
            }
        }

        return Helper.serializeObject(mediaList);
    }

    /**
     * Returns the whole app model as Gson JSON, matched on RealName, or "" when no app matches.
     */
    @JavascriptInterface
    public String getAppObject(String appName) {
        RTApp app = _main._apps.stream().filter(x -> appName.equals(x.RealName)).findAny().orElse(null);
        if (app != null)
            return new Gson().toJson(app);
        else
            return "";
    }

    /**
     * Returns the whole suite model as Gson JSON, or "" before a suite is loaded.
     */
    @JavascriptInterface
    public String getSuiteObject() {
        if (_main._suite != null)
            return new Gson().toJson(_main._suite);
        else
            return "";
    }

    /**
     * Collects local file paths for every image and video field with a non-empty source, across
     * all pages of the named app. Images map to the suite images folder and videos to the videos
     * folder. The Image flag tells the page which kind each entry is.
     */
    @JavascriptInterface
    public String getAppletMedia(String appName) {
        String appletsImagesFolder = "file://" + _context.getFilesDir();

        List<LauncherMedia> mediaList = new ArrayList<>();

        RTApp app = _main._apps.stream().filter(x -> appName.equals(x.RealName)).findAny().orElse(null);
        if (app != null) {
            for (RTPage page : app.Pages) {
                List<RTField> imagefields = page.getAllFields().stream()
                        .filter(x -> x.FieldType == FieldType.IMAGE.getValue() || x.FieldType == FieldType.VIDEO.getValue())
                        .collect(Collectors.toList());
                for (RTField field : imagefields) {
                    if (!Helper.stringIsNullOrEmpty(field.ImageSource)) {
                        LauncherMedia media = new LauncherMedia();
                        media.FieldId = field.Id;
                        media.Image = field.FieldType == FieldType.IMAGE.getValue();
                        if (media.Image)
                            media.FilePath = appletsImagesFolder + Constants.SUITE_IMAGES_DIRECTORY + AzureStorageHelper.getImageFromAzurePath(_main._azureConfig.storagename, field.ImageSource);
                        else
                            media.FilePath = appletsImagesFolder + Constants.SUITE_VIDEOS_DIRECTORY + AzureStorageHelper.getVideoFromAzurePath(_main._azureConfig.storagename, field.ImageSource);
                        mediaList.add(media);
                    }
                }
            }
        }

        return Helper.serializeObject(mediaList);
    }

    /**
     * Does the same work as getAppletMedia for the single app of a single-page suite, but fields
     * with an empty source are not skipped here.
     */
    @JavascriptInterface
    public String getSpaAppletMedia() {
        String appletsImagesFolder = "file://" + _context.getFilesDir();

        List<LauncherMedia> mediaList = new ArrayList<>();

        if (_main._apps.size() > 0) {
            for (RTPage page : _main._apps.get(0).Pages) {
                List<RTField> imagefields = page.getAllFields().stream()
                        .filter(x -> x.FieldType == FieldType.IMAGE.getValue() || x.FieldType == FieldType.VIDEO.getValue())
                        .collect(Collectors.toList());
                for (RTField field : imagefields) {
                    LauncherMedia media = new LauncherMedia();
                    media.FieldId = field.Id;
                    media.Image = field.FieldType == FieldType.IMAGE.getValue();
                    if (media.Image)
                        media.FilePath = appletsImagesFolder + Constants.SUITE_IMAGES_DIRECTORY + AzureStorageHelper.getImageFromAzurePath(_main._azureConfig.storagename, field.ImageSource);
                    else
                        media.FilePath = appletsImagesFolder + Constants.SUITE_VIDEOS_DIRECTORY + AzureStorageHelper.getVideoFromAzurePath(_main._azureConfig.storagename, field.ImageSource);
                    mediaList.add(media);
                }
            }
        }

        return Helper.serializeObject(mediaList);
    }

    /**
     * Returns the Id of the page flagged HomePage in the named app, or "" when the app or such a
     * page is missing. If several pages carry the flag, findAny may return any of them.
     */
    @JavascriptInterface
    public String getAppHomePageLoadActions(String appName) {
        RTApp app = _main._apps.stream().filter(x -> appName.equals(x.RealName)).findAny().orElse(null);
        if (app != null) {
            RTPage homePage = app.Pages.stream().filter(x -> x.HomePage).findAny().orElse(null);
            if (homePage != null) {
                return homePage.Id;
            }
        }
        return "";
    }

    /**
     * Single-page variant of the method above. It searches the app at index 0.
     */
    @JavascriptInterface
    public String getSpaAppHomePageLoadActions() {
        if (_main._apps.size() > 0) {
            RTPage homePage = _main._apps.get(0).Pages.stream().filter(x -> x.HomePage).findAny().orElse(null);
            if (homePage != null) {
                return homePage.Id;
            }
        }
        return "";
    }

    /**
     * Hands out no app HTML once the license check reports expiry; it shows an alert and returns
     * "" instead. Otherwise the loop keeps overwriting html, so with duplicate RealName values the
     * last matching app wins.
     */
    @JavascriptInterface
    public String getAppletHtml(String appName) {
        if (CosmosDBHelper.isDCWorksLicenseExpired(_context)) {
            // License is expired!
            _main.showAlert("License Expired", "Your DC Works license is expired! App functionality is disabled!");
            return "";
        }

        String html = "";
        for (RTApp app : _main._apps) {
            if (app.RealName.equals(appName))
                html = app.Html;
        }

        return html;
    }

    /**
     * Single-page variant: returns the HTML of the app at index 0, after the same license check.
     */
    @JavascriptInterface
    public String loadSpaAppHtml() {
        if (CosmosDBHelper.isDCWorksLicenseExpired(_context)) {
            // License is expired!
            _main.showAlert("License Expired", "Your DC Works license is expired! App functionality is disabled!");
            return "";
        }

        String html = "";
        if (_main._apps.size() > 0)
            html = _main._apps.get(0).Html;

        return html;
    }

    /**
     * Returns the name of the single app of a single-page suite, or "" when none is loaded.
     */
    @JavascriptInterface
    public String getSpaAppletName() {
        if (_main._apps.size() > 0)
            return _main._apps.get(0).RealName;
        else
            return "";
    }

    /**
     * Returns the variable scripts of the single app of a single-page suite, or "" when none is
     * loaded.
     */
    @JavascriptInterface
    public String getSpaAppVariableScripts() {
        if (_main._apps.size() > 0)
            return _main._apps.get(0).VariableScripts;
        else
            return "";
    }

    /**
     * Returns the variable script text for the app with this RealName. With duplicate names the
     * last match wins, and the result is "" when none match.
     */
    @JavascriptInterface
    public String getVariableScripts(String appName) {
        String variableScripts = "";

        for (RTApp app : _main._apps) {
            if (app.RealName.equals(appName))
                variableScripts = app.VariableScripts;
        }

        return variableScripts;
    }

    /**
     * For a single-page suite, the launcher shows the HTML of the first app whose RealName equals
     * HomePage, because the loop breaks on the first match. Otherwise the suite's own launcher
     * HTML is returned.
     */
    @JavascriptInterface
    public String getLauncherPageHtml() {
        if (_main._suite.SPA) {
            String homePage = _main._suite.HomePage;
            String html = "";
            for (RTApp app : _main._apps) {
                if (app.RealName.equals(homePage)) {
                    html = app.Html;
                    break;
                }
            }
            return html;
        } else {
            return _main._suite.Html;
        }
    }

    /**
     * The device counts as enrolled only when the config exists and is marked registered.
     */
    @JavascriptInterface
    public boolean getDeviceEnrolled() {
        return _main._azureConfig != null && _main._azureConfig.registered;
    }

    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the device serial number. The add methods below also write this value into CreatedBy
     * for new rows.
     */
    @JavascriptInterface
    public String getDeviceSerialNumber() {
        return Helper.getDeviceSerialNumber(_context, _main._manufacturer);
    }

    /**
     * Shows a picker over the distinct, non-empty values of columnName and reports the choice
     * through sendDropdownResponse. The query reuses the filter builders with tableName as the
     * partition key, then adds a not-empty condition, a distinct flag, a single selected column
     * and an ascending sort on that column. No dialog appears when the result list is empty.
     */
    @JavascriptInterface
    public void loadDropdownItems(String tableJson, String database, String tableName, String columnName, boolean multiselect, String fieldId, String currentValue, int dateOffset, String filtersJson) {
        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);

        List<String> list = new ArrayList<>();
        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req.sorting = new ArrayList<>();
            req = getLocalRequestFilters(req, Helper.deserializeFilters(filtersJson), dateOffset, tableName);
            // The four filter lists are parallel: entry i of each one describes the same
            // condition, so all four must grow together. The local store gets "" as the
            // placeholder value, while the cloud request below gets null.
            req.filterColumns.add(columnName);
            req.filterOps.add("IS NOT EMPTY");
            req.filterValues.add("");
            req.filterOperands.add("And");
            // isUnique asks for distinct values, so each option appears only once in the picker.
            req.isUnique = true;
            req.select = new ArrayList<>();
            req.select.add(columnName);
            ApiSort sort = new ApiSort();
            sort.Field = columnName;
            sort.Ascending = true;
            req.sorting.add(sort);
            // The local table name joins database and tableName with an underscore. For example,
            // Sales and Orders give Sales_Orders.
            list = _main.sqLiteHelper.getTablesColumn(_main._azureConfig, database + "_" + tableName, columnName, req);
        } else {
            // Without offline support there is no local copy, so the network is required. Without
            // it the alert shows and list stays empty, so no dialog appears.
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req.sorting = new ArrayList<>();
                req = getRequestFilters(req, Helper.deserializeFilters(filtersJson), dateOffset, tableName);
                req.filterColumns.add(columnName);
                req.filterOps.add("IS NOT EMPTY");
                req.filterValues.add(null);
                req.filterOperands.add("And");
                req.isUnique = true;
                req.select = new ArrayList<>();
                req.select.add(columnName);
                ApiSort sort = new ApiSort();
                sort.Field = columnName;
                sort.Ascending = true;
                req.sorting.add(sort);
                // The cloud helper receives the parsed table definition rather than a table name,
                // together with the same request shape as the local path.
                list = RealTimeHelper.getAllTablesColumn(_context, _main._azureConfig, table, columnName, req);
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to load dropdown items! No network connection!");
            }
        }
        // items backs the dialog rows. The indexes the dialog reports map straight into both items
        // and list.
        String[] items = list.toArray(new String[0]);
        if (!list.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            if (!multiselect) {
                // Single choice: selected is a one-element array so the listeners can change it.
                // It starts as currentValue, so pressing Update without tapping a row sends the
                // current value back unchanged.
                final String[] selected = {currentValue};
                // Preselects the row equal to currentValue. The loop stops at the first equal
                // entry, and row 0 is used when nothing matches.
                int selIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (currentValue.equals(list.get(i))) {
                        selIndex = i;
                        break;
                    }
                }
                builder.setTitle("Select Item");
                // Tapping a row sends that value at once and closes the dialog, so the Update
                // button only sends something when no row was tapped.
                builder.setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selected[0] = items[i];
                        _main.sendDropdownResponse(fieldId, selected[0]);
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        _main.sendDropdownResponse(fieldId, selected[0]);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            } else {
                // Multi choice: currentValue is a comma-separated list. For example, currentValue
                // A,C with list [A,B,C] gives selectedItems [A,C] and checked flags
                // [true,false,true].
                List<String> finalItems = list;
                List<String> selectedItems = list.stream().filter(Arrays.asList(currentValue.split(","))::contains).collect(Collectors.toList());
                boolean[] selBooleans = new boolean[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    selBooleans[i] = Arrays.asList(currentValue.split(",")).contains(list.get(i));
                }
                builder.setTitle("Select Items");
                // Checking a row appends its value and unchecking removes one occurrence. The
                // result therefore keeps the initial order followed by the tap order: starting
                // from [A,C], checking B gives [A,C,B].
                builder.setMultiChoiceItems(items, selBooleans, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        if (b)
                            selectedItems.add(finalItems.get(i));
                        else
                            selectedItems.remove(finalItems.get(i));
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Turns the list back into comma-separated text by stripping the brackets
                        // and quotes from the Gson output. For example, ["A","C","B"] becomes
                        // A,C,B.
                        String result = new Gson().toJson(selectedItems)
                                .replace("[", "")
                                .replace("]", "")
                                .replace("\"", "");
                        _main.sendDropdownResponse(fieldId, result);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows a picker over one column of records the page already holds, with no table access. Each
     * value goes through String.valueOf, so a record without the column contributes the text null.
     * The dialog behaves like the one in loadDropdownItems.
     */
    @JavascriptInterface
    public void loadDropdownItemsFromRecord(String recordListJson, String column, boolean multiselect, String fieldId, String currentValue) {
        List<HashMap<String, Object>> recordList = Helper.deserializeHashMaps(recordListJson);
        List<String> list = new ArrayList<>();
        String value;
        for (HashMap<String, Object> rec : recordList) {
            value = String.valueOf(rec.get(column));
            list.add(value);
        }

        String[] items = list.toArray(new String[0]);
        if (list.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            if (!multiselect) {
                final String[] selected = {currentValue};
                int selIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (currentValue.equals(list.get(i))) {
                        selIndex = i;
                        break;
                    }
                }
                builder.setTitle("Select Item");
                builder.setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selected[0] = items[i];
                        _main.sendDropdownResponse(fieldId, selected[0]);
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        _main.sendDropdownResponse(fieldId, selected[0]);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            } else {
                List<String> selectedItems = list.stream().filter(Arrays.asList(currentValue.split(","))::contains).collect(Collectors.toList());
                boolean[] selBooleans = new boolean[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    selBooleans[i] = Arrays.asList(currentValue.split(",")).contains(list.get(i));
                }
                builder.setTitle("Select Items");
                builder.setMultiChoiceItems(items, selBooleans, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        if (b) {
                            selectedItems.add(list.get(i));
                        } else {
                            selectedItems.remove(list.get(i));
                        }
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String result = new Gson().toJson(selectedItems)
                                .replace("[", "")
                                .replace("]", "")
                                .replace("\"", "");
                        _main.sendDropdownResponse(fieldId, result);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows a picker over a fixed JSON string array sent by the page. The dialog behaves like the
     * one in loadDropdownItems.
     */
    @JavascriptInterface
    public void loadDropdownItemsStatic(String itemListJson, boolean multiselect, String fieldId, String currentValue) {
        Gson gson = new Gson();
        String[] array = gson.fromJson(itemListJson, String[].class);
        // Arrays.asList wraps the array as a fixed-size list. Only selectedItems, which the stream
        // builds as a separate list, is changed by the checkbox listener.
        List<String> list = Arrays.asList(array);

        String[] items = list.toArray(new String[0]);
        if (list.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            if (!multiselect) {
                final String[] selected = {currentValue};
                int selIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (currentValue.equals(list.get(i))) {
                        selIndex = i;
                        break;
                    }
                }
                builder.setTitle("Select Item");
                builder.setSingleChoiceItems(items, selIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selected[0] = items[i];
                        _main.sendDropdownResponse(fieldId, selected[0]);
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        _main.sendDropdownResponse(fieldId, selected[0]);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            } else {
                List<String> selectedItems = list.stream().filter(Arrays.asList(currentValue.split(","))::contains).collect(Collectors.toList());
                boolean[] selBooleans = new boolean[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    selBooleans[i] = Arrays.asList(currentValue.split(",")).contains(list.get(i));
                }
                builder.setTitle("Select Items");
                builder.setMultiChoiceItems(items, selBooleans, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        if (b) {
                            selectedItems.add(list.get(i));
                        } else {
                            selectedItems.remove(list.get(i));
                        }
                    }
                });
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String result = new Gson().toJson(selectedItems)
                                .replace("[", "")
                                .replace("]", "")
                                .replace("\"", "");
                        _main.sendDropdownResponse(fieldId, result);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows a validation message. Pressing the button asks MainActivity to focus the field that
     * failed, then closes the dialog.
     */
    @JavascriptInterface
    public void showInvalidFieldDataPopup(String fieldId, String header, String body, String ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(header);
        builder.setMessage(body);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                _main.focusField(fieldId);
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows nothing when the body or the button text is null or empty. An empty header is allowed.
     */
    @JavascriptInterface
    public void displayPopup(String header, String body, String ok) {
        if (Helper.stringIsNullOrEmpty(body) || Helper.stringIsNullOrEmpty(ok))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(header);
        builder.setMessage(body);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes every record in the partition that matches the filters. With offline support,
     * matching rows are found and deleted locally first, then the same batch delete is tried in
     * the cloud. If that fails, or uploading is not possible now, the deleted row keys are queued
     * as a BatchDelete stored transaction. Without offline support, the cloud helper deletes by
     * query and needs the network.
     */
    @JavascriptInterface
    public void deleteDBRecordsWithKeyAndFilter(String tableJson, String tableName, String partitionKey, int dateOffset, String filtersJson) {
        List<TableFilter> filters = Helper.deserializeFilters(filtersJson);

        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req = this.getLocalRequestFilters(req, filters, dateOffset, partitionKey);
            List<HashMap<String, Object>> records = _main.sqLiteHelper.getTableItemsComplete(req, _main._azureConfig, tableName);
            if (records != null && records.size() > 0) {
                List<String> rowKeys = _main.sqLiteHelper.deleteAllDBItems(tableName, records);
                // Only rows that deleteAllDBItems reports as removed are synced or queued. An
                // empty result skips both the cloud call and the queue.
                if (rowKeys.size() > 0) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.deleteAllDBItemsWithKey(_context, _main._azureConfig, table, partitionKey, records);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("BatchDelete", tableName, tableName, partitionKey, Helper.serializeObject(rowKeys));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("BatchDelete", tableName, tableName, partitionKey, Helper.serializeObject(rowKeys));
                    }
                }
            }
        } else {
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req = this.getRequestFilters(req, filters, dateOffset, partitionKey);

                RealTimeHelper.deleteAllTableItems(_context, _main._azureConfig, tableName, req);
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do delete records from table! No network connection!");
            }
        }
    }

    /**
     * Returns grid data as JSON. Filters and sorts are parsed here, and getTableItems picks the
     * local or cloud source.
     */
    @JavascriptInterface
    public String loadGridItems(String tableJson, String database, String tableName, int dateOffset, String filtersJson, String sortsJson) {
        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
        List<TableFilter> filters = Helper.deserializeFilters(filtersJson);
        List<TableSort> sorts = Helper.deserializeSorts(sortsJson);
        List<HashMap<String, Object>> dataItems = getTableItems(table, database, tableName, dateOffset, filters, sorts);
        return Helper.serializeDBItems(dataItems);
    }

    /**
     * Reads a whole filtered and sorted table. tableName becomes the partition key filter, and
     * database names the table that is read in both paths. select stays null, so every column
     * comes back. Sorts with an empty column or type are dropped, and any SortType other than
     * Ascending sorts descending. Without offline support and without network, it alerts and
     * returns null.
     */
    public List<HashMap<String, Object>> getTableItems(TableTypeItem table, String database, String tableName, int dateOffset, List<TableFilter> filters, List<TableSort> sorts) {
        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req.select = null;
            req.sorting = new ArrayList<>();
            req = getLocalRequestFilters(req, filters, dateOffset, tableName);
            if (sorts != null && sorts.size() > 0) {
                for (TableSort sort : sorts) {
                    if (!Helper.stringIsNullOrEmpty(sort.SortColumn) && !Helper.stringIsNullOrEmpty(sort.SortType)) {
                        ApiSort apiSort = new ApiSort();
                        apiSort.Field = sort.SortColumn;
                        apiSort.Ascending = sort.SortType.equals("Ascending");
                        req.sorting.add(apiSort);
                    }
                }
            }
            return _main.sqLiteHelper.getTableItemsComplete(req, _main._azureConfig, database);
        } else {
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req.select = null;
                req.sorting = new ArrayList<>();
                req = getRequestFilters(req, filters, dateOffset, tableName);
                if (sorts != null && sorts.size() > 0) {
                    for (TableSort sort : sorts) {
                        if (!Helper.stringIsNullOrEmpty(sort.SortColumn) && !Helper.stringIsNullOrEmpty(sort.SortType)) {
                            ApiSort apiSort = new ApiSort();
                            apiSort.Field = sort.SortColumn;
                            apiSort.Ascending = sort.SortType.equals("Ascending");
                            req.sorting.add(apiSort);
                        }
                    }
                }

                return RealTimeHelper.getAllTableItems(_context, _main._azureConfig, database, req);
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to retrieve table data! No network connection!");
                return null;
            }
        }
    }

    /**
     * Converts page filters into the four parallel lists used by the local store. An optional
     * PartitionKey equality comes first. Each filter is then classified in order: an Is Empty or
     * Is Not Empty operator, a column filter, and finally by DataType as Date, Number or anything
     * else as text. A filter that fails a check is dropped silently. Local conventions are "" for
     * empty values and epoch milliseconds for plain date text.
     */
    public GetTableEntityRequest getLocalRequestFilters(GetTableEntityRequest req, List<TableFilter> filters, int dateOffset, String partitionKey) {
        List<String> filterColumns = new ArrayList<>();
        List<String> filterOps = new ArrayList<>();
        List<Object> filterValues = new ArrayList<>();
        List<String> filterOperands = new ArrayList<>();
        // The partition condition uses = and is joined with And. Each later filter brings its own
        // Operand as the joining word.
        if (!Helper.stringIsNullOrEmpty(partitionKey)) {
            filterColumns.add("PartitionKey");
            filterOps.add("=");
            filterValues.add(partitionKey);
            filterOperands.add("And");
        }

        if (filters != null && filters.size() > 0) {
            for (TableFilter filter : filters) {
                // Emptiness tests are handled first, whatever the DataType, and need no value. ""
                // fills the value slot so the lists stay aligned.
                if (!Helper.stringIsNullOrEmpty(filter.Column) && !Helper.stringIsNullOrEmpty(filter.Operator) && (filter.Operator.equals("Is Empty") || filter.Operator.equals("Is Not Empty"))) {
                    filterColumns.add(filter.Column);
                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                    filterValues.add("");
                    filterOperands.add(filter.Operand);
                } else if (filter.IsColumnFilter) {
                    if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operand) || Helper.stringIsNullOrEmpty(filter.FilterText)) {
                        // do nothing with filter
                    } else {
                        filterColumns.add(filter.Column);
                        filterOps.add(Helper.GetSqlOp(filter.Operator));
                        filterValues.add(GetTableEntityRequest.ColumnValuePrefix + filter.FilterText);
                        filterOperands.add(filter.Operand);
                    }
                } else if (filter.DataType.equals("Date")) {
                    if (filter.IsDateFilter) {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator) || Helper.stringIsNullOrEmpty(filter.DateFilter) || filter.Operator.equals("Contains") || filter.Operator.equals("Not Contains") || filter.Operator.equals("Starts With") || filter.Operator.equals("Ends With")) {
                            // do nothing with filter
                        } else {
                            // A Static date filter needs a DateValue that parses as a date. The
                            // helper then expands the filter, with dateOffset, into its own lists
                            // of conditions, which are appended whole so the four lists stay
                            // aligned. Other DateFilter kinds go straight to the helper.
                            if (filter.DateFilter.equals("Static")) {
                                if (Helper.stringIsNullOrEmpty(filter.DateValue)) {
                                    // do nothing with filter
                                } else {
                                    Date newDate = Helper.tryGetDateFromString(filter.DateValue);
                                    if (newDate == null) {
                                        // do nothing with filter
                                    } else {
                                        TempFilter tempFilter = Helper.filterEntitiesByDateFilterMainLocal(filter.Column, filter.Operator, filter.DateFilter, filter.DateValue, filter.Operand, filter.DateFilterValue, dateOffset);
                                        filterColumns.addAll(tempFilter.columns);
                                        filterOps.addAll(tempFilter.ops);
                                        filterValues.addAll(tempFilter.values);
                                        filterOperands.addAll(tempFilter.operands);
                                    }
                                }
                            } else {
                                TempFilter tempFilter = Helper.filterEntitiesByDateFilterMainLocal(filter.Column, filter.Operator, filter.DateFilter, filter.DateValue, filter.Operand, filter.DateFilterValue, dateOffset);
                                filterColumns.addAll(tempFilter.columns);
                                filterOps.addAll(tempFilter.ops);
                                filterValues.addAll(tempFilter.values);
                                filterOperands.addAll(tempFilter.operands);
                            }
                        }
                    } else {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator) || (filter.Operator.equals("Contains") || filter.Operator.equals("Not Contains") || filter.Operator.equals("Starts With") || filter.Operator.equals("Ends With"))) {
                            // do nothing with filter
                        } else {
                            // Plain date comparison. A null FilterText can only express Equals or
                            // Not Equals against empty. Text that parses becomes epoch
                            // milliseconds through getTime, and text that does not parse compares
                            // against "".
                            if (filter.FilterText == null) {
                                if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add("");
                                    filterOperands.add(filter.Operand);
                                }
                            } else {
                                Date newDate = Helper.tryGetDateFromString(filter.FilterText);
                                if (newDate != null) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(newDate.getTime());
                                    filterOperands.add(filter.Operand);
                                } else {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add("");
                                    filterOperands.add(filter.Operand);
                                }
                            }
                        }
                    }
                } else if (filter.DataType.equals("Number")) {
                    // Number columns with a date filter: the helper's date result is converted to
                    // an Integer. Only the six equality and range operators are accepted, and a
                    // null Integer drops the filter.
                    if (filter.IsDateFilter) {
                        Object dateFilterValue = Helper.getDateFilterMain(filter.DateFilter, filter.DateValue, filter.DateFilterValue, dateOffset);

                        Integer intValue = Helper.getNumberFromObject(dateFilterValue);

                        if (!Helper.stringIsNullOrEmpty(filter.Column) && !Helper.stringIsNullOrEmpty(filter.Operator) && intValue != null && (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals") || filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than"))) {
                            filterColumns.add(filter.Column);
                            filterOps.add(Helper.GetSqlOp(filter.Operator));
                            filterValues.add(intValue);
                            filterOperands.add(filter.Operand);
                        }
                    } else {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator)) {
                            // do nothing with filter
                        } else {
                            // Plain numbers. A null FilterText allows only Equals or Not Equals
                            // against empty. Text that getNumberFromObject cannot read drops the
                            // filter, and so does any operator outside the six comparisons.
                            if (filter.FilterText == null) {
                                if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add("");
                                    filterOperands.add(filter.Operand);
                                }
                            } else {
                                Integer intValue = Helper.getNumberFromObject(filter.FilterText);
                                if (intValue == null) {
                                    // do nothing with filter
                                } else if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals") || filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(intValue);
                                    filterOperands.add(filter.Operand);
                                }
                            }
                        }
                    }
                } else {
                    // Text columns with a date filter: the range operators (Greater Than, Less
                    // Than and their Or Equal forms) are dropped. Equality and the text-matching
                    // operators compare against the helper's string.
                    if (filter.IsDateFilter) {
                        String dateFilterValue = Helper.getDateFilterMain(filter.DateFilter, filter.DateValue, filter.DateFilterValue, dateOffset);

                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator) || dateFilterValue == null) {
                            // do nothing with filter
                        } else if (!(filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals"))) {
                            if (filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than")) {
                                // do nothing with filter
                            } else {
                                filterColumns.add(filter.Column);
                                filterOps.add(Helper.GetSqlOp(filter.Operator));
                                filterValues.add(dateFilterValue);
                                filterOperands.add(filter.Operand);
                            }
                        } else {
                            filterColumns.add(filter.Column);
                            filterOps.add(Helper.GetSqlOp(filter.Operator));
                            filterValues.add(dateFilterValue);
                            filterOperands.add(filter.Operand);
                        }
                    } else {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator)) {
                            // do nothing with filter
                        } else {
                            // Plain text. A null FilterText allows only Equals or Not Equals
                            // against empty. Otherwise range operators are dropped, and every
                            // other operator compares against FilterText as given.
                            if (filter.FilterText == null) {
                                if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add("");
                                    filterOperands.add(filter.Operand);
                                }
                            } else {
                                if (!(filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals"))) {
                                    if (filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than")) {
                                        // do nothing with filter
                                    } else {
                                        filterColumns.add(filter.Column);
                                        filterOps.add(Helper.GetSqlOp(filter.Operator));
                                        filterValues.add(filter.FilterText);
                                        filterOperands.add(filter.Operand);
                                    }
                                } else {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(filter.FilterText);
                                    filterOperands.add(filter.Operand);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The new lists replace any conditions already on req. That is why callers add their extra
        // conditions after this call, as loadDropdownItems does.
        req.filterColumns = filterColumns;
        req.filterOps = filterOps;
        req.filterValues = filterValues;
        req.filterOperands = filterOperands;

        return req;
    }

    /**
     * Cloud counterpart of getLocalRequestFilters, with the same classification. It differs in
     * four ways. A status condition is added after the partition key. Empty values are null
     * instead of "". A parsed plain date is passed as a Date object rather than as milliseconds.
     * Date filters are expanded by filterEntitiesByDateFilterMain instead of the Local variant.
     */
    public GetTableEntityRequest getRequestFilters(GetTableEntityRequest req, List<TableFilter> filters, int dateOffset, String partitionKey) {
        List<String> filterColumns = new ArrayList<>();
        List<String> filterOps = new ArrayList<>();
        List<Object> filterValues = new ArrayList<>();
        List<String> filterOperands = new ArrayList<>();
        if (!Helper.stringIsNullOrEmpty(partitionKey)) {
            filterColumns.add("PartitionKey");
            filterOps.add("=");
            filterValues.add(partitionKey);
            filterOperands.add("And");
        }

        // Every cloud query built here is limited to rows whose status column equals Open,
        // whatever filters the page sends.
        filterColumns.add(Constants.TABLE_STATUS_COLUMN);
        filterOps.add("=");
        filterValues.add("Open");
        filterOperands.add("And");

        if (filters != null && filters.size() > 0) {
            for (TableFilter filter : filters) {
                if (!Helper.stringIsNullOrEmpty(filter.Column) && !Helper.stringIsNullOrEmpty(filter.Operator) && (filter.Operator.equals("Is Empty") || filter.Operator.equals("Is Not Empty"))) {
                    filterColumns.add(filter.Column);
                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                    filterValues.add(null);
                    filterOperands.add(filter.Operand);
                } else if (filter.IsColumnFilter) {
                    if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operand) || Helper.stringIsNullOrEmpty(filter.FilterText)) {
                        // do nothing with filter
                    } else {
                        filterColumns.add(filter.Column);
                        filterOps.add(Helper.GetSqlOp(filter.Operator));
                        filterValues.add(GetTableEntityRequest.ColumnValuePrefix + filter.FilterText);
                        filterOperands.add(filter.Operand);
                    }
                } else if (filter.DataType.equals("Date")) {
                    if (filter.IsDateFilter) {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator) || Helper.stringIsNullOrEmpty(filter.DateFilter) || filter.Operator.equals("Contains") || filter.Operator.equals("Not Contains") || filter.Operator.equals("Starts With") || filter.Operator.equals("Ends With")) {
                            // do nothing with filter
                        } else {
                            if (filter.DateFilter.equals("Static")) {
                                if (Helper.stringIsNullOrEmpty(filter.DateValue)) {
                                    // do nothing with filter
                                } else {
                                    Date newDate = Helper.tryGetDateFromString(filter.DateValue);
                                    if (newDate == null) {
                                        // do nothing with filter
                                    } else {
                                        TempFilter tempFilter = Helper.filterEntitiesByDateFilterMain(filter.Column, filter.Operator, filter.DateFilter, filter.DateValue, filter.Operand, filter.DateFilterValue, dateOffset);
                                        filterColumns.addAll(tempFilter.columns);
                                        filterOps.addAll(tempFilter.ops);
                                        filterValues.addAll(tempFilter.values);
                                        filterOperands.addAll(tempFilter.operands);
                                    }
                                }
                            } else {
                                TempFilter tempFilter = Helper.filterEntitiesByDateFilterMain(filter.Column, filter.Operator, filter.DateFilter, filter.DateValue, filter.Operand, filter.DateFilterValue, dateOffset);
                                filterColumns.addAll(tempFilter.columns);
                                filterOps.addAll(tempFilter.ops);
                                filterValues.addAll(tempFilter.values);
                                filterOperands.addAll(tempFilter.operands);
                            }
                        }
                    } else {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator) || (filter.Operator.equals("Contains") || filter.Operator.equals("Not Contains") || filter.Operator.equals("Starts With") || filter.Operator.equals("Ends With"))) {
                            // do nothing with filter
                        } else {
                            if (filter.FilterText == null) {
                                if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(null);
                                    filterOperands.add(filter.Operand);
                                }
                            } else {
                                Date newDate = Helper.tryGetDateFromString(filter.FilterText);
                                if (newDate != null) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(newDate);
                                    filterOperands.add(filter.Operand);
                                } else {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add("");
                                    filterOperands.add(filter.Operand);
                                }
                            }
                        }
                    }
                } else if (filter.DataType.equals("Number")) {
                    if (filter.IsDateFilter) {
                        Object dateFilterValue = Helper.getDateFilterMain(filter.DateFilter, filter.DateValue, filter.DateFilterValue, dateOffset);

                        Integer intValue = Helper.getNumberFromObject(dateFilterValue);

                        if (!Helper.stringIsNullOrEmpty(filter.Column) && !Helper.stringIsNullOrEmpty(filter.Operator) && intValue != null && (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals") || filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than"))) {
                            filterColumns.add(filter.Column);
                            filterOps.add(Helper.GetSqlOp(filter.Operator));
                            filterValues.add(intValue);
                            filterOperands.add(filter.Operand);
                        }
                    } else {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator)) {
                            // do nothing with filter
                        } else {
                            if (filter.FilterText == null) {
                                if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(null);
                                    filterOperands.add(filter.Operand);
                                }
                            } else {
                                Integer intValue = Helper.getNumberFromObject(filter.FilterText);
                                if (intValue == null) {
                                    // do nothing with filter
                                } else if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals") || filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(intValue);
                                    filterOperands.add(filter.Operand);
                                }
                            }
                        }
                    }
                } else {
                    if (filter.IsDateFilter) {
                        String dateFilterValue = Helper.getDateFilterMain(filter.DateFilter, filter.DateValue, filter.DateFilterValue, dateOffset);

                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator) || dateFilterValue == null) {
                            // do nothing with filter
                        } else if (!(filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals"))) {
                            if (filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than")) {
                                // do nothing with filter
                            } else {
                                filterColumns.add(filter.Column);
                                filterOps.add(Helper.GetSqlOp(filter.Operator));
                                filterValues.add(dateFilterValue);
                                filterOperands.add(filter.Operand);
                            }
                        } else {
                            filterColumns.add(filter.Column);
                            filterOps.add(Helper.GetSqlOp(filter.Operator));
                            filterValues.add(dateFilterValue);
                            filterOperands.add(filter.Operand);
                        }
                    } else {
                        if (Helper.stringIsNullOrEmpty(filter.Column) || Helper.stringIsNullOrEmpty(filter.Operator)) {
                            // do nothing with filter
                        } else {
                            if (filter.FilterText == null) {
                                if (filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals")) {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(null);
                                    filterOperands.add(filter.Operand);
                                }
                            } else {
                                if (!(filter.Operator.equals("Equals") || filter.Operator.equals("Not Equals"))) {
                                    if (filter.Operator.equals("Greater Than") || filter.Operator.equals("Greater Than Or Equal") || filter.Operator.equals("Less Than Or Equal") || filter.Operator.equals("Less Than")) {
                                        // do nothing with filter
                                    } else {
                                        filterColumns.add(filter.Column);
                                        filterOps.add(Helper.GetSqlOp(filter.Operator));
                                        filterValues.add(filter.FilterText);
                                        filterOperands.add(filter.Operand);
                                    }
                                } else {
                                    filterColumns.add(filter.Column);
                                    filterOps.add(Helper.GetSqlOp(filter.Operator));
                                    filterValues.add(filter.FilterText);
                                    filterOperands.add(filter.Operand);
                                }
                            }
                        }
                    }
                }
            }
        }

        req.filterColumns = filterColumns;
        req.filterOps = filterOps;
        req.filterValues = filterValues;
        req.filterOperands = filterOperands;

        return req;
    }

    /**
     * Clears the stored user and opens the login screen only for suites that use login. Without
     * UserLogin the call does nothing.
     */
    @JavascriptInterface
    public void logout() {
        if (_main._suite.UserLogin) {
            CosmosDBHelper.setLastLoggedInUser(_context, "");
            _main.navigateToUserLogin();
        }
    }

    /**
     * Lets the page know whether the suite requires user login; logout and the login screen depend
     * on the same flag.
     */
    @JavascriptInterface
    public boolean requiresUserLogin() {
        return _main._suite.UserLogin;
    }

    @JavascriptInterface
    public boolean isSpaApp() {
        return _main._suite.SPA;
    }

    @JavascriptInterface
    public void goToUserLogin() {
        _main.navigateToUserLogin();
    }

    /**
     * Restores a remembered login. The stored user is compared with the current user record, taken
     * from the local table with offline support and from the cloud otherwise. Username and
     * password must still match, and the login time must be at most one whole day away.
     * TimeUnit.DAYS.convert truncates, so 47 hours gives 1 and passes while 48 hours gives 2 and
     * fails. On any mismatch the stored user is erased and "" is returned.
     */
    @JavascriptInterface
    public String getStoredUser() {
        DeviceUserModel model = CosmosDBHelper.getLastLoggedInUser(_context);
        if (model != null) {
            submitLog("DC Works user logged in time " + model.LoggedInTime);
            UsersTableItem user;
            Date date = Helper.getDateFromString(model.LoggedInTime);
            Date now = new Date();
            long diff = Math.abs(now.getTime() - date.getTime());
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (_main._azureConfig.OfflineSupport) {
                user = _main.sqLiteHelper.getDeviceUser(model);
            } else {
                user = RealTimeHelper.getCloudDeviceUser(_context, _main._azureConfig.apifunctionname, _main._azureConfig.apifunctionkey, model);
            }
            if (user != null && user.Password.equals(model.User.Password) && user.Username.equals(model.User.Username) && days <= 1) {
                return Helper.serializeObject(model);
            } else {
                // Delete the stored user data
                CosmosDBHelper.setLastLoggedInUser(_context, "");
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Decides whether an OAuth 2 token must be fetched again before a call. For the
     * authorization-code flows, plain and PKCE, it is true only when a token and an expiry exist,
     * the expiry has passed, and a refresh token is stored. For the password, client-credentials
     * and private-key JWT grants, it is true when the token or expiry is missing or the expiry has
     * passed. Other auth types give false.
     */
    public boolean tokenNeedsUpdating(ApiConnector connector) {
        try {
            // Expiry strings are parsed as UTC instants. The quoted Z in the pattern is matched as
            // a literal, so setTimeZone is what gives the text its UTC meaning.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date currentDate = new Date();

            if (connector.AuthType == Enums.ApiAuthType.OAUTH2AUTHCODEFLOW.getValue()
                    || connector.AuthType == Enums.ApiAuthType.OAUTH2AUTHCODEPKCE.getValue()) {
                if (!Helper.stringIsNullOrEmpty(connector.Oauth2Params.AccessToken) &&
                        !Helper.stringIsNullOrEmpty(connector.Oauth2Params.ExpiresAt)) {
                    // SSS takes milliseconds, so the regex cuts any longer fraction to its first
                    // three digits before parsing. For example, .1234567 becomes .123.
                    if (currentDate.after(sdf.parse(connector.Oauth2Params.ExpiresAt.replaceAll("(\\.\\d{3})\\d+", "$1")))) {
                        if (!Helper.stringIsNullOrEmpty(connector.Oauth2Params.RefreshToken)) {
                            return true;
                        }
                    }
                }
            } else if (connector.AuthType == Enums.ApiAuthType.OAUTH2ROPC.getValue()
                    || connector.AuthType == Enums.ApiAuthType.OAUTH2CLIENTCRED.getValue()
                    || connector.AuthType == Enums.ApiAuthType.PRIVATEKEYJWT.getValue()) {
                if (Helper.stringIsNullOrEmpty(connector.Oauth2Params.AccessToken) ||
                        Helper.stringIsNullOrEmpty(connector.Oauth2Params.ExpiresAt) ||
                        currentDate.after(sdf.parse(connector.Oauth2Params.ExpiresAt.replaceAll("(\\.\\d{3})\\d+", "$1")))) {
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            // A malformed expiry, or a connector without Oauth2Params, lands here and forces a
            // refresh attempt.
            return true;
        }
    }

    /**
     * Runs one API call from a connector definition and returns an ApiReturn as JSON with Success,
     * Exception and ReturnContent. With getConnectorFromCloudDb, the connector is read from the
     * cloud database, its OAuth 2 token is refreshed when needed, and the request is built and
     * sent from this device, either directly or through a proxy. Otherwise RealTimeHelper performs
     * the whole call. Errors end up in ReturnContent instead of propagating.
     */
    @JavascriptInterface
    public String makeApiCall(String connectorId, String callId, String parameters, boolean getConnectorFromCloudDb) {
        ApiReturn apiReturn = new ApiReturn();
        try {
            if (Helper.isNetworkAvailable(_context)) {
                if (getConnectorFromCloudDb) {
                    // The connector is read from the cloud database on every call, using the
                    // database name derived from the configured endpoint. A missing connector is
                    // reported through the outer catch.
                    ApiConnector apiConnector = CosmosDBHelper.getApiConnector(CosmosDBHelper.getDatabaseNameFromEndpoint(_main._azureConfig.dbendpoint), _main._azureConfig.dbkey, connectorId);
                    if (apiConnector == null) {
                        throw new Exception("Error retrieving api connector!");
                    }

                    // The call id must exist in the connector's ApiCalls. Otherwise the thrown
                    // message becomes the returned ReturnContent.
                    ApiCall apiCall = apiConnector.ApiCalls.stream().filter(ac -> ac.id.equals(callId)).findAny().orElse(null);
                    if (apiCall == null) {
                        throw new Exception("Error retrieving api call from the connector!");
                    }

                    if (Enums.isOauth2(apiConnector.AuthType)) {
                        // Check for expiration and refresh if necessary
                        if (tokenNeedsUpdating(apiConnector)) {
                            // The refreshed connector replaces the loaded one only when the
                            // refresh returns something. On null, the call goes ahead with the
                            // token it already had.
                            ApiConnector updatedConnector = RealTimeHelper.updateOauthToken(_main._azureConfig, apiConnector);
                            if (updatedConnector != null) {
                                apiConnector = updatedConnector;
                            }
                        }
                    }

                    // These are effectively final copies that the anonymous Runnable can capture.
                    // The worker fills finalApiReturn, which is the same object serialized at the
                    // end of this method.
                    ApiConnector finalConnector = apiConnector;
                    ApiReturn finalApiReturn = apiReturn;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Make api call here
                            try {
                                // An OAuth 2 connector without an access token stops here with a
                                // message telling the user to authorize the connector.
                                if (Enums.isOauth2(finalConnector.AuthType)) {
                                    if (Helper.stringIsNullOrEmpty(finalConnector.Oauth2Params.AccessToken)) {
                                        throw new Exception("Missing access token for API Call. Authorize the API connector to get an access token!");
                                    }
                                }

                                // parameters is a JSON object of string values. Gson returns null
                                // for null or empty input, so an empty map takes its place.
                                Type type = new TypeToken<Map<String, String>>() {
                                }.getType();
                                Map<String, String> queryParams = new Gson().fromJson(parameters, type);
                                if (queryParams == null)
                                    queryParams = new HashMap<>();

                                OkHttpClient client = new OkHttpClient();
                                // Build order matters. The endpoint is complete before headers and
                                // body are added. Authentication comes last, so its Authorization
                                // header replaces any header of that name from the header lists,
                                // and the OAuth 1 signature covers the finished URL including its
                                // query string.
                                String endpoint = buildEndpoint(apiCall, queryParams, finalConnector.SharedParameters);
                                Request.Builder builder = new Request.Builder().url(endpoint);
                                String contentType = addHeaders(builder, finalConnector, apiCall, queryParams);
                                builder.method(Enums.HttpTypeToString(apiCall.HttpType), buildRequestBody(apiCall, queryParams, finalConnector, contentType));
                                addAuthentication(builder, finalConnector, endpoint, Enums.HttpTypeToString(apiCall.HttpType));

                                Request request = builder.build();

                                // Proxy mode does not send the built request. Instead, its URL,
                                // method, headers and body are wrapped in a ProxyRequest and
                                // posted as JSON over HTTPS to the /proxy path on ProxyDomain and
                                // ProxyPort.
                                if (finalConnector.RunProxyDevice) {
                                    if (Helper.stringIsNullOrEmpty(finalConnector.ProxyDomain)) {
                                        throw new Exception("Proxy domain is missing!");
                                    }

                                    Map<String, String> proxyHeaders = new HashMap<>();
                                    for (String name : request.headers().names()) {
                                        String value = request.header(name);
                                        if (value != null) {
                                            // Host and Content-Length are not forwarded. OkHttp
                                            // sets both for the outgoing POST, and the wrapped
                                            // body travels as text.
                                            if (!name.equalsIgnoreCase("Host") &&
                                                    !name.equalsIgnoreCase("Content-Length")) {
                                                proxyHeaders.put(name, value);
                                            }
                                        }
                                    }

                                    String bodyString = null;
                                    String bodyContentType = null;
                                    RequestBody requestBody = request.body();
                                    if (requestBody != null) {
                                        // The body is copied out through an okio Buffer as UTF-8
                                        // text, together with its content type. A form body
                                        // becomes its url-encoded text.
                                        Buffer buffer = new Buffer();
                                        requestBody.writeTo(buffer);
                                        bodyString = buffer.readUtf8();
                                        com.squareup.okhttp.MediaType mediaType = requestBody.contentType();
                                        if (mediaType != null) {
                                            bodyContentType = mediaType.toString();
                                        }
                                    }

                                    ProxyRequest proxyRequest = new ProxyRequest(
                                            request.url().toString(),
                                            request.method(),
                                            proxyHeaders,
                                            bodyString,
                                            bodyContentType
                                    );

                                    String requestBodyJson = new Gson().toJson(proxyRequest);
                                    String proxyUrl = "https://" + finalConnector.ProxyDomain + ":" + finalConnector.ProxyPort + "/proxy";

                                    com.squareup.okhttp.RequestBody finalRequestBody = com.squareup.okhttp.RequestBody.create(
                                            com.squareup.okhttp.MediaType.parse("application/json; charset=utf-8"),
                                            requestBodyJson);

                                    Request finalRequest;
                                    // ProxyApiKey is optional. When it is set, it travels in the
                                    // X-Api-Key header of the wrapper request.
                                    if (!Helper.stringIsNullOrEmpty(finalConnector.ProxyApiKey)) {
                                        finalRequest = new Request.Builder()
                                                .url(proxyUrl)
                                                .addHeader("X-Api-Key", finalConnector.ProxyApiKey)
                                                .post(finalRequestBody)
                                                .build();
                                    } else {
                                        finalRequest = new Request.Builder()
                                                .url(proxyUrl)
                                                .post(finalRequestBody)
                                                .build();
                                    }

                                    Response response = client.newCall(finalRequest).execute();
                                    // isSuccessful is true for status 200 to 299. Exception stays
                                    // false whenever a response arrives, even one with an error
                                    // status.
                                    finalApiReturn.Success = response.isSuccessful();
                                    finalApiReturn.Exception = false;

                                    String responseContent = "";
                                    if (response.body() != null) {
                                        responseContent = response.body().string();
                                    }
                                    finalApiReturn.ReturnContent = Helper.normalizeToJson(responseContent);
                                    response.body().close();
                                } else {
                                    Response response = client.newCall(request).execute();
                                    finalApiReturn.Success = response.isSuccessful();
                                    finalApiReturn.Exception = false;
                                    String content = response.body().string();
                                    finalApiReturn.ReturnContent = Helper.normalizeToJson(content);
                                    response.body().close();
                                }
                            } catch (Exception ex) {
                                finalApiReturn.Exception = true;
                                finalApiReturn.Success = false;
                                finalApiReturn.ReturnContent = ex.getMessage();
                            }
                        }
                    };

                    // The worker thread is joined at once, so the bridge call blocks until the
                    // request finishes. The join also makes the worker's writes to finalApiReturn
                    // visible here. An interrupt during the join reaches the outer catch.
                    Thread thread = new Thread(runnable);
                    thread.start();
                    thread.join();
                } else {
                    // Cloud-side execution: the helper's ApiReturn replaces the local object and
                    // is serialized as it comes back.
                    apiReturn = RealTimeHelper.makeApiCall(_context, _main._azureConfig, connectorId, callId, parameters);
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to make API call! No network connection!");
                // Marks the call as failed without touching the network, so the page gets the same
                // result shape as for other errors.
                apiReturn.Exception = true;
                apiReturn.Success = false;
                apiReturn.ReturnContent = "No network!";
            }
        } catch (Exception ex) {
            apiReturn.Exception = true;
            apiReturn.Success = false;
            apiReturn.ReturnContent = ex.getMessage();
        }

        return Helper.serializeObject(apiReturn);
    }

    /**
     * GET requests get no body, because OkHttp rejects a body on GET. Every other method gets a
     * body from the rules below, using "" when the call has no Body.
     */
    private RequestBody buildRequestBody(ApiCall call, Map<String, String> queryParams, ApiConnector connector, String contentType) {
        if (call.HttpType == ApiType.GET.getValue()) {
            return null;
        }

        String bodyContent = call.Body != null ? call.Body : "";

        // Form-data calls ignore Body and encode the call's QueryParameters as a url-encoded form,
        // using their static values. A null value is sent as empty.
        if (call.BodyType == ApiBodyType.FORMDATA.getValue()) {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            for (ApiParameter param : call.QueryParameters) {
                formEncodingBuilder.add(param.Key, param.Value != null ? param.Value : "");
            }
            return formEncodingBuilder.build();
        }

        // Each DynamicBodyValues entry replaces its <$Key$> placeholder in Body with the caller's
        // value, or with the entry's own Value as a default. For example, Body {"id":"<$id$>"}
        // with parameters {id: 7} becomes {"id":"7"}.
        if (call.DynamicBodyValues != null) {
            for (ApiParameter p : call.DynamicBodyValues) {
                String replacement = queryParams.getOrDefault(p.Key, p.Value);
                String placeholder = "<$" + p.Key + "$>";
                bodyContent = bodyContent.replace(placeholder, replacement != null ? replacement : "");
            }
        }

        // With no Content-Type header, the type is guessed from the body by
        // getApiDefaultContentType. A header value gets a UTF-8 charset appended, so
        // application/json becomes application/json; charset=utf-8.
        String mediaType = Helper.stringIsNullOrEmpty(contentType) ?
                Helper.getApiDefaultContentType(bodyContent) :
                contentType + "; charset=utf-8";

        return RequestBody.create(
                MediaType.parse(mediaType),
                bodyContent
        );
    }

    /**
     * Builds the final URL from the call's endpoint template, URL parameters, shared connector
     * parameters and query parameters. Every substituted value is percent-encoded with urlEncode.
     */
    private String buildEndpoint(ApiCall call, Map<String, String> queryParams, List<ApiParameter> sharedParameters) {
        String endpoint = call.Endpoint;

        // Replace URL placeholders
        for (ApiParameter param : call.UrlParameters) {
            String placeholder = "[" + param.Key + "]";
            // A dynamic URL parameter takes the caller's value when the key is present, and its
            // static Value otherwise. For example, items/[id] with a dynamic id and parameters
            // {id: "a b"} gives items/a%20b.
            String value = param.Dynamic && queryParams.containsKey(param.Key)
                    ? queryParams.get(param.Key)
                    : param.Value;
            endpoint = endpoint.replace(placeholder, urlEncode(value != null ? value : ""));
        }

        // Combine shared and call-specific parameters
        List<ApiParameter> allParameters = new ArrayList<>();
        if (sharedParameters != null) {
            allParameters.addAll(sharedParameters);
        }
        if (call.QueryParameters != null) {
            allParameters.addAll(call.QueryParameters);
        }

        // Append query parameters, check for existing '?' or add it
        boolean hasQuery = endpoint.contains("?");
        if (!allParameters.isEmpty()) {
            StringBuilder queryString = new StringBuilder();
            for (ApiParameter param : allParameters) {
                String key = param.Key;
                String value;
                // A dynamic query parameter substitutes <$DynamicKey$> inside its Value. It falls
                // back to DefaultValue when the caller sent nothing or an empty string. For
                // example, Value <$term$> with DynamicKey term and parameters {term: "x*y"}
                // appends q=x%2Ay for key q.
                if (param.Dynamic) {
                    String dynamicValue = queryParams.containsKey(param.DynamicKey) ? queryParams.get(param.DynamicKey) : null;
                    if (Helper.stringIsNullOrEmpty(dynamicValue))
                        dynamicValue = param.DefaultValue;
                    value = param.Value.replace("<$" + param.DynamicKey + "$>", dynamicValue != null ? dynamicValue : "");
                } else {
                    value = param.Value;
                }
                // The first appended pair starts with ? unless the endpoint already has a query,
                // in which case every pair uses &. For example, orders?x=1 plus q=5 gives
                // orders?x=1&q=5.
                queryString.append(!hasQuery && queryString.length() == 0 ? "?" : "&")
                        .append(urlEncode(key))
                        .append("=")
                        .append(urlEncode(value != null ? value : ""));
            }
            endpoint += queryString.toString();
        }

        return endpoint;
    }

    /**
     * Adds the connector-wide headers first, then the call's own. The Content-Type reported for
     * the body is the call's when the call sets one, and the shared one otherwise.
     */
    private String addHeaders(Request.Builder builder, ApiConnector connector, ApiCall call, Map<String, String> queryParams) {
        String sharedContentType = addHeaderList(builder, connector.SharedHeaders, queryParams);
        String contentType = addHeaderList(builder, call.Headers, queryParams);

        return !Helper.stringIsNullOrEmpty(contentType) ? contentType : sharedContentType;
    }

    /**
     * Dynamic headers replace <$DynamicKey$> in Value with the caller's value, or with
     * DynamicValue when that is absent or empty. Headers with a null key or value are skipped.
     * Content-Type is matched case-sensitively, and the last one in the list is reported.
     */
    private String addHeaderList(Request.Builder builder, List<ApiHeader> headers, Map<String, String> queryParams) {
        String contentType = "";
        if (headers == null)
            return contentType;

        for (ApiHeader header : headers) {
            String key = header.Key;
            String value = header.Value;

            if (key != null && value != null) {
                if (header.Dynamic) {
                    String dynamicValue = queryParams.getOrDefault(header.DynamicKey, null);
                    if (Helper.stringIsNullOrEmpty(dynamicValue))
                        dynamicValue = header.DynamicValue;
                    value = value.replace("<$" + header.DynamicKey + "$>", dynamicValue != null ? dynamicValue : "");
                }
                if (key.equals("Content-Type"))
                    contentType = value;
                builder.addHeader(key, value);
            }
        }

        return contentType;
    }

    /**
     * Sets the Authorization header by connector type. Basic uses base64 of username:password,
     * with NO_WRAP keeping it on one line: user:pw becomes dXNlcjpwdw==. OAuth 1 uses a header
     * signed for this URL and method. OAuth 2 uses Bearer with the stored access token.
     */
    private void addAuthentication(Request.Builder builder, ApiConnector connector, String endpoint, String method) {
        if (connector.AuthType == ApiAuthType.HTTPBASICAUTH.getValue() && connector.BasicAuthParams != null) {
            String cred = connector.BasicAuthParams.Username + ":" + connector.BasicAuthParams.Password;
            String auth = "Basic " + Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            builder.header("Authorization", auth);
        } else if (connector.AuthType == ApiAuthType.OAUTH1.getValue() && connector.Oauth1Params != null) {
            OAuthenticator oauth = new OAuthenticator(connector.Oauth1Params);
            String authHeader = oauth.getAuthorizationHeader(endpoint, method);
            builder.header("Authorization", authHeader);
        } else if (Enums.isOauth2(connector.AuthType)) {
            builder.header("Authorization", "Bearer " + connector.Oauth2Params.AccessToken);
        }
    }

    /**
     * URLEncoder does form encoding, so the replacements turn + into %20, encode *, and restore ~.
     * For example, "a b*~" becomes a%20b%2A~. If encoding throws, the raw value is returned.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Returns all matching rows of the partition as JSON, reading the table named tableName.
     * Returns "" only when the cloud path has no network.
     */
    @JavascriptInterface
    public String searchTable(String tableJson, String tableName, String partitionKey, int dateOffset, String filtersJson) {
        List<TableFilter> filters = Helper.deserializeFilters(filtersJson);
        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req = this.getLocalRequestFilters(req, filters, dateOffset, partitionKey);
            List<HashMap<String, Object>> results = _main.sqLiteHelper.getTableItemsComplete(req, _main._azureConfig, tableName);
            return Helper.serializeObject(results);
        } else {
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req = this.getRequestFilters(req, filters, dateOffset, partitionKey);
                List<HashMap<String, Object>> results = RealTimeHelper.getAllTableItems(_context, _main._azureConfig, tableName, req);
                return Helper.serializeObject(results);
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to search table! No network connection!");
                return "";
            }
        }
    }

    /**
     * Returns the first row that matches the filters, with limit 1 and no explicit sort. Returns
     * "" when nothing matches or, on the cloud path, when there is no network.
     */
    @JavascriptInterface
    public String lookupItem(String table, String tableName, String partitionKey, int dateOffset, String filtersJson) {
        List<TableFilter> filters = Helper.deserializeFilters(filtersJson);
        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req = this.getLocalRequestFilters(req, filters, dateOffset, partitionKey);
            req.limit = 1;
            List<HashMap<String, Object>> results = _main.sqLiteHelper.getTableItemsComplete(req, _main._azureConfig, tableName);
            if (results.size() > 0) {
                return Helper.serializeObject(results.get(0));
            } else {
                return "";
            }
        } else {
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req = this.getRequestFilters(req, filters, dateOffset, partitionKey);
                req.limit = 1;
                List<HashMap<String, Object>> results = RealTimeHelper.getAllTableItems(_context, _main._azureConfig, tableName, req);
                if (results.size() > 0) {
                    return Helper.serializeObject(results.get(0));
                } else {
                    return "";
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do lookup from table! No network connection!");
                return "";
            }
        }
    }

    /**
     * Works like lookupItem but sorts ascending on the sort column, giving the row with the
     * smallest value. sortJson must parse to a sort, and its SortType is ignored.
     */
    @JavascriptInterface
    public String lookupFirstItem(String table, String tableName, String partitionKey, int dateOffset, String filtersJson, String sortJson) {
        List<TableFilter> filters = Helper.deserializeFilters(filtersJson);
        TableSort sort = Helper.deserializeSort(sortJson);
        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req = this.getLocalRequestFilters(req, filters, dateOffset, partitionKey);
            ApiSort apiSort = new ApiSort();
            apiSort.Field = sort.SortColumn;
            apiSort.Ascending = true;
            req.sorting = new ArrayList<>();
            req.sorting.add(apiSort);
            req.limit = 1;
            List<HashMap<String, Object>> results = _main.sqLiteHelper.getTableItemsComplete(req, _main._azureConfig, tableName);
            if (results.size() > 0) {
                return Helper.serializeObject(results.get(0));
            } else {
                return "";
            }
        } else {
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req = this.getRequestFilters(req, filters, dateOffset, partitionKey);
                ApiSort apiSort = new ApiSort();
                apiSort.Field = sort.SortColumn;
                apiSort.Ascending = true;
                req.sorting = new ArrayList<>();
                req.sorting.add(apiSort);
                req.limit = 1;
                List<HashMap<String, Object>> results = RealTimeHelper.getAllTableItems(_context, _main._azureConfig, tableName, req);
                if (results.size() > 0) {
                    return Helper.serializeObject(results.get(0));
                } else {
                    return "";
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do lookup from table! No network connection!");
                return "";
            }
        }
    }

    /**
     * Mirror of lookupFirstItem with a descending sort, giving the row with the largest value in
     * the sort column.
     */
    @JavascriptInterface
    public String lookupLastItem(String table, String tableName, String partitionKey, int dateOffset, String filtersJson, String sortJson) {
        List<TableFilter> filters = Helper.deserializeFilters(filtersJson);
        TableSort sort = Helper.deserializeSort(sortJson);
        if (_main._azureConfig.OfflineSupport) {
            GetTableEntityRequest req = new GetTableEntityRequest();
            req = this.getLocalRequestFilters(req, filters, dateOffset, partitionKey);
            ApiSort apiSort = new ApiSort();
            apiSort.Field = sort.SortColumn;
            apiSort.Ascending = false;
            req.sorting = new ArrayList<>();
            req.sorting.add(apiSort);
            req.limit = 1;
            List<HashMap<String, Object>> results = _main.sqLiteHelper.getTableItemsComplete(req, _main._azureConfig, tableName);
            if (results.size() > 0) {
                return Helper.serializeObject(results.get(0));
            } else {
                return "";
            }
        } else {
            if (Helper.isNetworkAvailable(_context)) {
                GetTableEntityRequest req = new GetTableEntityRequest();
                req = this.getRequestFilters(req, filters, dateOffset, partitionKey);
                ApiSort apiSort = new ApiSort();
                apiSort.Field = sort.SortColumn;
                apiSort.Ascending = false;
                req.sorting = new ArrayList<>();
                req.sorting.add(apiSort);
                req.limit = 1;
                List<HashMap<String, Object>> results = RealTimeHelper.getAllTableItems(_context, _main._azureConfig, tableName, req);
                if (results.size() > 0) {
                    return Helper.serializeObject(results.get(0));
                } else {
                    return "";
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do lookup from table! No network connection!");
                return "";
            }
        }
    }

    @JavascriptInterface
    public String getLocalImage(String imageSource) {
        try {
            boolean networkAvailable = Helper.isNetworkAvailable(_context);
            if (!networkAvailable) {
                // Get the image from local storage on the device
                String fileName = imageSource.substring(imageSource.lastIndexOf("/") + 1);
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/dcworks/" + fileName;

                File file = new File(filePath);
                if (file.exists()) {
                    return "file://" + filePath;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Stores a data-URI file and returns its location. With offline support and no network, it
     * falls back to saveDataFileLocal. Otherwise the payload is decoded into a temporary cache
     * file and uploaded through the storage helper, and the temporary file is deleted in finally
     * whether or not the upload worked. Returns "" for empty data or on any exception.
     */
    @JavascriptInterface
    public String uploadDataFile(String fileName, String fileData) {
        try {
            if (fileData != null && !fileData.isEmpty()) {
                if (_main._azureConfig.OfflineSupport) {
                    // Check network connectivity
                    if (!Helper.isNetworkAvailable(_context)) {
                        return saveDataFileLocal(fileName, fileData);
                    }
                }

                // The extension is taken from the original name: report.pdf gives .pdf, and a name
                // without a dot gives none. The random UUID base keeps uploads apart in the cache
                // folder.
                String ext = "";
                int i = fileName == null ? -1 : fileName.lastIndexOf('.');
                if (i >= 0) ext = fileName.substring(i);

                File temp = new File(_context.getCacheDir(), "dcworksuploads");
                temp.mkdirs();

                File file = new File(temp, UUID.randomUUID().toString() + ext);
                file.createNewFile();
                // Everything up to the first comma is the data-URI header, for example
                // data:application/pdf;base64, with its trailing comma. Plain base64 without a
                // comma is decoded as it is.
                int base64Index = fileData.indexOf(",");
                if (base64Index >= 0) {
                    fileData = fileData.substring(base64Index + 1);
                }
                byte[] decodedBytes = java.util.Base64.getDecoder().decode(fileData);
                String filePath;
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(decodedBytes);
                    fos.flush();
                    fos.close();

                    // upload file to storage blob
                    filePath = AzureStorageHelper.uploadDataFile(_main._azureConfig.storagename, _main._azureConfig.storagekey, file.getAbsolutePath());
                } finally {
                    // delete the temporary file
                    file.delete();
                }

                return filePath;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public String saveDataFileLocal(String fileName, String fileData) {
        try {
            if (fileData != null && !fileData.isEmpty()) {
                String ext = "";
                int i = fileName == null ? -1 : fileName.lastIndexOf('.');
                if (i >= 0) ext = fileName.substring(i);

                String filePath = _context.getFilesDir() + "/dcworks/uploadfiles";

                File temp = new File(filePath);
                temp.mkdirs();

                File file = new File(temp, UUID.randomUUID().toString() + ext);
                file.createNewFile();
                int base64Index = fileData.indexOf(",");
                if (base64Index >= 0) {
                    fileData = fileData.substring(base64Index + 1);
                }
                byte[] decodedBytes = java.util.Base64.getDecoder().decode(fileData);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(decodedBytes);
                fos.flush();
                fos.close();

                return "file://" + file.getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    public String uploadImageCaptureLocal(String imageData) {
        try {
            String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/dcworks/";

            File filePath = new File(directory);
            filePath.mkdirs();

            String fileName = directory + UUID.randomUUID().toString() + ".png";
            File file = new File(fileName);

            // indexOf returns -1 when there is no comma, so adding 1 keeps the whole string as
            // base64.
            String base64Image = imageData.substring(imageData.indexOf(",") + 1);
            file.createNewFile();
            byte[] decodedBytes = java.util.Base64.getDecoder().decode(base64Image);

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(decodedBytes);
            fos.flush();
            fos.close();

            MediaScannerConnection.scanFile(_context, new String[]{fileName}, new String[]{"image/png"}, null);
            return "file://" + fileName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Writes the image to the same public folder as uploadImageCaptureLocal and keeps that copy.
     * It then uploads the file with uploadDataImageFile and returns the path that helper gives
     * back, or "" on failure.
     */
    public String uploadImageCaptureCloud(String imageData) {
        try {
            String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/dcworks/";

            File filePath = new File(directory);
            filePath.mkdirs();

            String fileName = directory + UUID.randomUUID().toString() + ".png";
            File file = new File(fileName);

            try {
                file.createNewFile();
            } catch (IOException ex) {
                String errorMessage = ex.getMessage();
            }

            String base64Image = imageData.substring(imageData.indexOf(",") + 1);
            byte[] decodedBytes = java.util.Base64.getDecoder().decode(base64Image);

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(decodedBytes);
            fos.flush();
            fos.close();

            MediaScannerConnection.scanFile(_context, new String[]{fileName}, new String[]{"image/png"}, null);
            return AzureStorageHelper.uploadDataImageFile(_main._azureConfig.storagename, _main._azureConfig.storagekey, fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Upsert keyed by recordCol = recordValue. With offline support and a matching local row, the
     * record takes the caller's partitionKey and the existing RowKey, and the local row is
     * updated. The cloud update is then tried; if it fails, or uploading is not possible now, an
     * Update transaction is queued. Otherwise the row is new: it gets a generated RowKey, a UTC
     * DateCreated and CreatedBy set to the device serial, is added locally, and is then sent to
     * the cloud.
     */
    @JavascriptInterface
    public void addOrUpdateDBRecord(String tableJson, String tableName, String partitionKey, String record, String recordCol, String recordValue) {
        if (_main._azureConfig.OfflineSupport) {
            List<HashMap<String, Object>> items;
            // getItemExists returns the matching local rows as serialized text, which is turned
            // into maps. Only the first match is used.
            items = Helper.deserializeHashMaps(_main.sqLiteHelper.getItemExists(_main._azureConfig, tableName, recordCol, recordValue));
            if (items.size() > 0) {
                HashMap<String, Object> existingRecord = items.get(0);
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("PartitionKey")) {
                    newItem.replace("PartitionKey", partitionKey);
                } else {
                    newItem.put("PartitionKey", partitionKey);
                }
                if (newItem.containsKey("RowKey")) {
                    // Reusing the RowKey that was found makes the write replace that row rather
                    // than add another one.
                    newItem.replace("RowKey", existingRecord.get("RowKey"));
                } else {
                    newItem.put("RowKey", existingRecord.get("RowKey"));
                }
                // Image and file columns that hold data URIs are uploaded or saved before the
                // write, so the stored record holds paths instead of raw data.
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                // Update record in the table
                boolean okUpdate = _main.sqLiteHelper.updateDBItem(_main._azureConfig, tableName, newItem);
                if (okUpdate) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.updateDBItem(_context, _main._azureConfig, table, newItem);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("Update", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Update", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    }
                }
            } else {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", Helper.generateRowKey());
                } else {
                    newItem.put("RowKey", Helper.generateRowKey());
                }
                if (newItem.containsKey("DateCreated")) {
                    newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                } else {
                    newItem.put("DateCreated", Helper.getUtcDateFormatted());
                }
                if (newItem.containsKey("CreatedBy")) {
                    newItem.replace("CreatedBy", getDeviceSerialNumber());
                } else {
                    newItem.put("CreatedBy", getDeviceSerialNumber());
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                // Add record to the table
                boolean ok = _main.sqLiteHelper.addDBItem(_main._azureConfig, tableName, newItem);
                if (ok) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        // addDBItemRow returns the key assigned by the cloud, or -1 on failure. On
                        // success, the local row's generated RowKey is swapped for that key, so
                        // both stores use the same key. On failure, the Add is queued under the
                        // generated key.
                        int newKey = RealTimeHelper.addDBItemRow(_context, _main._azureConfig, table, newItem);
                        if (newKey != -1) {
                            _main.sqLiteHelper.replaceRowKey(tableName, String.valueOf(newItem.get("RowKey")), newKey);
                            newItem.replace("RowKey", String.valueOf(newKey));
                            String newRecord = Helper.serializeObject(newItem);
                        } else {
                            _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                            String newRecord = Helper.serializeObject(newItem);
                        }
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                        String newRecord = Helper.serializeObject(newItem);
                    }
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                List<HashMap<String, Object>> items;
                items = RealTimeHelper.lookupFromTable(_context, _main._azureConfig, table, recordCol, recordValue, null, null, null, 1);
                if (items.size() > 0) {
                    // Replace item record in storage
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    if (newItem.containsKey("PartitionKey")) {
                        newItem.replace("PartitionKey", partitionKey);
                    } else {
                        newItem.put("PartitionKey", partitionKey);
                    }
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    } else {
                        newItem.put("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    RealTimeHelper.updateDBItem(_context, _main._azureConfig, table, newItem);
                } else {
                    // Add record to the table
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    if (newItem.containsKey("DateCreated")) {
                        newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                    } else {
                        newItem.put("DateCreated", Helper.getUtcDateFormatted());
                    }
                    if (newItem.containsKey("CreatedBy")) {
                        newItem.replace("CreatedBy", getDeviceSerialNumber());
                    } else {
                        newItem.put("CreatedBy", getDeviceSerialNumber());
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    RealTimeHelper.addDBItem(_context, _main._azureConfig, table, newItem);
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do add record to " + table.DisplayName + " table! No network connection!");
            }
        }
    }

    /**
     * Same upsert as addOrUpdateDBRecord, but an existing row is updated only in the columns
     * listed in fieldsJson, through an UpdateRecordFieldsRequest. A failed or deferred field
     * update is queued with the serialized request itself as its payload, not just a row key. A
     * new row is still added whole.
     */
    @JavascriptInterface
    public void addOrUpdateDBRecordFields(String tableJson, String tableName, String partitionKey, String record, String recordCol, String recordValue, String fieldsJson) {
        if (_main._azureConfig.OfflineSupport) {
            List<HashMap<String, Object>> items;
            items = Helper.deserializeHashMaps(_main.sqLiteHelper.getItemExists(_main._azureConfig, tableName, recordCol, recordValue));
            if (items.size() > 0) {
                HashMap<String, Object> existingRecord = items.get(0);
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                ArrayList<String> properties = Helper.deserializeStringList(fieldsJson);
                if (newItem.containsKey("PartitionKey")) {
                    newItem.replace("PartitionKey", partitionKey);
                } else {
                    newItem.put("PartitionKey", partitionKey);
                }
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", existingRecord.get("RowKey"));
                } else {
                    newItem.put("RowKey", existingRecord.get("RowKey"));
                }
                // Only the listed columns have their image and file data processed, matching the
                // columns that the update writes.
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport, properties);
                // Update record in the table
                UpdateRecordFieldsRequest req = new UpdateRecordFieldsRequest();
                req.Record = newItem;
                req.FieldsToUpdate = properties;
                boolean okUpdate = _main.sqLiteHelper.updateDBItemFields(_main._azureConfig, tableName, req);
                if (okUpdate) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.updateDBItemFields(_context, _main._azureConfig, table, req);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("UpdateFields", tableName, tableName, partitionKey, Helper.serializeUpdateRequestObject(req));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("UpdateFields", tableName, tableName, partitionKey, Helper.serializeUpdateRequestObject(req));
                    }
                }
            } else {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", Helper.generateRowKey());
                } else {
                    newItem.put("RowKey", Helper.generateRowKey());
                }
                if (newItem.containsKey("DateCreated")) {
                    newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                } else {
                    newItem.put("DateCreated", Helper.getUtcDateFormatted());
                }
                if (newItem.containsKey("CreatedBy")) {
                    newItem.replace("CreatedBy", getDeviceSerialNumber());
                } else {
                    newItem.put("CreatedBy", getDeviceSerialNumber());
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                // Add record to the table
                boolean ok = _main.sqLiteHelper.addDBItem(_main._azureConfig, tableName, newItem);
                if (ok) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        int newKey = RealTimeHelper.addDBItemRow(_context, _main._azureConfig, table, newItem);
                        if (newKey != -1) {
                            _main.sqLiteHelper.replaceRowKey(tableName, String.valueOf(newItem.get("RowKey")), newKey);
                            newItem.replace("RowKey", String.valueOf(newKey));
                            String newRecord = Helper.serializeObject(newItem);
                        } else {
                            _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                            String newRecord = Helper.serializeObject(newItem);
                        }
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                        String newRecord = Helper.serializeObject(newItem);
                    }
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                List<HashMap<String, Object>> items;
                items = RealTimeHelper.lookupFromTable(_context, _main._azureConfig, table, recordCol, recordValue, null, null, null, 1);
                if (items.size() > 0) {
                    // Replace item record in storage
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    ArrayList<String> properties = Helper.deserializeStringList(fieldsJson);
                    if (newItem.containsKey("PartitionKey")) {
                        newItem.replace("PartitionKey", partitionKey);
                    } else {
                        newItem.put("PartitionKey", partitionKey);
                    }
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    } else {
                        newItem.put("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport, properties);
                    UpdateRecordFieldsRequest req = new UpdateRecordFieldsRequest();
                    req.Record = newItem;
                    req.FieldsToUpdate = properties;
                    RealTimeHelper.updateDBItemFields(_context, _main._azureConfig, table, req);
                } else {
                    // Add record to the table
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    if (newItem.containsKey("DateCreated")) {
                        newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                    } else {
                        newItem.put("DateCreated", Helper.getUtcDateFormatted());
                    }
                    if (newItem.containsKey("CreatedBy")) {
                        newItem.replace("CreatedBy", getDeviceSerialNumber());
                    } else {
                        newItem.put("CreatedBy", getDeviceSerialNumber());
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    RealTimeHelper.addDBItem(_context, _main._azureConfig, table, newItem);
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do add record to " + table.DisplayName + " table! No network connection!");
            }
        }
    }

    /**
     * Replaces data-URI values in basic Image columns with stored paths. It uploads to the cloud
     * when online or when offline support is off, and saves to a local Pictures file when offline.
     * A failed save leaves the data URI in place. File columns are then handled by
     * handleFileFields. A tableJson that does not parse leaves the record unchanged.
     */
    public HashMap<String, Object> handleImageFields(String tableJson, HashMap<String, Object> record, boolean offlineSupport) {
        TableTypeItem table = Helper.deserializeTableObject(tableJson);
        if (table != null) {
            List<TableColumn> imageCols = table.TableColumns.stream().filter(c -> c.BasicType && c.DataType.equals("Image")).collect(Collectors.toList());
            if (imageCols.size() > 0) {
                for (TableColumn col : imageCols) {
                    if (record.containsKey(col.Name)) {
                        // The cast expects Image columns to hold strings. Only values starting
                        // with data:image/ are treated as new captures, so existing paths and URLs
                        // pass through untouched.
                        String colValue = (String) record.get(col.Name);
                        if (colValue != null && colValue.startsWith("data:image/")) {
                            String imagePath = null;
                            if (offlineSupport) {
                                // Check network connectivity
                                if (Helper.isNetworkAvailable(_context)) {
                                    imagePath = uploadImageCaptureCloud(colValue);
                                } else {
                                    imagePath = uploadImageCaptureLocal(colValue);
                                }
                            } else {
                                imagePath = uploadImageCaptureCloud(colValue);
                            }

                            if (!Helper.stringIsNullOrEmpty(imagePath))
                                record.replace(col.Name, imagePath);
                        }
                    }
                }
            }

            record = handleFileFields(table, record, null);
        }

        return record;
    }

    /**
     * Handles File columns whose value starts with data:. Each one goes through uploadDataFile,
     * which itself saves locally when offline, and the value is replaced with the returned path. A
     * null properties list means every File column; otherwise only the listed ones are handled.
     * The file name comes from the data URI through getFileNameFromDataUri.
     */
    public HashMap<String, Object> handleFileFields(TableTypeItem table, HashMap<String, Object> record, List<String> properties) {
        if (table == null) {
            return record;
        }

        List<TableColumn> fileCols = table.TableColumns.stream().filter(c -> c.BasicType && c.DataType.equals("File")).collect(Collectors.toList());
        for (TableColumn col : fileCols) {
            if (record.containsKey(col.Name)) {
                if (properties == null || properties.contains(col.Name)) {
                    String fileData = (String) record.get(col.Name);
                    if (fileData != null && fileData.startsWith("data:")) {
                        String fileName = Helper.getFileNameFromDataUri(fileData);
                        String filePath = null;

                        filePath = uploadDataFile(fileName, fileData);

                        if (!Helper.stringIsNullOrEmpty(filePath)) {
                            record.replace(col.Name, filePath);
                        }
                    }
                }
            }
        }

        return record;
    }

    /**
     * Field-limited variant of handleImageFields. Only Image columns named in properties are
     * processed, and the same list limits the File columns. properties must not be null here,
     * because contains is called on it.
     */
    public HashMap<String, Object> handleImageFields(String tableJson, HashMap<String, Object> record, boolean offlineSupport, List<String> properties) {
        TableTypeItem table = Helper.deserializeTableObject(tableJson);
        if (table != null) {
            List<TableColumn> imageCols = table.TableColumns.stream().filter(c -> c.BasicType && c.DataType.equals("Image")).collect(Collectors.toList());
            if (imageCols.size() > 0) {
                for (TableColumn col : imageCols) {
                    if (properties.contains(col.Name) && record.containsKey(col.Name)) {
                        String colValue = (String) record.get(col.Name);
                        if (colValue != null && colValue.startsWith("data:image/")) {
                            String imagePath = null;
                            if (offlineSupport) {
                                // Check network connectivity
                                if (Helper.isNetworkAvailable(_context)) {
                                    imagePath = uploadImageCaptureCloud(colValue);
                                } else {
                                    imagePath = uploadImageCaptureLocal(colValue);
                                }
                            } else {
                                imagePath = uploadImageCaptureCloud(colValue);
                            }

                            if (!Helper.stringIsNullOrEmpty(imagePath))
                                record.replace(col.Name, imagePath);
                        }
                    }
                }
            }

            record = handleFileFields(table, record, properties);
        }

        return record;
    }

    /**
     * Upsert like addOrUpdateDBRecord that returns the saved record as JSON. Offline, an existing
     * row is returned even when the local update failed. Offline, a new row returns "" when the
     * local add fails, and otherwise the record with its final RowKey. Cloud-only returns ""
     * unless the cloud confirms. Here a new cloud row gets a generated RowKey, unlike in
     * addOrUpdateDBRecord, and the item the helper returns is serialized.
     */
    @JavascriptInterface
    public String addOrUpdateDBRecordWithReturn(String tableJson, String tableName, String partitionKey, String record, String recordCol, String recordValue) {
        String newRecord = "";

        if (_main._azureConfig.OfflineSupport) {
            List<HashMap<String, Object>> items;
            items = Helper.deserializeHashMaps(_main.sqLiteHelper.getItemExists(_main._azureConfig, tableName, recordCol, recordValue));
            if (items.size() > 0) {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("PartitionKey")) {
                    newItem.replace("PartitionKey", partitionKey);
                } else {
                    newItem.put("PartitionKey", partitionKey);
                }
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", String.valueOf(items.get(0).get("RowKey")));
                } else {
                    newItem.put("RowKey", String.valueOf(items.get(0).get("RowKey")));
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                // Update record in the table
                boolean okUpdate = _main.sqLiteHelper.updateDBItem(_main._azureConfig, tableName, newItem);
                if (okUpdate) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.updateDBItem(_context, _main._azureConfig, table, newItem);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("Update", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Update", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    }
                }
                return Helper.serializeObject(newItem);
            } else {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", Helper.generateRowKey());
                } else {
                    newItem.put("RowKey", Helper.generateRowKey());
                }
                if (newItem.containsKey("DateCreated")) {
                    newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                } else {
                    newItem.put("DateCreated", Helper.getUtcDateFormatted());
                }
                if (newItem.containsKey("CreatedBy")) {
                    newItem.replace("CreatedBy", getDeviceSerialNumber());
                } else {
                    newItem.put("CreatedBy", getDeviceSerialNumber());
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                // Add record to the table
                boolean ok = _main.sqLiteHelper.addDBItem(_main._azureConfig, tableName, newItem);
                if (ok) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        int newKey = RealTimeHelper.addDBItemRow(_context, _main._azureConfig, table, newItem);
                        if (newKey != -1) {
                            _main.sqLiteHelper.replaceRowKey(tableName, String.valueOf(newItem.get("RowKey")), newKey);
                            newItem.replace("RowKey", String.valueOf(newKey));
                            newRecord = Helper.serializeObject(newItem);
                        } else {
                            _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                            newRecord = Helper.serializeObject(newItem);
                        }
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                        newRecord = Helper.serializeObject(newItem);
                    }
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                List<HashMap<String, Object>> items;
                items = RealTimeHelper.lookupFromTable(_context, _main._azureConfig, table, recordCol, recordValue, null, null, null, 1);
                if (items.size() > 0) {
                    // Replace item record in storage
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    if (newItem.containsKey("PartitionKey")) {
                        newItem.replace("PartitionKey", partitionKey);
                    } else {
                        newItem.put("PartitionKey", partitionKey);
                    }
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    } else {
                        newItem.put("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    boolean isUpdated = RealTimeHelper.updateDBItem(_context, _main._azureConfig, table, newItem);
                    if (isUpdated) {
                        newRecord = Helper.serializeObject(newItem);
                    }
                } else {
                    // Add record to the table
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", Helper.generateRowKey());
                    } else {
                        newItem.put("RowKey", Helper.generateRowKey());
                    }
                    if (newItem.containsKey("DateCreated")) {
                        newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                    } else {
                        newItem.put("DateCreated", Helper.getUtcDateFormatted());
                    }
                    if (newItem.containsKey("CreatedBy")) {
                        newItem.replace("CreatedBy", getDeviceSerialNumber());
                    } else {
                        newItem.put("CreatedBy", getDeviceSerialNumber());
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    HashMap<String, Object> updatedItem = RealTimeHelper.addDBItem(_context, _main._azureConfig, table, newItem);
                    if (updatedItem != null)
                        newRecord = Helper.serializeObject(updatedItem);
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do add record to " + table.DisplayName + " table! No network connection!");
            }
        }

        return newRecord;
    }

    /**
     * Field-limited version of addOrUpdateDBRecordWithReturn. Updates write only the fieldsJson
     * columns, and a queued transaction carries the serialized UpdateRecordFieldsRequest. The
     * returned JSON is the full record map as it was sent, not a reread of the row.
     */
    @JavascriptInterface
    public String addOrUpdateDBRecordFieldsWithReturn(String tableJson, String tableName, String partitionKey, String record, String recordCol, String recordValue, String fieldsJson) {
        String newRecord = "";

        if (_main._azureConfig.OfflineSupport) {
            List<HashMap<String, Object>> items;
            items = Helper.deserializeHashMaps(_main.sqLiteHelper.getItemExists(_main._azureConfig, tableName, recordCol, recordValue));
            if (items.size() > 0) {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                ArrayList<String> properties = Helper.deserializeStringList(fieldsJson);
                if (newItem.containsKey("PartitionKey")) {
                    newItem.replace("PartitionKey", partitionKey);
                } else {
                    newItem.put("PartitionKey", partitionKey);
                }
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", String.valueOf(items.get(0).get("RowKey")));
                } else {
                    newItem.put("RowKey", String.valueOf(items.get(0).get("RowKey")));
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport, properties);
                // Update record in the table
                UpdateRecordFieldsRequest req = new UpdateRecordFieldsRequest();
                req.Record = newItem;
                req.FieldsToUpdate = properties;
                boolean okUpdate = _main.sqLiteHelper.updateDBItemFields(_main._azureConfig, tableName, req);
                if (okUpdate) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.updateDBItemFields(_context, _main._azureConfig, table, req);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("UpdateFields", tableName, tableName, partitionKey, Helper.serializeUpdateRequestObject(req));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("UpdateFields", tableName, tableName, partitionKey, Helper.serializeUpdateRequestObject(req));
                    }
                }
                return Helper.serializeObject(newItem);
            } else {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("RowKey")) {
                    newItem.replace("RowKey", Helper.generateRowKey());
                } else {
                    newItem.put("RowKey", Helper.generateRowKey());
                }
                if (newItem.containsKey("DateCreated")) {
                    newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                } else {
                    newItem.put("DateCreated", Helper.getUtcDateFormatted());
                }
                if (newItem.containsKey("CreatedBy")) {
                    newItem.replace("CreatedBy", getDeviceSerialNumber());
                } else {
                    newItem.put("CreatedBy", getDeviceSerialNumber());
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                // Add record to the table
                boolean ok = _main.sqLiteHelper.addDBItem(_main._azureConfig, tableName, newItem);
                if (ok) {
                    // Sync to cloud immediately if possible
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        int newKey = RealTimeHelper.addDBItemRow(_context, _main._azureConfig, table, newItem);
                        if (newKey != -1) {
                            _main.sqLiteHelper.replaceRowKey(tableName, String.valueOf(newItem.get("RowKey")), newKey);
                            newItem.replace("RowKey", String.valueOf(newKey));
                            newRecord = Helper.serializeObject(newItem);
                        } else {
                            _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                            newRecord = Helper.serializeObject(newItem);
                        }
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                        newRecord = Helper.serializeObject(newItem);
                    }
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                List<HashMap<String, Object>> items;
                items = RealTimeHelper.lookupFromTable(_context, _main._azureConfig, table, recordCol, recordValue, null, null, null, 1);
                if (items.size() > 0) {
                    // Replace item record in storage
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    ArrayList<String> properties = Helper.deserializeStringList(fieldsJson);
                    if (newItem.containsKey("PartitionKey")) {
                        newItem.replace("PartitionKey", partitionKey);
                    } else {
                        newItem.put("PartitionKey", partitionKey);
                    }
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    } else {
                        newItem.put("RowKey", String.valueOf(items.get(0).get("RowKey")));
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport, properties);
                    UpdateRecordFieldsRequest req = new UpdateRecordFieldsRequest();
                    req.Record = newItem;
                    req.FieldsToUpdate = properties;
                    boolean isUpdated = RealTimeHelper.updateDBItemFields(_context, _main._azureConfig, table, req);
                    if (isUpdated) {
                        newRecord = Helper.serializeObject(newItem);
                    }
                } else {
                    // Add record to the table
                    HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", Helper.generateRowKey());
                    } else {
                        newItem.put("RowKey", Helper.generateRowKey());
                    }
                    if (newItem.containsKey("DateCreated")) {
                        newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                    } else {
                        newItem.put("DateCreated", Helper.getUtcDateFormatted());
                    }
                    if (newItem.containsKey("CreatedBy")) {
                        newItem.replace("CreatedBy", getDeviceSerialNumber());
                    } else {
                        newItem.put("CreatedBy", getDeviceSerialNumber());
                    }
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    HashMap<String, Object> updatedItem = RealTimeHelper.addDBItem(_context, _main._azureConfig, table, newItem);
                    if (updatedItem != null)
                        newRecord = Helper.serializeObject(updatedItem);
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do add record to " + table.DisplayName + " table! No network connection!");
            }
        }

        return newRecord;
    }

    /**
     * Always inserts and never looks for an existing row. With offline support it generates a
     * RowKey, adds locally, then adds in the cloud or queues an Add, and returns the record with
     * its final key; it returns "" if the local add fails. Cloud-only generates no RowKey and
     * returns the item the cloud helper gives back, or "" on failure or without network.
     */
    @JavascriptInterface
    public String addDBRecordWithReturn(String tableJson, String tableName, String partitionKey, String record) {
        String newRecord = "";

        if (_main._azureConfig.OfflineSupport) {
            HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
            if (newItem.containsKey("RowKey")) {
                newItem.replace("RowKey", Helper.generateRowKey());
            } else {
                newItem.put("RowKey", Helper.generateRowKey());
            }
            if (newItem.containsKey("DateCreated")) {
                newItem.replace("DateCreated", Helper.getUtcDateFormatted());
            } else {
                newItem.put("DateCreated", Helper.getUtcDateFormatted());
            }
            if (newItem.containsKey("CreatedBy")) {
                newItem.replace("CreatedBy", getDeviceSerialNumber());
            } else {
                newItem.put("CreatedBy", getDeviceSerialNumber());
            }
            newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
            // Add record to the table
            boolean ok = _main.sqLiteHelper.addDBItem(_main._azureConfig, tableName, newItem);
            if (ok) {
                Log.d("DCWORKSSLSTEST", "DCWORKSSLSTEST added db item " + new Gson().toJson(newItem));
                // Sync to cloud immediately if possible
                if (Helper.safeToUpload(_context)) {
                    TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                    int newKey = RealTimeHelper.addDBItemRow(_context, _main._azureConfig, table, newItem);
                    if (newKey != -1) {
                        _main.sqLiteHelper.replaceRowKey(tableName, String.valueOf(newItem.get("RowKey")), newKey);
                        newItem.replace("RowKey", String.valueOf(newKey));
                        newRecord = Helper.serializeObject(newItem);
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                        newRecord = Helper.serializeObject(newItem);
                    }
                } else {
                    _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    newRecord = Helper.serializeObject(newItem);
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                // Add record to the table
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("DateCreated")) {
                    newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                } else {
                    newItem.put("DateCreated", Helper.getUtcDateFormatted());
                }
                if (newItem.containsKey("CreatedBy")) {
                    newItem.replace("CreatedBy", getDeviceSerialNumber());
                } else {
                    newItem.put("CreatedBy", getDeviceSerialNumber());
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                HashMap<String, Object> updatedItem = RealTimeHelper.addDBItem(_context, _main._azureConfig, table, newItem);
                if (updatedItem != null)
                    newRecord = Helper.serializeObject(updatedItem);
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do add record to " + table.DisplayName + " table! No network connection!");
            }
        }

        return newRecord;
    }

    /**
     * Insert without a return value, using the same offline flow as addDBRecordWithReturn. In the
     * cloud-only path, a RowKey sent by the page is kept when its text is not empty; otherwise one
     * is generated.
     */
    @JavascriptInterface
    public void addDBRecord(String tableJson, String tableName, String partitionKey, String record) {
        if (_main._azureConfig.OfflineSupport) {
            HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
            if (newItem.containsKey("RowKey")) {
                newItem.replace("RowKey", Helper.generateRowKey());
            } else {
                newItem.put("RowKey", Helper.generateRowKey());
            }
            if (newItem.containsKey("DateCreated")) {
                newItem.replace("DateCreated", Helper.getUtcDateFormatted());
            } else {
                newItem.put("DateCreated", Helper.getUtcDateFormatted());
            }
            if (newItem.containsKey("CreatedBy")) {
                newItem.replace("CreatedBy", getDeviceSerialNumber());
            } else {
                newItem.put("CreatedBy", getDeviceSerialNumber());
            }
            newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
            // Add record to the table
            boolean ok = _main.sqLiteHelper.addDBItem(_main._azureConfig, tableName, newItem);
            if (ok) {
                // Sync to cloud immediately if possible
                if (Helper.safeToUpload(_context)) {
                    TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                    int newKey = RealTimeHelper.addDBItemRow(_context, _main._azureConfig, table, newItem);
                    if (newKey != -1) {
                        _main.sqLiteHelper.replaceRowKey(tableName, String.valueOf(newItem.get("RowKey")), newKey);
                        newItem.replace("RowKey", String.valueOf(newKey));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    }
                } else {
                    _main.sqLiteHelper.addStoredTransaction("Add", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                // Add record to the table
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("RowKey") && !String.valueOf(newItem.get("RowKey")).equals("")) {
                    // Do nothing here
                } else {
                    if (newItem.containsKey("RowKey")) {
                        newItem.replace("RowKey", Helper.generateRowKey());
                    } else {
                        newItem.put("RowKey", Helper.generateRowKey());
                    }
                }
                if (newItem.containsKey("DateCreated")) {
                    newItem.replace("DateCreated", Helper.getUtcDateFormatted());
                } else {
                    newItem.put("DateCreated", Helper.getUtcDateFormatted());
                }
                if (newItem.containsKey("CreatedBy")) {
                    newItem.replace("CreatedBy", getDeviceSerialNumber());
                } else {
                    newItem.put("CreatedBy", getDeviceSerialNumber());
                }
                newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                RealTimeHelper.addDBItem(_context, _main._azureConfig, table, newItem);
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do add record to " + table.DisplayName + " table! No network connection!");
            }
        }
    }

    /**
     * Updates the row named by the RowKey inside the record. A record without a RowKey, or with an
     * empty one, is ignored. The record's own PartitionKey is sent as it is, and the partitionKey
     * argument only tags a queued transaction. With offline support, the cloud update or the
     * queued Update comes first, and the local row is then updated whatever the cloud result.
     */
    @JavascriptInterface
    public void updateDBRecord(String tableJson, String tableName, String partitionKey, String record) {
        if (_main._azureConfig.OfflineSupport) {
            HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
            if (newItem.containsKey("RowKey")) {
                String rowKey = String.valueOf(newItem.get("RowKey"));
                if (rowKey == null || rowKey.equals("")) {
                    // Do nothing with invalid row key
                } else {
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.updateDBItem(_context, _main._azureConfig, table, newItem);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("Update", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("Update", tableName, tableName, partitionKey, String.valueOf(newItem.get("RowKey")));
                    }

                    _main.sqLiteHelper.updateDBItem(_main._azureConfig, tableName, newItem);
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                if (newItem.containsKey("RowKey")) {
                    String rowKey = String.valueOf(newItem.get("RowKey"));
                    if (rowKey == null || rowKey.equals("")) {
                        // Do nothing with invalid row key
                    } else {
                        newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport);
                        RealTimeHelper.updateDBItem(_context, _main._azureConfig, table, newItem);
                    }
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do update record in " + table.DisplayName + " table! No network connection!");
            }
        }
    }

    /**
     * Field-limited update by RowKey, where fieldsList names the columns written. It follows the
     * same order as updateDBRecord: a cloud attempt or a queued UpdateFields transaction carrying
     * the serialized request, then the local field update.
     */
    @JavascriptInterface
    public void updateDBRecordFields(String tableJson, String tableName, String partitionKey, String record, String fieldsList) {
        if (_main._azureConfig.OfflineSupport) {
            HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
            ArrayList<String> properties = Helper.deserializeStringList(fieldsList);
            if (newItem.containsKey("RowKey")) {
                String rowKey = String.valueOf(newItem.get("RowKey"));
                if (rowKey == null || rowKey.equals("")) {
                    // Do nothing with invalid row key
                } else {
                    newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport, properties);
                    UpdateRecordFieldsRequest req = new UpdateRecordFieldsRequest();
                    req.FieldsToUpdate = properties;
                    req.Record = newItem;
                    if (Helper.safeToUpload(_context)) {
                        TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                        boolean succeeded = RealTimeHelper.updateDBItemFields(_context, _main._azureConfig, table, req);
                        if (!succeeded)
                            _main.sqLiteHelper.addStoredTransaction("UpdateFields", tableName, tableName, partitionKey, Helper.serializeUpdateRequestObject(req));
                    } else {
                        _main.sqLiteHelper.addStoredTransaction("UpdateFields", tableName, tableName, partitionKey, Helper.serializeUpdateRequestObject(req));
                    }

                    _main.sqLiteHelper.updateDBItemFields(_main._azureConfig, tableName, req);
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                HashMap<String, Object> newItem = Helper.deserializeHashMap(record);
                ArrayList<String> properties = Helper.deserializeStringList(fieldsList);
                if (newItem.containsKey("RowKey")) {
                    String rowKey = String.valueOf(newItem.get("RowKey"));
                    if (rowKey == null || rowKey.equals("")) {
                        // Do nothing with invalid row key
                    } else {
                        newItem = handleImageFields(tableJson, newItem, _main._azureConfig.OfflineSupport, properties);
                        UpdateRecordFieldsRequest req = new UpdateRecordFieldsRequest();
                        req.Record = newItem;
                        req.FieldsToUpdate = properties;
                        RealTimeHelper.updateDBItemFields(_context, _main._azureConfig, table, req);
                    }
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do update record in " + table.DisplayName + " table! No network connection!");
            }
        }
    }

    /**
     * Deletes one row by the RowKey in the record, ignoring records without a non-empty key. With
     * offline support, the local delete runs first, and only a successful one is then synced or
     * queued as Delete. Cloud-only deletes directly and needs the network.
     */
    @JavascriptInterface
    public void deleteDBRecord(String tableJson, String tableName, String partitionKey, String record) {
        if (_main._azureConfig.OfflineSupport) {
            HashMap<String, Object> selectedItem = Helper.deserializeHashMap(record);
            if (selectedItem.containsKey("RowKey")) {
                String rowKey = String.valueOf(selectedItem.get("RowKey"));
                if (rowKey == null || rowKey.equals("")) {
                    // Do nothing with invalid row key
                } else {
                    boolean deleted = _main.sqLiteHelper.deleteDBItem(tableName, selectedItem);
                    if (deleted) {
                        // Sync to cloud immediately if possible
                        if (Helper.safeToUpload(_context)) {
                            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
                            boolean succeeded = RealTimeHelper.deleteDBItem(_context, _main._azureConfig, table, selectedItem);
                            if (!succeeded)
                                _main.sqLiteHelper.addStoredTransaction("Delete", tableName, tableName, partitionKey, String.valueOf(selectedItem.get("RowKey")));
                        } else {
                            _main.sqLiteHelper.addStoredTransaction("Delete", tableName, tableName, partitionKey, String.valueOf(selectedItem.get("RowKey")));
                        }
                    }
                }
            }
        } else {
            // one network implementation
            TableTypeItem table = new Gson().fromJson(tableJson, TableTypeItem.class);
            if (Helper.isNetworkAvailable(_context)) {
                HashMap<String, Object> selectedItem = Helper.deserializeHashMap(record);
                if (selectedItem.containsKey("RowKey")) {
                    String rowKey = String.valueOf(selectedItem.get("RowKey"));
                    if (rowKey == null || rowKey.equals("")) {
                        // Do nothing with invalid row key
                    } else {
                        RealTimeHelper.deleteDBItem(_context, _main._azureConfig, table, selectedItem);
                    }
                }
            } else {
                // Notify no network connection available
                _main.showAlert("No Network", "Failed to do delete record from " + table.DisplayName + " table! No network connection!");
            }
        }
    }

    /**
     * Asks SyncDataService to sync. database and table are passed as extras with fullSync and
     * reportProgress. Returns true only when offline support is on, the network is up and starting
     * the service did not throw. Otherwise it returns false without starting anything.
     */
    @JavascriptInterface
    public boolean forceSyncRecords(String database, String table, boolean fullSync, boolean reportProgress) {
        try {
            if (_main._azureConfig.OfflineSupport) {
                if (Helper.isNetworkAvailable(_context)) {
                    Intent syncIntent = new Intent(_context, SyncDataService.class);
                    syncIntent.setAction(Constants.ACTION_SYNC_RECORDS);
                    syncIntent.putExtra("database", database);
                    syncIntent.putExtra("table", table);
                    syncIntent.putExtra("fullSync", fullSync);
                    syncIntent.putExtra("reportProgress", reportProgress);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        _context.startForegroundService(syncIntent);
                    } else {
                        _context.startService(syncIntent);
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DC Works", "DC Works WebInterface forceSyncRecords() -> Exception: " + ex.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Returns the field recorded by the last takeImage, or null if none has been recorded.
     */
    @JavascriptInterface
    public String getFieldForImageCapture() {
        return _capturedForField;
    }

    /**
     * Records which field asked for the capture, then opens MainActivity's capture through
     * captureBarcode. The page can read the field back with getFieldForImageCapture.
     */
    @JavascriptInterface
    public void takeImage(String imageField) {
        if (_hasCamera) {
            _capturedForField = imageField;
            _main.captureBarcode(imageField);
        } else {
            Toast.makeText(_context, "No Camera Found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the photo camera for imageField. Unlike takeImage, it does not change
     * _capturedForField.
     */
    @JavascriptInterface
    public void takePhotoFromCamera(String imageField) {
        if (_hasCamera) {
            _main.takePhoto(imageField);
        } else {
            Toast.makeText(_context, "No Camera Found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a color picker grid with four columns of circular swatches and one preselected color.
     * A selection is handed, together with the field, to MainActivity.openColorPicker as an int
     * color. Cancel only closes the dialog.
     */
    @JavascriptInterface
    public void pickColor(String field) {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(_context);
        colorPickerDialog.setColors()
                .setColumns(4)
                .setDefaultSelectedColor("#f44236")
                .setColorItemShape(ColorItemShape.CIRCLE)
                .setOnSelectColorListener(new OnSelectColorListener() {
                    @Override
                    public void onColorSelected(int color, int position) {
                        _main.openColorPicker(field, color);
                    }

                    @Override
                    public void cancel() {
                        colorPickerDialog.dismissDialog();
                    }
                })
                .show();
    }

    /**
     * Fetches a label definition by name from the cloud database and caches it under that name in
     * the dcworks_labels preferences. A fetch error or an empty answer falls back to the cached
     * copy, so a label fetched once stays available without network. Returns "" when the label was
     * never cached.
     */
    @JavascriptInterface
    public String getLabel(String name) {
        String json = "";

        try {
            if (_main != null && _main._azureConfig != null && _main._azureConfig.dbendpoint != null) {
                String dbName = CosmosDBHelper.getDatabaseNameFromEndpoint(_main._azureConfig.dbendpoint);
                json = CosmosDBHelper.getLabelJson(dbName, _main._azureConfig.dbkey, name);
            }
        } catch (Exception ex) {
            Log.d("DC Works", "WebInterface getLabel() -> Exception: " + ex.getMessage());
        }

        // Persist and cache the label locally so it is available offline.
        SharedPreferences prefs = _context.getSharedPreferences("dcworks_labels", Context.MODE_PRIVATE);
        if (json != null && !json.isEmpty()) {
            prefs.edit().putString(name, json).apply();
            return json;
        }

        return prefs.getString(name, "");
    }

    /**
     * Uses the same fetch-then-cache pattern as getLabel for printer configuration records, cached
     * in dcworks_printers.
     */
    @JavascriptInterface
    public String getPrinter(String name) {
        String json = "";

        try {
            if (_main != null && _main._azureConfig != null && _main._azureConfig.dbendpoint != null) {
                String dbName = CosmosDBHelper.getDatabaseNameFromEndpoint(_main._azureConfig.dbendpoint);
                json = CosmosDBHelper.getPrinterJson(dbName, _main._azureConfig.dbkey, name);
            }
        } catch (Exception ex) {
            Log.d("DC Works", "WebInterface getPrinter() -> Exception: " + ex.getMessage());
        }

        // Persist and cache the printer config locally so it is available offline.
        SharedPreferences prefs = _context.getSharedPreferences("dcworks_printers", Context.MODE_PRIVATE);
        if (json != null && !json.isEmpty()) {
            prefs.edit().putString(name, json).apply();
            return json;
        }

        return prefs.getString(name, "");
    }

    /**
     * Uses the same fetch-then-cache pattern as getLabel for PDF templates, cached in
     * dcworks_pdftemplates.
     */
    @JavascriptInterface
    public String getPdfTemplate(String name) {
        String json = "";

        try {
            if (_main != null && _main._azureConfig != null && _main._azureConfig.dbendpoint != null) {
                String dbName = CosmosDBHelper.getDatabaseNameFromEndpoint(_main._azureConfig.dbendpoint);
                json = CosmosDBHelper.getPdfTemplateJson(dbName, _main._azureConfig.dbkey, name);
            }
        } catch (Exception ex) {
            Log.d("DC Works", "WebInterface getPdfTemplate() -> Exception: " + ex.getMessage());
        }

        // Persist and cache the template locally so it is available offline.
        SharedPreferences prefs = _context.getSharedPreferences("dcworks_pdftemplates", Context.MODE_PRIVATE);
        if (json != null && !json.isEmpty()) {
            prefs.edit().putString(name, json).apply();
            return json;
        }

        return prefs.getString(name, "");
    }

    /**
     * Writes base64 data to a file in the app's external cache, or the internal cache when the
     * external one is unavailable. It then opens the file in a viewer app through a FileProvider
     * content URI. A failure to save shows a toast. A missing viewer still leaves the saved file
     * and says so.
     */
    @JavascriptInterface
    public void downloadFile(String fileName, String data, String mimeType) {
        try {
            // 'data' is base64 without a data: prefix.
            final byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);

            // File.getName keeps only the last path segment, so the file lands directly in the
            // cache folder: ../x.pdf becomes x.pdf. Empty names and the . and .. entries fall back
            // to Document.pdf, and the MIME type defaults to application/pdf.
            String safeName = (fileName == null || fileName.trim().isEmpty()) ? "Document.pdf" : new File(fileName.trim()).getName();
            if (safeName.isEmpty() || safeName.equals(".") || safeName.equals("..")) safeName = "Document.pdf";
            final String mime = (mimeType == null || mimeType.isEmpty()) ? "application/pdf" : mimeType;

            // Save into the app's external cache so FileProvider can expose it.
            File outDir = _context.getExternalCacheDir();
            if (outDir == null) outDir = _context.getCacheDir();

            final File outFile = new File(outDir, safeName);
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(bytes);
            fos.flush();
            fos.close();

            // getUriForFile throws unless this authority and the chosen cache directory are
            // configured for a FileProvider in the manifest. That exception reaches the outer
            // catch and its toast.
            final Uri contentUri = FileProvider.getUriForFile(
                    _context, "com.nordevan.dcworks", outFile);

            final String finalName = safeName;
            _main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(contentUri, mime);
                        // The read grant lets the viewer open the content URI. NEW_TASK allows the
                        // activity to start from a plain Context.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        _context.startActivity(intent);
                    } catch (Exception openEx) {
                        Log.d("DC Works", "WebInterface downloadFile() open -> Exception: " + openEx.getMessage());
                        showToast("Saved " + finalName + " (no viewer found to open it).");
                    }
                }
            });
        } catch (Exception ex) {
            Log.d("DC Works", "WebInterface downloadFile() -> Exception: " + ex.getMessage());
            showToast("Could not save the PDF: " + ex.getMessage());
        }
    }

    /**
     * Downloads a remote image and returns it as a data URI of the form data:mime;base64,payload.
     * Only http and https URLs are fetched. Anything else, a non-2xx status, an empty body, a body
     * over 8 MB or any error gives "". The worker thread is joined at once, so the call blocks
     * until it ends; connect and read each time out after 15 seconds.
     */
    @JavascriptInterface
    public String fetchImageDataUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        final String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            // Not a remote image (e.g. already a data: URI or local asset).
            return "";
        }

        final String[] result = {""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(trimmed).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("GET");

                    int status = conn.getResponseCode();
                    if (status < 200 || status >= 300) {
                        return;
                    }

                    String contentType = conn.getContentType();
                    // The MIME type defaults to image/png unless the server names an image type.
                    // Parameters are stripped, so image/jpeg; charset=x becomes image/jpeg.
                    String mime = "image/png";
                    if (contentType != null && contentType.toLowerCase().startsWith("image/")) {
                        mime = contentType;
                        int semicolon = mime.indexOf(';');
                        if (semicolon > 0) mime = mime.substring(0, semicolon).trim();
                    }

                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    long total = 0;
                    boolean tooLarge = false;
                    while ((read = in.read(chunk)) != -1) {
                        total += read;
                        // The running total is checked before a chunk is kept, so an oversized
                        // body is dropped completely instead of being cut short.
                        if (total > 8L * 1024 * 1024) { // 8 MB safety cap
                            tooLarge = true;
                            break;
                        }
                        buffer.write(chunk, 0, read);
                    }
                    in.close();

                    if (!tooLarge && buffer.size() > 0) {
                        String base64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
                        result[0] = "data:" + mime + ";base64," + base64;
                    }
                } catch (Exception ex) {
                    Log.d("DC Works", "WebInterface fetchImageDataUrl() -> Exception: " + ex.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (Exception ex) {
            Log.d("DC Works", "WebInterface fetchImageDataUrl() -> Exception: " + ex.getMessage());
        }
        return result[0];
    }

    // ===== Bluetooth ZPL print ===============================================

    /** True when the printer config row (a JSON string) selects the bluetooth transport. */
    private boolean isBluetoothTarget(String printerJson) {
        try {
            // A null or empty record parses as {} and falls back to Network. Both the
            // ConnectionType and connectionType spellings are read, and bluetooth is matched
            // without regard to case. Malformed JSON counts as not Bluetooth.
            JSONObject o = new JSONObject(printerJson == null || printerJson.isEmpty() ? "{}" : printerJson);
            String ct = o.optString("ConnectionType", o.optString("connectionType", "Network"));
            return "bluetooth".equalsIgnoreCase(ct);
        } catch (Exception e) {
            return false;
        }
    }

    /** The "select for all prints" override address, or "" when unset. */
    private String getSelectedBtAddress() {
        // Reads the same dcworks_printer preference key that getBluetoothOverride and
        // setBluetoothOverride use and that the picker writes.
        return _context.getSharedPreferences("dcworks_printer", Context.MODE_PRIVATE)
                .getString("btOverride", "");
    }

    /**
     * The transport selected by the "select for all prints" override: "spp" (default)
     * or "ble".
     */
    private String getSelectedBtTransport() {
        // The picker writes this together with btOverride. setBluetoothOverride changes only the
        // address and leaves the stored transport as it was.
        return _context.getSharedPreferences("dcworks_printer", Context.MODE_PRIVATE)
                .getString("btOverrideTransport", "spp");
    }

    /** Bluetooth runtime permissions are needed for paired-device access on Android 12+. */
    private boolean hasBtPermissions() {
        // Below Android 12 (API 31) these runtime permissions do not exist, so there is nothing to
        // check. From 12 on, both CONNECT and SCAN are required, because the picker also runs a
        // BLE scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Handles the result of the Bluetooth runtime permission request for a parked print. */
    public void onBtPrintPermissionResult(boolean granted) {
        // Does nothing when no job is parked. If permission was granted, the job goes through
        // proceedPrint, which may park it again for the printer picker. If it was denied, the job
        // is dropped and a toast is shown on the UI thread.
        String zpl = _pendingPrintZpl;
        if (zpl == null) return;
        if (granted) {
            proceedPrint(zpl, _pendingPrintPrinterJson);
        } else {
            _pendingPrintZpl = null;
            _pendingPrintPrinterJson = null;
            _main.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(_context, "Bluetooth permission denied \u2014 can't print",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Send a ZPL string to a printer. The transport is chosen from the printer record's
     * ConnectionType.
     */
    @JavascriptInterface
    public void printZpl(String zpl, String printerJson) {
        // Without permissions, the job is parked and the request is made on the UI thread with
        // REQ_BT_PRINT. The call returns at once, and printing continues only through
        // onBtPrintPermissionResult.
        if (isBluetoothTarget(printerJson) && !hasBtPermissions()) {
            _pendingPrintZpl = zpl;
            _pendingPrintPrinterJson = printerJson;
            _main.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ActivityCompat.requestPermissions(_activity,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_SCAN}, REQ_BT_PRINT);
                }
            });
            return;
        }
        proceedPrint(zpl, printerJson);
    }

    /** Picker (only if BT and no saved override) → send ZPL. */
    private void proceedPrint(String zpl, String printerJson) {
        // Bluetooth jobs need a chosen printer address. When none is stored, the job is parked and
        // the picker opens with thenPrint, which either resumes or cancels it. Otherwise any
        // parked job is cleared and this one is sent.
        if (isBluetoothTarget(printerJson)) {
            String override = getSelectedBtAddress();
            if (override == null || override.isEmpty()) {
                // No printer selected for all prints yet — park the job, open the picker,
                // and print once a printer is chosen.
                _pendingPrintZpl = zpl;
                _pendingPrintPrinterJson = printerJson;
                showBtPicker(true);
                return;
            }
        }
        _pendingPrintZpl = null;
        _pendingPrintPrinterJson = null;
        sendZplToPrinter(zpl, printerJson);
    }

    /** Send the parked ZPL to the (now selected) printer. */
    private void resumePendingPrint() {
        // The fields are cleared before sending, so a second resume finds nothing and cannot send
        // the same label twice.
        String zpl = _pendingPrintZpl;
        String printerJson = _pendingPrintPrinterJson;
        _pendingPrintZpl = null;
        _pendingPrintPrinterJson = null;
        if (zpl != null) sendZplToPrinter(zpl, printerJson);
    }

    /**
     * BLE is used only when the record is a Bluetooth target and the picker stored the ble
     * transport. The label text is then sent as UTF-8 bytes to the stored address. Every other
     * case goes to the non-BLE print helper with the printer record. Results may arrive on another
     * thread, so each toast is posted with runOnUiThread.
     */
    private void sendZplToPrinter(String zpl, String printerJson) {
        if (isBluetoothTarget(printerJson) && "ble".equalsIgnoreCase(getSelectedBtTransport())) {
            // BLE transport selected by the override.
            BlePrintHelper.print(_context, getSelectedBtAddress(),
                    zpl.getBytes(StandardCharsets.UTF_8), new BlePrintHelper.ResultCallback() {
                        @Override public void onResult(final boolean ok, final String message) {
                            _main.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    Toast.makeText(_context,
                                            ok ? "Label sent to printer" : "Print failed: " + message,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
            return;
        }
        ZebraPrintHelper.print(_context, zpl, printerJson, new ZebraPrintHelper.ResultCallback() {
            @Override public void onResult(final boolean ok, final String message) {
                _main.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(_context,
                                ok ? "Label sent to printer" : "Print failed: " + message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /** The stored BT "print all" printer address, or "" if none. */
    @JavascriptInterface
    public String getBluetoothOverride() {
        // Returns the address stored by the picker or by setBluetoothOverride, or "" when none is
        // stored.
        return _context.getSharedPreferences("dcworks_printer", Context.MODE_PRIVATE)
                .getString("btOverride", "");
    }

    /** Store a BT printer as the "print all" target, or "" to clear. */
    @JavascriptInterface
    public void setBluetoothOverride(String address) {
        // A null address is stored as "", which clears the override, so the next Bluetooth print
        // opens the picker again. The stored transport is left unchanged.
        _context.getSharedPreferences("dcworks_printer", Context.MODE_PRIVATE)
                .edit().putString("btOverride", address == null ? "" : address).apply();
    }

    /**
     * Request code for permission requests made in order to choose a printer. It differs from
     * REQ_BT_PRINT, which is used when a print is waiting.
     */
    private static final int REQ_BT_PICK = 9123;

    /**
     * Open a picker to choose the Bluetooth printer used for every print. On Android 12+
     * this first requests the Bluetooth runtime permissions.
     */
    @JavascriptInterface
    public void promptBluetoothOverride() {
        // On Android 12 and later without permissions, this call only requests them and returns;
        // the picker does not open. The picker opens with thenPrint false, so no parked job is
        // resumed from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBtPermissions()) {
            _main.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ActivityCompat.requestPermissions(_activity,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_SCAN},
                            REQ_BT_PICK);
                }
            });
            return;
        }
        showBtPicker(false);
    }

    /** Safe device name — getName() can throw SecurityException w/o BLUETOOTH_CONNECT. */
    private String safeDeviceName(BluetoothDevice device) {
        String n = "(unnamed)";
        // Any exception, including a missing permission, keeps the (unnamed) placeholder, which
        // the BLE scan callback treats as having no name.
        try { String dn = device.getName(); if (dn != null && !dn.isEmpty()) n = dn; }
        catch (Exception ignored) { }
        return n;
    }

    /** Heuristic: does a device name look like a printer? */
    private static final String[] PRINTER_NAME_HINTS = {
            "godex", "mx30", "mx20", "print", "label", "zpl", "cpcl", "escpos", "thermal",
            "zebra", "bixolon", "tsc", "sewoo", "rongta", "xprinter", "hprt", "pos-", "zq", "zd"
    };
    /**
     * Case-insensitive substring match against PRINTER_NAME_HINTS, where any hint inside the name
     * counts. It only affects the order of entries in the picker, not whether a device is offered.
     */
    private static boolean looksLikePrinter(String name) {
        if (name == null) return false;
        String n = name.toLowerCase();
        for (String h : PRINTER_NAME_HINTS) if (n.contains(h)) return true;
        return false;
    }

    /**
     * Show the "select printer" list. Combines PAIRED Classic SPP devices with a fresh BLE
     * scan, so printers that aren't in Android's bonded list still show up. BLE-only picks
     * set the "ble" transport.
     */
    private void showBtPicker(final boolean thenPrint) {
        // All the work runs on the UI thread. Bonded devices are listed at once, a low-latency BLE
        // scan runs, and after 4500 ms the scan stops and the dialog is built. With thenPrint,
        // every outcome resumes or cancels the parked job: Bluetooth off, nothing found, a choice,
        // Cancel, back, or an error.
        _main.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    BluetoothManager mgr = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        Toast.makeText(_context, "Bluetooth is off", Toast.LENGTH_SHORT).show();
                        if (thenPrint) cancelPendingPrint("Bluetooth is off \u2014 not printed");
                        return;
                    }

                    // address -> [display label, transport ("spp"|"ble")]
                    final LinkedHashMap<String, String[]> spp = new LinkedHashMap<String, String[]>();
                    final LinkedHashMap<String, String[]> bleP = new LinkedHashMap<String, String[]>();
                    final LinkedHashMap<String, String[]> bleO = new LinkedHashMap<String, String[]>();

                    for (BluetoothDevice d : adapter.getBondedDevices()) {
                        spp.put(d.getAddress(), new String[]{
                                safeDeviceName(d) + " (" + d.getAddress() + ")", "spp"});
                    }

                    // Live BLE scan — classify the results as printer-like vs other.
                    boolean scanning = false;
                    final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    final ScanCallback scanCb = new ScanCallback() {
                        // Called repeatedly during the scan. Devices already listed, bonded or
                        // seen before, are ignored. The name is taken from the advertisement first
                        // and from the device second, and devices without a usable name are left
                        // out. Entries are tagged [BLE] and given the ble transport.
                        @Override public void onScanResult(int callbackType, ScanResult result) {
                            if (result == null || result.getDevice() == null) return;
                            BluetoothDevice d = result.getDevice();
                            String addr = d.getAddress();
                            if (spp.containsKey(addr) || bleP.containsKey(addr) || bleO.containsKey(addr)) return;
                            String nm = null;
                            try { if (result.getScanRecord() != null) nm = result.getScanRecord().getDeviceName(); }
                            catch (Exception ignored) { }
                            if (nm == null || nm.isEmpty()) nm = safeDeviceName(d);
                            if (nm == null || nm.isEmpty() || nm.equals("(unnamed)")) return;
                            String[] entry = new String[]{ nm + " (" + addr + ") [BLE]", "ble" };
                            if (looksLikePrinter(nm)) bleP.put(addr, entry);
                            else bleO.put(addr, entry);
                        }
                    };
                    if (scanner != null) {
                        try {
                            // A null filter list scans for every advertising device. Starting the
                            // scan can throw; the picker then shows bonded devices only, and no
                            // scanning toast appears.
                            scanner.startScan(null, new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb);
                            scanning = true;
                        } catch (Exception e) {
                            Log.d("DC Works", "BLE scan start failed: " + e.getMessage());
                        }
                    }
                    if (scanning) Toast.makeText(_context, "Scanning for Bluetooth printers\u2026",
                            Toast.LENGTH_SHORT).show();

                    final boolean didScan = scanning;
                    // The 4500 ms delay is the scan window, and only devices found within it are
                    // offered.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override public void run() {
                            if (didScan && scanner != null) {
                                try { scanner.stopScan(scanCb); } catch (Exception ignored) { }
                            }
                            // Ordered: paired + printer-like BLE first, then the rest.
                            final LinkedHashMap<String, String[]> list = new LinkedHashMap<String, String[]>();
                            list.putAll(spp);
                            list.putAll(bleP);
                            list.putAll(bleO);
                            if (list.isEmpty()) {
                                Toast.makeText(_context, "No Bluetooth printers found", Toast.LENGTH_SHORT).show();
                                if (thenPrint) cancelPendingPrint("No Bluetooth printer found \u2014 not printed");
                                return;
                            }
                            // macs and names share indexes, so the tapped position maps back to an
                            // address and its transport.
                            final List<String> macs = new ArrayList<String>(list.keySet());
                            final String[] names = new String[macs.size()];
                            for (int i = 0; i < macs.size(); i++) names[i] = list.get(macs.get(i))[0];
                            new AlertDialog.Builder(_main)
                                    .setTitle("Select Bluetooth Printer")
                                    .setItems(names, new android.content.DialogInterface.OnClickListener() {
                                        @Override public void onClick(android.content.DialogInterface dialog, int which) {
                                            String addr = macs.get(which);
                                            String transport = list.get(addr)[1];
                                            // Address and transport are saved together, so
                                            // sendZplToPrinter uses the transport that matches the
                                            // chosen device. The choice applies to every later
                                            // Bluetooth print until it is changed.
                                            _context.getSharedPreferences("dcworks_printer", Context.MODE_PRIVATE)
                                                    .edit().putString("btOverride", addr)
                                                    .putString("btOverrideTransport", transport).apply();
                                            Toast.makeText(_context, "Bluetooth printer set", Toast.LENGTH_SHORT).show();
                                            if (thenPrint) resumePendingPrint();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                                        @Override public void onClick(android.content.DialogInterface dialog, int which) {
                                            if (thenPrint) cancelPendingPrint("No printer selected \u2014 not printed");
                                        }
                                    })
                                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                        @Override public void onCancel(android.content.DialogInterface dialog) {
                                            if (thenPrint) cancelPendingPrint("No printer selected \u2014 not printed");
                                        }
                                    })
                                    .show();
                        }
                    }, 4500);
                } catch (SecurityException se) {
                    Toast.makeText(_context, "Bluetooth permission needed", Toast.LENGTH_SHORT).show();
                    if (thenPrint) cancelPendingPrint(null);
                } catch (Exception e) {
                    Log.d("DC Works", "showBtPicker error: " + e.getMessage());
                    if (thenPrint) cancelPendingPrint(null);
                }
            }
        });
    }

    /**
     * Drops the parked job. A null msg skips the toast.
     */
    private void cancelPendingPrint(String msg) {
        _pendingPrintZpl = null;
        _pendingPrintPrinterJson = null;
        if (msg != null) Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * List paired (bonded) Bluetooth devices as JSON: [{"name":"...","address":"AA:BB:..."}].
     * Requires BLUETOOTH_CONNECT (Android 12+); returns "[]" if not granted / no adapter.
     */
    @JavascriptInterface
    public String getPairedBluetoothDevices() {
        // Each bonded device becomes an object with name and address, and name may be null. A
        // permission or other error is logged, and the array built so far is returned, so the page
        // gets "[]" or a partial list rather than an error.
        JSONArray arr = new JSONArray();
        try {
            BluetoothManager mgr = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return arr.toString();

            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSONObject o = new JSONObject();
                    o.put("name", d.getName());
                    o.put("address", d.getAddress());
                    arr.put(o);
                }
            }
        } catch (SecurityException se) {
            Log.d("DC Works", "getPairedBluetoothDevices missing permission: " + se.getMessage());
        } catch (Exception e) {
            Log.d("DC Works", "getPairedBluetoothDevices error: " + e.getMessage());
        }
        return arr.toString();
    }

    /** Request the Bluetooth runtime permissions (Android 12+). */
    @JavascriptInterface
    public void requestBluetoothPermission() {
        // Uses REQ_BT_PICK, the same code as promptBluetoothOverride. Below Android 12 nothing is
        // requested.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(
                        _activity,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN},
                        REQ_BT_PICK);
            }
        } catch (Exception e) {
            Log.d("DC Works", "requestBluetoothPermission error: " + e.getMessage());
        }
    }

    /**
     * Returns the version name built into the app.
     */
    @JavascriptInterface
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Both arguments are ignored, and the boolean result of forceSyncRecords is discarded, so the
     * page gets no sign of whether the sync service started.
     */
    @JavascriptInterface
    public void submitStoredTransactions(String transactions, String finalOptions) {
        // Without a database and table the sync service sends the stored transactions of all tables.
        forceSyncRecords(null, null, false, false);
    }
}
