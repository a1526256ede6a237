package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.CreateTicketFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddOrderFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddTransactionFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceEditFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoicesFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientListFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.ContactProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.ContactsFragment;
import com.gallarex.awhmcs2.ui.content.clients.DomainListFragment;
import com.gallarex.awhmcs2.ui.content.clients.DomainViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.EditClientFragment;
import com.gallarex.awhmcs2.ui.content.clients.EmailTemplateFragment;
import com.gallarex.awhmcs2.ui.content.clients.ProductViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ProductsListFragment;
import com.gallarex.awhmcs2.ui.content.clients.SendEmailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs D1-D16: the Clients tab (behind the licence gate) and the screens it opens. */
public class ClientsJobsTest extends AppTest {

    private MainActivity activity;
    private TabPager pager;

    /** The Clients tab put in place as onTabReselect does, its first page loaded. */
    private ListView clients() {
        activity = startMain();
        pager = openTab(activity, 3, null);
        waitFor(() -> top(pager) instanceof ClientListFragment && rows(list()).contains("John Smith"));
        return list();
    }

    private ListView list() {
        return (ListView) top(pager).getView().findViewById(android.R.id.list);
    }

    /** Every row of a list as its adapter draws it, one text per line. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    private void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    private <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(top(pager)) && top(pager).getView() != null);
        return type.cast(top(pager));
    }

    /** John Smith's profile, reached from the list. */
    private View profile() {
        tapRow(clients(), "John Smith");
        View v = waitForScreen(ClientProfileFragment.class).getView();
        waitForText(v, "Prefers contact by email.");
        return v;
    }

