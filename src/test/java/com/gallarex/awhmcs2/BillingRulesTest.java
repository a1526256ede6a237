/*
 * Tests the billing models and screens: QuoteItem lines serialized as a PHP-style array string,
 * the order view's menu filtered by status, InvoiceItem dates, paid status and payment method
 * names, Parcel round trips of InvoiceItem, OrderItem and NewOrderItem, and the client and date
 * pickers. The model tests build JSON rows with the helpers at the bottom, invoice and the row
 * inside orderMenu, and copy objects through parcelled. The UI tests drive MainActivity with
 * helpers inherited from AppTest. The date test changes the JVM default time zone and puts it back
 * before it returns.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.gallarex.awhmcs2.models.InvoiceItem;
import com.gallarex.awhmcs2.models.InvoiceLineItem;
import com.gallarex.awhmcs2.models.NewOrderItem;
import com.gallarex.awhmcs2.models.OrderItem;
import com.gallarex.awhmcs2.models.PaymentMethodItem;
import com.gallarex.awhmcs2.models.QuoteItem;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;
import com.gallarex.awhmcs2.ui.dialog.DatePickerDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the billing jobs rest on: quote line serialization, the order menu, invoice dates and methods, the pickers. */
public class BillingRulesTest extends AppTest {

    @Test
    public void quoteLinesSerializeAsAPhpArrayOfFiveKeyRows() {
        QuoteItem a = new QuoteItem();
        a.setDescription("Web design");
        a.setQuantity("2");
        a.setUnitPrice("1250,5");
        a.setDiscount("10");
        QuoteItem b = new QuoteItem();
        b.setDescription("");
        b.setQuantity("");
        b.setUnitPrice("");
        b.setDiscount("n/a");
        b.setTaxed(false);
        // Worked through the expected string: the price "1250,5" comes out as "1250.50", with the
        // comma read as a decimal point and padded to two places. The discount "10" becomes "
        // 10.00", six characters with a leading space, and quantity "2" is an integer. a is never
        // given setTaxed, yet serializes as taxable b:1. For b the empty quantity falls back to
        // i:1, the empty price stays an empty string and the unreadable discount "n/a" also
        // becomes an empty string. Every s:N counts characters, so "Web design" is s:10.
        assertEquals("a:2:{i:0;a:5:{s:4:\"desc\";s:10:\"Web design\";s:3:\"qty\";i:2;s:2:\"up\";s:7:\"1250.50\";"
                        + "s:8:\"discount\";s:6:\" 10.00\";s:7:\"taxable\";b:1;}"
                        + "i:1;a:5:{s:4:\"desc\";s:0:\"\";s:3:\"qty\";i:1;s:2:\"up\";s:0:\"\";s:8:\"discount\";s:0:\"\";s:7:\"taxable\";b:0;}}",
                QuoteItem.listSerialized(new ArrayList<>(Arrays.asList(a, b))));
        // An empty list still yields a well-formed array with a zero count.
        assertEquals("a:0:{}", QuoteItem.listSerialized(new ArrayList<>()));
    }

    @Test
    public void clientPickerSearchWithNoMatchLeavesNoPageOrPagingBehind() {
        TabPager pager = openTab(startMain(), 2, null);
        tapRow((ListView) top(pager).getView().findViewById(android.R.id.list), 2); // Quotes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // existing client
        // The picker is a child fragment of the visible tab page and appears only after the
        // dialog's button is clicked, so the test waits for its tag before casting.
        waitFor(() -> top(pager).getChildFragmentManager().findFragmentByTag("client_picker") != null);
        DialogFragment picker = (DialogFragment) top(pager).getChildFragmentManager().findFragmentByTag("client_picker");
        // The first page reads "1 to 10 (Total ...)", so the picker pages by ten; the toolbar
        // child at index 2 steps forward to "11 to 20".
        waitFor(() -> picker.getDialog() != null && texts(picker.getDialog().getWindow().getDecorView()).contains("1 to 10 (Total "));
        View dialog = picker.getDialog().getWindow().getDecorView();
        ViewGroup toolbar = (ViewGroup) dialog.findViewById(R.id.toolbar);
        toolbar.getChildAt(2).performClick();
        waitForText(toolbar, "11 to 20 (Total ");
        EditText search = (EditText) dialog.findViewById(R.id.searchBox);
        search.setText("nobody-by-this-name");
        // IME_ACTION_SEARCH runs the search as the keyboard's search key would; starting from page
        // two shows that a search with no match doesn't keep the old page.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(dialog).contains("No items to show"));
        assertTrue(texts(toolbar), texts(toolbar).contains("(Total 0)"));
        // With a total of 0, the toolbar children at indexes 0 and 2 are both gone, and index 2 is
        // the forward control.
        assertEquals(View.GONE, toolbar.getChildAt(0).getVisibility());
        assertEquals(View.GONE, toolbar.getChildAt(2).getVisibility());
    }

