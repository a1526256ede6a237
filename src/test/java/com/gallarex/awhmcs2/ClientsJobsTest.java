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

import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.clients.ClientListFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.content.clients.EditClientFragment;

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
}
