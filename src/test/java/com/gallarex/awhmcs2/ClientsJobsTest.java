/*
 * Walks the Clients tab against the server data that api.store() exposes. It covers the client
 * list's paging and search, the profile, editing a client, contacts, products and module commands,
 * domains, email by template or by hand, and the screens opened by the profile's buttons.
 * Navigation and reading helpers such as clients(), profile(), vps(), open, reopen, pick, type,
 * rows and texts come from ClientsScreens. Many expectations are read from the store rather than
 * written out, so they follow the seed rows. d9 sets the service it changes back to its seeded
 * status.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallarex.awhmcs2.ui.content.CreateTicketFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddOrderFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddTransactionFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceEditFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoicesFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.ContactProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.ContactsFragment;
import com.gallarex.awhmcs2.ui.content.clients.DomainListFragment;
import com.gallarex.awhmcs2.ui.content.clients.DomainViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.EditClientFragment;
import com.gallarex.awhmcs2.ui.content.clients.EmailTemplateFragment;
import com.gallarex.awhmcs2.ui.content.clients.ProductViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ProductsListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs D1-D16: the Clients tab (behind the licence gate) and the screens it opens. */
public class ClientsJobsTest extends ClientsScreens {

    @Test
    public void d1_clientListIsPagedBy25() {
        // Thirty clients split into a first page of 25 and a second of 5, counted "26 to 30 (Total
        // 30)"; on the last page the forward control, toolbar child 2, is hidden.
        ListView list = clients();
        assertEquals(25, list.getAdapter().getCount());
        assertTrue(rows(list).contains("john.smith@example.com"));
        waitFor(() -> pageCounter().contains("1 to 25 (Total 30)"));
        View down = ((ViewGroup) top(pager).getView().findViewById(R.id.toolbar)).getChildAt(2);
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        waitFor(() -> pageCounter().contains("26 to 30 (Total 30)"));
        assertEquals(5, list().getAdapter().getCount());
        assertTrue(rows(list()).contains("Emma Walker"));
        assertEquals(View.GONE, down.getVisibility());
    }

