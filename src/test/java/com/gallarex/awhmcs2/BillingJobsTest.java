/*
 * Drives the app's billing screens end to end under Robolectric: each test starts the main
 * activity, opens a tab's pager, taps list rows, menu items and dialog buttons, then checks both
 * what the screens show and what the api's store holds afterwards. Expected values are mostly
 * computed from the store at test time (count, name), so assertions follow the seeded data rather
 * than fixed totals. Navigation helpers (invoice, profile, orders, statusList, act) reach a screen
 * and wait for it to load. Form helpers (focus, pick, setDate, lineItem, quoteItem) fill fields
 * through the same dialogs a user would, and readers (lines, quoteLines, ids, count) flatten
 * stored rows into strings for single equality checks.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gallarex.awhmcs2.models.InvoiceItem;
import com.gallarex.awhmcs2.models.OrderItem;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.billing.AddOrderFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddQuoteFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddTransactionFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceEditFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceViewFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoicesFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrderStatusFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrdersFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Billing jobs F1–F21, from the Billing tab's pager, Home's grid or a client's profile. */
public class BillingJobsTest extends AppTest {

    /**
     * Written only by moveOrder, so f7 and f8 can read the badge of the activity that moveOrder
     * started after it returns; in every other test it stays null.
     */
    private MainActivity main;

    @Test
    public void f1_billingMenuShowsOrdersWithPendingCount() {
        MainActivity activity = startMain();
        // Holds back until the stats model agrees with the store, so the menu is not read while
        // its pending figure is still missing or stale.
        waitFor(() -> model.getStats().getOrdersPending() == count("orders", "status", "Pending"));
        TabPager pager = openTab(activity, 2, null);
        String menu = rows(list(top(pager)));
        // The menu reads as one newline-joined string in which the Orders row carries the pending
        // count as a second text, e.g. with 3 pending orders "Orders\n3\nInvoices\nAdd Quote\n".
        assertEquals("Orders\n" + count("orders", "status", "Pending") + "\nInvoices\nAdd Quote\n", menu);
    }

    @Test
    public void f2_orderStatusesShowTheirCounts() {
        TabPager pager = openTab(startMain(), 2, null);
        tapRow(list(top(pager)), 0);
        // Exactly four rows are expected, one for each status checked below.
        waitFor(() -> top(pager) instanceof OrderStatusFragment && list(top(pager)).getCount() == 4);
        String statuses = rows(list(top(pager)));
        for (String st : new String[]{"Pending", "Active", "Fraud", "Cancelled"}) {
            // Each status must be directly followed by its stored count, e.g. "Active\n30\n", so a
            // count attached to the wrong status fails.
            assertTrue(statuses, statuses.contains(st + "\n" + count("orders", "status", st) + "\n"));
        }
    }

    @Test
    public void f3_ordersOfAStatusArePaged() {
        TabPager pager = openTab(startMain(), 2, null);
        orders(pager, "Active");
        int active = count("orders", "status", "Active");
        // Pages hold 25 rows, so the first page's label ends at 25 whatever the total is.
        assertTrue(texts(top(pager).getView()).contains("1 to 25 (Total " + active + ")"));
        pageDown(top(pager));
        // The second page's label runs from 26 to the total, so this check expects between 26 and
        // 50 active orders; with 40 it reads "26 to 40 (Total 40)" and the list holds 15 rows.
        waitForText(top(pager).getView(), "26 to " + active + " (Total " + active + ")");
        assertEquals(active - 25, list(top(pager)).getCount());
        // Every id on the page must belong to an order the store marks Active.
        assertTrue(ids(list(top(pager))).stream().allMatch(id -> "Active".equals(api.store().get("orders", id).get("status"))));
    }

    @Test
    public void f4_orderViewShowsItsLinesAndClient() {
        TabPager pager = openTab(startMain(), 2, null);
        orders(pager, "Active");
        ListView orders = list(top(pager));
        // The stored order is read before the tap, while row 0 still identifies it.
        Map<String, String> order = api.store().get("orders", idOf(orders, 0));
        tapRow(orders, 0);
        waitFor(() -> top(pager) instanceof OrderViewFragment);
        String shown = texts(top(pager).getView());
        Map<String, String> client = api.store().get("clients", order.get("userid"));
        assertTrue(shown, shown.contains(client.get("firstname") + " " + client.get("lastname")));
        // Every service row whose orderid matches must show its catalog product name as a whole
        // line and its domain.
        for (Map<String, String> s : api.store().rows("services")) {
            if (s.get("orderid").equals(order.get("id"))) {
                assertTrue(shown, shown.contains(api.store().get("catalog", s.get("pid")).get("name") + "\n"));
                assertTrue(shown, shown.contains(s.get("domain")));
            }
        }
    }

    @Test
    public void f5_acceptFromHomePendingOrdersLeavesThePendingList() {
        MainActivity activity = startMain();
        TabPager pager = openTab(activity, 0, null);
        // Captured before the accept, because the action changes the store that count reads.
        int pending = count("orders", "status", "Pending");
        homeButton(pager, "Pending Orders");
        waitFor(() -> top(pager) instanceof OrdersFragment && texts(top(pager).getView()).contains("(Total " + pending + ")"));
        // Row 0 of the pending list is accepted; act returns its id and waits until the list is
        // back.
        String id = act(activity, pager, R.id.mnuAcceptOrder);
        waitForText(top(pager).getView(), "(Total " + (pending - 1) + ")");
        assertFalse(ids(list(top(pager))).contains(id));
        assertEquals("Active", api.store().get("orders", id).get("status"));
        // The tab badge must follow the new pending total.
        waitFor(() -> badge(activity).equals(String.valueOf(pending - 1)));
    }

