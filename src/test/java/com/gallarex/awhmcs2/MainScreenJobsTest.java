/*
 * Drives MainActivity's main screen under Robolectric and checks it against the rows in
 * api.store(). The tests cover the tab labels, the licence dialog that keeps the Billing tab from
 * becoming current, badge counts, the drawer's ticket filter, menu screens with Back and tab
 * re-taps, the two-pane layout on a large landscape configuration, and the profile-switch and
 * sign-out items. Each test starts its own MainActivity with startMain and reads the current
 * screen through pager. Expected numbers come from count over the store at assertion time, so they
 * follow whatever rows the store holds then.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gallarex.awhmcs2.ui.LoginActivity;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.HomeFragment;
import com.gallarex.awhmcs2.ui.content.SettingsFragment;
import com.gallarex.awhmcs2.ui.content.SupportTicketsFragment;
import com.gallarex.awhmcs2.ui.content.TwitterFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** B1-B6: the tabs, their badges, the drawer, rebuilding and Back, large screens and signing out. */
public class MainScreenJobsTest extends AppTest {

    /**
     * Looks up whatever TabPager is attached in realtabcontent at call time; b4 expects this
     * lookup to return a new instance after the current tab is tapped, so callers fetch it again
     * instead of holding one.
     */
    private TabPager pager(MainActivity main) {
        return (TabPager) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Counts rows whose key column equals any of the given values; for example count("tickets",
     * "status", "Open", "Customer-Reply") counts a ticket with status Open and one with
     * Customer-Reply, but not one that is Answered. A row lacking the key is not counted, since
     * none of the values passed here is null.
     */
    private long count(String table, String key, String... values) {
        return api.store().rows(table).stream().filter(r -> java.util.Arrays.asList(values).contains(r.get(key))).count();
    }

    @Test
    public void b1_fourTabsHomeFirstAndTheOthersNeedTheLicence() {
        MainActivity main = startMain();
        TabWidget tabs = main.getTabHost().getTabWidget();
        // The replaceAll strips each line made only of digits, so badge numbers shown with the
        // labels drop out; the four labels must still appear in this order.
        assertEquals("Home\nClients\nSupport\nBilling\n", texts(tabs).replaceAll("\\d+\n", ""));
        assertEquals(0, main.getTabHost().getCurrentTab());

        // Asking for Billing shows the licence dialog and leaves tab 0 current, so Home stays on
        // top of the pager.
        main.getTabHost().setCurrentTab(3);
        assertTrue(dialogText().contains(main.getString(R.string.msg_license_required)));
        assertEquals(0, main.getTabHost().getCurrentTab());
        waitFor(() -> top(pager(main)) instanceof HomeFragment);
    }

    @Test
    public void b2_badgesCountTicketsAwaitingReplyAndPendingOrders() {
        MainActivity main = startMain();
        TabWidget tabs = main.getTabHost().getTabWidget();
        // The badges are read from children 2 and 3, the Support and Billing positions in the
        // label order that b1 asserts.
        TextView support = (TextView) tabs.getChildTabViewAt(2).findViewById(R.id.badgeView);
        TextView billing = (TextView) tabs.getChildTabViewAt(3).findViewById(R.id.badgeView);
        waitFor(() -> support.getVisibility() == View.VISIBLE && billing.getVisibility() == View.VISIBLE);
        // Support's badge must equal the tickets that are Open or Customer-Reply, and Billing's
        // the Pending orders.
        assertEquals(String.valueOf(count("tickets", "status", "Open", "Customer-Reply")), support.getText().toString());
        assertEquals(String.valueOf(count("orders", "status", "Pending")), billing.getText().toString());
    }

    @Test
    public void b3_drawerFiltersTicketsByStatusAndDepartment() {
        MainActivity main = startMain();
        Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.left_content);
        ListView list = (ListView) drawer.getView().findViewById(android.R.id.list);
        // Waits for the stats to report tickets awaiting reply, so the drawer rows compared below
        // carry counts above zero.
        waitFor(() -> model.getStats().getTicketsAwaitingreply() > 0);
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, so the drawer opens without its slide.
        drawerLayout.openDrawer(Gravity.LEFT, false);
        // Each drawer row is read as its label followed by its count on the next line; All Active
        // Tickets counts the five statuses listed here.
        String awaiting = "Awaiting Reply\n" + count("tickets", "status", "Open", "Customer-Reply") + "\n";
        String active = "All Active Tickets\n" + count("tickets", "status", "Open", "Answered", "Customer-Reply", "On Hold", "In Progress") + "\n";
        // A ticket that other tests leave in place picks the department and status to filter by.
        Map<String, String> ticket = api.store().rows("tickets").stream()
                .filter(t -> t.get("status").equals("Open") || t.get("status").equals("Customer-Reply")).findFirst().get();
        // The department row is fetched by the ticket's deptid, so that the drawer can be searched
        // by the name it displays.
        String name = api.store().get("departments", ticket.get("deptid")).get("name");
        waitFor(() -> rows(list).contains(awaiting) && rows(list).contains(active)
                && rows(list).contains(ticket.get("status")) && rows(list).contains(name));

        // Tapping the department shows its statuses, and the Departments header leaves the list;
        // tapping a status then brings up the licence dialog instead of the Support tab.
        tapRow(list, name);
        waitFor(() -> !rows(list).contains("Departments") && rows(list).contains(ticket.get("status")));
        tapRow(list, ticket.get("status"));
        assertTrue(dialogText().contains(main.getString(R.string.msg_license_required)));
        // MainActivity keeps the filter for the Support tab, as onTabReselect hands it on.
        Bundle filter = new Bundle();
        // Reads the three private fields by reflection and stores them under the keys the Support
        // screen's filter Bundle uses: status, did and dname.
        for (String key : new String[] {"status", "did", "dname"}) {
            filter.putString(key, ReflectionHelpers.getField(main, key.equals("dname") ? "_selectedDName"
                    : key.equals("did") ? "_selectedTicketDid" : "_selectedTicketStatus"));
        }
        assertEquals(ticket.get("status"), filter.getString("status"));
        assertEquals(ticket.get("deptid"), filter.getString("did"));
        assertEquals(name, filter.getString("dname"));

        // Behind the gate, the Support tab shows that filter's tickets.
        TabPager support = openTab(main, 1, filter);
        waitFor(() -> top(support) instanceof SupportTicketsFragment);
        ListView tickets = ((SupportTicketsFragment) top(support)).getListView();
        waitFor(() -> rows(tickets).contains(ticket.get("subject")));
    }

