package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import org.junit.Test;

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
}