    @Test
    public void f6_cancelAnActiveOrderShowsItUnderCancelled() {
        moveOrder("Active", R.id.mnuCancelOrder, "Cancelled");
    }

    @Test
    public void f7_markAPendingOrderAsFraudShowsItUnderFraud() {
        moveOrder("Pending", R.id.mnuSetAsFraud, "Fraud");
        // After the move the store already holds one fewer pending order, so the badge is compared
        // with a fresh count.
        waitFor(() -> badge(main).equals(String.valueOf(count("orders", "status", "Pending"))));
    }

    @Test
    public void f8_setAFraudOrderAsPendingRaisesThePendingCount() {
        // Taken before moveOrder, since the move itself changes the pending count.
        int pending = count("orders", "status", "Pending");
        moveOrder("Fraud", R.id.mnuSetAsPending, "Pending");
        waitFor(() -> badge(main).equals(String.valueOf(pending + 1)));
    }

    @Test
    public void f9_deleteACancelledOrderRemovesIt() {
        // Passing null as the target status skips the check of a destination list.
        String id = moveOrder("Cancelled", R.id.mnuDeleteOrder, null);
        assertEquals(null, api.store().get("orders", id));
    }

    @Test
    public void f10_invoicesByStatusPaged() {
        TabPager pager = openTab(startMain(), 2, null);
        // Row 1 of the Billing menu is Invoices.
        tapRow(list(top(pager)), 1);
        waitFor(() -> top(pager) instanceof InvoicesFragment && texts(top(pager).getView()).contains("(Total "));
        // Statuses and radio buttons are paired by index; Paid comes last, so the paging checks
        // below start from the Paid list.
        String[] statuses = {"Cancelled", "Refunded", "Collections", "Unpaid", "Paid"};
        int[] buttons = {R.id.rbCancelled, R.id.rbRefunded, R.id.rbCollections, R.id.rbUnpaid, R.id.rbPaid};
        for (int i = 0; i < statuses.length; i++) {
            String st = statuses[i];
            int n = count("invoices", "status", st);
            top(pager).getView().findViewById(buttons[i]).performClick();
            // Both conditions are needed: the total label can change before the rows do, and rows
            // left over from the previous status would still be counted.
            waitFor(() -> texts(top(pager).getView()).contains("(Total " + n + ")") && ids(list(top(pager))).stream()
                    .allMatch(id -> st.equals(api.store().get("invoices", id).get("status"))));
            // A first page holds at most 25 rows, e.g. 12 unpaid invoices give 12 rows and 60 give
            // 25.
            assertEquals(Math.min(n, 25), list(top(pager)).getCount());
        }
        int paid = count("invoices", "status", "Paid");
        pageDown(top(pager));
        // The second page ends at the total or at 50, whichever is smaller; with 60 paid invoices
        // the label is "26 to 50 (Total 60)".
        waitForText(top(pager).getView(), "26 to " + Math.min(paid, 50) + " (Total " + paid + ")");
        int unpaid = count("invoices", "status", "Unpaid");
        // Switching status must return to the first page instead of keeping the page reached in
        // the previous list.
        top(pager).getView().findViewById(R.id.rbUnpaid).performClick();
        waitForText(top(pager).getView(), "1 to " + Math.min(unpaid, 25) + " (Total " + unpaid + ")");
        assertEquals(Math.min(unpaid, 25), list(top(pager)).getCount());
    }

    @Test
    public void f11_clientProfileShowsOnlyThatClientsInvoices() {
        // Client 1's profile; its invoice list opens from the profile's View Invoices button.
        TabPager pager = profile(startMain(), name("1"));
        top(pager).getView().findViewById(R.id.btnViewInvoices).performClick();
        idle();
        waitFor(() -> top(pager) instanceof InvoicesFragment && texts(top(pager).getView()).contains("(Total "));
        top(pager).getView().findViewById(R.id.rbPaid).performClick();
        // Invoice 8 is client 1's unpaid invoice, so its disappearance shows the list has switched
        // to Paid.
        waitFor(() -> !ids(list(top(pager))).contains("8"));
        List<String> paid = new ArrayList<>();
        for (Map<String, String> inv : api.store().rows("invoices")) {
            // Inserting at the front reverses the store's row order, which is the order the list
            // is expected to show.
            if ("1".equals(inv.get("userid")) && "Paid".equals(inv.get("status"))) paid.add(0, inv.get("id"));
        }
        assertEquals(paid, ids(list(top(pager))));
    }

