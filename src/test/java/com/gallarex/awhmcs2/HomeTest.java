package com.gallarex.awhmcs2;

import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import org.robolectric.shadows.ShadowDialog;

/** What HomeJobsTest and HomeRulesTest share: finding the Home tab's screens, rows and buttons. */
public abstract class HomeTest extends AppTest {

    static TabPager home(MainActivity activity) {
        return (TabPager) activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The list on top of the Home tab, once it shows the text. */
    ListView screen(MainActivity activity, String text) {
        waitFor(() -> top(home(activity)) instanceof ListFragment && top(home(activity)).getView() != null
                && rows(((ListFragment) top(home(activity))).getListView()).contains(text));
        return ((ListFragment) top(home(activity))).getListView();
    }

    /** The view under root whose own text is exactly this. */
    static TextView view(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A grid button of the Home list, from the row that holds it. */
    static View button(ListView list, String title) {
        return view(list.getAdapter().getView(rowWith(list, title), null, list), title);
    }

    /** A client's name as the stand-in holds it now. */
    static String name(String clientId) {
        return api.store().get("clients", clientId).get("firstname") + " " + api.store().get("clients", clientId).get("lastname");
    }

    RemotePickerDialog picker(MainActivity activity) {
        return (RemotePickerDialog) top(home(activity)).getChildFragmentManager().findFragmentByTag("client_picker");
    }

    ListView pickerList(MainActivity activity, String text) {
        waitFor(() -> picker(activity) != null && picker(activity).getDialog() != null
                && rows((ListView) picker(activity).getDialog().findViewById(R.id.listView)).contains(text));
        return (ListView) picker(activity).getDialog().findViewById(R.id.listView);
    }

    void back(MainActivity activity) {
        home(activity).goBack(null, false);
        idle();
    }

    /** Taps an entry of the list dialog shown last. */
    void choose(int position) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, position, position);
        idle();
    }
}