    @Test
    public void d2_searchFindsMatchingClients() {
        clients();
        EditText search = (EditText) top(pager).getView().findViewById(R.id.searchBox);
        // The lower-case term "roberts" matches three clients surnamed Roberts, so the counter
        // shows a single page of three.
        search.setText("roberts");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list().getAdapter().getCount() == 3);
        String shown = rows(list());
        assertTrue(shown, shown.contains("Robert Roberts") && shown.contains("James Roberts") && shown.contains("Susan Roberts"));
        waitFor(() -> pageCounter().contains("1 to 3 (Total 3)"));
    }

    @Test
    public void d3_profileShowsDetailsAddressCountryPhoneNotes() {
        String shown = texts(profile());
        // The address is one text with its lines joined by newlines: first line, second line,
        // "city, state", then postcode.
        for (String s : new String[]{"John Smith", "Smith Web Design", "john.smith@example.com", "10 High Street\nSuite 5\nSpringfield, IL\n62701",
                "United States", "+1.5550000100", "Active", "Prefers contact by email."}) {
            assertTrue(s, shown.contains(s));
        }
    }

    @Test
    public void d4_editClientWithCountryAndCurrencyReachesServerAndProfile() {
        profile(clients(), "Emma Evans"); // client 20
        View edit = editClient();
        // The form opens filled from the stored row, and the city checks that.
        assertEquals(api.store().get("clients", "20").get("city"), ((EditText) edit.findViewById(R.id.txtCity)).getText().toString());
        pick(edit.findViewById(R.id.txtCountry), "United Kingdom");
        pick(edit.findViewById(R.id.txtCurrency), "GBP");
        // The field shows the picked name; what the server stores for it is checked below.
        assertEquals("United Kingdom", ((EditText) edit.findViewById(R.id.txtCountry)).getText().toString());
        type(edit, R.id.txtAddress1, "1 Parliament Street");
        type(edit, R.id.txtCity, "London");
        type(edit, R.id.txtState, "Greater London");
        type(edit, R.id.txtPostCode, "SW1A 2AA");
        type(edit, R.id.txtPhone, "2071234567");
        type(edit, R.id.txtClientNotes2, "Moved to London.");
        shadowOf(activity).clickMenuItem(R.id.mnuUpdate);

        // Saving returns to the profile, and the waits below expect the profile to show the new
        // values.
        View shown = waitForScreen(ClientProfileFragment.class).getView();
        assertEquals("Client updated!", ShadowToast.getTextOfLatestToast());
        waitForText(shown, "Moved to London.");
        // The profile is refilled from the server after saving.
        for (String s : new String[]{"Emma Evans", "1 Parliament Street\nLondon, Greater London\nSW1A 2AA", "United Kingdom", "2071234567"}) {
            waitForText(shown, s);
        }
        Map<String, String> stored = api.store().get("clients", "20");
        // The country picked by name is stored as its two-letter code, and the currency picked by
        // name is stored as its id.
        assertEquals("GB", stored.get("country"));
        assertEquals("3", stored.get("currency")); // GBP
        assertEquals("London", stored.get("city"));
        shadowOf(activity).clickMenuItem(R.id.mnuEdit);
        View again = waitForScreen(EditClientFragment.class).getView();
        // Opening the editor again maps the stored currency id back to its name, so the field
        // reads GBP.
        waitFor(() -> "GBP".contentEquals(((EditText) again.findViewById(R.id.txtCurrency)).getText()));
    }

    /** Text typed before a country or currency is picked stays in the form, and Update saves it. */
    @Test
    public void d4_typedTextSurvivesPickingCountryAndCurrency() {
        profile(clients(), "John Evans"); // client 21
        View edit = editClient();
        // Both fields are typed before either picker opens, so picking must not reset what was
        // typed.
        type(edit, R.id.txtCity, "Bristol");
        type(edit, R.id.txtClientNotes2, "Typed before picking.");
        pick(edit.findViewById(R.id.txtCountry), "United Kingdom");
        pick(edit.findViewById(R.id.txtCurrency), "GBP");
        assertEquals("Bristol", ((EditText) edit.findViewById(R.id.txtCity)).getText().toString());
        assertEquals("GBP", ((EditText) edit.findViewById(R.id.txtCurrency)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.mnuUpdate);
        // Update is asynchronous, so the test waits for the stored country to change before
        // reading the other fields.
        waitFor(() -> "GB".equals(api.store().get("clients", "21").get("country")));
        Map<String, String> stored = api.store().get("clients", "21");
        assertEquals("Bristol", stored.get("city"));
        assertEquals("Typed before picking.", stored.get("notes"));
        assertEquals("3", stored.get("currency")); // GBP
    }

    @Test
    public void d5_d6_contactsListOpensAContactsDetails() {
        open(profile(), R.id.btnViewContacts, ContactsFragment.class);
        waitFor(() -> list().getAdapter().getCount() == 2);
        String shown = rows(list());
        // The list holds exactly two contacts, and Paul Smith is not among them.
        assertTrue(shown, shown.contains("Anna Smith") && shown.contains("Tom Baker") && !shown.contains("Paul Smith"));
        tapRow(list(), "Anna Smith");
        String contact = texts(waitForScreen(ContactProfileFragment.class).getView());
        for (String s : new String[]{"Anna Smith", "Smith Web Design", "anna.smith@example.com", "5550000101",
                "10 High Street\nSuite 5\nSpringfield, IL\n62701", "US"}) {
            assertTrue(s + " in\n" + contact, contact.contains(s));
        }
    }

    @Test
    public void d7_d8_productsListOpensAProductsDetails() {
        open(profile(), R.id.btnViewProducts, ProductsListFragment.class);
        waitFor(() -> list().getAdapter().getCount() == 2);
        String rows = rows(list());
        assertTrue(rows, rows.contains("Starter Hosting") && rows.contains("Domain: vps.smithwebdesign.com")
                && rows.contains("Order ID: 2"));
        // Service 2 is the VPS. Its status and dates are read from the store, and the dates go
        // through shown() before they are compared.
        Map<String, String> svc = api.store().get("services", "2");
        String shown = texts(vps());
        for (String s : new String[]{"VPS Small", svc.get("status"), "Monthly", "Bank Transfer", "19.99", "vpssmith",
                shown(svc.get("regdate")), shown(svc.get("nextduedate"))}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
    }

    @Test
    public void d9_moduleCommandChangesTheStatusShown() {
        View product = vps();
        TextView status = (TextView) product.findViewById(R.id.txtStatus);
        // The command's result must appear both in the status field and in the stored row.
        shadowOf(activity).clickMenuItem(R.id.mnuUnSuspend);
        waitFor(() -> "Active".contentEquals(status.getText()));
        assertEquals("Active", api.store().get("services", "2").get("status"));
        shadowOf(activity).clickMenuItem(R.id.mnuSuspend); // back as seeded
        waitFor(() -> "Suspended".contentEquals(status.getText()));
    }

    @Test
    public void d10_productOpensItsOrder() {
        vps();
        // The product's menu opens the order it belongs to, whose view must show the product, the
        // client and the domain.
        shadowOf(activity).clickMenuItem(R.id.mnuViewOrder);
        View order = waitForScreen(OrderViewFragment.class).getView();
        waitForText(order, "VPS Small");
        String shown = texts(order);
        assertTrue(shown, shown.contains("John Smith") && shown.contains("vps.smithwebdesign.com"));
    }

    @Test
    public void d11_d12_domainsListOpensADomainWithItsNameservers() {
        open(profile(), R.id.btnViewDomains, DomainListFragment.class);
        waitFor(() -> list().getAdapter().getCount() == 2);
        String rows = rows(list());
        assertTrue(rows, rows.contains("smithwebdesign.com") && rows.contains("johnsmith.org"));
        tapRow(list(), "johnsmith.org");
        View domain = waitForScreen(DomainViewFragment.class).getView();
        // The third nameserver appearing is the sign that the domain's details have loaded.
        waitForText(domain, "ns3.example-host.net");
        String shown = texts(domain);
        Map<String, String> d = api.store().get("domains", "2");
        // The domain shows as a transfer, with two nameservers, a "(blank)" entry, the registrar
        // and the stored dates in their shown form.
        for (String s : new String[]{"Transfer", "ns1.example-host.net", "ns2.example-host.net", "(blank)", "demoregistrar",
                shown(d.get("regdate")), shown(d.get("expirydate"))}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
    }

    @Test
    public void d13_emailAClientFromATemplate() {
        open(profile(), R.id.btnSendEmail, EmailTemplateFragment.class);
        sendTemplate("Client Signup Email");
        // The template mail goes to client 1 at the client's address, and afterwards the app
        // returns to the profile.
        assertEquals("1", lastMail("relid"));
        assertEquals("john.smith@example.com", lastMail("to"));
        waitForScreen(ClientProfileFragment.class);
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d14_customEmailToAClient() {
        open(profile(), R.id.btnSendEmail, EmailTemplateFragment.class);
        sendNewMessage("Your new account", "Welcome aboard.");
        // A hand-written message to a client is sent with type "general", still for client 1.
        assertEquals("general", lastMail("type"));
        assertEquals("1", lastMail("relid"));
        assertEquals("Welcome aboard.", lastMail("message"));
        // Unlike a template, a custom message leaves the app on the template screen.
        waitForScreen(EmailTemplateFragment.class);
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
    }

    /** Also: a product's "New Message" goes out for the product. */
    @Test
    public void d15_productTemplateAndCustomEmail() {
        vps();
        shadowOf(activity).clickMenuItem(R.id.mnuSendEmail);
        waitForScreen(EmailTemplateFragment.class);
        sendTemplate("Service Unsuspension Notification");
        // A product's template mail carries service id 2 as relid, and the app then returns to the
        // product.
        assertEquals("2", lastMail("relid"));
        waitForScreen(ProductViewFragment.class);
        shadowOf(activity).clickMenuItem(R.id.mnuSendEmail);
        waitForScreen(EmailTemplateFragment.class);
        sendNewMessage("Server maintenance", "Your VPS restarts tonight.");
        // The product's own message uses type "product" and still goes to the owning client's
        // address.
        assertEquals("product", lastMail("type"));
        assertEquals("2", lastMail("relid"));
        assertEquals("john.smith@example.com", lastMail("to"));
    }

    @Test
    public void d16_profileButtonsOpenTheirScreensWithThisClient() {
        open(profile(), R.id.btnViewInvoices, InvoicesFragment.class);
        // Counts client 1's unpaid invoices in the store, the number the filtered list must reach.
        long unpaid = api.store().rows("invoices").stream().filter(r -> r.get("userid").equals("1") && r.get("status").equals("Unpaid")).count();
        waitFor(() -> list().getAdapter().getCount() == unpaid);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // rows naming the client; for example "X a X" split on "X" gives three pieces, two
        // matches.
        assertEquals(unpaid, rows(list()).split("John Smith Smith Web Design", -1).length - 1);
        // Each button is reached through reopen, and the new screen must show John Smith already
        // filled in as the client.
        assertTrue(texts(reopen(R.id.btnCreateInvoice, InvoiceEditFragment.class)).contains("Client\nJohn Smith"));
        assertTrue(texts(reopen(R.id.btnAddOrder, AddOrderFragment.class)).contains("Client\nJohn Smith"));
        assertTrue(texts(reopen(R.id.btnCreateTicket, CreateTicketFragment.class)).contains("John Smith\nEmail\njohn.smith@example.com"));
        View tx = reopen(R.id.btnAddTransaction, AddTransactionFragment.class);
        type(tx, R.id.txtDescription, "Account credit");
        type(tx, R.id.txtAmountIn, "15.00");
        pick(tx.findViewById(R.id.txtPaymentMethod), "Bank Transfer");
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        // The last stored transaction is matched by its description and then checked for userid 1,
        // the client the screen was opened for.
        waitFor(() -> "Account credit".equals(api.store().last("transactions").get("description")));
        assertEquals("1", api.store().last("transactions").get("userid"));
    }
}