    @Test
    public void f12_invoiceViewShowsStatusDatesTotalsAndLines() {
        TabPager pager = invoice(startMain(), "8");
        String shown = texts(top(pager).getView());
        Map<String, String> inv = api.store().get("invoices", "8");
        // Dates go through shownDate so they match the app's display format; the money strings and
        // line texts are those of seeded invoice 8.
        for (String s : new String[]{"Invoice #8", "UNPAID", name("1"), shownDate(inv.get("date")), shownDate(inv.get("duedate")),
                "$ 59.98  USD", "$ 64.98  USD", "Business Hosting - johnsmith.org renewal", "SSL Certificate", "49.99"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
    }

    @Test
    public void f13_emailAnInvoiceWithAPickedTemplate() {
        MainActivity activity = startMain();
        invoice(activity, "8");
        shadowOf(activity).clickMenuItem(R.id.mnuSendEmail);
        idle();
        ListView templates = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Five templates in this fixed order; row 3 is the second overdue notice.
        assertEquals("Invoice Created\nPayment Reminder\n1st Overdue Notice\n2nd Overdue Notice\n3rd Overdue Notice\n", rows(templates));
        tapRow(templates, 3);
        waitFor(() -> "Email Sent".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> mail = api.store().last("outbox");
        // The stored message name is the full template name, not the shorter label shown in the
        // list.
        assertEquals("Second Invoice Overdue Notice", mail.get("messagename"));
        assertEquals("8", mail.get("relid"));
    }

    @Test
    public void f14_paymentCoveringTheTotalShowsTheInvoicePaid() {
        MainActivity activity = startMain();
        TabPager pager = invoice(activity, "3");
        // the view asks for the default method in passing; wait for its answer
        waitFor(() -> ReflectionHelpers.getField(top(pager), "_defaultPaymentMethod") != null);
        shadowOf(activity).clickMenuItem(R.id.mnuAddPayment);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog comes pre-filled with the default method and, as amount, 21.99, invoice 3's
        // full balance.
        assertEquals("Bank Transfer", text(dialog, R.id.txtPaymentMethod));
        assertEquals("21.99", text(dialog, R.id.txtAmount));
        ((EditText) dialog.findViewById(R.id.txtFees)).setText("0.50");
        ((EditText) dialog.findViewById(R.id.txtTransactionID)).setText("TX-F14");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The view must refresh its status label from the server after the payment goes through.
        waitFor(() -> "PAID".contentEquals(((TextView) top(pager).getView().findViewById(R.id.lblStatus)).getText()));
        assertEquals("Payment processed", ShadowToast.getTextOfLatestToast());
        Map<String, String> tx = api.store().last("transactions");
        // The gateway is stored as the system name "banktransfer" while the dialog shows "Bank
        // Transfer"; amounts and ids are stored as typed.
        assertEquals("3 banktransfer 21.99 0.50 TX-F14", tx.get("invoiceid") + " " + tx.get("gateway") + " " + tx.get("amountin")
                + " " + tx.get("fees") + " " + tx.get("transid"));
        assertEquals("Paid", api.store().get("invoices", "3").get("status"));
    }

    @Test
    public void f15_cardCaptureDeclinedShowsTheGatewayMessage() {
        MainActivity activity = startMain();
        invoice(activity, "8");
        shadowOf(activity).clickMenuItem(R.id.mnuCapturePayment);
        // The toast carries the gateway's decline text, and the invoice's status must stay Unpaid.
        waitFor(() -> "Card declined by the gateway".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unpaid", api.store().get("invoices", "8").get("status"));
    }

    @Test
    public void paymentDialogOpenedAgainSendsTheDateItShows() throws Exception {
        MainActivity activity = startMain();
        invoice(activity, "8");
        shadowOf(activity).clickMenuItem(R.id.mnuAddPayment);
        idle();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // Focusing the date field opens a date picker, which setDate then answers.
        first.findViewById(R.id.txtDate).requestFocus();
        idle();
        // The month index is zero-based, so 0 means January.
        setDate(2027, 0, 20);
        // The first dialog is cancelled after its date was changed, so the second dialog can show
        // either the changed or the default date.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.mnuAddPayment);
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Whatever date the reopened dialog shows is recorded and must be the date that is sent.
        String shown = text(again, R.id.txtDate);
        ((EditText) again.findViewById(R.id.txtAmount)).setText("1.00"); // a part payment: the invoice stays unpaid
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Payment processed".equals(ShadowToast.getTextOfLatestToast()));
        // Only the yyyy-MM-dd part of the stored date is compared; it is reformatted to the
        // dialog's dd MMM yyyy form.
        String sent = api.store().last("transactions").get("date").substring(0, 10);
        assertEquals(shown, new SimpleDateFormat("dd MMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(sent)));
    }

    @Test
    public void orderViewWithoutItsOrderIgnoresATapOnTheClient() {
        TabPager pager = openTab(startMain(), 2, null);
        OrderViewFragment view = new OrderViewFragment();
        Bundle args = new Bundle();
        // An order id the store is expected not to hold, so loading fails.
        args.putString("order_id", "999999");
        view.setArguments(args);
        pager.pushFragment(view, "order_view", true, false);
        // Pushing the fragment with no real order must raise the not-found alert.
        assertTrue(dialogText().contains("Order ID Not Found"));
        ShadowDialog.getLatestDialog().dismiss();
        // A tap on the client name with no order loaded must not push another screen; the same
        // fragment stays on top.
        view.getView().findViewById(R.id.lblClientName).performClick();
        idle();
        assertTrue(top(pager) == view);
    }

    @Test
    public void f16_editedInvoiceIsStoredAsEnteredWithNoPaidDate() {
        MainActivity activity = startMain();
        TabPager pager = invoice(activity, "7");
        shadowOf(activity).clickMenuItem(R.id.mnuEdit);
        // Waits for the edit screen to load invoice 7: its payment method shown and exactly one
        // line-item row built.
        waitFor(() -> top(pager) instanceof InvoiceEditFragment && texts(top(pager).getView()).contains("Bank Transfer")
                && ((ViewGroup) top(pager).getView().findViewById(R.id.panelInvoiceItems)).getChildCount() == 1);
        Fragment edit = top(pager);
        // The screen shows N/A before any edit; the save below must still store the all-zero paid
        // date, not a value derived from that text.
        assertTrue(texts(edit.getView()).contains("N/A"));
        focus(edit, R.id.txtStatus);
        pick(edit, "status_picker", "Collections");
        focus(edit, R.id.txtPaymentMethod);
        pick(edit, "pay_picker", "Credit Card");
        focus(edit, R.id.txtInvoiceDate);
        setDate(2027, 0, 15);
        focus(edit, R.id.txtDueDate);
        setDate(2027, 1, 14);
        ((ViewGroup) edit.getView().findViewById(R.id.panelInvoiceItems)).getChildAt(0).performClick();
        // Ampersands and dashes in descriptions check that the text is stored exactly as typed.
        lineItem("Hosting & backups - yearly", "99.50", false);
        edit.getView().findViewById(R.id.btnAddItem).performClick();
        lineItem("Parts & labour", "3.25", true);
        waitForText(edit.getView(), "Parts & labour");
        shadowOf(activity).clickMenuItem(R.id.mnuSave);
        waitFor(() -> "Invoice saved".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> inv = api.store().get("invoices", "7");
        // The status is stored as its label, "Credit Card" as the system name "cardgateway", and
        // each picked date as yyyy-MM-dd.
        assertEquals("Collections cardgateway 2027-01-15 2027-02-14 0000-00-00 00:00:00", inv.get("status") + " " + inv.get("paymentmethod")
                + " " + inv.get("date") + " " + inv.get("duedate") + " " + inv.get("datepaid"));
        // Lines come back in store order with the taxed flag stored as 0 or 1.
        assertEquals("Hosting & backups - yearly 99.50 0|Parts & labour 3.25 1|", lines("7"));
    }

    @Test
    public void f17_createInvoiceFromHomeForAClient() {
        MainActivity activity = startMain();
        TabPager pager = openTab(activity, 0, null);
        // Create Invoice on Home first asks for a client through a picker.
        homeButton(pager, "Create Invoice");
        pick(top(pager), "client_picker", name("4"));
        waitFor(() -> top(pager) instanceof InvoiceEditFragment);
        Fragment edit = top(pager);
        // The activity title switches to the create mode of the invoice form.
        assertEquals("Create Invoice", activity.getTitle().toString());
        focus(edit, R.id.txtPaymentMethod);
        pick(edit, "pay_picker", "Bank Transfer");
        focus(edit, R.id.txtDueDate);
        setDate(2027, 2, 1);
        edit.getView().findViewById(R.id.btnAddItem).performClick();
        lineItem("Website design", "250.00", false);
        edit.getView().findViewById(R.id.btnAddItem).performClick();
        lineItem("Setup & DNS + 50% off", "15.00", true);
        ((CheckBox) edit.getView().findViewById(R.id.chkSendInvoice)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.mnuCreateInvoice);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Invoice created "));
        // The new invoice's id is read from the toast's text after its fixed prefix.
        String id = ShadowToast.getTextOfLatestToast().substring("Invoice created ".length());
        Map<String, String> inv = api.store().get("invoices", id);
        // A new invoice is stored as Unpaid with no paid date and the due date picked above.
        assertEquals("4 Unpaid banktransfer 2027-03-01 0000-00-00 00:00:00", inv.get("userid") + " " + inv.get("status") + " "
                + inv.get("paymentmethod") + " " + inv.get("duedate") + " " + inv.get("datepaid"));
        assertEquals("Website design 250.00 0|Setup & DNS + 50% off 15.00 1|", lines(id));
        assertEquals("Invoice Created " + id, api.store().last("outbox").get("messagename") + " " + api.store().last("outbox").get("relid"));
    }

    @Test
    public void f18_addOrderFromHomeShowsTheOrderNumber() {
        MainActivity activity = startMain();
        TabPager pager = openTab(activity, 0, null);
        homeButton(pager, "Add Order");
        pick(top(pager), "client_picker", name("2"));
        waitFor(() -> top(pager) instanceof AddOrderFragment && texts(top(pager).getView()).contains("Bank Transfer"));
        Fragment form = top(pager);
        focus(form, R.id.txtProduct);
        pick(form, "product_picker", "Starter Hosting");
        focus(form, R.id.txtBillingCycle);
        pick(form, "stage_picker", "Annually");
        EditText domainField = (EditText) form.getView().findViewById(R.id.txtDomain);
        // An underscore in the domain must be rejected by the server check before any order is
        // stored.
        domainField.setText("james_wilson.com");
        idle();
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        assertTrue(dialogText().contains("There are errors with the values you entered for your domain."));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the form ignores a second tap within 2 s
        // The corrected domain is entered only after the 3 s of looper time have passed.
        domainField.setText("marys-new-shop.com");
        idle();
        focus(form, R.id.txtRegistrationType);
        pick(form, "reg_type_picker", "Register");
        ((EditText) form.getView().findViewById(R.id.txtPromoCode)).setText("WELCOME10");
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        // The order number in the toast is matched by pattern here and compared with the stored id
        // below.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Order #\\d+ placed\\."));
        Map<String, String> order = api.store().last("orders");
        assertEquals("Order #" + order.get("id") + " placed.", ShadowToast.getTextOfLatestToast());
        assertEquals("2 Pending banktransfer WELCOME10", order.get("userid") + " " + order.get("status") + " "
                + order.get("paymentmethod") + " " + order.get("promocode"));
        Map<String, String> service = api.store().last("services");
        // The order's service row stores the picked product as pid 1 with the chosen cycle and
        // domain.
        assertEquals(order.get("id") + " 1 Annually marys-new-shop.com", service.get("orderid") + " " + service.get("pid") + " "
                + service.get("billingcycle") + " " + service.get("domain"));
        Map<String, String> domain = api.store().last("domains");
        // With Register chosen, a domain row is stored with a registration period of 1.
        assertEquals(order.get("id") + " Register 1", domain.get("orderid") + " " + domain.get("regtype") + " " + domain.get("regperiod"));
    }

    /** Add Quote from the Billing list, for an existing client picked as client 3. */
    private Fragment quoteFormForClient3(TabPager pager) {
        // Row 2 of the Billing menu is Add Quote, which first asks whether the quote is for an
        // existing or a new client; the positive button takes the existing-client path.
        tapRow(list(top(pager)), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pick(top(pager), "client_picker", name("3"));
        waitFor(() -> top(pager) instanceof AddQuoteFragment);
        return top(pager);
    }

    @Test
    public void f19_quoteForAnExistingClientStoresItsLines() {
        MainActivity activity = startMain();
        Fragment form = quoteFormForClient3(openTab(activity, 2, null));
        assertTrue(texts(form.getView()).contains(name("3")));
        ((EditText) form.getView().findViewById(R.id.txtSubject)).setText("Server migration");
        focus(form, R.id.txtStage);
        pick(form, "stage_picker", "Delivered");
        focus(form, R.id.txtValidUntil);
        setDate(2027, 3, 30);
        // An empty discount is stored as an empty field, which is why the expected line below has
        // two spaces after 120.00.
        quoteItem(form, "Migration work", "3", "120.00", "", true);
        quoteItem(form, "Backup set-up", "1", "45.50", "5.00", false);
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        waitFor(() -> "Quote created".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> q = api.store().last("quotes");
        assertEquals("3 Server migration Delivered 2027-04-30", q.get("userid") + " " + q.get("subject") + " " + q.get("stage") + " " + q.get("validuntil"));
        // Quantity and price are stored as typed, and the taxed box as 1 or 0.
        assertEquals("Migration work 3 120.00  1|Backup set-up 1 45.50 5.00 0|", quoteLines(q.get("id")));
    }

    @Test
    public void f19_quoteLineWithAccentsAndACommaDiscountIsStoredAsTyped() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a device that writes decimals with a comma
        try {
            MainActivity activity = startMain();
            Fragment form = quoteFormForClient3(openTab(activity, 2, null));
            ((EditText) form.getView().findViewById(R.id.txtSubject)).setText("Menu update");
            focus(form, R.id.txtStage);
            pick(form, "stage_picker", "Draft");
            // Under German formatting the price is typed with a decimal comma and the discount
            // with one decimal.
            quoteItem(form, "Café menu pages", "2", "80,00", "7,5", true);
            shadowOf(activity).clickMenuItem(R.id.mnuAdd);
            waitFor(() -> "Quote created".equals(ShadowToast.getTextOfLatestToast()));
            // The stored values use a decimal point and two decimals: "80,00" becomes 80.00 and
            // "7,5" becomes 7.50, while the accented description is kept unchanged.
            assertEquals("Café menu pages 2 80.00 7.50 1|", quoteLines(api.store().last("quotes").get("id")));
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when the test
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void f20_quoteForANewClientStoresContactAndLines() {
        MainActivity activity = startMain();
        TabPager pager = openTab(activity, 2, null);
        tapRow(list(top(pager)), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> top(pager) instanceof AddQuoteFragment);
        Fragment form = top(pager);
        // Ids and values share one String array, so each id is written as text and parsed back in
        // the loop.
        String[][] fields = {{"" + R.id.txtFirstName, "Nora"}, {"" + R.id.txtLastName, "Klein"}, {"" + R.id.txtCompany, "Klein Media"},
                {"" + R.id.txtEmail, "nora@klein.example"}, {"" + R.id.txtPhone, "3012345678"}, {"" + R.id.txtAddress1, "Hauptstrasse 5"},
                {"" + R.id.txtCity, "Berlin"}, {"" + R.id.txtState, "Berlin"}, {"" + R.id.txtPostCode, "10115"}, {"" + R.id.txtSubject, "New website"}};
        for (String[] f : fields) ((EditText) form.getView().findViewById(Integer.parseInt(f[0]))).setText(f[1]);
        focus(form, R.id.txtCountry);
        // The country is picked by its display name in the current default locale, and stored
        // below as the code DE.
        pick(form, "country_picker", new Locale("", "DE").getDisplayCountry());
        focus(form, R.id.txtCurrency);
        pick(form, "currency_picker", "EUR");
        focus(form, R.id.txtStage);
        pick(form, "stage_picker", "Draft");
        form.getView().findViewById(R.id.txtProposalText).performClick();
        AlertDialog proposal = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) proposal.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Five pages and a shop.");
        proposal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        quoteItem(form, "Design", "1", "900.00", "", true);
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        waitFor(() -> "Quote created".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> q = api.store().last("quotes");
        // A quote for a new contact is stored with userid 0 and the contact fields on the quote
        // itself.
        assertEquals("0 Nora Klein Klein Media nora@klein.example 3012345678 Hauptstrasse 5 Berlin Berlin 10115 DE EUR New website Draft Five pages and a shop.",
                String.join(" ", q.get("userid"), q.get("firstname"), q.get("lastname"), q.get("companyname"), q.get("email"), q.get("phonenumber"),
                        q.get("address1"), q.get("city"), q.get("state"), q.get("postcode"), q.get("country"), q.get("currency"), q.get("subject"),
                        q.get("stage"), q.get("proposal")));
        assertEquals("Design 1 900.00  1|", quoteLines(q.get("id")));
    }

    @Test
    public void f21_transactionForAClientIsStoredAndCredited() {
        MainActivity activity = startMain();
        TabPager pager = profile(activity, name("5"));
        // The client's credit is read before the transaction so the rise can be measured.
        String credit = api.store().get("clients", "5").get("credit");
        top(pager).getView().findViewById(R.id.btnAddTransaction).performClick();
        waitFor(() -> top(pager) instanceof AddTransactionFragment);
        Fragment form = top(pager);
        focus(form, R.id.txtPaymentMethod);
        pick(form, "pay_picker", "Mail In Payment");
        focus(form, R.id.txtDate);
        setDate(2027, 0, 20);
        ((EditText) form.getView().findViewById(R.id.txtAmountIn)).setText("40.00");
        ((EditText) form.getView().findViewById(R.id.txtFees)).setText("1.20");
        ((EditText) form.getView().findViewById(R.id.txtDescription)).setText("Cheque deposit");
        ((EditText) form.getView().findViewById(R.id.txtTransactionID)).setText("CHQ-21");
        ((CheckBox) form.getView().findViewById(R.id.chkAddToCredit)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        waitFor(() -> "Transaction created".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> tx = api.store().last("transactions");
        // The picked date is stored with a midnight time, and Mail In Payment is stored as
        // "mailin".
        assertEquals("5 2027-01-20 00:00:00 mailin 40.00 1.20 Cheque deposit CHQ-21", String.join(" ", tx.get("userid"), tx.get("date"),
                tx.get("gateway"), tx.get("amountin"), tx.get("fees"), tx.get("description"), tx.get("transid")));
        // Credit rises by the full amount of 40, not by the amount less the 1.20 fee.
        assertEquals(Double.parseDouble(credit) + 40, Double.parseDouble(api.store().get("clients", "5").get("credit")), 0.001);
    }

    // ------------------------------------------------------------------ error paths of the forms

    @Test
    public void incompleteFormsAlertAndSendNothing() {
        MainActivity activity = startMain();
        TabPager pager = profile(activity, name("2"));
        // Row counts before the attempts; each failed submit must leave both tables unchanged.
        int transactions = api.store().rows("transactions").size(), invoices = api.store().rows("invoices").size();
        // Each step holds the profile button that opens a form, that form's submit menu item, and
        // the alert text expected when the form is empty.
        String[][] steps = {{"" + R.id.btnAddTransaction, "" + R.id.mnuAdd, "Please enter all the information to continue!"},
                {"" + R.id.btnCreateInvoice, "" + R.id.mnuCreateInvoice, "You need to add items before creating an invoice!"},
                {"" + R.id.btnAddOrder, "" + R.id.mnuAdd, "Please enter all required information and try again."}};
        for (String[] step : steps) {
            Fragment profile = top(pager);
            profile.getView().findViewById(Integer.parseInt(step[0])).performClick();
            // Waits until a new fragment is on top and its view exists, so the menu click reaches
            // the new form.
            waitFor(() -> top(pager) != profile && top(pager).getView() != null);
            shadowOf(activity).clickMenuItem(Integer.parseInt(step[1]));
            waitFor(() -> dialogText().contains(step[2]));
            ShadowDialog.getLatestDialog().dismiss();
            // Returns to the profile so the next step starts from the same screen.
            pager.goBack(null, false);
            waitFor(() -> top(pager) instanceof ClientProfileFragment);
        }
        assertEquals(transactions, api.store().rows("transactions").size());
        assertEquals(invoices, api.store().rows("invoices").size());
    }

    @Test
    public void orderRefusedByTheServerShowsItsMessage() {
        MainActivity activity = startMain();
        TabPager pager = profile(activity, name("2"));
        int orders = api.store().rows("orders").size();
        top(pager).getView().findViewById(R.id.btnAddOrder).performClick();
        waitFor(() -> top(pager) instanceof AddOrderFragment && texts(top(pager).getView()).contains("Bank Transfer"));
        Fragment form = top(pager);
        focus(form, R.id.txtProduct);
        pick(form, "product_picker", "VPS Small");
        focus(form, R.id.txtBillingCycle);
        pick(form, "stage_picker", "Monthly");
        ((EditText) form.getView().findViewById(R.id.txtPromoCode)).setText("NOSUCHCODE");
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        assertTrue(dialogText().contains("Promotion Code Not Found"));
        // The refused order must leave the orders table unchanged.
        assertEquals(orders, api.store().rows("orders").size());
    }

    // ------------------------------------------------------------------ helpers

    /** Adds a quote line through the form's Add Item dialog. */
    private void quoteItem(Fragment form, String description, String qty, String price, String discount, boolean taxed) {
        // Each call opens a fresh Add Item dialog and fills it through the dialog that is latest
        // at that moment.
        form.getView().findViewById(R.id.btnAddItem).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtDescription)).setText(description);
        ((TextView) dialog.findViewById(R.id.txtQuantity)).setText(qty);
        ((TextView) dialog.findViewById(R.id.txtUnitPrice)).setText(price);
        ((TextView) dialog.findViewById(R.id.txtDiscount)).setText(discount);
        ((CheckBox) dialog.findViewById(R.id.chkTaxed)).setChecked(taxed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's result reach the form before the next line or save.
        idle();
    }

    /** A quote's stored lines: description quantity unitprice discount taxable|... */
    private static String quoteLines(String quoteId) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> it : api.store().rows("quoteitems")) {
            // Fields are joined with single spaces, so an empty discount leaves two spaces in a
            // row, e.g. "Design 1 900.00  1|".
            if (quoteId.equals(it.get("quoteid"))) sb.append(String.join(" ", it.get("description"), it.get("quantity"),
                    it.get("unitprice"), it.get("discount"), it.get("taxable"))).append('|');
        }
        return sb.toString();
    }

    /** Gives a form field focus, as a tap does. */
    private void focus(Fragment f, int id) {
        // The forms open their pickers when a field gains focus, which is why pick and setDate
        // always follow a call here.
        f.getView().findViewById(id).requestFocus();
        idle();
    }

    /** Picks the row showing text in the picker a fragment opened under tag. */
    private void pick(Fragment parent, String tag, String text) {
        // The picker is a DialogFragment in the parent's child manager under the given tag, and
        // may be added after this call starts.
        waitFor(() -> parent.getChildFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment picker = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
        // Wrapping the rows and the text in newlines matches whole rows only, including the first:
        // "Berlin" is not matched by a row "Berlin Mitte".
        waitFor(() -> picker.getDialog() != null && ("\n" + rows((ListView) picker.getDialog().findViewById(R.id.listView))).contains("\n" + text + "\n"));
        ListView lv = (ListView) picker.getDialog().findViewById(R.id.listView);
        tapRow(lv, text);
    }

    /** Sets the date picker dialog shown last and presses its OK. */
    private void setDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar, so 2 means March.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills the line-item dialog shown last and presses OK. */
    private void lineItem(String description, String amount, boolean taxed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtDescription)).setText(description);
        ((TextView) dialog.findViewById(R.id.txtAmount)).setText(amount);
        ((CheckBox) dialog.findViewById(R.id.chkTaxed)).setChecked(taxed);
        // The same dialog serves both a new line and an edited one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An invoice's stored lines: description amount taxed|... */
    private static String lines(String invoiceId) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> it : api.store().rows("invoiceitems")) {
            // Each invoice line becomes "description amount taxed|", in store order.
            if (invoiceId.equals(it.get("invoiceid"))) sb.append(it.get("description")).append(' ').append(it.get("amount")).append(' ').append(it.get("taxed")).append('|');
        }
        return sb.toString();
    }

    /** Billing menu, Invoices, Unpaid: the invoice with this id, opened and loaded. */
    private TabPager invoice(MainActivity activity, String id) {
        TabPager pager = openTab(activity, 2, null);
        // Row 1 of the Billing menu opens Invoices.
        tapRow(list(top(pager)), 1);
        waitFor(() -> top(pager) instanceof InvoicesFragment && texts(top(pager).getView()).contains("(Total "));
        ListView lv = list(top(pager));
        // The row is found by id among the loaded rows of the current page.
        tapRow(lv, ids(lv).indexOf(id));
        // A non-empty item panel shows the invoice's data has arrived, not just the view.
        waitFor(() -> top(pager) instanceof InvoiceViewFragment
                && ((ViewGroup) top(pager).getView().findViewById(R.id.panelInvoiceItems)).getChildCount() > 0);
        return pager;
    }

    /** Clients tab: the profile of the client with this name. */
    private TabPager profile(MainActivity activity, String name) {
        // Tab 3 holds the clients list.
        TabPager pager = openTab(activity, 3, null);
        waitFor(() -> top(pager).getView() != null && list(top(pager)).getCount() > 0);
        // The client's row is tapped by its shown name.
        tapRow(list(top(pager)), name);
        waitFor(() -> top(pager) instanceof ClientProfileFragment && texts(top(pager).getView()).contains(name));
        return pager;
    }

    /** A server date (yyyy-MM-dd...) as the app shows it. */
    private static String shownDate(String serverDate) {
        // Only the date part of the server value is parsed, as midnight UTC, and printed in dd MMM
        // yyyy with the default zone and locale.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("dd MMM yyyy").format(in.parse(serverDate.substring(0, 10)));
        } catch (ParseException e) {
            // A date that cannot be parsed fails the test.
            throw new AssertionError(e);
        }
    }

    private static String text(Dialog dialog, int id) {
        // Reads a dialog field as plain text.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }


    /**
     * From the Billing menu: the first order of one status gets a menu action; back on the list it
     * is gone, and (unless deleted) the list of its new status shows it. Gives the order's id.
     */
    private String moveOrder(String from, int menuId, String to) {
        // Also stores the activity in main, for the badge checks done after this returns.
        MainActivity activity = main = startMain();
        TabPager pager = openTab(activity, 2, null);
        orders(pager, from);
        String id = act(activity, pager, menuId);
        // The acted-on order must have left the list of its old status.
        assertFalse(ids(list(top(pager))).contains(id));
        // Back from the orders list to the status screen, whose counts must then refresh.
        pager.goBack(null, false);
        idle();
        if (to != null) {
            waitFor(() -> top(pager) instanceof OrderStatusFragment);
            statusList(pager, to);
            ListView lv = list(top(pager));
            // The destination list's rows mention the new status and contain the moved order's id.
            assertTrue(rows(lv).contains(to));
            assertTrue(ids(lv).contains(id));
        }
        return id;
    }

    /** From the Billing menu, the orders of one status. */
    private void orders(TabPager pager, String status) {
        // Row 0 of the Billing menu is Orders.
        tapRow(list(top(pager)), 0);
        waitFor(() -> top(pager) instanceof OrderStatusFragment);
        statusList(pager, status);
    }

    private void statusList(TabPager pager, String status) {
        // The counts shown are the server's current ones before a status is chosen.
        waitFor(() -> list(top(pager)).getCount() == 4
                && rows(list(top(pager))).contains(status + "\n" + count("orders", "status", status) + "\n"));
        // Tapping by status text is safe only once the four rows exist and show current counts.
        tapRow(list(top(pager)), status);
        waitFor(() -> top(pager) instanceof OrdersFragment && texts(top(pager).getView()).contains("(Total "));
    }

    /** Opens the list's first order, picks a menu item, and waits for the list to show again. */
    private String act(MainActivity activity, TabPager pager, int menuId) {
        ListView lv = list(top(pager));
        // The id is read before the tap, while row 0 still refers to that order.
        String id = idOf(lv, 0);
        tapRow(lv, 0);
        waitFor(() -> top(pager) instanceof OrderViewFragment);
        shadowOf(activity).clickMenuItem(menuId);
        waitFor(() -> top(pager) instanceof OrdersFragment && texts(top(pager).getView()).contains("(Total "));
        // Every order action here is expected to end with a Success toast.
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        return id;
    }

    private static List<String> ids(ListView lv) {
        List<String> out = new ArrayList<>();
        // Walks the adapter, not the visible children, so every loaded row is included whether or
        // not it is on screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(idOf(lv, i));
        return out;
    }

    /** The Billing tab's badge. */
    private static String badge(MainActivity activity) {
        TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
        // The badge TextView is kept as the tag of the tab's view at index 3.
        return ((TextView) host.getTabWidget().getChildTabViewAt(3).getTag()).getText().toString();
    }

    /** Presses a button of Home's grid. */
    private void homeButton(TabPager pager, String title) {
        waitFor(() -> top(pager) != null && top(pager).getView() != null);
        ListView lv = list(top(pager));
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Builds each row from the adapter, because Home's grid is a list of rows that each
            // hold a left and a right button.
            View v = lv.getAdapter().getView(i, null, lv);
            for (int b : new int[]{R.id.btnLeft, R.id.btnRight}) {
                Button btn = (Button) v.findViewById(b);
                // Stops at the first button whose text matches exactly.
                if (btn != null && title.contentEquals(btn.getText())) {
                    btn.performClick();
                    idle();
                    return;
                }
            }
        }
        // Fails when no row carries a button with this title.
        throw new AssertionError("no " + title + " on Home");
    }

    private static int count(String table, String field, String value) {
        // Counts the stored rows whose field equals value; rows without that field never match.
        return (int) api.store().rows(table).stream().filter(r -> value.equals(r.get(field))).count();
    }

    /** A client's name as the stand-in holds it now. */
    private static String name(String clientId) {
        Map<String, String> c = api.store().get("clients", clientId);
        // Read from the store at call time, so it follows any change a test makes to the client.
        return c.get("firstname") + " " + c.get("lastname");
    }

    private static ListView list(Fragment f) {
        // Each screen here lists its rows in the ListView with the platform id android.R.id.list.
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** The id an order or invoice row shows ("#12" or "12"). */
    private static String idOf(ListView lv, int pos) {
        Object item = lv.getAdapter().getItem(pos);
        // Order rows and invoice rows hold different item types; any other item type fails the
        // InvoiceItem cast.
        if (item instanceof OrderItem) return ((OrderItem) item).getIDValue();
        return ((InvoiceItem) item).getIDValue();
    }

    /** The paging toolbar's down arrow (the last button the paging list adds). */
    private void pageDown(Fragment f) {
        ViewGroup bar = (ViewGroup) f.getView().findViewById(R.id.toolbar);
        // The last child of the paging toolbar is taken as the down arrow.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
    }
}