    @Test
    public void datePickerDialogFragmentGivesTheDateToTheCallbackItIsMadeWith() {
        MainActivity activity = startMain();
        List<String> got = new ArrayList<>();
        // The listener adds 1 because the month it receives is zero-based, as in
        // java.util.Calendar.
        DatePickerDialogFragment.newInstance((view, year, month, day) -> got.add(year + "-" + (month + 1) + "-" + day))
                .show(activity.getSupportFragmentManager(), "date");
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 here is March, so the callback records "2027-3-14".
        dialog.updateDate(2027, 2, 14);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[2027-3-14]", got.toString());
    }

    @Test
    public void orderMenuHidesTheActionsTheStatusRulesOut() throws Exception {
        // Pending loses Set as Pending, Active loses Accept, Cancelled loses Accept and Cancel
        // Order, and Fraud loses Accept and Mark as Fraud. With no order all five show, and Delete
        // Order shows in every case.
        assertEquals("[Accept, Cancel Order, Mark as Fraud, Delete Order]", orderMenu("Pending"));
        assertEquals("[Cancel Order, Mark as Fraud, Set as Pending, Delete Order]", orderMenu("Active"));
        assertEquals("[Mark as Fraud, Set as Pending, Delete Order]", orderMenu("Cancelled"));
        assertEquals("[Cancel Order, Set as Pending, Delete Order]", orderMenu("Fraud"));
        assertEquals("[Accept, Cancel Order, Mark as Fraud, Set as Pending, Delete Order]", orderMenu(null));
    }