    /** Taps a field that opens a picker, as a user does, and picks the row showing the text. */
    private void pick(View field, String text) {
        field.requestFocus();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && rows(pickerList()).contains(text));
        tapRow(pickerList(), text);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static ListView pickerList() {
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void waitForLoaded(View screen) {
        waitFor(() -> screen.findViewById(R.id.loadingIndicator).getVisibility() != View.VISIBLE);
        idle();
    }

    /** Taps one of the profile's buttons and waits for the screen it opens. */
    private <T extends Fragment> View open(View profile, int button, Class<T> screen) {
        profile.findViewById(button).performClick();
        View v = waitForScreen(screen).getView();
        waitForLoaded(v);
        return v;
    }

    /** Back to the profile, then the screen behind another of its buttons. */
    private <T extends Fragment> View reopen(int button, Class<T> screen) {
        pager.goBack(null, false);
        return open(waitForScreen(ClientProfileFragment.class).getView(), button, screen);
    }

    /** John Smith's VPS (service 2, suspended), from his product list. */
    private View vps() {
        View list = open(profile(), R.id.btnViewProducts, ProductsListFragment.class);
        waitFor(() -> rows(list()).contains("VPS Small"));
        tapRow(list(), "VPS Small");
        View v = waitForScreen(ProductViewFragment.class).getView();
        waitForText(v, "Virtual Servers");
        return v;
    }

    /** Opens a template list's "New Message", types the email and sends it. */
    private void sendNewMessage(String subject, String message) {
        waitFor(() -> rows(list()).contains("New Message"));
        tapRow(list(), "New Message");
        View form = waitForScreen(SendEmailFragment.class).getView();
        type(form, R.id.txtSubject, subject);
        type(form, R.id.txtMessage, message);
        shadowOf(activity).clickMenuItem(R.id.mnuSend);
        waitFor(() -> subject.equals(api.store().last("outbox").get("subject")));
    }

    /** Taps a template of the list shown and confirms "Send this email?". */
    private void sendTemplate(String name) {
        waitFor(() -> rows(list()).contains(name));
        tapRow(list(), name);
        assertTrue(dialogText().contains("Send this email?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> name.equals(api.store().last("outbox").get("messagename")));
    }

    /** yyyy-MM-dd as the app shows it: dd/MM/yyyy. */
    static String shown(String day) {
        return day.substring(8, 10) + "/" + day.substring(5, 7) + "/" + day.substring(0, 4);
    }

    private String pageCounter() {
        return texts(((ViewGroup) top(pager).getView().findViewById(R.id.toolbar)).getChildAt(1));
    }

    @Test
    public void d1_clientListIsPagedBy25() {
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
        System.out.println("Profile shows:\n" + shown);
        for (String s : new String[]{"John Smith", "Smith Web Design", "john.smith@example.com", "10 High Street\nSuite 5\nSpringfield, IL\n62701",
                "United States", "+1.5550000100", "Active", "Prefers contact by email."}) {
            assertTrue(s, shown.contains(s));
        }
    }
    @Test
    public void d4_editClientWithCountryAndCurrencyReachesServerAndProfile() {
        profile();
        shadowOf(activity).clickMenuItem(R.id.mnuEdit);
        View edit = waitForScreen(EditClientFragment.class).getView();
        waitForLoaded(edit);
        assertEquals("Springfield", ((EditText) edit.findViewById(R.id.txtCity)).getText().toString());
        pick(edit.findViewById(R.id.txtCountry), "Germany");
        pick(edit.findViewById(R.id.txtCurrency), "EUR");
        assertEquals("Germany", ((EditText) edit.findViewById(R.id.txtCountry)).getText().toString());
        type(edit, R.id.txtFirstName, "Johann");
        type(edit, R.id.txtCity, "Berlin");
        type(edit, R.id.txtState, "Berlin");
        type(edit, R.id.txtPostCode, "10115");
        type(edit, R.id.txtPhone, "4930123456");
        type(edit, R.id.txtClientNotes2, "Moved to Berlin.");
        shadowOf(activity).clickMenuItem(R.id.mnuUpdate);

        View shown = waitForScreen(ClientProfileFragment.class).getView();
        assertEquals("Client updated!", ShadowToast.getTextOfLatestToast());
        waitForText(shown, "Germany");
        String profile = texts(shown);
        for (String s : new String[]{"Johann Smith", "Springfield", "Berlin, Berlin\n10115", "4930123456", "Moved to Berlin."}) {
            assertTrue(s + " in\n" + profile, profile.contains(s) != s.equals("Springfield"));
        }
        Map<String, String> stored = api.store().get("clients", "1");
        assertEquals("DE", stored.get("country"));
        assertEquals("2", stored.get("currency")); // EUR
        assertEquals("Johann", stored.get("firstname"));
        assertEquals("Berlin", stored.get("city"));
    }
    @Test
    public void d5_d6_contactsListOpensAContactsDetails() {
        View contacts = open(profile(), R.id.btnViewContacts, ContactsFragment.class);
        waitFor(() -> list().getAdapter().getCount() == 2);
        String shown = rows(list());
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
        View list = open(profile(), R.id.btnViewProducts, ProductsListFragment.class);
        waitFor(() -> list().getAdapter().getCount() == 2);
        String rows = rows(list());
        assertTrue(rows, rows.contains("Starter Hosting") && rows.contains("Domain: vps.smithwebdesign.com")
                && rows.contains("Status: Suspended") && rows.contains("Order ID: 2"));
        Map<String, String> svc = api.store().get("services", "2");
        String shown = texts(vps());
        for (String s : new String[]{"VPS Small", "Suspended", "Monthly", "Bank Transfer", "19.99", "vpssmith",
                shown(svc.get("regdate")), shown(svc.get("nextduedate"))}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
    }

    @Test
    public void d9_moduleCommandChangesTheStatusShown() {
        View product = vps();
        shadowOf(activity).clickMenuItem(R.id.mnuUnSuspend);
        waitFor(() -> "Active".equals(((TextView) product.findViewById(R.id.txtStatus)).getText().toString()));
        assertEquals("Active", api.store().get("services", "2").get("status"));
        shadowOf(activity).clickMenuItem(R.id.mnuTerminate);
        waitFor(() -> "Terminated".equals(((TextView) product.findViewById(R.id.txtStatus)).getText().toString()));
    }

    @Test
    public void d10_productOpensItsOrder() {
        vps();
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
        waitForText(domain, "ns3.example-host.net");
        String shown = texts(domain);
        Map<String, String> d = api.store().get("domains", "2");
        for (String s : new String[]{"Transfer", "ns1.example-host.net", "ns2.example-host.net", "(blank)", "demoregistrar",
                shown(d.get("regdate")), shown(d.get("expirydate"))}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
    }

    @Test
    public void d13_emailAClientFromATemplate() {
        open(profile(), R.id.btnSendEmail, EmailTemplateFragment.class);
        sendTemplate("Client Signup Email");
        Map<String, String> mail = api.store().last("outbox");
        assertEquals("1", mail.get("relid"));
        assertEquals("john.smith@example.com", mail.get("to"));
        waitForScreen(ClientProfileFragment.class);
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d14_customEmailToAClient() {
        open(profile(), R.id.btnSendEmail, EmailTemplateFragment.class);
        sendNewMessage("Your new account", "Welcome aboard.");
        Map<String, String> mail = api.store().last("outbox");
        assertEquals("general", mail.get("type"));
        assertEquals("1", mail.get("relid"));
        assertEquals("Welcome aboard.", mail.get("message"));
        waitForScreen(EmailTemplateFragment.class);
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d15_productTemplateAndCustomEmail() {
        vps();
        shadowOf(activity).clickMenuItem(R.id.mnuSendEmail);
        waitForScreen(EmailTemplateFragment.class);
        sendTemplate("Service Unsuspension Notification");
        assertEquals("2", api.store().last("outbox").get("relid"));
        waitForScreen(ProductViewFragment.class);
        shadowOf(activity).clickMenuItem(R.id.mnuSendEmail);
        waitForScreen(EmailTemplateFragment.class);
        sendNewMessage("Server maintenance", "Your VPS restarts tonight.");
        Map<String, String> mail = api.store().last("outbox");
        assertEquals("product", mail.get("type"));
        assertEquals("2", mail.get("relid"));
        assertEquals("john.smith@example.com", mail.get("to"));
    }

    @Test
    public void d16_profileButtonsOpenTheirScreensWithThisClient() {
        open(profile(), R.id.btnViewInvoices, InvoicesFragment.class);
        waitFor(() -> rows(list()).contains("Invoice #8"));
        assertTrue(rows(list()).contains("John Smith Smith Web Design"));
        assertTrue(texts(reopen(R.id.btnCreateInvoice, InvoiceEditFragment.class)).contains("Client\nJohn Smith"));
        assertTrue(texts(reopen(R.id.btnAddOrder, AddOrderFragment.class)).contains("Client\nJohn Smith"));
        assertTrue(texts(reopen(R.id.btnCreateTicket, CreateTicketFragment.class)).contains("John Smith\nEmail\njohn.smith@example.com"));
        View tx = reopen(R.id.btnAddTransaction, AddTransactionFragment.class);
        type(tx, R.id.txtDescription, "Account credit");
        type(tx, R.id.txtAmountIn, "15.00");
        pick(tx.findViewById(R.id.txtPaymentMethod), "Bank Transfer");
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        waitFor(() -> "Account credit".equals(api.store().last("transactions").get("description")));
        assertEquals("1", api.store().last("transactions").get("userid"));
    }
}
