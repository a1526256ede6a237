package com.gallarex.awhmcs2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;

import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.clients.ClientListFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.EditClientFragment;
import com.gallarex.awhmcs2.ui.content.clients.ProductViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ProductsListFragment;
import com.gallarex.awhmcs2.ui.content.clients.SendEmailFragment;

import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.ApiServer;

/** What the Clients tests share: the Clients tab behind the licence gate and the ways through its screens. */
abstract class ClientsScreens extends AppTest {

    MainActivity activity;
    TabPager pager;

    /** The Clients tab put in place as onTabReselect does, its first page loaded. */
    ListView clients() {
        return clients(ApiServer.ADMIN_USERNAME, ApiServer.ADMIN_PASSWORD);
    }

    ListView clients(String username, String password) {
        activity = startMain(username, password);
        pager = openTab(activity, 3, null);
        waitFor(() -> top(pager) instanceof ClientListFragment && rows(list()).contains("John Smith"));
        return list();
    }

    ListView list() {
        return (ListView) top(pager).getView().findViewById(android.R.id.list);
    }

    <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(top(pager)) && top(pager).getView() != null);
        return type.cast(top(pager));
    }

    /** John Smith's profile, reached from the list. */
    View profile() {
        return profile(clients(), "John Smith");
    }

    /** A client's profile, tapped in the list and filled from the server. */
    View profile(ListView list, String name) {
        tapRow(list, name);
        View v = waitForScreen(ClientProfileFragment.class).getView();
        waitFor(() -> ((TextView) v.findViewById(R.id.txtStatus)).length() > 0);
        return v;
    }

    /** Taps a field that opens a picker, as a user does, and picks the row showing the text. */
    void pick(View field, String text) {
        field.requestFocus();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && rows(pickerList()).contains(text));
        tapRow(pickerList(), text);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static ListView pickerList() {
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    void waitForLoaded(View screen) {
        waitFor(() -> screen.findViewById(R.id.loadingIndicator).getVisibility() != View.VISIBLE);
        idle();
    }

    /** Edit from the shown profile's menu, its fields filled. */
    View editClient() {
        shadowOf(activity).clickMenuItem(R.id.mnuEdit);
        View v = waitForScreen(EditClientFragment.class).getView();
        waitForLoaded(v);
        return v;
    }

    /** Taps one of the profile's buttons and waits for the screen it opens. */
    <T extends Fragment> View open(View profile, int button, Class<T> screen) {
        profile.findViewById(button).performClick();
        View v = waitForScreen(screen).getView();
        waitForLoaded(v);
        return v;
    }

    /** Back to the profile, then the screen behind another of its buttons. */
    <T extends Fragment> View reopen(int button, Class<T> screen) {
        pager.goBack(null, false);
        return open(waitForScreen(ClientProfileFragment.class).getView(), button, screen);
    }

    /** John Smith's VPS (service 2, suspended), from his product list. */
    View vps() {
        return vps(profile());
    }

    View vps(View profile) {
        open(profile, R.id.btnViewProducts, ProductsListFragment.class);
        waitFor(() -> rows(list()).contains("VPS Small"));
        tapRow(list(), "VPS Small");
        View v = waitForScreen(ProductViewFragment.class).getView();
        waitForText(v, "Virtual Servers");
        return v;
    }

    /** Opens a template list's "New Message", types the email and sends it. */
    void sendNewMessage(String subject, String message) {
        waitFor(() -> rows(list()).contains("New Message"));
        tapRow(list(), "New Message");
        View form = waitForScreen(SendEmailFragment.class).getView();
        type(form, R.id.txtSubject, subject);
        type(form, R.id.txtMessage, message);
        shadowOf(activity).clickMenuItem(R.id.mnuSend);
        waitFor(() -> subject.equals(lastMail("subject")));
    }

    /** Taps a template of the list shown and confirms "Send this email?". */
    void sendTemplate(String name) {
        waitFor(() -> rows(list()).contains(name));
        tapRow(list(), name);
        assertTrue(dialogText().contains("Send this email?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> name.equals(lastMail("messagename")));
    }

    /** A field of the e-mail the stand-in sent last, or null before any. */
    static String lastMail(String field) {
        Map<String, String> mail = api.store().last("outbox");
        return mail == null ? null : mail.get(field);
    }

    /** yyyy-MM-dd as the app shows it: dd/MM/yyyy. */
    static String shown(String day) {
        return day.substring(8, 10) + "/" + day.substring(5, 7) + "/" + day.substring(0, 4);
    }

    String pageCounter() {
        return texts(((ViewGroup) top(pager).getView().findViewById(R.id.toolbar)).getChildAt(1));
    }
}
