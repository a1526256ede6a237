package com.gallarex.awhmcs2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.ProfileItem;
import com.gallarex.awhmcs2.models.StatsModel;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.TwitterServer;

/**
 * Starts the stand-in servers once, gives each test a fresh app state, and offers the waits and
 * screen reads the job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer api;
    protected static TwitterServer twitter;

    protected Model model;

    @Before
    public void freshApp() throws Exception {
        if (api == null) {
            api = ApiServer.start(0);
            twitter = TwitterServer.start(0, Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET);
            System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + twitter.getPort() + "/1.1/");
            System.setProperty("twitter4j.oauth2.tokenURL", "http://127.0.0.1:" + twitter.getPort() + "/oauth2/token");
        }
        // A fresh install: the trial starts now.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.gallarex.awhmcs2", 0);
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The singletons outlive a test in Robolectric's class loader; each test gets new ones.
        ReflectionHelpers.setStaticField(Model.class, "instance", null);
        ReflectionHelpers.setStaticField(NetManager.class, "instance", null);
        ReflectionHelpers.setStaticField(aGALLAREX.class, "activityVisibleCount", 0);
        NetManager.init(RuntimeEnvironment.getApplication(), false);
        model = Model.initInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void cancelRequests() {
        NetManager.getRequestQueue().cancelAll(r -> true);
    }

    /** A profile pointed at the stand-in server, made current as picking it does. */
    protected ProfileItem signIn(String username, String password) {
        ProfileItem profile = new ProfileItem();
        profile.setName("Stand-in");
        profile.setURL("http://127.0.0.1:" + api.getPort() + "/");
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setAccessKey(ApiServer.ACCESS_KEY);
        model.setCurrentProfile(profile);
        return profile;
    }

    /** MainActivity signed in as the full admin, with its admin details fetched. */
    protected MainActivity startMain() {
        return startMain(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
    }

    protected MainActivity startMain(String username, String password) {
        signIn(username, password);
        StatsModel before = model.getStats();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both start-up answers are in, so no broadcast of theirs is left for a screen replaced later.
        waitFor(() -> model.getAdminName() != null && model.getStats() != before);
        return controller.get();
    }

    /** Puts a tab's pager in realtabcontent as onTabReselect does: the way behind the licence gate. */
    protected TabPager openTab(MainActivity activity, int defaultFragment, Bundle extra) {
        Bundle bundle = extra != null ? extra : new Bundle();
        bundle.putInt("default_fragment", defaultFragment);
        TabPager pager = new TabPager();
        pager.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.realtabcontent, pager).commitAllowingStateLoss();
        idle();
        return pager;
    }

    /** The fragment on top of a pager's stack. */
    protected Fragment top(TabPager pager) {
        return pager.getChildFragmentManager().findFragmentById(R.id.container);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Idles the main looper until the condition holds, for at most 15 seconds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Every text shown under a view, one line each. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Every row of a list as the user sees it when scrolling through it. */
    protected static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    /** The first row of a list with a line that reads the text. */
    protected static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (("\n" + texts(list.getAdapter().getView(i, null, list))).contains("\n" + text + "\n")) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    /** Taps a list's row as the user does. */
    protected void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Taps the row with a line that reads the text. */
    protected void tapRow(ListView list, String text) {
        tapRow(list, rowWith(list, text));
    }

    /** Waits until the view shows the text. */
    protected void waitForText(View view, String text) {
        waitFor(() -> texts(view).contains(text));
    }

    /** The text of the dialog shown last, waiting for one to show. */
    protected String dialogText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    /** A server that answers every call normally (HTTP 200) with an error result and its message. */
    protected static HttpServer refusing(String message) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] out = ("{\"result\":\"error\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    /** The user leaves the app and comes back to it: the screen stops and starts again. */
    protected void leaveAndReturn(Activity activity) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(activity);
        i.callActivityOnStop(activity);
        i.callActivityOnRestart(activity);
        i.callActivityOnStart(activity);
        i.callActivityOnResume(activity);
        idle();
    }
}