    @Test
    public void b4_tappingTheCurrentTabRebuildsItAndBackPopsScreens() {
        MainActivity main = startMain();
        // Settings opens on top of Home in the current pager, and a Back down and up pair pops it
        // again.
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        waitFor(() -> top(pager(main)) instanceof SettingsFragment);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> top(pager(main)) instanceof HomeFragment);

        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        waitFor(() -> top(pager(main)) instanceof SettingsFragment);
        // Kept so the wait below can tell that tapping the tab replaced the pager with a new
        // instance.
        TabPager before = pager(main);
        View homeTab = main.getTabHost().getTabWidget().getChildTabViewAt(0);
        // A single ACTION_DOWN is dispatched on the Home tab, which is already current; the pager
        // is expected to be rebuilt with Home on top and Settings gone.
        homeTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> pager(main) != before && top(pager(main)) instanceof HomeFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void b5_largeScreensShowTwoPanesWithTwitterBesideHome() {
        // Under the sw600dp landscape qualifiers the Home pager holds a detail_frame in its child
        // fragments, which fills with TwitterFragment and its loaded text.
        MainActivity main = startMain();
        TabPager home = pager(main);
        waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.detail_frame) instanceof TwitterFragment);
        View detail = main.findViewById(R.id.detail_frame);
        waitForText(detail, "Welcome to the official ExampleHost account!");

        // On this layout Settings replaces the detail pane, while Home stays on top of the pager.
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.detail_frame) instanceof SettingsFragment);
        assertTrue(top(home) instanceof HomeFragment);
    }

    @Test
    public void b6_switchProfileAndSignOutReturnToTheProfileList() {
        // Runs the same checks once for each menu item, each time with a fresh MainActivity.
        for (int item : new int[] {R.id.mnuSwitchProfile, R.id.mnuSignOut}) {
            MainActivity main = startMain();
            shadowOf(main).clickMenuItem(item);
            // Runs 100 queued main-looper tasks one by one, letting the work the menu item posts
            // complete.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The current profile must be cleared, exactly one LoginActivity start recorded, and
            // MainActivity finishing.
            assertNull(model.getCurrentProfile());
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertNull("LoginActivity is started once", shadowOf(main).getNextStartedActivity());
            assertTrue(main.isFinishing());
        }
    }
}
