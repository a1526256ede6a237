package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.billing.OrderStatusFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrdersFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Billing jobs F1–F21, from the Billing tab's pager, Home's grid or a client's profile. */
public class BillingJobsTest extends AppTest {

    private MainActivity main;

    @Test
    public void f1_billingMenuShowsOrdersWithPendingCount() {
        MainActivity activity = startMain();
        waitFor(() -> model.getStats().getOrdersPending() == count("orders", "status", "Pending"));
        TabPager pager = openTab(activity, 2, null);
        String menu = rows(list(top(pager)));
        assertEquals("Orders\n" + count("orders", "status", "Pending") + "\nInvoices\nAdd Quote\n", menu);
    }

    @Test
    public void f2_f3_f4_orderStatusesThenPagedOrdersThenOneOrder() {
        TabPager pager = openTab(startMain(), 2, null);
        click(list(top(pager)), 0);
        waitFor(() -> top(pager) instanceof OrderStatusFragment && list(top(pager)).getCount() == 4);
        String statuses = rows(list(top(pager)));
        for (String st : new String[]{"Pending", "Active", "Fraud", "Cancelled"}) {
            assertTrue(statuses, statuses.contains(st + "\n" + count("orders", "status", st) + "\n"));
        }
        click(list(top(pager)), row(list(top(pager)), "Active"));
        waitFor(() -> top(pager) instanceof OrdersFragment && list(top(pager)).getCount() > 0);
        int active = count("orders", "status", "Active");
        assertTrue(texts(top(pager).getView()).contains("1 to 25 (Total " + active + ")"));
        pageDown(top(pager));
        waitForText(top(pager).getView(), "26 to " + active + " (Total " + active + ")");
        assertEquals(active - 25, list(top(pager)).getCount());
        // F4: the first order of this page, with its line and client
        ListView orders = list(top(pager));
        click(orders, 0);
        waitFor(() -> top(pager) instanceof OrderViewFragment);
        String shown = texts(top(pager).getView());
        Map<String, String> order = api.store().get("orders", idOf(orders, 0));
        Map<String, String> client = api.store().get("clients", order.get("userid"));
        assertTrue(shown, shown.contains(client.get("firstname") + " " + client.get("lastname")));
        Map<String, String> service = api.store().rows("services").stream()
                .filter(s -> s.get("orderid").equals(order.get("id"))).findFirst().get();
        assertTrue(shown, shown.contains(api.store().get("catalog", service.get("pid")).get("name")));
        assertTrue(shown, shown.contains(service.get("domain")));
    }

    @Test
    public void f5_acceptFromHomePendingOrdersLeavesThePendingList() {
        MainActivity activity = startMain();
        TabPager pager = openTab(activity, 0, null);
        int pending = count("orders", "status", "Pending");
        homeButton(pager, "Pending Orders");
        waitFor(() -> top(pager) instanceof OrdersFragment && texts(top(pager).getView()).contains("(Total " + pending + ")"));
        String id = act(activity, pager, R.id.mnuAcceptOrder);
        waitForText(top(pager).getView(), "(Total " + (pending - 1) + ")");
        assertFalse(ids(list(top(pager))).contains(id));
        assertEquals("Active", api.store().get("orders", id).get("status"));
        waitFor(() -> badge(activity).equals(String.valueOf(pending - 1)));
    }

    @Test
    public void f6_cancelAnActiveOrderShowsItUnderCancelled() {
        moveOrder("Active", R.id.mnuCancelOrder, "Cancelled");
    }

    @Test
    public void f7_markAPendingOrderAsFraudShowsItUnderFraud() {
        moveOrder("Pending", R.id.mnuSetAsFraud, "Fraud");
        waitFor(() -> badge(main).equals(String.valueOf(count("orders", "status", "Pending"))));
    }

    @Test
    public void f8_setAFraudOrderAsPendingRaisesThePendingCount() {
        int pending = count("orders", "status", "Pending");
        moveOrder("Fraud", R.id.mnuSetAsPending, "Pending");
        waitFor(() -> badge(main).equals(String.valueOf(pending + 1)));
    }

