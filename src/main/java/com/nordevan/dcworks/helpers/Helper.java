/*
 * Collects static helpers for an Android app: posting notifications and starting services, turning
 * filter labels such as "Last 7 days" into dates, milliseconds and comparison operators,
 * converting dates to and from the text kept in local storage, loading suite and applet JSON files
 * from app storage, JSON and XML conversion with Gson, Jackson and org.json, and network checks.
 * CHANNEL_ID is the only mutable static state, and it ties doNotify to setupNotificationChannel.
 * The config loaders all read through readFileToString. safeToUpload expects isNetworkAvailable to
 * have returned true first.
 */
package com.nordevan.dcworks.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordevan.dcworks.R;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceTableModel;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTConfiguration;
import com.nordevan.dcworks.models.TableColumn;
import com.nordevan.dcworks.models.TableFilter;
import com.nordevan.dcworks.models.TableSort;
import com.nordevan.dcworks.models.TableTypeItem;
import com.nordevan.dcworks.models.TempFilter;
import com.nordevan.dcworks.models.UpdateRecordFieldsRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static java.util.Calendar.AM_PM;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

/**
 * STATIC CLASS FOR ALL HELPER FUNCTIONS
 */
@SuppressWarnings("ALL")
public class Helper {

    /** USED FOR JAVA DATE / TIME FORMATS */
    static final String TABLE_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    private static final int MIN_UP_KBPS = 500;

    /**
     * Builds one notification and either promotes the calling Service to the foreground with it or
     * posts it through NotificationManager. It always returns the notificationID it was given, so
     * the caller can update or cancel that notification later. A null text throws at the length
     * check.
     */
    public static int doNotify(Context ctx, String title, String text, int iconImg, PendingIntent piStartGo, boolean isForeground, int notificationID) {
        Notification.Builder nb = null;
        NotificationManager nm = null;

        // Fields shared by both paths; setOngoing(false) leaves the posted notification
        // dismissible by the user.
        nb = new Notification.Builder(ctx)
                .setWhen(0)
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(iconImg)
                .setContentTitle(title)
                .setContentText(text);

        // On O and later the builder needs a channel ID before build(); nm comes back non-null
        // only on the call that created the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm = setupNotificationChannel(ctx, nb);
        }

        // Expanded text is used only when the text is too long for one line and the notification
        // is not a foreground one. A 31-character text gets BigTextStyle; a 30-character text does
        // not.
        if (text.length() > 30 && !isForeground) {
            nb.setStyle(new Notification.BigTextStyle().bigText(text));
        }

        if (piStartGo != null) {
            nb.setContentIntent(piStartGo);
        }

        Notification notif = nb.build();

        // startForeground is only possible when ctx really is a Service. An Activity context with
        // isForeground true falls through and is posted like any other notification.
        if (isForeground && ctx instanceof Service) {
            ((android.app.Service) ctx).startForeground(notificationID, notif);
        } else {
            // nm is still null before O, and on O and later for every call after the first,
            // because setupNotificationChannel returns a manager only when it creates the channel.
            if (nm == null) {
                nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            nm.notify(notificationID, notif);
        }

        return notificationID;
    }

    /**
     * Process-wide marker that the channel was already registered. It stays null until the first
     * notification on O or later, and a new process sets it again.
     */
    private static String CHANNEL_ID = null;

    /**
     * Creates the notification channel on first use and assigns it to the builder.
     *
     * @return the NotificationManager when the channel was just created, otherwise null
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationManager setupNotificationChannel(Context ctx, Notification.Builder nb) {
        NotificationManager nm = null;

        // The channel is registered once per process. Re-registering the same ID in a later
        // process is accepted by the system for a channel that already exists.
        if (CHANNEL_ID == null) {
            CHANNEL_ID = "aml_barcode_lib";

            nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            final CharSequence name = ctx.getString(R.string.channel_name);
            final String description = ctx.getString(R.string.channel_desc);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            nm.createNotificationChannel(channel);
        }

        // Assigned on every call, so each builder on O and later carries the channel even when no
        // channel was created this time.
        nb.setChannelId(CHANNEL_ID);

        return nm;
    }

    /**
     * Returns any int, negative values included, from a fresh Random each time.
     */
    public static int getRandomInt() {
        return new Random().nextInt();
    }

