package com.gallarex.awhmcs2.ui.content;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.adapters.ToDoAdapter;
import com.gallarex.awhmcs2.models.ToDoItem;
import com.gallarex.awhmcs2.models.ToDoStatus;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Without a "status" argument it lists the to-do statuses with their counts, and tapping one pushes
 * a second instance with that status, which lists the status's items a page at a time.
 */
public class ToDoStatusFragment extends BasePagingFrament {
	/**
	 * Null means status-list mode. It is set once in onCreate and not changed afterwards, so the
	 * adapter, title, toolbar and request type all follow the same mode.
	 */
	private String _status = null;
	/**
	 * Index-aligned with _listData in the status list: cell i is built from status i.
	 */
	private ArrayList<ToDoStatus> _statusList = new ArrayList<ToDoStatus>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	    if(args != null) {
	    	_status = args.getString("status");
	    }
	    // Created before the adapter that is given it; the listener later clears and refills this
	    // list in place rather than replacing it.
	    _listData = new ArrayList<>();
	    if(_status == null) {
	    	_listAdapter = new GenericAdapter(getActivity(), _listData);
	    } else {
	    	_listAdapter = new ToDoAdapter(getActivity(), _listData);
	    }
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(_status == null ? "To-Do" : _status);
		// The status list is not paged.
		_toolBar.setVisibility(_status == null ? View.GONE : View.VISIBLE);
	}

	protected void refreshList() {
		showLoading(true);
		if(_status == null) {
			net.refreshToDoItemStatus(createSuccessListener(), createErrorListener());
		} else {
			net.refreshToDoList(createSuccessListener(), createErrorListener(), _status, _start, numPerPage);
		}
	}

	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				showLoading(false);
				if(response != null) {
					// Cleared before parsing, so a failed response shows an empty list.
					_listData.clear();

					try {
						// Any result other than exactly "success", including a missing "result"
						// key, leaves the list empty, and the broadcast below still goes out.
						if(response.has("result") && response.getString("result").compareTo("success") == 0) {
							if(_status == null) {
								JSONArray list = response.getJSONObject("todoitemstatuses").getJSONArray("status");
								// Both lists are rebuilt from scratch in the same loop order,
								// which keeps the index alignment that onListItemClick relies on.
								_statusList.clear();
								_statusList.addAll(ToDoStatus.factoryCreateList(list));
								for(ToDoStatus s : _statusList) {
									_listData.add(new DetailCell(s.getTypeValue(), s.getCountString()));
								}
							} else {
								// The server's start number replaces the requested one, so the
								// paging state follows what the server returned.
								_total = response.getLong("totalresults");
								_start = response.getLong("startnumber");
								if(_total > 0) {
									// The items come as "items":{"item":[...]}; a bare array is taken as well.
									Object items = response.get("items");
									JSONArray list = items instanceof JSONArray ? (JSONArray)items : ((JSONObject)items).getJSONArray("item");
									_listData.addAll(ToDoItem.factoryCreateList(list));
								} else {
									setErrorMessage("No To-Do Items Found!");
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The response can arrive after the fragment is detached, when getActivity is
					// null; the broadcast is skipped then.
					if(getActivity() != null) {
						Intent intent = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
						getActivity().sendBroadcast(intent);
					}
				}
			}
		};
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only status mode reacts to taps; item rows do nothing. The position indexes _statusList
		// directly because cell i was built from status i.
		if(_status == null) {
			ToDoStatus status = _statusList.get(position);

			if(status.getCount() > 0) {
				Fragment f = new ToDoStatusFragment();
				Bundle args = new Bundle();
				args.putString("status", status.getTypeValue());
				f.setArguments(args);

				if(_listener != null) {
					_listener.pushFragment(f, null, true, false);
				}
			} else {
				showToastMessage("No items to view!");
			}
		}
	}
}
