package com.gallarex.awhmcs2.network;

import android.os.Environment;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NetworkLog {
    // Configurable tag
    public static String TAG = "aGALLAREX_Network";

    // Logging state
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Change the log tag
     *
     * @param tag tag name
     * @see #TAG
     */
    public static void setTag(final String tag) {
        TAG = tag;
        DEBUG = Log.isLoggable(TAG, Log.VERBOSE);
    }

    /**
     * Gets the date and time stamp
     * @return timestamp
     */
    private static String getDateTimeStamp(){
        Date dateNow = Calendar.getInstance().getTime();
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.US);
        return df.format(dateNow);
    }

    /**
     * Logs HTTP server response
     * @see {@link com.gallarex.awhmcs2.network.NetworkLog#logToFile(String log)}
     *
     * @param response server response
     */
    public static void logNetworkResponse(final NetworkResponse response) {
        String httpBody = new String(response.data);
        String message = String.format(Locale.US, "%d %s", response.statusCode, httpBody);
        logToFile(message);
    }

    /**
     * Logs network errors from the API
     * @see {@link com.gallarex.awhmcs2.network.NetworkLog#logToFile(String log)}
     *
     * @param volleyError error response
     */
    public static void logNetworkError(final VolleyError volleyError) {
        if (volleyError.networkResponse != null) {
            logNetworkResponse(volleyError.networkResponse);
        } else {
            if (volleyError.getLocalizedMessage() != null) {
                String message = String.format("%s", volleyError.getLocalizedMessage());
                logToFile(message);
            } else {
                logToFile(String.format("Unknown network error occurred! (%s)",
                        volleyError.toString()));
            }
        }
    }

    /**
     * Logs message to log file, only while network logging is on
     *
     * @param logMessage log entry to write to file
     */
    public static void logToFile(final String logMessage) {
        if (!DEBUG) {
            return;
        }
        try {
            File file = new File(Environment.getExternalStorageDirectory(),
                    "aGALLAREX_Network.log");
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            try {
                buf.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), TAG,
                        logMessage));
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to log exception to file.");
        }
    }
}