    /**
     * Returns true at the first active notification whose package name equals the app's own
     * package string, and false when none is showing.
     */
    public static boolean isNotificationShowing(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] notifications = nm.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (notification.getPackageName().equals("com.nordevan.dcworks")) {
                return true;
            }
        }

        return false;
    }

    /**
     * WRAPPER FUNCTION TO ALLOW Android O.
     */
    public static void startService(Context ctx, Intent i) {
        // startForegroundService obliges the started service to call startForeground soon after;
        // doNotify with isForeground true and a Service context does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /**
     * Maps a filter label to a text value. Fixed labels use the current time, "Static" returns
     * searchStatic unchanged, and the "_" labels use searchVal as the count. An unknown label
     * returns "". A null label throws in the switch and is caught, so it also returns "".
     */
    public static String getDateFilterMain(String searchValue, String searchStatic, int searchVal, int searchTo) {
        String value = "";
        try {
            switch (searchValue) {
                case "Current Hour": {
                    value = getCurrentHour();
                    break;
                }
                case "Current Day": {
                    value = getCurrentDay();
                    break;
                }
                // Calendar months count from zero, so March yields "2" here.
                case "Current Month": {
                    value = getCurrentMonth();
                    break;
                }
                case "Current Year": {
                    value = getCurrentYear();
                    break;
                }
                // Span results are Date.toString() text in the device time zone, which
                // getDateFromString can parse back.
                case "Last 7 days": {
                    value = getSpanFromDays(-7);
                    break;
                }
                case "Last 30 days": {
                    value = getSpanFromDays(-30);
                    break;
                }
                case "Next 7 days": {
                    value = getSpanFromDays(7);
                    break;
                }
                case "Next 30 days": {
                    value = getSpanFromDays(30);
                    break;
                }
                case "Static": {
                    value = searchStatic;
                    break;
                }
                case "Next _ hours": {
                    value = getSpanFromHours(searchVal);
                    break;
                }
                case "Next _ days": {
                    value = getSpanFromDays(searchVal);
                    break;
                }
                // The "Last" variants negate the count, so searchVal 5 moves five hours back.
                case "Last _ hours": {
                    value = getSpanFromHours(-searchVal);
                    break;
                }
                case "Last _ days": {
                    value = getSpanFromDays(-searchVal);
                    break;
                }
            }
        } catch (Exception ex) {
            value = "";
        }


        return value;
    }

    /**
     * Day of the month in the device time zone, without padding, for example "5".
     */
    public static String getCurrentDay() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        return String.valueOf(ccal.get(DAY_OF_MONTH));
    }

    /**
     * 24-hour value, so 3 p.m. gives "15".
     */
    public static String getCurrentHour() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        return String.valueOf(ccal.get(HOUR_OF_DAY));
    }

    /**
     * Midnight at the start of today in the device time zone, with the date unchanged.
     */
    public static Date getCurrentDayDate() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.set(HOUR, 0);
        ccal.set(MINUTE, 0);
        ccal.set(SECOND, 0);
        ccal.set(MILLISECOND, 0);
        // HOUR is the 12-hour field. Without clearing AM_PM, an afternoon time would keep PM and
        // land on 12:00 noon instead of midnight.
        ccal.set(AM_PM, 0);

        return ccal.getTime();
    }

    /**
     * Truncates to the start of the current hour, for example 10:47:12.300 becomes 10:00:00.000.
     */
    public static Date getCurrentHourDate() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.set(MINUTE, 0);
        ccal.set(SECOND, 0);
        ccal.set(MILLISECOND, 0);

        return ccal.getTime();
    }

    /**
     * Adds whole days while keeping the time of day. Adding to DAY_OF_MONTH rolls over month and
     * year ends, so the 28th plus 7 days lands in the following month.
     */
    public static Date getSpanFromDaysDate(int spanDays) {

        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.add(DAY_OF_MONTH, spanDays);

        return ccal.getTime();
    }

    /**
     * Same shift as getSpanFromDaysDate, returned as Date.toString() text.
     */
    public static String getSpanFromDays(int spanDays) {

        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.add(DAY_OF_MONTH, spanDays);

        return ccal.getTime().toString();
    }

    /**
     * Adds hours to the current instant; negative values move back, and day boundaries are crossed
     * as needed.
     */
    public static Date getSpanFromHoursDate(int spanHours) {

        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.add(HOUR_OF_DAY, spanHours);

        return ccal.getTime();
    }

    public static String getSpanFromHours(int spanHours) {

        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.add(HOUR_OF_DAY, spanHours);

        return ccal.getTime().toString();
    }

    /**
     * Zero-based month number as text, so January is "0".
     */
    public static String getCurrentMonth() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        return String.valueOf(ccal.get(MONTH));
    }

    /**
     * Midnight on the first day of the current month, local time.
     */
    public static Date getCurrentMonthDate() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.set(Calendar.DAY_OF_MONTH, 1);
        ccal.set(HOUR, 0);
        ccal.set(MINUTE, 0);
        ccal.set(SECOND, 0);
        ccal.set(MILLISECOND, 0);
        ccal.set(AM_PM, 0);

        return ccal.getTime();
    }

    /**
     * Four-digit year of the device calendar as text.
     */
    public static String getCurrentYear() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        return String.valueOf(ccal.get(YEAR));
    }

    /**
     * Midnight on the first of January of the current year, local time.
     */
    public static Date getCurrentYearDate() {
        Date cdt = new Date();
        Calendar ccal = Calendar.getInstance();
        ccal.setTime(cdt);
        ccal.set(MONTH, Calendar.JANUARY);
        ccal.set(DAY_OF_MONTH, 1);
        ccal.set(HOUR, 0);
        ccal.set(MINUTE, 0);
        ccal.set(SECOND, 0);
        ccal.set(MILLISECOND, 0);
        ccal.set(AM_PM, 0);

        return ccal.getTime();
    }

    /**
     * Keeps the text after the first comma and its following space, and drops " UTC". For text
     * shaped like "Tue, dd MMM yyyy HH:mm:ss UTC" it returns "dd MMM yyyy HH:mm:ss". Without a
     * comma, indexOf gives -1 and only the first character is cut. A null input falls to the catch
     * and returns the current Date.toString().
     */
    public static String getGMTTime(String str) {
        try {
            int gmtloc = str.indexOf(",");
            return str.substring(gmtloc + 2).replace(" UTC", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Date().toString();
        }
    }

    /**
     * Parses the Date.toString() layout produced by the span helpers. Locale.ENGLISH keeps day and
     * month names readable on any device, and any parse failure returns the current time instead
     * of null.
     */
    public static Date getDateFromString(String str) {
        try {
            SimpleDateFormat dtFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            return dtFormat.parse(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Date();
        }

    }

    /**
     * Parses a plain decimal int. "12" gives 12, while "12.5", " 12" (parseInt does not trim) and
     * null give null.
     */
    public static Integer getNumberFromObject(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * String.valueOf turns null into "null" and a Double 12.0 into "12.0", so both return null. A
     * value beyond the int range such as 3000000000 also fails and returns null.
     */
    public static Integer getNumberFromObject(Object str) {
        try {
            return Integer.parseInt(String.valueOf(str));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Long counterpart, so 3000000000 parses here although the int version rejects it.
     */
    public static Long getLongNumberFromObject(Object str) {
        try {
            return Long.parseLong(String.valueOf(str));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Current time in TABLE_DATE_FORMAT, rendered in UTC. No locale is passed, so day and month
     * names follow the device language.
     */
    public static String getServerStringFromDate() {
        try {
            SimpleDateFormat dtFormat = new SimpleDateFormat(TABLE_DATE_FORMAT);
            dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dtcd = new Date();
            return dtFormat.format(dtcd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Date().toString();
        }
    }

    /**
     * Turns stored milliseconds back into "yyyy-MM-dd HH:mm:ss.SSS" text, dropping a ".000"
     * fraction, so 10:15:00.000 becomes "... 10:15:00" while .500 stays. Values below 1, a null
     * columnName or any other failure return null.
     */
    public static String getDateStringFromSQLLite(long millis, String columnName) {
        try {
            if (millis < 1) throw new Exception("Invalid date");

            String sqlDateString = "";
            Date jdt = new Date(millis);
            // DateCreated is written in the device time zone and every other column in UTC.
            // getDateForSQLLite reads each case back in the matching zone.
            if (columnName.equals("DateCreated")) {
                //YYYY-MM-DD HH:MM:SS.SSS
                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                sqlDateString = dtFormat.format(jdt);
                if (sqlDateString.endsWith(".000")) sqlDateString = sqlDateString.replace(".000", "");
                return sqlDateString;
            } else {
                // THIS IS JUST A NUMBER, PROCESS AS A UTC STRING
                //YYYY-MM-DD HH:MM:SS.SSS
                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                sqlDateString = dtFormat.format(jdt);
                if (sqlDateString.endsWith(".000")) sqlDateString = sqlDateString.replace(".000", "");
                return sqlDateString;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses date text into epoch milliseconds for storage, returning -1 when no format fits.
     * DateCreated first tries the US "MM/dd/yyyy hh:mm:ss a" form in UTC, which
     * getUtcDateFormatted produces, and then an ISO form in local time.
     */
    public static long getDateForSQLLite(String str, String columnName) {
        try {
            // A null columnName throws here and goes straight to the last-attempt parse in the
            // outer catch.
            if (columnName.equals("DateCreated")) {
                try {
                    //MM/DD/YYYY HH:MM:SS AA

                    SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                    dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date datevalue = dtFormat.parse(str);
                    return datevalue.getTime();
                } catch (Exception exdate) {
                    // Bare timestamps, as getDateStringFromSQLLite writes them, are local time:
                    // "yyyy-MM-dd 10:15:00" gets ".000" and a "T" and is read in the device's time
                    // zone. Text ending in "Z" is read in UTC.
                    String isoStr = str;
                    if (!isoStr.endsWith("Z") && !isoStr.contains(".")) isoStr += ".000";
                    if (!isoStr.contains("T")) isoStr = isoStr.replace(" ", "T");
                    //YYYY-MM-DDTHH:MM:SS.SSSX
                    SimpleDateFormat dtFormat = new SimpleDateFormat(isoStr.endsWith("Z") ? "yyyy-MM-dd'T'HH:mm:ss.SSSX" : "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
                    Date datevalue = dtFormat.parse(isoStr);
                    return datevalue.getTime();
                }
            } else {
                String isoStr = str;
                // Non-DateCreated text is always treated as UTC: "yyyy-MM-dd 10:15:00" becomes
                // "yyyy-MM-ddT10:15:00.000Z". Text that already has a fraction only gains the "Z".
                if (!isoStr.endsWith("Z")) isoStr += isoStr.contains(".") ? "Z" : ".000Z";
                if (!isoStr.contains("T")) isoStr = isoStr.replace(" ", "T");
                //YYYY-MM-DDTHH:MM:SS.SSSX
                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.ENGLISH);
                // Pattern letter X accepts the literal "Z" appended above as a zero offset.
                Date datevalue = dtFormat.parse(isoStr);
                return datevalue.getTime();
            }
        } catch (Exception ex) {
            // last attempt with the MM/DD/YYYY HH:MM:SS AA format
            try {
                // Reached from any failed path above. This retry uses the device time zone, unlike
                // the UTC attempt in the DateCreated branch.
                SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                Date datevalue = dtFormat.parse(str);
                return datevalue.getTime();
            } catch (Exception exfallback) {
                // -1 is the failure value the caller has to test for, since it is below any stored
                // date.
                return -1;
            }
        }
    }

    /**
     * Date.parse accepts loose forms, including Date.toString() output. The Calendar round trip
     * keeps the same instant, and any failure, null input included, returns null.
     */
    public static Date tryGetDateFromString(String str) {
        try {
            long UTCTime = Date.parse(str);
            Date dt = new Date(UTCTime);
            Calendar ccal = Calendar.getInstance();
            ccal.setTime(dt);
            dt = ccal.getTime();
            return dt;
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Builds a one-condition filter with the column, the operand, the resolved date as epoch
     * milliseconds and the comparison operator. The numbers match the long values
     * getDateForSQLLite produces. searchValueInt supplies the count for the "_" labels.
     */
    public static TempFilter filterEntitiesByDateFilterMainLocal(String searchColumn, String searchOp, String searchValue, String searchStatic, String operand, int searchValueInt, int searchToInt) {
        TempFilter val = new TempFilter();
        val.columns = new ArrayList();
        val.ops = new ArrayList();
        val.values = new ArrayList();
        val.operands = new ArrayList();
        val.columns.add(searchColumn);
        val.operands.add(operand);
        try {
            Date desiredDateValue = new Date();

            // An unrecognised label leaves the current instant as the value to compare against.
            switch (searchValue) {
                case "Current Hour": {
                    desiredDateValue = getCurrentHourDate();
                    break;
                }
                case "Current Day": {
                    desiredDateValue = getCurrentDayDate();
                    break;
                }
                case "Current Month": {
                    desiredDateValue = getCurrentMonthDate();
                    break;
                }
                case "Current Year": {
                    desiredDateValue = getCurrentYearDate();
                    break;
                }
                case "Last 7 days": {
                    desiredDateValue = getSpanFromDaysDate(-7);
                    break;
                }
                case "Last 30 days": {
                    desiredDateValue = getSpanFromDaysDate(-30);
                    break;
                }
                case "Next 7 days": {
                    desiredDateValue = getSpanFromDaysDate(7);
                    break;
                }
                case "Next 30 days": {
                    desiredDateValue = getSpanFromDaysDate(30);
                    break;
                }
                case "Static": {
                    // An unparsable static value returns null here, so getTime below throws and
                    // the catch replaces the whole result.
                    desiredDateValue = tryGetDateFromString(searchStatic);
                    break;
                }
                case "Next _ hours": {
                    desiredDateValue = getSpanFromHoursDate(searchValueInt);
                    break;
                }
                case "Next _ days": {
                    desiredDateValue = getSpanFromDaysDate(searchValueInt);
                    break;
                }
                case "Last _ hours": {
                    desiredDateValue = getSpanFromHoursDate(-searchValueInt);
                    break;
                }
                case "Last _ days": {
                    desiredDateValue = getSpanFromDaysDate(-searchValueInt);
                    break;
                }
            }

            // Milliseconds rather than a Date, which is the only difference from
            // filterEntitiesByDateFilterMain.
            long milliseconds = desiredDateValue.getTime();
            val.values.add(milliseconds);

            // An unrecognised operator adds nothing, leaving ops empty while columns, operands and
            // values each hold one entry.
            switch (searchOp) {
                case "Equals": {
                    val.ops.add("=");
                    break;
                }
                case "Not Equals": {
                    val.ops.add("<>");
                    break;
                }
                case "Greater Than": {
                    val.ops.add(">");
                    break;
                }
                case "Less Than": {
                    val.ops.add("<");
                    break;
                }
                case "Greater Than Or Equal": {
                    val.ops.add(">=");
                    break;
                }
                case "Less Than Or Equal": {
                    val.ops.add("<=");
                    break;
                }

            }

        } catch (Exception ex) {
            // On any failure the caller gets a fresh TempFilter without the column, operand, value
            // and operator filled in above.
            val = new TempFilter();
        }

        return val;
    }

    /**
     * Same label and operator mapping as filterEntitiesByDateFilterMainLocal, but the value is
     * stored as a Date object.
     */
    public static TempFilter filterEntitiesByDateFilterMain(String searchColumn, String searchOp, String searchValue, String searchStatic, String operand, int searchValueInt, int searchToInt) {
        TempFilter val = new TempFilter();
        val.columns = new ArrayList();
        val.ops = new ArrayList();
        val.values = new ArrayList();
        val.operands = new ArrayList();
        val.columns.add(searchColumn);
        val.operands.add(operand);
        try {
            Date desiredDateValue = new Date();

            switch (searchValue) {
                case "Current Hour": {
                    desiredDateValue = getCurrentHourDate();
                    break;
                }
                case "Current Day": {
                    desiredDateValue = getCurrentDayDate();
                    break;
                }
                case "Current Month": {
                    desiredDateValue = getCurrentMonthDate();
                    break;
                }
                case "Current Year": {
                    desiredDateValue = getCurrentYearDate();
                    break;
                }
                case "Last 7 days": {
                    desiredDateValue = getSpanFromDaysDate(-7);
                    break;
                }
                case "Last 30 days": {
                    desiredDateValue = getSpanFromDaysDate(-30);
                    break;
                }
                case "Next 7 days": {
                    desiredDateValue = getSpanFromDaysDate(7);
                    break;
                }
                case "Next 30 days": {
                    desiredDateValue = getSpanFromDaysDate(30);
                    break;
                }
                case "Static": {
                    desiredDateValue = tryGetDateFromString(searchStatic);
                    break;
                }
                case "Next _ hours": {
                    desiredDateValue = getSpanFromHoursDate(searchValueInt);
                    break;
                }
                case "Next _ days": {
                    desiredDateValue = getSpanFromDaysDate(searchValueInt);
                    break;
                }
                case "Last _ hours": {
                    desiredDateValue = getSpanFromHoursDate(-searchValueInt);
                    break;
                }
                case "Last _ days": {
                    desiredDateValue = getSpanFromDaysDate(-searchValueInt);
                    break;
                }
            }

            // Date object instead of milliseconds; this is the one line that differs from the
            // local variant.
            val.values.add(desiredDateValue);

            switch (searchOp) {
                case "Equals": {
                    val.ops.add("=");
                    break;
                }
                case "Not Equals": {
                    val.ops.add("<>");
                    break;
                }
                case "Greater Than": {
                    val.ops.add(">");
                    break;
                }
                case "Less Than": {
                    val.ops.add("<");
                    break;
                }
                case "Greater Than Or Equal": {
                    val.ops.add(">=");
                    break;
                }
                case "Less Than Or Equal": {
                    val.ops.add("<=");
                    break;
                }

            }

        } catch (Exception ex) {
            val = new TempFilter();
        }

        return val;
    }

    /**
     * Maps a UI operator label to an operator token. Unknown labels default to "=". The text
     * operators come back as words such as "STARTS WITH", which callers have to translate
     * themselves. A null label throws from the switch and is not caught.
     */
    public static String GetSqlOp(String appOp) {
        String sqlOp = "=";
        switch (appOp) {
            case "Equals": {
                sqlOp = "=";
                break;
            }
            case "Not Equals": {
                sqlOp = "<>";
                break;
            }
            case "Greater Than": {
                sqlOp = ">";
                break;
            }
            case "Less Than": {
                sqlOp = "<";
                break;
            }
            case "Greater Than Or Equal": {
                sqlOp = ">=";
                break;
            }
            case "Less Than Or Equal": {
                sqlOp = "<=";
                break;
            }
            case "Contains": {
                sqlOp = "CONTAINS";
                break;
            }
            case "Starts With": {
                sqlOp = "STARTS WITH";
                break;
            }
            case "Ends With": {
                sqlOp = "ENDS WITH";
                break;
            }
            case "Not Contains": {
                sqlOp = "NOT CONTAINS";
                break;
            }
            case "Is Empty": {
                sqlOp = "IS EMPTY";
                break;
            }
            case "Is Not Empty": {
                sqlOp = "IS NOT EMPTY";
                break;
            }

        }

        return sqlOp;
    }

    /**
     * Loads filesDir/suite/<rtFile>.json into an RTConfiguration. A missing file returns a
     * default-constructed object, and exceptions are logged and also leave the default.
     */
    public static RTConfiguration getSuiteFile(Context ctx, String rtFile) {
        RTConfiguration newRTConfig = new RTConfiguration();

        try {
            // first try to get the stored file
            File file = new File(ctx.getFilesDir() + "/suite/" + rtFile + ".json");
            if (file.exists()) {
                //Read text from file
                Gson gson = new Gson();
                // readFileToString returns "" on a read error, and Gson returns null for empty
                // input, so the result can be null here.
                newRTConfig = gson.fromJson(readFileToString(file), RTConfiguration.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DC Works", "DC Works Helper getSuiteFile() -> Exception: " + ex.getMessage());
        }

        return newRTConfig;
    }

    /**
     * Builds "upload.<ext>" from the MIME type of a data URI. "data:image/png;base64,..." has its
     * ';' at index 14, so the MIME type is "image/png" and the name is "upload.png". Input that is
     * null or lacks the "data:" prefix gives "upload.bin".
     */
    public static String getFileNameFromDataUri(String dataUri) {
        String defaultName = "upload.bin";

        try {
            if (dataUri == null || !dataUri.startsWith("data:")) return defaultName;

            int semi = dataUri.indexOf(';');
            int comma = dataUri.indexOf(',');
            // The MIME type ends at the first ';', or at the first ',' when there is no ';'. With
            // neither, end is -1 and the default name is returned.
            int end = semi >= 0 ? semi : (comma >= 0 ? comma : -1);
            // An empty type such as "data:;base64,..." puts the end at index 5 or earlier and
            // returns the default.
            if (end <= "data:".length()) return defaultName;

            // Lower-cased so "IMAGE/PNG" matches the cases below.
            String mime = dataUri.substring(5, end).trim().toLowerCase();

            String ext = "";
            switch (mime) {
                case "image/jpeg":
                case "image/jpg":
                    ext = "jpg";
                    break;
                case "image/png":
                    ext = "png";
                    break;
                case "image/gif":
                    ext = "gif";
                    break;
                case "image/svg+xml":
                    ext = "svg";
                    break;
                case "application/pdf":
                    ext = "pdf";
                    break;
                case "application/msword":
                    ext = "doc";
                    break;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    ext = "docx";
                    break;
                case "application/vnd.ms-excel":
                    ext = "xls";
                    break;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    ext = "xlsx";
                    break;
                case "application/vnd.ms-powerpoint":
                    ext = "ppt";
                    break;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    ext = "pptx";
                    break;
                case "application/zip":
                    ext = "zip";
                    break;
                case "application/json":
                    ext = "json";
                    break;
                case "text/plain":
                    ext = "txt";
                    break;
                case "text/csv":
                    ext = "csv";
                    break;
                // Unknown types use their subtype: "audio/x-wav" gives "wav" and
                // "application/ld+json" gives "ld".
                default: {
                    // Generic fallback: use the MIME subtype
                    int slash = mime.indexOf('/');
                    if (slash >= 0 && slash < mime.length() - 1) {
                        // Every "x-" in the subtype is removed, not only a leading one.
                        String candidate = mime.substring(slash + 1).replace("x-", "");
                        candidate = candidate.split("\\+")[0];
                        // Subtypes over 8 characters are rejected, so "application/octet-stream"
                        // (subtype of 12 characters) ends as "bin".
                        if (candidate != null && candidate.length() > 0 && candidate.length() <= 8) {
                            ext = candidate;
                        }
                    }
                }
            }

            if (ext == null || ext.length() == 0) ext = "bin";
            return "upload." + ext;
        } catch (Exception e) {
            return defaultName;
        }
    }

    /**
     * True only when both tables share device name, remote name, the UsersTable value compared
     * with != and an equal schema. Null names throw.
     */
    public static boolean tablesAreSame(DeviceTableModel table1, DeviceTableModel table2) {
        if (!table1.DeviceTableName.equals(table2.DeviceTableName)) return false;
        if (!table1.AzureTableName.equals(table2.AzureTableName)) return false;
        if (table1.UsersTable != table2.UsersTable) return false;

        if (!Helper.tablesSchemaAreSame(table1.AzureTableType, table2.AzureTableType)) return false;

        return true;
    }

    /**
     * Schemas match when DisplayField is equal and the column lists hold the same columns, in any
     * order.
     */
    public static boolean tablesSchemaAreSame(TableTypeItem schema1, TableTypeItem schema2) {
        if (!schema1.DisplayField.equals(schema2.DisplayField)) return false;

        if (!Helper.tablesColumnsAreSame(schema1.TableColumns, schema2.TableColumns)) return false;

        return true;
    }

    /**
     * Checks sizes, then that each column of col1 occurs in col2 according to TableColumn.equals.
     * The check runs in one direction only, so with duplicates [a, a] against [a, b] returns true.
     */
    public static boolean tablesColumnsAreSame(List<TableColumn> col1, List<TableColumn> col2) {
        if (col1.size() != col2.size()) return false;

        for (TableColumn column : col1) {
            if (!col2.contains(column)) return false;
        }

        return true;
    }

    /**
     * Order-insensitive comparison checked in both directions. Multiplicity is not counted, so [a,
     * a, b] against [a, b, b] returns true.
     */
    public static boolean stringListsEqual(List<String> list1, List<String> list2) {
        if (list1.size() != list2.size()) return false;

        for (String str1 : list1) {
            if (!list2.contains(str1)) return false;
        }
        for (String str2 : list2) {
            if (!list1.contains(str2)) return false;
        }

        return true;
    }

    /**
     * Same loading and fallback as getSuiteFile, but rtConfigLocation is used as a complete path
     * rather than a name under filesDir.
     */
    public static RTConfiguration getRTConfigurationFile(Context ctx, String rtConfigLocation) {
        RTConfiguration newRTConfig = new RTConfiguration();

        try {
            // first try to get the stored file
            File file = new File(rtConfigLocation);
            if (file.exists()) {
                //Read text from file
                Gson gson = new Gson();
                newRTConfig = gson.fromJson(readFileToString(file), RTConfiguration.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DC Works", "DC Works Helper getRTConfigurationFile() -> Exception: " + ex.getMessage());
        }

        return newRTConfig;
    }

    /**
     * Resolves the configuration's applets into RTApp objects read from
     * filesDir/suite/applets/<id>.json. A single-page configuration yields exactly one entry built
     * from HomePage.
     */
    public static List<RTApp> getSuiteApps(Context ctx, RTConfiguration rtConfiguration) {
        List<RTApp> appList = new ArrayList<>();

        try {

            // A null rtConfiguration throws here; the catch logs it and returns the empty list.
            if (rtConfiguration.SPA) {
                // THIS IS A SINGLE PAGE APP
                RTApp newRTApp = new RTApp();
                // first try to get the stored file
                File file = new File(ctx.getFilesDir() + "/suite/applets/" + rtConfiguration.HomePage + ".json");
                if (file.exists()) {
                    //Read text from file
                    Gson gson = new Gson();
                    newRTApp = gson.fromJson(readFileToString(file), RTApp.class);
                }

                // A missing applet file still adds a default RTApp, so the list keeps one entry
                // per id. An exception partway through returns only the entries added so far.
                appList.add(newRTApp);
            } else if (rtConfiguration.Apps != null && rtConfiguration.Apps.size() > 0) {
                for (String appId : rtConfiguration.Apps) {
                    RTApp newRTApp = new RTApp();
                    // first try to get the stored file
                    File file = new File(ctx.getFilesDir() + "/suite/applets/" + appId + ".json");
                    if (file.exists()) {
                        //Read text from file
                        Gson gson = new Gson();
                        newRTApp = gson.fromJson(readFileToString(file), RTApp.class);
                    }

                    appList.add(newRTApp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DC Works", "DC Works Helper getSuiteApps() -> Exception: " + ex.getMessage());
        }

        return appList;
    }

    /**
     * Current time in UTC as "MM/dd/yyyy hh:mm:ss a". Locale.US keeps the AM/PM marker in English,
     * which the first DateCreated parse in getDateForSQLLite expects.
     */
    public static String getUtcDateFormatted() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * GENERIC HELPER FUNCTION FOR ALL VERSIONS OF ANDROID
     *
     * @param ctx           (the current context)
     * @param resultFileKey (the complete file name + extension)
     */
    public static Uri getApkUri(Context ctx, String resultFileKey) {
        // WARNING: the authority must match the FileProvider declared for the app
        return FileProvider.getUriForFile(ctx, "com.nordevan.dcworks", new File(resultFileKey));
    }

    /**
     * path is appended to filesDir with no separator, so it must begin with "/", for example
     * "/suite". mkdirs also creates any missing parent folders.
     */
    public static void createAppDirectory(String path, Context ctx) {
        File pathFile = new File(ctx.getFilesDir() + path);
        if ((!pathFile.exists()) && !pathFile.isDirectory()) {
            pathFile.mkdirs();
        }
    }

    /**
     * Recursively deletes filesDir + path. As in createAppDirectory, path must begin with "/".
     * Each child is visited through the same relative path with "/" and its name appended.
     */
    public static void deleteAppDirectory(String path, Context ctx) {
        File pathFile = new File(ctx.getFilesDir() + path);
        if (pathFile.exists()) {
            // delete() removes only a file or an empty directory, so the contents go first. Its
            // result is not checked.
            File[] children = pathFile.listFiles();
            if (children != null) for (File child : children) deleteAppDirectory(path + "/" + child.getName(), ctx);
            pathFile.delete();
        }
    }

    /**
     * Reads the stored configuration JSON from private preferences. An empty or missing value
     * means not enrolled; otherwise the parsed registered flag decides.
     */
    public static boolean hasEnrollmentInfo(Context ctx) {
        boolean isEnrolled = false;
        SharedPreferences mSharedPref = ctx.getSharedPreferences(ctx.getString(R.string.device_azure_prefs), Context.MODE_PRIVATE);
        String azureConfigJSON = mSharedPref.getString(ctx.getString(R.string.pref_key_azure_config), "");

        if (!azureConfigJSON.equals("")) {
            Gson gson = new Gson();
            AzureConfig azureConfig = gson.fromJson(azureConfigJSON, AzureConfig.class);
            isEnrolled = azureConfig.registered;
        }

        return isEnrolled;
    }

    /**
     * Counts camera IDs from CameraManager. Any exception, including a missing camera service,
     * leaves the result false.
     */
    public static boolean hasCamera(Context ctx) {
        boolean deviceHasCamera = false;
        try {
            int cameras = 0;
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            cameras = cm.getCameraIdList().length;
            if (cameras == 1) {
                // a single camera whose characteristics cannot be read counts as none
                try {
                    cm.getCameraCharacteristics(cm.getCameraIdList()[0]);
                } catch (Exception ex) {
                    cameras = 0;
                }
            }
            deviceHasCamera = cameras > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return deviceHasCamera;
    }

    /**
     * Builds an Intent with the optional action and extras and sends it through
     * LocalBroadcastManager, which delivers within this process only. It returns true once the
     * broadcast was sent.
     */
    public static boolean sendLocalBroadcast(Context ctx, String eventAction, Map<String, String> stringExtras, Map<String, Boolean> boolExtras, Map<String, Integer> intExtras) {
        boolean retVal = false;
        try {
            Intent intent = new Intent();
            if (eventAction != null) intent.setAction(eventAction);
            if (stringExtras != null) {
                for (String key : stringExtras.keySet()) {
                    intent.putExtra(key, stringExtras.get(key));
                }
            }
            if (boolExtras != null) {
                for (String key : boolExtras.keySet()) {
                    // A null Boolean or Integer value throws on unboxing. The catch then returns
                    // false and nothing is broadcast.
                    intent.putExtra(key, boolExtras.get(key).booleanValue());
                }
            }
            if (intExtras != null) {
                for (String key : intExtras.keySet()) {
                    intent.putExtra(key, intExtras.get(key).intValue());
                }
            }

            // broadcast it
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

            retVal = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * For the two manufacturer strings matched here, it prefers the hardware serial and falls back
     * to ANDROID_ID when the serial is empty or "unknown". Every other device gets ANDROID_ID on O
     * and later and Build.SERIAL before that. A null manufacturer throws.
     */
    public static String getDeviceSerialNumber(Context ctx, String manufacturer) {

        if (manufacturer.equals("AML") || manufacturer.equals("American Microsystems LTD.")) {
            String serialNumber = "";

            // Build.SERIAL is read directly only through API 25; from API 26 getSerial is used
            // instead.
            if (android.os.Build.VERSION.SDK_INT <= 25) // Android O is API 26
                serialNumber = android.os.Build.SERIAL;
            else {
                try {
                    // getSerial throws a SecurityException without the phone-state permission; the
                    // empty catch keeps "" so the ANDROID_ID fallback applies.
                    serialNumber = android.os.Build.getSerial();
                } catch (Exception ex) {
                }
            }

            if (stringIsNullOrEmpty(serialNumber) || serialNumber.equals("unknown")) {
                return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            return serialNumber;
        }

        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
                : android.os.Build.SERIAL;
    }

    /**
     * Only null and "" count as empty; whitespace such as " " does not.
     */
    public static boolean stringIsNullOrEmpty(String value) {
        return (value == null || value.equals(""));
    }

    /**
     * Gson into the given Type, returning null on any parse error. Gson also returns null for
     * empty input.
     */
    public static Object deserializeObject(String str, Type typeDef) {
        Object obj = new Object();
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(str, typeDef);
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Parses with the registered NaturalNumberAdapterFactory and returns null on failure.
     * serializeNulls only shapes output, so it does not change how this text is read.
     */
    public static UpdateRecordFieldsRequest deserializeUpdateRequest(String str) {
        UpdateRecordFieldsRequest obj = null;
        try {
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .registerTypeAdapterFactory(new NaturalNumberAdapterFactory())
                    .create();
            obj = gson.fromJson(str, UpdateRecordFieldsRequest.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Turns URLEncoder's form encoding into percent-encoding: "a b*~" first becomes "a+b*%7E" and
     * then "a%20b%2A~". A null input throws inside the try and comes back as null.
     */
    public static String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
            str = str.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception ex) {

        }

        return str;
    }

    /**
     * Jackson parse into a list of sorts. Unlike the single-object readers below, failure returns
     * an empty list rather than null.
     */
    public static ArrayList<TableSort> deserializeSorts(String str) {
        ArrayList<TableSort> obj = new ArrayList<>();
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<ArrayList<TableSort>>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = new ArrayList<>();
        }

        return obj;
    }

    /**
     * Single TableSort, or null when the text does not parse.
     */
    public static TableSort deserializeSort(String str) {
        TableSort obj = null;
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<TableSort>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Same empty-list fallback as deserializeSorts, for filters.
     */
    public static ArrayList<TableFilter> deserializeFilters(String str) {
        ArrayList<TableFilter> obj = new ArrayList<>();
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<ArrayList<TableFilter>>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = new ArrayList<>();
        }

        return obj;
    }

    /**
     * Parses a table schema; null on failure.
     */
    public static TableTypeItem deserializeTableObject(String str) {
        TableTypeItem obj = null;
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<TableTypeItem>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * List of generic rows with Jackson's default value types; null on failure, so callers must
     * check it.
     */
    public static ArrayList<HashMap<String, Object>> deserializeHashMaps(String str) {
        ArrayList<HashMap<String, Object>> obj = null;
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<ArrayList<HashMap<String, Object>>>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * null on failure, unlike the empty-list fallbacks above.
     */
    public static ArrayList<String> deserializeStringList(String str) {
        ArrayList<String> obj = null;
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<ArrayList<String>>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Guesses a content type from the trimmed body's first character and a trial parse. "[1,2]"
     * gives application/json, "{bad" gives text/plain, and null or blank input gives text/plain.
     */
    public static String getApiDefaultContentType(String body) {
        // default fallback
        String out = "text/plain";

        if (body == null || body.trim().isEmpty()) return out;

        String t = body.trim();

        try {
            if (t.startsWith("{") || t.startsWith("[")) {
                // JSON candidate
                if (t.startsWith("{")) {
                    new JSONObject(t);     // throws if invalid
                    return "application/json";
                } else {
                    new JSONArray(t);      // throws if invalid
                    return "application/json";
                }
            } else if (t.startsWith("<")) {
                // XML candidate
                // Validate by parsing with org.json.XML (simple & lightweight).
                // This throws if invalid.
                XML.toJSONObject(t);
                return "application/xml";
            }
        } catch (Exception ignore) {
            // not valid JSON/XML; fall back to text/plain
        }

        return out;
    }


    /**
     * Returns JSON if input is valid JSON (as-is, trimmed) or valid XML (converted to JSON).
     * If input is neither valid JSON nor valid XML, returns the original input unchanged.
     */
    public static String normalizeToJson(String body) {
        // Null or blank input is returned as is, without trimming.
        if (body == null || body.trim().isEmpty()) return body;

        String t = body.trim();

        // try JSON first
        try {
            // Valid JSON comes back trimmed. Invalid text starting with "{" or "[" skips the XML
            // attempt, because that needs "<", and the untrimmed original is returned.
            if (t.startsWith("{") || t.startsWith("[")) {
                if (t.startsWith("{")) {
                    new JSONObject(t);     // validate
                } else {
                    new JSONArray(t);      // validate
                }
                return t; // already good JSON
            }
        } catch (Exception ignore) {
            // not valid JSON
        }

        // try XML (namespace-aware), then convert to JSON
        try {
            if (t.startsWith("<")) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Namespace awareness makes getLocalName non-null for elements, so xmlToJson can
                // use prefix-free names.
                dbf.setNamespaceAware(true);
                try {
                    // refuse DOCTYPE declarations so no external entities are resolved
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignore) {
                    // feature not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(t))); // throws if invalid XML
                // The root element's own name is dropped: "<r><a>1</a><b><c>2</c></b></r>" becomes
                // {"a":"1","b":{"c":"2"}}.
                Node root = doc.getDocumentElement(); // use doc element as root
                JSONObject json = xmlToJson(root);
                return json.toString();
            }
        } catch (Exception ignore) {
            // not valid XML
        }

        // neither valid JSON nor XML; return original
        return body;
    }

    /**
     * Very basic XML->JSON conversion (handles elements, attributes ignored; a repeated sibling overwrites the previous one).
     */
    public static JSONObject xmlToJson(Node node) throws JSONException {
        JSONObject obj = new JSONObject();

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Local name without any namespace prefix, or the full node name when the DOM was
                // built without namespaces.
                String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                // Only an element whose single child is text becomes a string. "<a/>" and an
                // element holding whitespace plus child elements recurse, giving {} or a nested
                // object, and text between child elements is dropped.
                if (child.hasChildNodes() && child.getChildNodes().getLength() == 1 && child.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                    // simple text value
                    obj.put(name, child.getTextContent());
                } else {
                    obj.put(name, xmlToJson(child));
                }
            }
        }

        return obj;
    }


    /**
     * Single JSON object into a map; null on failure.
     */
    public static HashMap<String, Object> deserializeHashMap(String str) {
        HashMap<String, Object> obj = null;
        try {
            ObjectMapper om = new ObjectMapper();
            obj = om.readValue(str, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Default Gson leaves out null fields, while the serializers below keep them as explicit
     * nulls.
     */
    public static String serializeObject(Object obj) {
        String str = "";
        Gson gson = new Gson();
        str = gson.toJson(obj);

        return str;
    }

    /**
     * serializeNulls keeps fields set to null in the request as "field":null, so they are sent
     * rather than omitted.
     */
    public static String serializeUpdateRequestObject(UpdateRecordFieldsRequest obj) {
        String str = "";
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();
        str = gson.toJson(obj);

        return str;
    }

    /**
     * Null column values stay in the output, so {"Name":null} keeps the key.
     */
    public static String serializeDBItem(HashMap<String, Object> TableItem) {

        String str = "";
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();
        str = gson.toJson(TableItem);

        return str;
    }

    /**
     * List form of serializeDBItem, with the same null handling applied to every row.
     */
    public static String serializeDBItems(List<HashMap<String, Object>> TableItems) {

        String str = "";
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();
        str = gson.toJson(TableItems);

        return str;
    }

    /**
     * Current epoch milliseconds. Two calls within the same millisecond return the same key.
     */
    public static long generateRowKey() {
        return new Date().getTime();
    }

    /**
     * True when the active network uses Wi-Fi, cellular, Ethernet or Bluetooth transport. Having
     * one of these transports does not prove internet access; safeToUpload checks that.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        //should check null because in airplane mode it will be null
        NetworkCapabilities nc = null;
        // No active network, as in airplane mode, means not available.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        nc = connectivityManager.getNetworkCapabilities(network);

        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * Adds the requirement that the system has validated internet access on the active network.
     * Missing services or capabilities return false.
     */
    public static boolean safeToUpload(Context ctx) {
        // Call AFTER isNetworkAvailable() == true.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network active = cm.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(active);
        if (nc == null) return false;

        // Require a connection whose internet access has been validated
        if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Connected but not validated, for example behind a sign-in portal, so uploads wait.
            return false;
        }
        // Bandwidth estimates can be stale at the start, so uploads are not gated on this.
        nc.getLinkUpstreamBandwidthKbps(); // -1 if unknown

        // Reaching this point means the active network is present and validated.
        return true;
    }

    /**
     * Same transport test as isNetworkAvailable, but it throws an Exception with the same message
     * for both no network and no usable transport, for callers that abort by exception.
     */
    public static void assertNetwork(Context ctx) throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network network = connectivityManager.getActiveNetwork();
        if (network==null) {
            throw new Exception("No network connectivity!");
        }

        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);

        boolean isAvailable = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) 
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));

        if (!isAvailable) {
            throw new Exception("No network connectivity!");
        }
    }

    /**
     * Read all bytes from a local file and return them as a UTF-8 String.
     */
    public static String readFileToString(File file) {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks into memory. Decoding happens once at the end, so
            // multi-byte UTF-8 characters split across chunks still decode correctly.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable file yields "", which the Gson-based loaders then parse as
            // null.
            return "";
        } finally {
            // Each stream is closed separately, so a failed close of one still lets the other
            // close.
            if (fis != null) try {
                fis.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            if (bos != null) try {
                bos.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
