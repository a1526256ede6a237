/*
 * Tests for the Home tab sign in through startMain, find a screen by a text it shows, and then tap
 * its rows, grid buttons and menu items. Each test checks the screens reached, the dialogs, the
 * intents started and the stub server's store. The admin login covers income totals, grid buttons,
 * the client picker, announcements, staff online, the activity log, promotions, the domain
 * checker, to-do lists, the Twitter timeline, settings and help. The support login covers the
 * no-permission text and the reduced menu. Where other tests also change the server, expected
 * counts and texts are read from the store instead of being fixed.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.network.NetworkLog;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.content.AddAnnouncementFragment;
import com.gallarex.awhmcs2.ui.content.CreateTicketFragment;
import com.gallarex.awhmcs2.ui.content.HomeFragment;
import com.gallarex.awhmcs2.ui.content.StaffOnlineFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddOrderFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceEditFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrdersFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubserver.ApiServer;

/** Jobs C1-C12: the Home tab as a signed-in admin uses it. */
public class HomeJobsTest extends HomeTest {

    @Test
    public void c1_fullAdminSeesTheIncomeTotalsAndTheFullMenu() {
        MainActivity activity = startMain();
        ListView list = screen(activity, "This Year");
        String shown = rows(list);
        // The stand-in's currency 1 is $ ... USD; other tests may add payments, so only the form is fixed.
        assertTrue(shown, shown.matches("(?s)\\s*\\$\\d+\\.\\d\\d USD\nToday\n\\$\\d+\\.\\d\\d USD\nThis Month\n\\$\\d+\\.\\d\\d USD\nThis Year\n.*"));
        // Staff Online and Activity Log must be among the rows, and the Twitter item must be in
        // this admin's menu.
        assertTrue(shown.contains("Staff Online") && shown.contains("Activity Log"));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.mnuTwitter));
    }

    @Test
    public void c1_limitedAdminSeesOnlyTheNoPermissionTextAndTheReducedMenu() {
        MainActivity limited = startMain(ApiServer.SUPPORT_USERNAME, ApiServer.SUPPORT_PASSWORD);
        ListView none = screen(limited, "You do not have permission to view this screen.");
        // The no-permission text is the only row in the list.
        assertEquals(1, none.getAdapter().getCount());
        // The menu made before the permissions came is made again without Twitter.
        waitFor(() -> shadowOf(limited).getOptionsMenu().findItem(R.id.mnuTwitter) == null);
        // Settings remains in the rebuilt menu, so the menu is reduced rather than emptied.
        assertNotNull(shadowOf(limited).getOptionsMenu().findItem(R.id.mnuSettings));
    }

    @Test
    public void c2_eachGridButtonReachesItsScreen() {
        MainActivity activity = startMain();
        ListView list = screen(activity, "Staff Online");

        // Pending Orders opens the orders list with its status argument set to Pending.
        button(list, "Pending Orders").performClick();
        waitFor(() -> top(home(activity)) instanceof OrdersFragment);
        assertEquals("Pending", top(home(activity)).getArguments().getString("status"));
        back(activity);

        button(screen(activity, "Announcement"), "Announcement").performClick();
        waitFor(() -> top(home(activity)) instanceof AddAnnouncementFragment);
        back(activity);

        button(screen(activity, "Staff Online"), "Staff Online").performClick();
        waitFor(() -> top(home(activity)) instanceof StaffOnlineFragment);
        back(activity);

        button(screen(activity, "Create Ticket"), "Create Ticket").performClick();
        // Create Ticket first asks in a dialog; the neutral button opens the form with no
        // arguments at all.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> top(home(activity)) instanceof CreateTicketFragment);
        assertEquals(null, top(home(activity)).getArguments());
        back(activity);

        // The three client-bound buttons share one path: pick client 2 in the picker, then check
        // the client argument of the pushed screen. Only Create Ticket asks first, answered with
        // the positive button.
        String[] picked = {"Create Ticket", "Add Order", "Create Invoice"};
        Class<?>[] screens = {CreateTicketFragment.class, AddOrderFragment.class, InvoiceEditFragment.class};
        for (int i = 0; i < picked.length; i++) {
            button(screen(activity, picked[i]), picked[i]).performClick();
            if (i == 0) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            tapRow(pickerList(activity, name("2")), name("2"));
            Class<?> expected = screens[i];
            waitFor(() -> expected.isInstance(top(home(activity))));
            ClientItem client = top(home(activity)).getArguments().getParcelable("client");
            assertEquals("2", client.getIDValue());
            back(activity);
        }
    }

    @Test
    public void c3_clientPickerListsSearchesAndPages() {
        MainActivity activity = startMain();
        button(screen(activity, "Add Order"), "Add Order").performClick();
        // The picker shows 10 clients per page, unlike the 25 of the list screens. The total is
        // read from the store rather than fixed.
        ListView list = pickerList(activity, name("1"));
        View dialog = picker(activity).getDialog().getWindow().getDecorView();
        int total = api.store().rows("clients").size();
        assertEquals(10, list.getAdapter().getCount());
        waitForText(dialog, "1 to 10 (Total " + total + ")");

        // Child 2 of the dialog's toolbar pages forward, so the second page starts with client 11.
        View down = ((ViewGroup) dialog.findViewById(R.id.toolbar)).getChildAt(2);
        down.performClick();
        waitForText(dialog, "11 to 20 (Total " + total + ")");
        assertTrue(rows(list).startsWith(name("11")));

        EditText search = dialog.findViewById(R.id.searchBox);
        // Searching by client 2's stored email narrows the picker to that one row, 1 to 1 (Total
        // 1).
        search.setText(api.store().get("clients", "2").get("email"));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForText(dialog, "1 to 1 (Total 1)");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rows(list).contains(name("2")));

        search.setText("nobody-by-this-name");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match shows No items to show, empties the adapter, and leaves the
        // dialog open.
        waitFor(() -> texts(dialog).contains("No items to show"));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(picker(activity).getDialog().isShowing());
    }

    @Test
    public void c4_addAnnouncementPostsItAndAMissingFieldGetsItsAlert() {
        MainActivity activity = startMain();
        button(screen(activity, "Announcement"), "Announcement").performClick();
        waitFor(() -> top(home(activity)) instanceof AddAnnouncementFragment && top(home(activity)).getView() != null);
        View form = top(home(activity)).getView();
        ((EditText) form.findViewById(R.id.txtTitle)).setText("Maintenance window");
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        // Adding with only a title raises the missing-field alert, which is dismissed before the
        // form is completed.
        assertTrue(dialogText().contains("Please enter all the information to continue!"));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) form.findViewById(R.id.txtAnnouncement)).setText("Servers restart on Sunday.");
        // Checking Public makes the stored announcement's published value 1.
        form.findViewById(R.id.chkPublic).performClick();
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        waitFor(() -> top(home(activity)) instanceof HomeFragment);
        Map<String, String> stored = api.store().last("announcements");
        assertEquals("Maintenance window", stored.get("title"));
        assertEquals("Servers restart on Sunday.", stored.get("announcement"));
        assertEquals("1", stored.get("published"));
        // The stored date is today's date at 00:00:00, so only the day is sent.
        assertEquals(java.time.LocalDate.now() + " 00:00:00", stored.get("date"));
    }

    @Test
    public void c5_staffOnlineShowsTheSignedInAdmin() {
        MainActivity activity = startMain();
        button(screen(activity, "Staff Online"), "Staff Online").performClick();
        String shown = rows(screen(activity, "admin"));
        // The signed-in admin is listed with a last activity and the address 127.0.0.1.
        assertTrue(shown, shown.contains("Last activity: ") && shown.contains("127.0.0.1"));
    }

    @Test
    public void c6_activityLogPagesThroughTheEntries() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "Activity Log"), "Activity Log");
        // Every change any test makes is logged too: the expectations come from the stand-in's log.
        java.util.List<Map<String, String>> log = api.store().rows("activity");
        int total = log.size();
        // The last store row is the newest entry and appears on the first page, so waiting for its
        // description waits for page one to load.
        ListView list = screen(activity, log.get(total - 1).get("description"));
        View page = top(home(activity)).getView();
        waitForText(page, "1 to 25 (Total " + total + ")");
        ((ViewGroup) page.findViewById(R.id.toolbar)).getChildAt(2).performClick();
        // With 30 entries the second page reads 26 to 30 (Total 30) and holds 5 rows. Math.min
        // caps both at a full page of 25 once there are 50 or more entries.
        waitForText(page, "26 to " + Math.min(50, total) + " (Total " + total + ")");
        assertEquals(Math.min(25, total - 25), list.getAdapter().getCount());
        // Row 0 of page two is the 26th newest entry, at index total - 26 in the store.
        assertEquals(0, rowWith(list, log.get(total - 26).get("description")));
    }

    @Test
    public void c7_promotionsListAndAPromotionsDetail() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "Promotions"), "Promotions");
        ListView list = screen(activity, "FIVEOFF");
        assertTrue(rows(list).contains("WELCOME10") && rows(list).contains("FREESETUP"));
        tapRow(list, "FIVEOFF");
        String detail = rows(screen(activity, "Max Uses"));
        // Each detail row is a label line followed by its value line, such as Max Uses then 100.
        assertTrue(detail, detail.contains("Code\nFIVEOFF") && detail.contains("Max Uses\n100") && detail.contains("Number of Uses\n12")
                && detail.contains("Recurring\nNo") && detail.contains("Apply Once\nYes") && detail.contains("New Signups\nNo"));
    }

    @Test
    public void c8_whoisTellsAvailableOrTakenWithTheWhoisTextAndAlertsOnAnEmptyEntry() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "Domain Availability Checker"), "Domain Availability Checker");
        ListView list = screen(activity, "Domain");
        EditText domain = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.inputField);

        // Done on the empty field raises the alert instead of starting a lookup.
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(dialogText().contains("Please enter a domain name to continue!"));
        ShadowDialog.getLatestDialog().dismiss();

        domain.setText("smithwebdesign.com");
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String taken = rows(screen(activity, "Unavailable"));
        // A taken domain shows Unavailable together with its registrar.
        assertTrue(taken, taken.contains("smithwebdesign.com\nUnavailable") && taken.contains("Registrar: demoregistrar"));

        domain = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.inputField);
        domain.setText("brand-new-name.net");
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String free = rows(screen(activity, "Available"));
        // A free domain shows Available, and the whois text names the domain in capitals.
        assertTrue(free, free.contains("brand-new-name.net\nAvailable") && free.contains("No match for domain \"BRAND-NEW-NAME.NET\"."));
        // The second lookup replaces the first result, so the taken domain no longer appears.
        assertFalse(free.contains("smithwebdesign.com"));
    }

    @Test
    public void c9_toDoStatusesWithCountsOpenTheirItemsPaged() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "To-Do"), "To-Do");
        ListView statuses = screen(activity, "Postponed");
        // Each status row has its count below it; New holds 26 items, so its list spans two pages
        // of 25.
        assertTrue(rows(statuses), rows(statuses).startsWith("New\n26\nPending\n3\nIn Progress\n3\nCompleted\n2\nPostponed\n2"));
        tapRow(statuses, "New");
        ListView items = screen(activity, "Renew SSL certificate 1");
        View page = top(home(activity)).getView();
        waitForText(page, "1 to 25 (Total 26)");
        ((ViewGroup) page.findViewById(R.id.toolbar)).getChildAt(2).performClick();
        // The second page holds only item 26, Call back client 26.
        waitForText(page, "26 to 26 (Total 26)");
        assertEquals(1, items.getAdapter().getCount());
        assertTrue(rows(items), rows(items).startsWith("Call back client 26"));
    }

    @Test
    public void c10_twitterShowsTheVendorsTimelineWithPictures() {
        MainActivity activity = startMain();
        screen(activity, "Activity Log");
        shadowOf(activity).clickMenuItem(R.id.mnuTwitter);
        ListView list = screen(activity, "Welcome to the official ExampleHost account!");
        assertEquals(4, list.getAdapter().getCount());
        String shown = rows(list);
        assertTrue(shown, shown.matches("(?s)Example Host\n@ExampleHost\n\\d+ hours ago\nVersion 2\\.1 of our admin app is out.*"));
        assertTrue(shown.contains(" ago\nPlanned maintenance"));
        // The list is measured and laid out at 320 by 480 so it creates child views; getChildAt(0)
        // only returns a row after layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        NetworkImageView picture = (NetworkImageView) list.getChildAt(0).findViewById(R.id.profileImage);
        // The profile picture loads through Volley's NetworkImageView, and the test waits until it
        // has a drawable.
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void c11_settingsChangeWhatTheAppUsesAndTheNetworkLogWritesResponsesOnlyWhenOn() throws Exception {
        MainActivity activity = startMain();
        screen(activity, "Activity Log");
        File log = new File(Environment.getExternalStorageDirectory(), "aGALLAREX_Network.log");
        // The file is deleted first, so finding it later proves it was written during this test.
        log.delete();
        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        ListView list = screen(activity, "Log Network Traffic");
        // Opening Settings while logging is off writes no file.
        assertFalse(log.exists());

        tapRow(list, "Replies Shown");
        // choose(1) picks the second option: 25 replies for Replies Shown, and 1 for Reply Order,
        // shown as Newest first.
        choose(1);
        assertEquals(25, model.getTicketReplyCount(activity));
        tapRow(list, "Reply Order");
        choose(1);
        assertEquals(1, model.getSortReplies());
        tapRow(list, "Server Time Zone");
        // The time zone option is chosen by its index in the platform's list of time zone IDs.
        choose(java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).indexOf("Europe/London"));
        assertEquals("Europe/London", model.getServerTimezone());
        String shown = rows(list);
        assertTrue(shown, shown.contains("25 replies") && shown.contains("Newest first") && shown.contains("Europe/London"));

        // The switches are reached through the adapter's view for each row, and clicking them
        // turns autocomplete and network logging on.
        list.getAdapter().getView(rowWith(list, "Search Autocomplete"), null, list).findViewById(R.id.inputField).performClick();
        list.getAdapter().getView(rowWith(list, "Log Network Traffic"), null, list).findViewById(R.id.inputField).performClick();
        idle();
        assertTrue(model.getSearchAutoComplete());
        assertTrue(NetworkLog.DEBUG);
        back(activity);
        screen(activity, "Activity Log");
        // With logging on, reloading Home must write its response to the file, recognised by the
        // income_today key.
        waitFor(() -> log.exists() && read(log).contains("\"income_today\""));

        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        list = screen(activity, "Log Network Traffic");
        list.getAdapter().getView(rowWith(list, "Log Network Traffic"), null, list).findViewById(R.id.inputField).performClick();
        idle();
        assertFalse(NetworkLog.DEBUG);
        // With logging off, the file length recorded here must stay the same after the activity
        // log loads.
        long size = log.length();
        back(activity);
        tapRow(screen(activity, "Activity Log"), "Activity Log");
        screen(activity, "Invoice Created - Invoice ID: 1");
        assertEquals(size, log.length());
    }

    /**
     * Returns empty text when the file cannot be read, so the wait on the file's content keeps
     * checking instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void c12_helpAndAboutShowsVersionTextsAndOpensLinks() {
        MainActivity activity = startMain();
        screen(activity, "Activity Log");
        shadowOf(activity).clickMenuItem(R.id.mnuHelpAbout);
        ListView list = screen(activity, "Report bug:");
        String shown = rows(list);
        // The first row shows the app name and version, followed by the description and the help
        // prompt.
        assertTrue(shown, shown.contains("HostAdmin\nVersion : 2.0 (1)") && shown.contains("Manage your hosting business on the go")
                && shown.contains("Need help or found a problem?"));
        String[][] links = {{"Support:", "http://examplehost.example/support"}, {"Report bug:", "http://examplehost.example/bugs"},
                {"@ExampleHost", "http://twitter.com/examplehost"}};
        // Each link row starts a view intent with its address. getNextStartedActivity is read
        // after each tap, so every tap is matched to its own intent.
        for (String[] link : links) {
            tapRow(list, link[0]);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }
}
