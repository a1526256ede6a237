/*
 * Lists order statuses with their counts and opens the orders for a status when its row is tapped.
 * Two lists are kept in step: _statusList holds the parsed OrderStatus objects and _listData holds
 * one DetailCell per status in the same order, so a row position indexes both. Each onStart binds
 * or refreshes the adapter and requests the statuses again. The success listener rebuilds both
 * lists, posts an adapter refresh through the handler, and broadcasts a status-changed intent.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.OrderStatus;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusFragment extends BaseListFragment {

    private ArrayList<TableCell>    _listData       = new ArrayList<TableCell>();
    /**
     * Must stay index-aligned with _listData, because a tap on a row is resolved through this
     * list.
     */
    private ArrayList<OrderStatus>  _statusList     = new ArrayList<OrderStatus>();
    private GenericAdapter          _listAdapter    = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _listAdapter        = new GenericAdapter(getActivity(), _listData);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Order Status");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first start binds the adapter to the list view; later starts only notify it, since
        // it is already bound.
        if(getView()!=null && getListView().getAdapter()==null) {
            getListView().setAdapter(_listAdapter);
        } else {
            _listAdapter.notifyDataSetChanged();    //make sure the adapter is properly bound
        }

        // Statuses are fetched again on every start, so counts are current when the user returns
        // from an orders list.
        refreshList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position comes from _listData's rows and is looked up here, which relies on both
        // lists being filled in the same order.
        OrderStatus status  = _statusList.get(position);

        // A status with a count of zero shows a toast instead of opening an empty orders list.
        if(status.getCount()>0) {
            Fragment f                  = new OrdersFragment();
            Bundle args                 = new Bundle();
            // OrdersFragment receives the status title as its "status" argument.
            args.putString("status", status.getTitle());
            f.setArguments(args);

            if(_listener!=null && f!=null) {
                _listener.pushFragment(f, null, true, false);
            }
        } else {
            showToastMessage("No items to view!");
        }
    }

    private void refreshList() {
        showLoading(true);
        net.refreshOrderStatus(createSuccessListener(), createErrorListener());
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoading(false);
                if (response != null) {
                    // Rows are cleared for any non-null response; they are rebuilt only when the
                    // result is "success".
                    _listData.clear();

                    if (response != null && response.has("result")) {
                        try {
                            String result           = response.getString("result");

                            if(result.compareTo("success")==0) {
                                JSONArray list      = response.getJSONObject("statuses").getJSONArray("status");
                                // Statuses are replaced first, and rows are then added in the same
                                // iteration order, which keeps the two lists aligned.
                                _statusList.clear();
                                _statusList.addAll(OrderStatus.factoryCreateList(list));
                                for(OrderStatus s : _statusList) {
                                    _listData.add(new DetailCell(s.getTitle(), s.getCountString()));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The adapter is notified even when parsing failed, so an emptied list is
                    // drawn as empty.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _listAdapter.notifyDataSetChanged();
                        }
                    });

                    if(getActivity()!=null) {
                        Intent msg      = new Intent("com.gallarex.awhmcs.NOTIFICATION_TODO_STATUS_CHANGED");
                        getActivity().sendBroadcast(msg);
                    }
                }
            }
        };
    }
}
