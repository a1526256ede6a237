/*
 * Shows the staff currently logged in, fetched again on every start. onStart attaches the adapter
 * and calls refreshList, which requests the staff list. The success listener parses the reply into
 * StaffOnlineItem objects in _staffList and turns each one into a StaffCell row in _listData,
 * showing the login time as relative text. It then redraws through handler and broadcasts an
 * intent.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.StaffOnlineItem;
import com.gallarex.awhmcs2.models.cells.StaffCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class StaffOnlineFragment extends BaseListFragment {

	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	/**
	 * Parsed items are kept alongside _listData, one cell per item in the same order.
	 */
	private ArrayList<StaffOnlineItem> _staffList = new ArrayList<StaffOnlineItem>();
	private GenericAdapter _listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_listAdapter = new GenericAdapter(this.getActivity(), _listData);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

    	getActivity().setTitle("Staff Online");
		// Click sounds are turned off, since onListItemClick does nothing.
		getListView().setSoundEffectsEnabled(false);
	}

	@Override
	public void onStart() {
    	super.onStart();
    	if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
    		this.getListView().setAdapter(this._listAdapter);
    	}
    	else {
    		_listAdapter.notifyDataSetChanged();
    	}
		// Fetching on every onStart makes returning to the screen reload the list.
		refreshList();
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		
	}
	
	private void refreshList() {
		showLoading(true);
		net.refreshStaffOnline(createSuccessListener(), createErrorListener());
	}

	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showLoading(false);
				if (json != null) {
					// Both lists are cleared on any non-null reply, so a non-success result leaves
					// the screen empty.
					_listData.clear();
					_staffList.clear();
					if ((json != null) && (json.has("result"))) {
						try {
							if (json.getString("result").compareTo("success") == 0) {
								JSONArray staff = json.getJSONObject("staffonline").getJSONArray("staff");
								
								_staffList.addAll(StaffOnlineItem.factoryCreateList(staff));
								// PrettyTime formats each login date relative to the current time,
								// for example "5 minutes ago".
								PrettyTime p = new PrettyTime();
								for (StaffOnlineItem item: _staffList) {
									_listData.add(new StaffCell(item.getAdminUsername(),p.format(item.getLoginDate()), item.getIPAddress()));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
 					// The notify call is posted even when parsing failed, so the cleared list is
 					// still shown.
 					handler.post(new Runnable() {
						@Override
						public void run() {
							_listAdapter.notifyDataSetChanged();
						}
					});

					
					if (getActivity() != null) {
						Intent intent = new Intent("com.gallarex.awhmcs.NOTIFICATION_TODO_STATUS_CHANGED");
				    	getActivity().sendBroadcast(intent);
					}
				}
			}
		};
	}


}
