/*
 * Drives LoginActivity and MainActivity under Robolectric against a local API server to check the
 * first-run form, the profile dialog for adding and editing, profile deletion, choosing a profile
 * and loading its admin details, trust-all connections, the PIN flows and how a site URL becomes
 * the API URL. All tests share the model's profiles, PIN and lock state and change them directly
 * before building an activity. fill types into each form field the way a user would. started peeks
 * at the intent an activity fired to tell which screen came next. Tests that need odd server
 * replies start their own HttpServer and stop it in a finally block.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.gallarex.awhmcs2.models.ProfileItem;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.LoginActivity;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.SettingsFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import stubserver.ApiServer;

/** A2-A7: the first-run form, profiles, admin details and the PIN. */
public class LoginJobsTest extends AppTest {

    private LoginActivity login() {
        // setup() runs create, start and resume, and idle() then lets any posted work finish
        // before the activity is handed back.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /** Types into each field as a user does: the field has the focus while its text changes. */
    private static void fill(View root, String name, String url, String user, String password) {
        // The two arrays line up by index. The access key is always the server's key, whatever the
        // other values are.
        int[] ids = {R.id.txtName, R.id.txtURL, R.id.txtUsername, R.id.txtPassword, R.id.txtAccessKey};
        String[] values = {name, url, user, password, ApiServer.ACCESS_KEY};
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) root.findViewById(ids[i]);
            field.requestFocus();
            field.setText(values[i]);
        }
    }

    private String url() {
        // Host and port with no scheme. The profile adds the scheme and API path itself, as
        // apiUrlIsTheSiteRootPlusIncludesApiPhp shows.
        return "127.0.0.1:" + api.getPort();
    }

    private boolean started(LoginActivity login, Class<?> screen) {
        // Peeking leaves the intent queued, so repeated checks inside waitFor keep seeing it. When
        // nothing was started it gives null.
        Intent next = shadowOf(login).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /** The profile dialog's own AlertDialog, once it shows. */
    private AlertDialog profileDialog(LoginActivity login) {
        // The dialog fragment is committed asynchronously, so the test waits for its tag before
        // reading it.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("profile_dialog") != null);
        DialogFragment fragment = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("profile_dialog");
        return (AlertDialog) fragment.getDialog();
    }

    private View row(LoginActivity login, int position) {
        ListView list = (ListView) login.findViewById(R.id.listView);
        // A fresh view from the adapter works even when the list has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void a2_firstRunFormChecksTheServerAndEnters() {
        // With no profiles, LoginActivity shows the first-run form instead of the profile list.
        model.getProfiles().clear();
        LoginActivity login = login();
        fill(login.getWindow().getDecorView(), "Office", url(), ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        login.findViewById(R.id.btnAddProfile).performClick();
        // The server check is asynchronous, so the test waits for MainActivity to be launched.
        waitFor(() -> started(login, MainActivity.class));
        assertEquals("Office", model.getCurrentProfile().getName());
    }

    @Test
    public void a2_firstRunFormErrors() {
        model.getProfiles().clear();
        LoginActivity login = login();
        View root = login.getWindow().getDecorView();
        // An empty password fails the local required-field check, so no request is sent.
        fill(root, "Office", url(), ApiServer.ADMIN_USERNAME, "");
        login.findViewById(R.id.btnAddProfile).performClick();
        assertTrue(dialogText().contains("Enter all required information to continue!"));

        // Resetting makes dialogText() read the next dialog rather than the first one.
        ShadowDialog.reset();
        fill(root, "Office", url(), ApiServer.ADMIN_USERNAME, "wrong");
        login.findViewById(R.id.btnAddProfile).performClick();
        String message = dialogText();
        assertTrue(message, message.contains("Error") && message.contains("Authentication Failed"));
        assertFalse(started(login, MainActivity.class));
    }

    @Test
    public void a3_addProfileFromTheMenu() {
        LoginActivity login = login();
        shadowOf(login).clickMenuItem(R.id.mnuAddProfile);
        AlertDialog dialog = profileDialog(login);
        View root = dialog.getWindow().getDecorView();
        // The extra path stays in the URL. The error names that path with "/includes/api.php"
        // appended.
        fill(root, "Bad", url() + "/nothing-here", ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("Not found: /nothing-here/includes/api.php"));
        // A failed check saves nothing, so only the profile the test began with remains.
        assertEquals(1, model.getProfiles().size());
        ShadowDialog.reset();

        fill(root, "Second", url(), ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        ((CheckBox) root.findViewById(R.id.chkTrustAll)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> model.getProfiles().size() == 2);
        assertTrue(model.getProfiles().get(1).trustAllCertificates());
        waitForText(login.findViewById(R.id.listView), "Second");
    }

    @Test
    public void a2_a3_anErrorResultAnsweredNormallyShowsItsMessage() throws Exception {
        // The server answers normally, but its reply carries this error message. The error must
        // reach the user even without an HTTP failure.
        HttpServer server = refusing("Invalid IP 127.0.0.1");
        try {
            String url = "127.0.0.1:" + server.getAddress().getPort();
            LoginActivity login = login();
            shadowOf(login).clickMenuItem(R.id.mnuAddProfile);
            AlertDialog dialog = profileDialog(login);
            fill(dialog.getWindow().getDecorView(), "Office", url, ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> dialogText().contains("Invalid IP 127.0.0.1"));
            // The dialog stays open on error so the entry can be corrected.
            assertTrue(dialog.isShowing());
            assertEquals(1, model.getProfiles().size());

            ShadowDialog.reset();
            // Clearing the profiles and building a new activity runs the same check through the
            // first-run form instead of the dialog.
            model.getProfiles().clear();
            LoginActivity first = login();
            fill(first.getWindow().getDecorView(), "Office", url, ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
            first.findViewById(R.id.btnAddProfile).performClick();
            String message = dialogText();
            assertTrue(message, message.contains("Error") && message.contains("Invalid IP 127.0.0.1"));
            assertFalse(started(first, MainActivity.class));
        } finally {
            // A zero delay frees the port at once.
            server.stop(0);
        }
    }

    @Test
    public void a6_aTrustAllProfileSkipsTheChecksOnItsOwnConnectionsOnly() throws Exception {
        // The JVM-wide default is captured to prove that trust-all does not replace it.
        HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
        ProfileItem profile = signIn(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        profile.setTrustAllCertificates(true);
        model.setCurrentProfile(profile);
        assertTrue(started(login(), MainActivity.class));
        assertSame(before, HttpsURLConnection.getDefaultHostnameVerifier());
        // Reflection reaches the HTTP stack inside Volley's network. createConnection opens each
        // request's connection.
        Object stack = ReflectionHelpers.getField(ReflectionHelpers.getField(NetManager.getRequestQueue(), "mNetwork"), "mHttpStack");
        HttpsURLConnection own = ReflectionHelpers.callInstanceMethod(stack, "createConnection",
                ClassParameter.from(URL.class, new URL("https://billing.example.com/includes/api.php")));
        // A host that differs from the URL still verifies. This shows the checks are turned off on
        // this profile's own connection while the default stays as it was.
        assertTrue(own.getHostnameVerifier().verify("other.example.com", null));
    }

    @Test
    public void a4_editProfileWithThePencil() {
        signIn(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        model.setPinCode("1234");
        model.setPinLocked(true);
        LoginActivity login = login();
        // signIn adds a profile at position 1, and its pencil icon opens the same profile dialog,
        // filled in.
        row(login, 1).findViewById(R.id.icnEdit).performClick();
        AlertDialog dialog = profileDialog(login);
        EditText name = (EditText) dialog.getWindow().getDecorView().findViewById(R.id.txtName);
        assertEquals("Stand-in", name.getText().toString());
        name.requestFocus();
        name.setText("Renamed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Editing rewrites the last profile in place.
        waitFor(() -> model.getProfiles().get(model.getProfiles().size() - 1).getName().equals("Renamed"));
        // The count is unchanged, so saving an edit does not add a profile.
        assertEquals(2, model.getProfiles().size());
    }

    @Test
    public void a5_deleteTheLastProfileShowsTheFirstRunForm() {
        LoginActivity login = login();
        row(login, 0).findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Are you sure you want to delete this profile?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(model.getProfiles().isEmpty());
        // Deleting the last profile restarts LoginActivity itself.
        assertTrue(started(login, LoginActivity.class));
        LoginActivity again = login();
        // The restarted screen shows the form's scroll view and hides the profile list.
        assertEquals(View.VISIBLE, again.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.profileList).getVisibility());
    }

    @Test
    public void a6_pickAProfileFetchesTheAdminDetails() {
        ProfileItem profile = signIn(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        // With no current profile, the tap on row 1 is what selects a profile.
        model.setCurrentProfile(null);
        LoginActivity login = login();
        ListView list = (ListView) login.findViewById(R.id.listView);
        list.performItemClick(row(login, 1), 1, 1);
        assertTrue(started(login, MainActivity.class));
        // Admin details arrive asynchronously after MainActivity starts, so the test waits for the
        // name.
        waitFor(() -> model.getAdminName() != null);
        assertEquals("Alex Morgan", model.getAdminName());
        assertTrue(model.getSignature().contains("Support & Billing Team"));
        // Permissions and the license flag come from the same admin-details reply.
        assertTrue(model.hasPermission("Perform Server Operations"));
        assertFalse(model.hasAndroidLicense());

        // Back on the profile list (locked by a PIN), the current profile carries its check mark.
        model.setPinCode("1234");
        model.setPinLocked(true);
        LoginActivity back = login();
        assertEquals(profile, model.getCurrentProfile());
        // Only the current profile's row shows the check mark. Row 0 is the other profile.
        assertEquals(View.GONE, row(back, 0).findViewById(R.id.icnCheck).getVisibility());
        assertEquals(View.VISIBLE, row(back, 1).findViewById(R.id.icnCheck).getVisibility());
    }

    private AlertDialog pinDialog(FragmentManager fm) {
        // The PIN dialog is looked up in whichever fragment manager hosts it: the login activity's
        // own, or the settings fragment's child manager.
        waitFor(() -> fm.findFragmentByTag("pin_dialog") != null);
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag("pin_dialog")).getDialog();
    }

    /** Types a PIN into the PIN dialog and presses OK; returns the dialog's prompt afterwards. */
    private String enterPin(AlertDialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.txtPinCode)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The title label shows the next step of the PIN flow, so callers assert on its text.
        return texts(dialog.findViewById(R.id.lblTitle));
    }

    @Test
    public void a7_setChangeAndClearThePinInSettings() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        TabPager pager = (TabPager) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        waitFor(() -> top(pager) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) top(pager);
        ListView list = settings.getListView();

        // Position 5 of the settings list is the PIN row.
        list.performItemClick(null, 5, 5);
        AlertDialog dialog = pinDialog(settings.getChildFragmentManager());
        // Setting a new PIN takes two entries. The first switches the prompt to verification, and
        // the second saves it.
        assertTrue(enterPin(dialog, "1234").contains("Please verify your new PIN"));
        enterPin(dialog, "1234");
        assertEquals("1234", model.getPinCode());
        // Once saved, the PIN row shows a masked value.
        waitForText(list, "****");

        list.performItemClick(null, 5, 5);
        dialog = pinDialog(settings.getChildFragmentManager());
        // Changing the PIN asks for the current one first. A wrong entry shows an error and keeps
        // the dialog open for another try.
        enterPin(dialog, "9999");
        assertTrue(dialogText().contains("You have entered an incorrect PIN code. Please try again."));
        assertTrue(enterPin(dialog, "1234").contains("Please enter your new PIN code"));
        enterPin(dialog, "5678");
        enterPin(dialog, "5678");
        assertEquals("5678", model.getPinCode());

        list.performItemClick(null, 5, 5);
        dialog = pinDialog(settings.getChildFragmentManager());
        enterPin(dialog, "5678");
        // After the current PIN is accepted, the neutral button clears the PIN instead of setting
        // a new one.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(model.hasPinCode());
    }

    @Test
    public void a7_withAPinTheAppStartsLockedAndAsksForIt() {
        signIn(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        model.setPinCode("1234");
        model.setPinLocked(true);
        LoginActivity login = login();
        // A locked app shows the PIN dialog at once on the login screen and hides the profile list
        // behind it.
        AlertDialog dialog = pinDialog(login.getSupportFragmentManager());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Please enter your PIN code to continue"));
        assertEquals(View.GONE, login.findViewById(R.id.profileList).getVisibility());

        // The length check comes before the comparison, so a short entry gets the length message,
        // not the incorrect-PIN one.
        enterPin(dialog, "12");
        assertTrue(dialogText().contains("You PIN code should be 4 digits long."));
        ShadowDialog.reset();
        enterPin(dialog, "4321");
        assertTrue(dialogText().contains("You have entered an incorrect PIN code. Please try again."));
        assertFalse(started(login, MainActivity.class));

        // The right PIN clears the lock and moves on to MainActivity.
        enterPin(dialog, "1234");
        assertFalse(model.isPinLocked());
        assertTrue(started(login, MainActivity.class));
    }

    @Test
    public void a7_homeLockLocksAtOnceAndLeavingLocksAfterTwoSeconds() throws Exception {
        model.setPinCode("1234");
        signIn(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> model.getAdminName() != null);
        model.setPinLocked(false);

        // Pausing starts a delayed lock. It has not fired after 1 s but has after 2.5 s, so it
        // falls between the two.
        controller.pause();
        Thread.sleep(1000);
        assertFalse(model.isPinLocked());
        Thread.sleep(1500);
        assertTrue(model.isPinLocked());

        model.setPinLocked(false);
        controller.resume();
        // The lock menu item locks immediately, without the delay, and sends the user to
        // LoginActivity.
        shadowOf(controller.get()).clickMenuItem(R.id.mnuLock);
        assertTrue(model.isPinLocked());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void apiUrlIsTheSiteRootPlusIncludesApiPhp() {
        // Each case maps a site entry to its API URL: a missing scheme becomes http, a trailing
        // slash is dropped, a subdirectory is kept, and an address that already ends in the API
        // path is left unchanged.
        String[][] cases = {
                {"billing.example.com", "http://billing.example.com/includes/api.php"},
                {"https://billing.example.com/", "https://billing.example.com/includes/api.php"},
                {"https://example.com/billing", "https://example.com/billing/includes/api.php"},
                {"http://example.com/billing/includes/api.php", "http://example.com/billing/includes/api.php"},
        };
        for (String[] c : cases) {
            ProfileItem profile = new ProfileItem();
            profile.setURL(c[0]);
            assertEquals(c[1], profile.getAPIURL());
        }
    }
}