    @Test
    public void invoiceDatesShowAndPostInTheirFormats() throws Exception {
        // the server's dates are read in its zone (UTC here) and shown in the device's: make them one
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The old zone is restored in finally so that a failed assertion doesn't leave UTC as the
        // default for later tests.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        try {
            invoiceDates();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void invoiceDates() throws Exception {
        InvoiceItem paid = invoice("Paid", "2026-03-05 14:30:00");
        // The invoice date "2026-03-05" shows as "05 Mar 2026" and posts as "20260305", and the
        // due date "2026-03-12" takes the same two forms. The paid date "2026-03-05 14:30:00"
        // posts as "20260305", dropping the time. Its shown form is checked against the dd MMM
        // yyyy pattern applied to getPaidDate.
        assertEquals("05 Mar 2026|20260305|12 Mar 2026|20260312|" + new SimpleDateFormat("dd MMM yyyy").format(paid.getPaidDate()) + "|20260305",
                paid.getDateFormatted() + "|" + paid.getDateAPIFormatted() + "|" + paid.getDueDateFormatted() + "|"
                        + paid.getDueDateAPIFormatted() + "|" + paid.getPaidDateFormatted() + "|" + paid.getPaidDateAPIFormatted());
        // unpaid: the zero date shows as N/A, posts as nothing and picks from today
        InvoiceItem unpaid = invoice("Unpaid", "0000-00-00 00:00:00");
        assertEquals("N/A|", unpaid.getPaidDateFormatted() + "|" + unpaid.getPaidDateAPIFormatted());
        // For the zero date getPaidDate returns the current time; a minute's leeway covers the gap
        // between the two clock reads.
        assertTrue(Math.abs(unpaid.getPaidDate().getTime() - new Date().getTime()) < 60000);
        // an unreadable date shows and posts as nothing
        InvoiceItem odd = invoice("Unpaid", "soon");
        assertEquals("|", odd.getPaidDateFormatted() + "|" + odd.getPaidDateAPIFormatted());
    }

    @Test
    public void invoicePaidStatusAndMethodNames() throws Exception {
        // Status "PAID" in capitals still counts as paid.
        InvoiceItem inv = invoice("PAID", "2026-03-05 14:30:00");
        assertTrue(inv.hasPaid());
        ArrayList<PaymentMethodItem> methods = PaymentMethodItem.factoryCreateList(new org.json.JSONArray(
                "[{\"module\":\"banktransfer\",\"displayname\":\"Bank Transfer\"},{\"module\":\"mailin\",\"displayname\":\"Mail In Payment\"}]"));
        // Three lookups run here. mailin, found in the list, gives its display name; a null list
        // gives the module name unchanged; paypal is absent from the list and also comes back as
        // its module name.
        assertEquals("Mail In Payment|mailin|paypal", inv.getPaymentMethodDisplayName(methods) + "|" + inv.getPaymentMethodDisplayName(null)
                + "|" + invoiceWithMethod("paypal").getPaymentMethodDisplayName(methods));
        inv.setPaymentMethod(null);
        // A null method gives an empty string, not null.
        assertEquals("", inv.getPaymentMethodDisplayName(methods));
    }

    @Test
    public void invoiceParcelKeepsItsServerLinesAsServerLines() throws Exception {
        InvoiceItem inv = invoice("Unpaid", "0000-00-00 00:00:00");
        // This row carries an id, as lines read from the server do; its amount "10.00" and taxed
        // "1" come back as "10.00" and true.
        inv.loadItems(new org.json.JSONArray("[{\"id\":\"5\",\"type\":\"Item\",\"relid\":\"0\",\"description\":\"Setup\",\"amount\":\"10.00\",\"taxed\":\"1\"}]"));
        InvoiceLineItem line = parcelled(inv, InvoiceItem.CREATOR).getItems().get(0);
        assertEquals("Setup 10.00 true", line.getDescription() + " " + line.getPriceFormatted() + " " + line.isTaxed());
        // The line's origin flags must survive the Parcel, so the copy still reads as coming from
        // the server and not as new.
        assertTrue(line.isFromServer());
        assertFalse(line.isNew());
    }

    @Test
    public void orderParcelKeepsFraudCheckAndLines() throws Exception {
        JSONObject row = new JSONObject();
        // Each key's value is its own name, so a field swapped or dropped between writeToParcel
        // and CREATOR would show in the output.
        for (String k : new String[]{"id", "ordernum", "userid", "contactid", "date", "nameservers", "transfersecret", "promocode", "promotype",
                "promovalue", "amount", "paymentmethod", "invoiceid", "status", "ipaddress", "fraudmodule", "fraudoutput", "notes",
                "paymentmethodname", "paymentstatus", "name"}) row.put(k, k);
        // Line items arrive nested in an object whose "lineitem" key holds the array.
        row.put("currencysuffix", " USD").put("currencyprefix", "$").put("frauddata", "score 1.5").put("lineitems", new JSONObject(
                "{\"lineitem\":[{\"product\":\"VPS Small\",\"type\":\"product\",\"relid\":\"2\",\"producttype\":\"Server\","
                        + "\"amount\":\"$10.00 USD\",\"status\":\"Active\",\"billingcycle\":\"Monthly\",\"domain\":\"\"}]}"));
        OrderItem copy = parcelled(new OrderItem(row), OrderItem.CREATOR);
        // Any fraud data makes getFraudCheck return "Yes". The amount joins prefix "$", the value
        // "amount" and suffix " USD", and the expected text has two spaces before USD, one of them
        // the suffix's own.
        assertEquals("Yes $amount  USD", copy.getFraudCheck() + " " + copy.getAmountFormatted());
        assertEquals(1, copy.getItems().size());
        assertEquals("VPS Small Monthly", copy.getItems().get(0).getProduct() + " " + copy.getItems().get(0).getBillingCycle());
    }

    @Test
    public void newOrderParcelKeepsItsBillingCycleShown() {
        NewOrderItem order = new NewOrderItem();
        order.setBillingCycle("annually");
        order.setBillingCycleDisplay("Annually");
        order.setPromoCode("SPRING");
        // The copy must keep the billing cycle's key, its shown name and the promo code.
        NewOrderItem copy = parcelled(order, NewOrderItem.CREATOR);
        assertEquals("annually Annually SPRING", copy.getBillingCycle() + " " + copy.getBillingCycleDisplay() + " " + copy.getPromoCode());
    }

    @Test
    public void invoiceWithoutLinesAndOrderWithoutStatusReadSafely() throws Exception {
        // an invoice with no lines may carry "items" as "" or []
        org.json.JSONArray rows = new org.json.JSONArray();
        // Both forms of an empty items value must parse and give an invoice with no lines.
        for (Object items : new Object[]{"", new org.json.JSONArray()}) {
            JSONObject row = new JSONObject();
            for (String k : new String[]{"userid", "date", "status", "lastname", "firstname", "currencyprefix", "currencysuffix", "currencycode",
                    "paymentmethod", "companyname", "notes", "invoicenum", "total", "tax2", "subtotal", "taxrate", "taxrate2", "tax", "datepaid",
                    "duedate", "credit"}) row.put(k, "1");
            rows.put(row.put("id", "9").put("items", items));
        }
        ArrayList<InvoiceItem> list = InvoiceItem.factoryCreateList(rows);
        assertEquals(2, list.size());
        assertEquals(0, list.get(0).getItems().size() + list.get(1).getItems().size());
        // an order known by its id alone has no status yet, nor has an invoice whose keys stop before it
        assertEquals("", new OrderItem("5").getStatusUpper());
        // This row stops after userid, so no status is read; in both cases getStatusUpper gives an
        // empty string rather than null.
        assertEquals("", new InvoiceItem(new JSONObject("{\"id\":\"9\",\"userid\":\"1\"}")).getStatusUpper());
    }

    // ------------------------------------------------------------------ helpers

    /** A copy made through a Parcel, as a screen's arguments or saved state make one. */
    private static <T extends Parcelable> T parcelled(T item, Parcelable.Creator<T> creator) {
        // Parcel.obtain takes a Parcel from the platform's pool, and recycle at the end returns
        // it.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 lets createFromParcel read from
        // the first field.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The titles the order view's menu shows for an order in this status (null: no order). */
    private String orderMenu(String status) throws Exception {
        OrderViewFragment f = new OrderViewFragment();
        Bundle args = new Bundle();
        // A null status puts no order into the arguments, which is the no-order case; otherwise
        // only the listed keys, each empty, plus status are set.
        if (status != null) {
            JSONObject row = new JSONObject();
            for (String k : new String[]{"id", "ordernum", "userid", "contactid", "date", "nameservers", "transfersecret", "promocode",
                    "promotype", "promovalue", "amount", "paymentmethod", "invoiceid"}) row.put(k, "");
            args.putParcelable("order", new OrderItem(row.put("status", status)));
        }
        f.setArguments(args);
        // onCreate runs with no saved state before the menu is built, in the order the framework
        // uses.
        f.onCreate(null);
        // MenuBuilder is a real Menu, so the inflated items and their visibility can be read back.
        Menu menu = new MenuBuilder(RuntimeEnvironment.getApplication());
        f.onCreateOptionsMenu(menu, new MenuInflater(RuntimeEnvironment.getApplication()));
        ArrayList<String> shown = new ArrayList<>();
        // Only visible items are collected, so hidden actions drop out of the compared list.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getTitle().toString());
        return shown.toString();
    }

    private static InvoiceItem invoice(String status, String datepaid) throws Exception {
        JSONObject row = new JSONObject();
        // Only status and datepaid vary between calls; the invoice date and due date are fixed a
        // week apart.
        String[][] kv = {{"id", "8"}, {"userid", "1"}, {"date", "2026-03-05"}, {"status", status}, {"lastname", "Smith"}, {"firstname", "John"},
                {"currencyprefix", "$"}, {"currencysuffix", " USD"}, {"currencycode", "USD"}, {"paymentmethod", "mailin"}, {"companyname", ""},
                {"notes", ""}, {"invoicenum", "8"}, {"total", "10.00"}, {"tax2", "0.00"}, {"subtotal", "10.00"}, {"taxrate", "0.00"},
                {"taxrate2", "0.00"}, {"tax", "0.00"}, {"datepaid", datepaid}, {"duedate", "2026-03-12"}, {"credit", "0.00"}};
        for (String[] p : kv) row.put(p[0], p[1]);
        return new InvoiceItem(row);
    }

    private static InvoiceItem invoiceWithMethod(String method) throws Exception {
        InvoiceItem inv = invoice("Unpaid", "0000-00-00 00:00:00");
        inv.setPaymentMethod(method);
        return inv;
    }
}
