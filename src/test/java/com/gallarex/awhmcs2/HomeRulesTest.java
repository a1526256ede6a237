/*
 * Checks the rules behind the Home tab's screens by starting MainActivity under Robolectric and
 * reading back its list rows, dialogs, options menu and the shared model and api store. Each test
 * changes one input, such as the permission string, the PIN, autocomplete or a system property,
 * and then waits on a condition before asserting, because the screens rebuild after the change
 * rather than at once. HomeTest's helpers find the list fragment on top of the Home TabPager, its
 * rows and grid buttons, and the client picker dialog.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.network.NetworkLog;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.content.ActivityLogFragment;
import com.gallarex.awhmcs2.ui.content.AddAnnouncementFragment;
import com.gallarex.awhmcs2.ui.content.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The rules the Home jobs rest on: permission-driven rows, paging, form checks and error paths. */
public class HomeRulesTest extends HomeTest {

    @Test
    public void homeRowsAndButtonsFollowThePermissions() {
        MainActivity activity = startMain();
        // Waiting for this row means the Home list has loaded with the full permission set before
        // the test narrows it.
        ListView list = screen(activity, "This Year");

        // Permissions are one comma-separated string. With only "Main Homepage", every row that
        // needs another permission must drop out.
        model.setAllowedPermissions("Main Homepage");
        // The "Today" row disappearing is the sign that the list was rebuilt from the new
        // permissions. Reading the rows earlier would still show the old ones.
        waitFor(() -> !rows(list).contains("Today"));
        String shown = rows(list);
        assertTrue(shown, shown.contains("Announcement") && shown.contains("Staff Online") && shown.contains("Activity Log"));
        for (String hidden : new String[]{"Add Order", "Create Ticket", "Pending Orders", "Create Invoice",
                "Domain Availability Checker", "Promotions", "To-Do"}) {
            assertFalse(hidden, shown.contains(hidden));
        }

        // Three buttons: the last row holds one, its right half hidden.
        model.setAllowedPermissions("Main Homepage,View Income Totals,Create Invoice,To-Do List");
        waitFor(() -> rows(list).contains("Today"));
        shown = rows(list);
        // The two titles are joined only by a newline, so with three buttons left they sit next to
        // each other in the rows text.
        assertTrue(shown, shown.contains("Create Invoice\nAnnouncement") && shown.contains("To-Do"));
        assertFalse(shown.contains("Promotions") || shown.contains("Add Order"));
        // A null convertView makes the adapter build the row from scratch, so the visibility
        // checked here comes from binding alone.
        View lastRow = list.getAdapter().getView(rowWith(list, "Staff Online"), null, list);
        assertEquals(View.GONE, lastRow.findViewById(R.id.btnRight).getVisibility());

        // Losing "Main Homepage" leaves the no-permission text, and the menu is made again without Twitter.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.mnuTwitter) != null);
        model.setAllowedPermissions("List Clients");
        // The whole list shrinks to the single message row. The trailing newline is how rows()
        // ends each row.
        waitFor(() -> rows(list).equals("You do not have permission to view this screen.\n"));
        // This needs its own wait because the menu is recreated separately from the list.
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.mnuTwitter) == null);
    }

    @Test
    public void lockIsOfferedOnlyOnceAPinIsSet() {
        MainActivity activity = startMain();
        screen(activity, "Activity Log");
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.mnuLock).isVisible());
        model.setPinCode("2468");
        // The menu is only re-prepared after invalidation, and idle() lets that run before the
        // item is read again.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.mnuLock).isVisible());
    }

    @Test
    public void activityLogPageButtonsShowOnlyWhereThereIsAPageToGoTo() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "Activity Log"), "Activity Log");
        // The expected page labels are built from the store's row count, so the test holds for any
        // number of activity rows.
        int total = api.store().rows("activity").size();
        waitFor(() -> top(home(activity)) instanceof ActivityLogFragment && top(home(activity)).getView() != null);
        View page = top(home(activity)).getView();
        // Pages hold 25 rows. The first page has no page before it, so the up button starts
        // hidden.
        waitForText(page, "1 to 25 (Total " + total + ")");
        ViewGroup toolbar = page.findViewById(R.id.toolbar);
        // Children 0 and 2 of the toolbar are the up and down buttons.
        View up = toolbar.getChildAt(0), down = toolbar.getChildAt(2);
        assertEquals(View.GONE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        // Worked example: with 40 rows the label reads "26 to 40 (Total 40)" and down hides. With
        // 60 rows it reads "26 to 50 (Total 60)" and down stays visible.
        waitForText(page, "26 to " + Math.min(50, total) + " (Total " + total + ")");
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(total > 50 ? View.VISIBLE : View.GONE, down.getVisibility());
        up.performClick();
        waitForText(page, "1 to 25 (Total " + total + ")");
    }

    @Test
    public void toDoStatusesAreNotPagedAndItemsShowTheirDueDateOrNothing() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "To-Do"), "To-Do");
        ListView statuses = screen(activity, "Postponed");
        // The status list hides its paging toolbar entirely.
        assertEquals(View.GONE, top(home(activity)).getView().findViewById(R.id.toolbar).getVisibility());
        tapRow(statuses, "Pending");
        ListView items = screen(activity, "Review fraud orders 29");
        // Only the three pending items are listed, so a single page covers them.
        waitForText(top(home(activity)).getView(), "1 to 3 (Total 3)");
        // Item 27 was made 14 days ago and is due in 16 days; item 28 has no due date.
        TextView due = items.getAdapter().getView(rowWith(items, "Check server backups 27"), null, items).findViewById(R.id.labelDueDate);
        // Worked example: 16 days ahead is shown as "2 weeks from now", so the relative text is
        // rounded down to whole weeks.
        assertEquals("2 weeks from now", due.getText().toString());
        due = items.getAdapter().getView(rowWith(items, "Update price list 28"), null, items).findViewById(R.id.labelDueDate);
        // An item without a due date gets an empty label, not placeholder text.
        assertEquals("", due.getText().toString());
    }

    @Test
    public void whoisTrimsTheEntryAndShowsTheServersRefusal() {
        MainActivity activity = startMain();
        tapRow(screen(activity, "Domain Availability Checker"), "Domain Availability Checker");
        ListView list = screen(activity, "Domain");
        EditText domain = list.getAdapter().getView(0, null, list).findViewById(R.id.inputField);
        // Whitespace alone counts as empty after trimming and is refused before any request is
        // made.
        domain.setText("   ");
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(dialogText().contains("Please enter a domain name to continue!"));
        // The dialog is dismissed so that the wait below can only succeed on a newly shown dialog.
        ShadowDialog.getLatestDialog().dismiss();

        domain.setText("not a domain");
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText().contains("Domain not valid"));
        // A refused lookup adds no result rows, so only the entry row remains.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void announcementGoesWithThePickedDate() {
        MainActivity activity = startMain();
        button(screen(activity, "Announcement"), "Announcement").performClick();
        waitFor(() -> top(home(activity)) instanceof AddAnnouncementFragment && top(home(activity)).getView() != null);
        View form = top(home(activity)).getView();
        ((EditText) form.findViewById(R.id.txtTitle)).setText("New year");
        ((EditText) form.findViewById(R.id.txtAnnouncement)).setText("Offices reopen.");
        EditText date = form.findViewById(R.id.txtDate);
        // Focusing the date field is what opens the picker. No click is needed.
        date.requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, as DatePicker expects, so 0 is January.
        picker.updateDate(2027, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Fri, 15 Jan 2027", date.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        waitFor(() -> top(home(activity)) instanceof HomeFragment);
        // The stored date has the form year-month-day followed by a midnight time.
        assertEquals("2027-01-15 00:00:00", api.store().last("announcements").get("date"));
        assertEquals("0", api.store().last("announcements").get("published"));
    }

    @Test
    public void clientPickerSearchesByItselfWhenAutocompleteIsOn() {
        // This is set before the activity starts, so the picker reads autocomplete as on from its
        // first use.
        model.setSearchAutoComplete(true);
        MainActivity activity = startMain();
        button(screen(activity, "Create Invoice"), "Create Invoice").performClick();
        // Waiting for client 1's name shows that the picker's first unfiltered page has loaded.
        pickerList(activity, name("1"));
        ((EditText) picker(activity).getDialog().findViewById(R.id.searchBox)).setText(api.store().get("clients", "5").get("email"));
        ListView list = pickerList(activity, name("5"));
        // The email matches a single client, so the page label reports one of one.
        waitForText(picker(activity).getDialog().getWindow().getDecorView(), "1 to 1 (Total 1)");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void settingsSwitchRowBoundToARecycledViewReportsNoChangeForItsOldRow() {
        model.setSearchAutoComplete(true);
        MainActivity activity = startMain();
        screen(activity, "Activity Log");
        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        ListView list = screen(activity, "Log Network Traffic");
        // Scrolling hands the checked autocomplete row's view to the network log row, which is off.
        View recycled = list.getAdapter().getView(rowWith(list, "Search Autocomplete"), null, list);
        // Passing the autocomplete row's view as convertView rebinds its checked switch to an
        // unchecked row. Neither setting may change as a result.
        list.getAdapter().getView(rowWith(list, "Log Network Traffic"), recycled, list);
        idle();
        assertTrue(model.getSearchAutoComplete());
        // Logging is a static flag, so a stray toggle here would leak into other tests.
        assertFalse(NetworkLog.DEBUG);
    }

    @Test
    public void networkLogWritesNothingWhileItIsOff() {
        File log = new File(Environment.getExternalStorageDirectory(), "aGALLAREX_Network.log");
        // Deleting first means the existence check reflects only the two calls below.
        log.delete();
        NetworkLog.DEBUG = false;
        NetworkLog.logNetworkResponse(new NetworkResponse("{\"result\":\"success\",\"name\":\"Alex Morgan\"}".getBytes(StandardCharsets.UTF_8)));
        NetworkLog.logNetworkError(new VolleyError("Connection timed out"));
        assertFalse(log.exists());
    }

    @Test
    public void twitterFailureShowsItsMessage() {
        // The property is read once so that the finally block can put it back.
        String base = System.getProperty("twitter4j.restBaseURL");
        // Swapping the path segment makes the menu's request go to a path that answers 404.
        System.setProperty("twitter4j.restBaseURL", base.replace("/1.1/", "/gone/"));
        try {
            MainActivity activity = startMain();
            screen(activity, "Activity Log");
            shadowOf(activity).clickMenuItem(R.id.mnuTwitter);
            waitFor(() -> top(home(activity)).getView() != null
                    && texts(top(home(activity)).getView().findViewById(R.id.errorMsg)).contains("404"));
        } finally {
            // Restoring in finally keeps later tests in the same JVM on the working base path.
            System.setProperty("twitter4j.restBaseURL", base);
        }
    }
}
