/*
 * Tests for the Clients tab drive the app through the screen helpers inherited from
 * ClientsScreens. Those helpers sign in, open the Clients tab and walk from the client list to
 * profiles, products and forms. Each test then checks the result on screen and in the stub
 * server's store. Some tests sign in as the support user to check refused actions, while others
 * page and search the client list or follow error paths in email templates, contacts and client
 * editing. The last group builds model objects straight from JSON to check date formats, fallback
 * texts and due-date colours in the list adapters, and needs no activity.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.adapters.DomainAdapter;
import com.gallarex.awhmcs2.adapters.ProductAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.DomainItem;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.ContactsFragment;
import com.gallarex.awhmcs2.ui.content.clients.EditClientFragment;
import com.gallarex.awhmcs2.ui.content.clients.EmailTemplateFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.ApiServer;

/** The rules the Clients jobs rest on: permissions, paging and search, error paths, and the models' display rules. */
public class ClientsRulesTest extends ClientsScreens {

    @Test
    public void d9_withoutServerOperationsPermissionModuleCommandsGetTheirMessage() {
        // Opens John Smith's VPS, service 2, as the support user instead of the admin that
        // clients() uses by default.
        View product = vps(profile(clients(ApiServer.SUPPORT_USERNAME, ApiServer.SUPPORT_PASSWORD), "John Smith"));
        // Records service 2's status before the command so the test can show the refused Terminate
        // changed neither the store nor the status shown on screen.
        String before = api.store().get("services", "2").get("status");
        shadowOf(activity).clickMenuItem(R.id.mnuTerminate);
        assertTrue(dialogText().contains("You do not have the permission needed for this action."));
        // Waiting after the dialog lets any work started by the click finish before the two
        // comparisons, so a late status change would still be caught.
        idle();
        assertEquals(before, api.store().get("services", "2").get("status"));
        assertEquals(before, ((TextView) product.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void clientList_pagesBackAndForth_searchRestartsAtFirstPage_emptySearchShowsAll() {
        clients();
        // The toolbar's children are taken by position: child 2 pages forward, child 0 pages back,
        // and child 1 is the counter that pageCounter reads.
        ViewGroup toolbar = (ViewGroup) top(pager).getView().findViewById(R.id.toolbar);
        // With 30 clients and 25 per page, the first page reads 1 to 25 and paging forward gives
        // 26 to 30.
        toolbar.getChildAt(2).performClick();
        waitFor(() -> texts(toolbar).contains("26 to 30 (Total 30)"));
        toolbar.getChildAt(0).performClick();
        waitFor(() -> texts(toolbar).contains("1 to 25 (Total 30)"));
        // Moving to the second page again means the search below must restart at the first page
        // instead of keeping the page it was on.
        toolbar.getChildAt(2).performClick();
        waitFor(() -> texts(toolbar).contains("26 to 30"));

        EditText search = (EditText) top(pager).getView().findViewById(R.id.searchBox);
        search.setText("smith");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "smith" matches three clients, so the counter resets to 1 to 3 (Total 3) and the adapter
        // holds exactly those three rows.
        waitFor(() -> texts(toolbar).contains("1 to 3 (Total 3)"));
        assertEquals(3, list().getAdapter().getCount());
        search.setText("nobody");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match empties the adapter; only the row count is checked here, not the
        // counter text.
        waitFor(() -> list().getAdapter().getCount() == 0);
        // An empty search brings back the whole list from its first page, 1 to 25 of 30.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(toolbar).contains("1 to 25 (Total 30)"));
    }

    @Test
    public void clientList_withAutocompleteSearchesWhenTypingPauses() {
        model.setSearchAutoComplete(true);
        clients();
        ((EditText) top(pager).getView().findViewById(R.id.searchBox)).setText("walker");
        // No editor action is sent, so the three matching rows can only come from the search that
        // typing starts.
        waitFor(() -> list().getAdapter().getCount() == 3);
        assertTrue(rows(list()).contains("Karen Walker"));
    }

    @Test
    public void clientList_autocompleteSearchRunsOnTheMainThread() throws Exception {
        model.setSearchAutoComplete(true);
        clients();
        Fragment screen = top(pager);
        ((EditText) screen.getView().findViewById(R.id.searchBox)).setText("walker");
        Thread.sleep(1500); // the pause ends while the main thread is busy: the search waits for it
        // The private field _searchFilter is read by reflection. It is still null after the sleep,
        // which shows the pending search did not run on another thread while the main thread was
        // blocked.
        assertNull(ReflectionHelpers.getField(screen, "_searchFilter"));
        waitFor(() -> list().getAdapter().getCount() == 3);
        // Once the main thread runs again, the filter holds the typed text and the three matching
        // rows are shown.
        assertEquals("walker", ReflectionHelpers.getField(screen, "_searchFilter"));
    }

    /** "New Message" stays offered for a type without templates, and a failed send keeps the list. */
    @Test
    public void emailTemplates_newMessageWithoutTemplatesAndAfterAFailedSend() throws Exception {
        open(profile(), R.id.btnSendEmail, EmailTemplateFragment.class);
        waitFor(() -> rows(list()).contains("Client Signup Email"));
        // The server answers a send with an error result.
        Response.Listener<JSONObject> sent = ReflectionHelpers.callInstanceMethod(top(pager), "createSendSuccessListener");
        // Calls the send listener directly with a result of error, so the error branch runs while
        // the template list is already loaded, without a network round trip.
        sent.onResponse(new JSONObject("{\"result\":\"error\",\"message\":\"Email Template not found\"}"));
        idle();
        // After the failed send, New Message must still sit above the templates. The assertion
        // message prints the rows if it fails.
        assertTrue(rows(list()), rows(list()).contains("New Message\nClient Signup Email"));

        // A second template screen is built by hand for client 1 with template_type set to domain,
        // then pushed onto the pager.
        EmailTemplateFragment none = new EmailTemplateFragment();
        Bundle args = new Bundle();
        args.putParcelable("client", new ClientItem("1"));
        args.putString("template_type", "domain"); // the server has no templates of this type
        none.setArguments(args);
        pager.pushFragment(none, null, true, false);
        // Waits until the pushed screen is on top and has a view. New Message must be listed even
        // though no templates of this type exist.
        waitFor(() -> top(pager) == none && none.getView() != null && rows(list()).contains("New Message"));
    }

    @Test
    public void contacts_aClientWithoutContactsSaysSo() {
        // The assertions expect Peter Smith to have no contacts, so the screen shows its empty
        // text and an empty adapter.
        open(profile(clients(), "Peter Smith"), R.id.btnViewContacts, ContactsFragment.class);
        waitForText(top(pager).getView(), "No Contacts Found!");
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void editClient_serverRefusalShowsItsMessageAndKeepsTheForm() {
        profile();
        View edit = editClient();
        // An invalid address goes to the server, which refuses the update with its own message
        // shown in a dialog.
        type(edit, R.id.txtEmail, "not-an-email");
        shadowOf(activity).clickMenuItem(R.id.mnuUpdate);
        assertTrue(dialogText().contains("A valid email address is required"));
        // After the refusal the edit form stays on top, and the store still holds the original
        // address.
        assertTrue(top(pager) instanceof EditClientFragment);
        assertEquals("john.smith@example.com", api.store().get("clients", "1").get("email"));
    }

    @Test
    public void editClient_countryPickerShownAgainAfterLeavingTheAppListsEachCountryOnce() {
        profile();
        View edit = editClient();
        // Focusing the country field opens the picker dialog, the same way pick() does.
        edit.findViewById(R.id.txtCountry).requestFocus();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && pickerList().getAdapter().getCount() > 0);
        // The count taken before leaving is the reference: after leaveAndReturn a doubled country
        // list would fail the equality.
        int countries = pickerList().getAdapter().getCount();
        leaveAndReturn(activity);
        assertEquals(countries, pickerList().getAdapter().getCount());
        // Tapping the last row checks that the picker still selects and closes after the round
        // trip.
        tapRow(pickerList(), countries - 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profile_openedByClientIdFromAnOrderIsFilledFromTheServer() {
        vps();
        // View Order from the VPS menu opens the order, whose client name can be tapped to reach
        // the profile.
        shadowOf(activity).clickMenuItem(R.id.mnuViewOrder);
        View order = waitForScreen(OrderViewFragment.class).getView();
        waitForText(order, "John Smith");
        // This profile is opened from the order rather than from the list row, so the notes and
        // address text must come from the server's reply.
        order.findViewById(R.id.lblClientName).performClick();
        View profile = waitForScreen(ClientProfileFragment.class).getView();
        waitForText(profile, "Prefers contact by email.");
        // The address lines are joined with new lines: street, second line, then city and state,
        // then postcode.
        assertTrue(texts(profile).contains("10 High Street\nSuite 5\nSpringfield, IL\n62701"));
    }

    @Test
    public void models_dateAndDueDateDisplay() throws Exception {
        // A date-only regdate and a nextduedate with a time both become dd/MM/yyyy: 2026-03-05
        // gives 05/03/2026, and the time is dropped from 2099-12-31 10:15:00.
        ProductItem product = new ProductItem(new JSONObject("{\"name\":\"VPS\",\"regdate\":\"2026-03-05\",\"nextduedate\":\"2099-12-31 10:15:00\"}"));
        assertEquals("05/03/2026", product.getRegDateFormatted());
        assertEquals("31/12/2099", product.getNextDueDateFormatted());
        // An empty regdate and a missing nextduedate both give empty text.
        ProductItem undated = new ProductItem(new JSONObject("{\"name\":\"SSL\",\"regdate\":\"\"}"));
        assertEquals("", undated.getRegDateFormatted());
        assertEquals("", undated.getNextDueDateFormatted());
        View[] rows = productRows(product, undated);
        // In product rows a future due date uses dark grey #333333, while an empty due date shows
        // red.
        assertEquals(Color.parseColor("#333333"), dueLabel(rows[0]).getCurrentTextColor());
        assertEquals(Color.RED, dueLabel(rows[1]).getCurrentTextColor()); // no due date shows red
        assertEquals("Next Due: 31/12/2099", dueLabel(rows[0]).getText().toString());

        // For a domain, the expiry 0000-00-00 shows as empty, and a due date in 2001 is already
        // past, so that row's due label is red.
        DomainItem pending = domain("2026-03-05", "0000-00-00", "2001-01-31");
        assertEquals("05/03/2026", pending.getRegDateFormatted());
        assertEquals("", pending.getExpiryDateFormatted());
        assertEquals("31/01/2001", pending.getNextDueDateFormatted());
        DomainItem active = domain("2026-03-05", "2099-03-05", "2099-03-05");
        assertEquals("05/03/2099", active.getExpiryDateFormatted());
        DomainAdapter adapter = new DomainAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(pending, active));
        assertEquals(Color.RED, dueLabel(adapter.getView(0, null, null)).getCurrentTextColor()); // overdue
        assertEquals(Color.parseColor("#333333"), dueLabel(adapter.getView(1, null, null)).getCurrentTextColor());
    }

    @Test
    public void models_clientParsingAndFallbackTexts() throws Exception {
        ClientItem client = new ClientItem("7");
        // State holds the string null, which getState returns as empty text.
        client.loadJSONObject(new JSONObject("{\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"city\":\"Leeds\",\"state\":\"null\","
                + "\"postcode\":\"LS1\",\"currency\":\"2\",\"currency_code\":\"EUR\",\"countryname\":\"United Kingdom\"}"));
        assertEquals("Ann Lee", client.getFullName());
        assertEquals("", client.getState());
        // The address joins only non-empty parts with new lines: Leeds and LS1 give Leeds\nLS1,
        // and clearing both gives empty text.
        assertEquals("Leeds\nLS1", client.getAddressFormatted());
        // getCurrency returns the currency_code EUR, not the currency id 2.
        assertEquals("EUR", client.getCurrency());
        client.setCity("");
        client.setPostCode("");
        assertEquals("", client.getAddressFormatted());

        // An empty username falls back to a dash, a missing password also shows a dash, and an
        // empty domain reads Domain: none.
        ProductItem bare = new ProductItem(new JSONObject("{\"name\":\"SSL\",\"username\":\"\",\"domain\":\"\"}"));
        assertEquals("-", bare.getUsernameFormatted());
        assertEquals("-", bare.getPasswordFormatted());
        assertEquals("Domain: none", bare.getDomainFormatted());
        DomainItem domain = domain("2026-03-05", "0000-00-00", "2026-03-05");
        // A second loadJSONObject adds the nameservers to the existing domain, and an empty ns2
        // reads (blank).
        domain.loadJSONObject(new JSONObject("{\"ns1\":\"ns1.example.net\",\"ns2\":\"\"}"));
        assertEquals("ns1.example.net", domain.getNS1());
        assertEquals("(blank)", domain.getNS2());
        // domain() sets dnsmanagement to on, which does not count as enabled; idprotection is 1,
        // which does.
        assertFalse(domain.hasDNSManagement()); // only "1" counts
        assertTrue(domain.hasIDProtection());
    }

    @Test
    public void models_domainWithoutDatesShowsThemBlank() throws Exception {
        // empty dates, and a row whose keys stop before the dates: the list row and the domain view show blanks
        DomainItem empty = domain("", "", "");
        // This JSON has only id, orderid and userid, with no date keys at all.
        DomainItem cut = new DomainItem(new JSONObject("{\"id\":\"9\",\"orderid\":\"0\",\"userid\":\"1\"}"));
        DomainAdapter adapter = new DomainAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(empty, cut));
        for (int i = 0; i < 2; i++) {
            // Both rows show Date: with nothing after it, and all three formatted dates are empty,
            // so the joined string is just the two separators.
            assertEquals("Date: ", ((TextView) adapter.getView(i, null, null).findViewById(R.id.lblDate)).getText().toString());
            DomainItem d = (DomainItem) adapter.getItem(i);
            assertEquals("||", d.getRegDateFormatted() + "|" + d.getNextDueDateFormatted() + "|" + d.getExpiryDateFormatted());
        }
    }

    /**
     * Builds a DomainItem with every key the tests read, varying only the three dates;
     * dnsmanagement on and idprotection 1 stay fixed.
     */
    private static DomainItem domain(String reg, String expiry, String due) throws Exception {
        return new DomainItem(new JSONObject("{\"id\":\"9\",\"orderid\":\"0\",\"userid\":\"1\",\"regdate\":\"" + reg + "\","
                + "\"domainname\":\"example.org\",\"regtype\":\"Register\",\"registrar\":\"r\",\"regperiod\":\"1\",\"firstpaymentamount\":\"1\","
                + "\"recurringamount\":\"1\",\"paymentmethod\":\"x\",\"paymentmethodname\":\"X\",\"expirydate\":\"" + expiry + "\","
                + "\"nextduedate\":\"" + due + "\",\"status\":\"Active\",\"subscriptionid\":\"\",\"dnsmanagement\":\"on\","
                + "\"emailforwarding\":\"0\",\"idprotection\":\"1\",\"donotrenew\":\"0\",\"notes\":\"\"}"));
    }

    /**
     * Each row is built by ProductAdapter.getView with no recycled view and no parent, so every
     * row is inflated fresh.
     */
    private static View[] productRows(ProductItem... items) {
        ProductAdapter adapter = new ProductAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(items));
        View[] rows = new View[items.length];
        for (int i = 0; i < items.length; i++) rows[i] = adapter.getView(i, null, null);
        return rows;
    }

    private static TextView dueLabel(View row) {
        return (TextView) row.findViewById(R.id.lblDueDate);
    }
}
