/*
 * Shows one client's contacts as a paged list and opens a contact's profile when a row is tapped.
 * onCreate builds the list and its adapter and reads the client from the arguments. refreshList
 * requests one page for that client, and the success listener replaces the list contents, copies
 * the server's paging totals and broadcasts that the page list changed.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.ContactAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.ContactItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends BasePagingFrament implements BaseFragment.BaseFragmentListenerSetter {
    private static final String TAG = "ContactsFragment";
    /**
     * Set only from the "client" argument and stays null when that key is absent; refreshList
     * reads its ID, so the argument is required before any refresh.
     */
    private ClientItem _client = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter wraps this same list object, so the response listener's clear and addAll
        // change what the list view shows.
        _listData = new ArrayList<>();
        _listAdapter = new ContactAdapter(getActivity(), _listData);

        Bundle b = getArguments();
        if(b != null) {
            if(b.containsKey("client")) {
                _client = b.getParcelable("client");
            }
        }

        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ColorDrawable c = new ColorDrawable(getResources().getColor(R.color.light_grey));
        this.getListView().setDivider(c);
        this.getListView().setDividerHeight(2);
    }

    private void doSearch(String keywords) {
        // Resets the paging offset to 0 so the reload fetches the first page.
        _start = 0L;
        refreshList();
    }

    @Override
    protected void refreshList() {
        showLoading(true);

        // When the fragment is detached no request is sent, though the loading indicator has
        // already been turned on.
        if (getActivity() != null && isAdded()) {
            // Arguments are client ID, offset and page size, in that order.
            net.getContactList(createContactListSuccessListener(), createErrorListener(), _client.getIDValue(), _start, numPerPage);        // create live volley
        }
    }

    private Response.Listener<JSONObject> createContactListSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    showLoading(false);
                    // The list is emptied before the result is checked, so a non-success result or
                    // a JSONException leaves it empty.
                    _listData.clear();        // clear out old data

                    if (response.has("result")) {
                        try {
                            String rslt = response.getString("result");
                            if (rslt.compareTo("success") == 0) {
                                // Paging state comes from the server reply and overwrites the
                                // offset that was requested.
                                _total = response.getLong("totalresults");
                                _start = response.getLong("startnumber");

                                if (_total > 0) {
                                    JSONObject aContacts = response.getJSONObject("contacts");
                                    // Contacts arrive nested as contacts.contact, an array that
                                    // ContactItem turns into list items.
                                    JSONArray aContactItems = aContacts.getJSONArray("contact");
                                    _listData.addAll(ContactItem.factoryCreateList(aContactItems));
                                } else {
                                    setErrorMessage("No Contacts Found!");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isAdded()) {
                        // Sent after every non-null response while attached, whether or not the
                        // result was success.
                        Intent notificationIntent = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
                        getActivity().sendBroadcast(notificationIntent);
                    }
                }
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the list data directly; the chosen item is passed to
        // ContactProfileFragment as the "contact" argument and pushed with tag "contact_view".
        ContactItem ci = (ContactItem) _listData.get(position);
        if (ci != null) {
            Fragment pv = new ContactProfileFragment();
            Bundle b = new Bundle();
            b.putParcelable("contact", ci);
            pv.setArguments(b);

            if (_listener != null && pv != null) {
                _listener.pushFragment(pv, "contact_view", true, false);
            }
        }
    }
}
