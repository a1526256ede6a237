/*
 * Shows one page of invoices filtered by a status picked with radio buttons, and limited to one
 * client when a client is passed in the arguments. onCreate restores the status, defaulting to
 * "Unpaid", and builds the adapter over the base class's _listData. The status filter set up in
 * onCreateView resets the page start and calls refreshList. refreshList requests a page using
 * _start, numPerPage, _status and _clientId; the success listener refills _listData, updates
 * _total and _start from the response, and broadcasts a page-list-changed notification. Tapping a
 * row pushes an invoice detail fragment carrying that invoice.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.InvoiceAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.InvoiceItem;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;
import com.gallarex.awhmcs2.ui.widget.EditBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoicesFragment extends BasePagingFrament {

    private static final String TAG = "InvoicesFragment";

    private ClientItem      _client         = null;
    private String          _clientId       = null;
    /**
     * The status filter reads a radio button's tag as an index into this list, so the order here
     * must match the tags: index 0 is "Unpaid" and index 4 is "Collections".
     */
    private ArrayList<String> _statusList   = new ArrayList<String>() {{
        add("Unpaid");
        add("Paid");
        add("Cancelled");
        add("Refunded");
        add("Collections");
    }};

    /**
     * Status sent with every request; onCreate always sets it, and onSaveInstanceState stores it
     * so a recreated fragment keeps the chosen filter.
     */
    private String          _status         = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState!=null) {
            _status         = savedInstanceState.getString("status");
        } else {
            // A fresh fragment starts on unpaid invoices; only a restored one reuses the saved
            // status.
            _status         = "Unpaid";
        }

        Bundle args         = getArguments();
        // With a client argument, requests are limited to that client's id; without one, _clientId
        // stays null and null is passed to the request.
        if(args!=null && args.containsKey("client")) {
            _client         = args.getParcelable("client");
            _clientId       = _client.getIDValue();
        }
        // The adapter wraps the same list that the success listener clears and refills, so changes
        // show through it.
        _listData           = new ArrayList<>();
        _listAdapter        = new InvoiceAdapter(getActivity(), _listData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("status", _status);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Invoices");

        ColorDrawable dividerColor          = new ColorDrawable(getResources().getColor(R.color.light_grey));
        getListView().setDivider(dividerColor);
        getListView().setDividerHeight(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.invoice_listview_fragment, container, false);

        _toolBar            = (RelativeLayout)v.findViewById(R.id.toolbar);
        _searchBox          = (EditBox)v.findViewById(R.id.searchBox);
        _loadingView        = (LinearLayout)v.findViewById(R.id.loadingIndicator);
        // The loading indicator stays hidden until refreshList calls showLoading(true), and this
        // list shows no search box.
        _loadingView.setVisibility(View.GONE);
        _searchBox.setVisibility(View.GONE);

        RadioGroup statusFilter     = (RadioGroup)v.findViewById(R.id.statusFilter);
        statusFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // the button's tag holds its index into _statusList
                View rb                     = group.findViewById(checkedId);
                // The tag must be a numeric string within _statusList's range, otherwise parsing
                // or lookup throws.
                int index = Integer.parseInt((String)rb.getTag());
                _status                     = _statusList.get(index);
                // Paging restarts at the first record because an offset from the previous status
                // could lie past the end of the new status's results.
                _start                      = 0L;
                refreshList();
            }
        });

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);

        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        return v;
    }

    @Override
    protected void refreshList() {
        showLoading(true);
        // The request covers numPerPage records starting at _start, with the current status and
        // the optional client id.
        net.refreshInvoiceList(invoiceSuccessListener(), createErrorListener(), _start, numPerPage, _status, _clientId);
    }

    private Response.Listener<JSONObject> invoiceSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoading(false);
                if (response != null) {
                    // The list is cleared for every non-null response, before the result is
                    // checked, so a failed or unparseable response leaves it empty.
                    _listData.clear();

                    if (response != null && response.has("result")) {
                        try {
                            String result           = response.getString("result");

                            if(result.compareTo("success")==0) {
                                // The server's totalresults and startnumber replace the paging
                                // state; when totalresults is 0 the invoices key is not read and a
                                // "No Invoices Found!" message is shown instead.
                                _total              = response.getLong("totalresults");
                                _start              = response.getLong("startnumber");

                                if(_total>0) {
                                    JSONArray list  = response.getJSONObject("invoices").getJSONArray("invoice");
                                    _listData.addAll(InvoiceItem.factoryCreateList(list));
                                } else {
                                    setErrorMessage("No Invoices Found!");
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error is only printed, and _total or _start may already have
                            // been updated by then.
                            e.printStackTrace();
                        }
                    }

                    // The notification is skipped if the fragment is no longer attached to an
                    // activity.
                    if(getActivity()!=null) {
                        Intent msg      = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
                        getActivity().sendBroadcast(msg);
                    }
                }
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes the current page in _listData, which is cast to InvoiceItem
        // because the base class holds the list.
        InvoiceItem invoice = (InvoiceItem)_listData.get(position);
        if(invoice!=null) {
            Fragment f      = new InvoiceViewFragment();
            Bundle args     = new Bundle();
            args.putParcelable("invoice", invoice);
            f.setArguments(args);

            if(_listener!=null && f!=null) {
                _listener.pushFragment(f, "invoice_view", true, false);
            }
        }
    }
}