    @Test
    public void f9_deleteACancelledOrderRemovesIt() {
        String id = moveOrder("Cancelled", R.id.mnuDeleteOrder, null);
        assertEquals(null, api.store().get("orders", id));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * From the Billing menu: the first order of one status gets a menu action; back on the list it
     * is gone, and (unless deleted) the list of its new status shows it. Gives the order's id.
     */
    private String moveOrder(String from, int menuId, String to) {
        MainActivity activity = main = startMain();
        TabPager pager = openTab(activity, 2, null);
        orders(pager, from);
        String id = act(activity, pager, menuId);
        assertFalse(ids(list(top(pager))).contains(id));
        pager.goBack(null, false);
        idle();
        if (to != null) {
            waitFor(() -> top(pager) instanceof OrderStatusFragment);
            statusList(pager, to);
            ListView lv = list(top(pager));
            assertTrue(rows(lv).contains(to));
            assertTrue(ids(lv).contains(id));
        }
        return id;
    }

    /** From the Billing menu, the orders of one status. */
    private void orders(TabPager pager, String status) {
        click(list(top(pager)), 0);
        waitFor(() -> top(pager) instanceof OrderStatusFragment);
        statusList(pager, status);
    }

    private void statusList(TabPager pager, String status) {
        waitFor(() -> list(top(pager)).getCount() == 4);
        click(list(top(pager)), row(list(top(pager)), status));
        waitFor(() -> top(pager) instanceof OrdersFragment && texts(top(pager).getView()).contains("(Total "));
    }

    /** Opens the list's first order, picks a menu item, and waits for the list to show again. */
    private String act(MainActivity activity, TabPager pager, int menuId) {
        ListView lv = list(top(pager));
        String id = idOf(lv, 0);
        click(lv, 0);
        waitFor(() -> top(pager) instanceof OrderViewFragment);
        shadowOf(activity).clickMenuItem(menuId);
        waitFor(() -> top(pager) instanceof OrdersFragment && texts(top(pager).getView()).contains("(Total "));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        return id;
    }

    private static java.util.List<String> ids(ListView lv) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(idOf(lv, i));
        return out;
    }

    /** The Billing tab's badge. */
    private static String badge(MainActivity activity) {
        android.widget.TabHost host = (android.widget.TabHost) activity.findViewById(android.R.id.tabhost);
        return ((android.widget.TextView) host.getTabWidget().getChildTabViewAt(3).getTag()).getText().toString();
    }

    /** Presses a button of Home's grid. */
    private void homeButton(TabPager pager, String title) {
        waitFor(() -> top(pager) != null && top(pager).getView() != null);
        ListView lv = list(top(pager));
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            for (int b : new int[]{R.id.btnLeft, R.id.btnRight}) {
                android.widget.Button btn = (android.widget.Button) v.findViewById(b);
                if (btn != null && title.contentEquals(btn.getText())) {
                    btn.performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no " + title + " on Home");
    }

    private static int count(String table, String field, String value) {
        return (int) api.store().rows(table).stream().filter(r -> value.equals(r.get(field))).count();
    }

    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** Every row's texts, as the adapter draws them. */
    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(texts(lv.getAdapter().getView(i, null, lv)));
        return sb.toString();
    }

    private int row(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) return i;
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(lv));
    }

    private void click(ListView lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        idle();
    }

    /** The id an order or invoice row shows ("#12" or "12"). */
    private static String idOf(ListView lv, int pos) {
        Object item = lv.getAdapter().getItem(pos);
        if (item instanceof com.gallarex.awhmcs2.models.OrderItem) return ((com.gallarex.awhmcs2.models.OrderItem) item).getIDValue();
        return ((com.gallarex.awhmcs2.models.InvoiceItem) item).getIDValue();
    }

    /** The paging toolbar's down arrow (the last button the paging list adds). */
    private void pageDown(Fragment f) {
        android.view.ViewGroup bar = (android.view.ViewGroup) f.getView().findViewById(R.id.toolbar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
    }
}
