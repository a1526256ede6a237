/*
 * Lists one client's domains a page at a time and opens a domain's detail screen when a row is
 * tapped. The client comes from the "client" argument in onCreate, and refreshList sends its ID
 * with the current offset and page size. The success listener rebuilds the list from the reply,
 * copies the server's paging totals and broadcasts that the page list changed. Unlike the contact
 * list, it sets no message when a client has no domains.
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
import com.gallarex.awhmcs2.adapters.DomainAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.DomainItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListFragment extends BasePagingFrament implements BaseFragment.BaseFragmentListenerSetter {
    private static final String TAG = "DomainListFragment";
    private ClientItem _client = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // getParcelable gives null when the key is missing, and refreshList reads the client's
            // ID, so a "client" argument is required.
            _client = bundle.getParcelable("client");
        }

        _listData = new ArrayList<>();
        // The adapter holds this same list object, which the response listener clears and refills
        // in place.
        _listAdapter = new DomainAdapter(getActivity(), _listData);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ColorDrawable c = new ColorDrawable(getResources().getColor(R.color.light_grey));
        this.getListView().setDivider(c);
        this.getListView().setDividerHeight(2);
        this.getActivity().setTitle("Domain List");
    }

    private void doSearch(String keywords) {
        // Resets the paging offset to 0 so the reload starts at the first page.
        _start = 0L;
        refreshList();
    }

    @Override
    protected void refreshList() {
        showLoading(true);
        if (isAdded()) {
            // Argument order here is offset, page size, then client ID, unlike the contact
            // request, which puts the ID first.
            net.refreshClientDomainList(createDomainListSuccessListener(), createErrorListener(), _start, numPerPage, _client.getIDValue());
        }
    }

    private Response.Listener<JSONObject> createDomainListSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    showLoading(false);
                    // Emptied before the result is checked, so a non-success result or malformed
                    // JSON leaves the list empty.
                    _listData.clear();
                    if (response.has("result")) {
                        try {
                            String rslt = response.getString("result");
                            if (rslt.compareTo("success") == 0) {
                                _total = response.getLong("totalresults");
                                // The server's total and start number replace the local paging
                                // state.
                                _start = response.getLong("startnumber");
                                // With a total of zero the list simply stays empty; no error
                                // message is set.
                                if (_total > 0) {
                                    JSONObject aDomains = response.getJSONObject("domains");
                                    // Domains arrive nested as domains.domain, an array that
                                    // DomainItem converts to list items.
                                    JSONArray aDomainItems = aDomains.getJSONArray("domain");
                                    _listData.addAll(DomainItem.factoryCreateList(aDomainItems));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isAdded()) {
                        // Broadcast after every non-null response while attached, whatever the
                        // result.
                        Intent notificationIntent = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
                        getActivity().sendBroadcast(notificationIntent);
                    }
                }
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped item is passed to DomainViewFragment as the "domain" argument and pushed with
        // tag "domain_view".
        DomainItem di = (DomainItem) _listData.get(position);
        if (di != null) {
            Fragment pv = new DomainViewFragment();
            Bundle b = new Bundle();
            b.putParcelable("domain", di);
            pv.setArguments(b);
            if (_listener != null && pv != null) {
                _listener.pushFragment(pv, "domain_view", true, false);
            }
        }
    }
}
