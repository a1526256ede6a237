/*
 * Application subclass that, on startup, sets logging flags, builds the Model singleton, applies
 * the stored server timezone to DateUtils, initialises NetManager and creates an analytics
 * tracker. activityResumed and activityPaused share a static count of visible activities. When
 * that count reaches zero, a timer PIN-locks the model after 2000 ms if a PIN is set. A resume
 * before then cancels the timer.
 */
package com.gallarex.awhmcs2;

import android.app.Application;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.network.NetworkLog;
import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.Timer;
import java.util.TimerTask;

public class aGALLAREX extends Application {

    private final static String TAG = "aGALLAREX";

    private Model model = null;
    private NetManager net = null;
    private static aGALLAREX pThis;

    private static int activityVisibleCount = 0;
    private static Timer pinLockTimer = null;
    private Tracker _tracker = null;

    @Override
    public void onCreate() {
        super.onCreate();

        VolleyLog.setTag("aGALLAREX_Volley");
        NetworkLog.DEBUG = false;

        pThis = this;

        // The model has to exist before the next lines, which read its server timezone and current
        // profile.
        model = Model.initInstance(this);

        DateUtils.setServerTimeZone(model.getServerTimezone());

        if (model.getCurrentProfile() != null) {
            NetManager.init(this, model.getCurrentProfile().trustAllCertificates());
        } else {
            // With no current profile, NetManager is started with false for the certificate-trust
            // flag.
            NetManager.init(this, false);
        }

        net = NetManager.getInstance();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        _tracker = analytics.newTracker(Constants.GOOGLE_ANALYTICS_PROPERTY_ID);
        _tracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void activityResumed() {
        // Cancelling the pending lock here is what lets a user move between activities without
        // locking: A pauses (count 1 to 0, timer set), then B resumes within 2000 ms and the timer
        // is dropped.
        if (pinLockTimer != null) {
            pinLockTimer.cancel();
            pinLockTimer = null;
        }
        activityVisibleCount++;

        Log.i(TAG, "Resume active count = " + activityVisibleCount);
    }

    public static void activityPaused() {
        activityVisibleCount--;

        Log.i(TAG, "Pause Active count = " + activityVisibleCount);

        // Using <= rather than == means an extra pause that drives the count below zero still
        // starts the lock timer.
        if(activityVisibleCount <= 0) {
            pinLockTimer = new Timer();

            // Lock the app with the PIN shortly after the last activity goes to the background
            pinLockTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's own background thread, not the UI thread.
                    if (Model.getInstance().hasPinCode()) {
                        Model.getInstance().setPinLocked(true);
                    }

                    Log.i(TAG, "PIN code protection kick in!");
                }
            }, 2000);
        }
    }

    /**
     * Gets the default {@link com.google.android.gms.analytics.Tracker} for logging Google Analytics events.
     */
    synchronized public Tracker getTracker() {
        return _tracker;
    }
}
