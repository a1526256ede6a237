/*
 * Shows a paged list of orders, optionally narrowed by a status string taken from the fragment
 * arguments and also used as the screen title. onCreate builds the list storage and adapter that
 * the paging base class drives. refreshList asks the network layer for one page from `_start` with
 * `numPerPage` rows. Its success listener replaces the rows with the parsed page, copies the
 * server's paging numbers into `_total` and `_start`, and broadcasts that the page changed.
 * Tapping a row pushes an order view fragment that carries the selected order.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.OrderAdapter;
import com.gallarex.awhmcs2.models.OrderItem;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends BasePagingFrament {
	private static final String TAG = "OrdersFragment";
	
	/**
	 * Status filter read from the arguments under "status" and passed with every page request; a
	 * null or empty value also leaves the activity title unchanged.
	 */
	private String _status = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	    if(args != null) {
	    	_status = args.getString("status");
	    }
	    // List and adapter share this one list, so clearing or filling `_listData` in the success
	    // listener is what changes the rows shown.
	    _listData = new ArrayList<>();
	    _listAdapter = new OrderAdapter(getActivity(), _listData);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Written under the same "status" key that the arguments use.
	    outState.putString("status", _status);
	    super.onSaveInstanceState(outState);
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(_status != null && _status.length() > 0) {
			getActivity().setTitle(_status);
		}
		// Each row gets a 2-pixel light grey divider.
		ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.light_grey));
		this.getListView().setDivider(sage);
		this.getListView().setDividerHeight(2);
	}

	protected void refreshList() {
		// The indicator stays up until the success listener hides it.
		showLoading(true);
		net.refreshOrdersList(ordersSuccessListener(), createErrorListener(), _start, numPerPage, _status);	
	}
	
	private Response.Listener<JSONObject> ordersSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Hidden before any checks, so a null response or a non-success result also clears
				// the indicator.
				showLoading(false);
				if(response != null) {
					// Old rows are dropped before parsing, so a non-success result or a parse
					// error leaves the list empty rather than showing the previous page.
					_listData.clear();
					
					try {
						if(response != null && response.has("result")) {
							if(response.getString("result").compareTo("success") == 0) {
								// The server's totals replace the local paging state; for example
								// totalresults 45 and startnumber 20 leave `_total` at 45 and
								// `_start` at 20 for the base class to page from.
								_total = response.getLong("totalresults");
								_start = response.getLong("startnumber");
								// A zero total shows the message instead of rows.
								if(_total > 0) {	
									// Rows sit nested under orders, then order.
									JSONArray orders = response.getJSONObject("orders").getJSONArray("order");
									_listData.addAll(OrderItem.factoryCreateList(orders));
								} else {
									setErrorMessage("No Orders Found!");
								}
							}
						}
					} catch (JSONException e) {
						// Parse errors are only logged and the list keeps whatever was added
						// before the failure.
						e.printStackTrace();
					}
					
					// Sent even after a parse error or non-success result, but skipped when the
					// fragment is detached and getActivity returns null.
					if(getActivity() != null) {
						Intent intent=new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
						getActivity().sendBroadcast(intent);
					}
				}
			}
		};
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes `_listData` directly; the cast holds because only OrderItem entries
		// are ever added.
		OrderItem o = (OrderItem)_listData.get(position);
		if(o != null) {
			Fragment fragment = new OrderViewFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("order", o);
			fragment.setArguments(bundle);
			if(_listener != null && fragment != null) {
				_listener.pushFragment(fragment, "order_view",true, false);
			}
		}
	}
}
