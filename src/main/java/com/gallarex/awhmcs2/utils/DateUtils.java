/*
 * Converts dates to and from the server's text format, in a time zone held in one static field
 * that every conversion reads. It also works out how many whole days have passed since the app was
 * installed. The install time comes from the package manager, with the APK file's modification
 * time used as a fallback.
 */
package com.gallarex.awhmcs2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Shared by formatting and parsing, so setServerTimeZone must run before conversions that need
     * a zone other than UTC.
     */
    private static String serverTimezone = "UTC";

    /**
     * set the timezone of the current GALLAREX installation
     * */

    public static void setServerTimeZone(String timezone) {
        serverTimezone = timezone;
    }

    /**
     * Returns date object to string, formatted based on what is required by the GALLAREX server
     *
     * @param d
     *       the date to be converted
     *
     * @return
     *        the formatted string
     **/
    public static String localDateToString(Date d) {
        // An empty string is returned if formatting throws, for example when d is null.
        String formattedDate = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A new formatter is built on each call, so the time zone set here never leaks between
            // calls.
            sdf.setTimeZone(TimeZone.getTimeZone(serverTimezone));
            formattedDate = sdf.format(d);
        } catch (Exception ex) {
            Log.e("DATEUTILS", "Error:" + ex.toString());
        }

        return formattedDate;
    }


    /**
     * Turn a date string from GALLAREX server into the respective Date type
     *
     * @param GALLAREXDateTime
     *          the date formatted in string format as sent from the server's responses
     *
     * @return
     *          the respective date object, or null if it cannot be parsed
     *
     **/
    public static Date parseServerLocalDateString(String GALLAREXDateTime) {
        Date date = null;
        // A length of 19 fits the full pattern: 10 date characters, one space and 8 time
        // characters.
        if (GALLAREXDateTime != null
                && GALLAREXDateTime.length() == 19) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone(serverTimezone));
                date = sdf.parse(GALLAREXDateTime);
            } catch (Exception ex) {
                Log.e("DATEUTILS", "Error:" + ex.toString());
            }
        } else if (GALLAREXDateTime != null
                && GALLAREXDateTime.length() == 10) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(TimeZone.getTimeZone(serverTimezone));
                date = sdf.parse(GALLAREXDateTime);
            } catch (Exception ex) {
                Log.e("DATEUTILS2", "Error:" + ex.toString());
            }
        }

        return date;
    }

    public static boolean isTrialStillOK(Context context) {
        Date installDate = getInstallTime(context.getPackageManager(), "com.gallarex.awhmcs2");
        Date now = new Date();
        long installMS = installDate.getTime();
        long nowMS = now.getTime();
        // Each day is 86,400,000 ms, which fits in an int, so the constant does not overflow.
        long millisInDay = 1000 * 60 * 60 * 24;
        // Integer division truncates toward zero. For example, 60 days and 23 hours gives 60 and
        // passes, while 61 days fails; an install time less than a day in the future still yields
        // 0.
        long daysDiff = (nowMS - installMS) / millisInDay;
        return daysDiff >= 0 && daysDiff <= 60;
    }

    public static Date getInstallTime(PackageManager packageManager, String packageName) {
        // The package manager's first install time is preferred, and the APK modification time is
        // used when that is null.
        return firstNonNull(
                installTimeFromPackageManager(packageManager, packageName),
                apkUpdateTime(packageManager, packageName));
    }

    private static Date apkUpdateTime(PackageManager packageManager, String packageName) {
        Date date = null;
        try {
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(packageName, 0);
            File apkFile = new File(applicationInfo.sourceDir);
            // Gives null if the APK file is missing.
            date = apkFile.exists() ? new Date(apkFile.lastModified()) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return date;
    }

    private static Date installTimeFromPackageManager(
            PackageManager packageManager, String packageName) {
        Date date = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // read firstInstallTime via reflection; null if the field cannot be accessed
            Field field = PackageInfo.class.getField("firstInstallTime");
            long timestamp = field.getLong(packageInfo);
            date = new Date(timestamp);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        } catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException e) {
            date = null;
        }
        return date;
    }

    private static Date firstNonNull(Date... dates) {
        // Returns the first non-null argument in order, or null when all are null or none are
        // given.
        for (Date date : dates) {
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
