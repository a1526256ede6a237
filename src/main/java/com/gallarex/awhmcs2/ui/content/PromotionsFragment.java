/*
 * Lists promotions fetched from the server a page at a time and opens a detail screen for a tapped
 * row. refreshList overrides the paging base class hook: it shows a spinner and requests
 * promotions. The success listener parses the reply into PromotionItem rows in the inherited
 * _listData, updates _total and _start, and broadcasts a page-list-changed intent. A click wraps
 * the chosen item in a bundle under "item" and pushes a PromotionDetailFragment through _listener.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.adapters.PromotionAdapter;
import com.gallarex.awhmcs2.models.PromotionItem;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsFragment extends BasePagingFrament {

	private static final String TAG = "PromotionsFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// _listData and _listAdapter are inherited fields; they are set here so that the adapter
		// and the success listener share one list.
		_listData = new ArrayList<>();
		_listAdapter = new PromotionAdapter(this.getActivity(), _listData);
	}
	
	@Override
	public void onStart() {
    	super.onStart();
    	if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
    		this.getListView().setAdapter(this._listAdapter);
    	}
    	else {
    		if (_listAdapter != null) {
    			_listAdapter.notifyDataSetChanged();
    		}
    	}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	getActivity().setTitle("Promotions");
    }

    @Override
    public void onDestroyView() {
    	// Unregisters the receiver held in the inherited _broadcastReceiver field before the view
    	// is torn down.
    	getActivity().unregisterReceiver(_broadcastReceiver);
    	super.onDestroyView();
    }
    
	@Override
	public void onResume() {
		super.onResume();
	     if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
	            this.getListView().setAdapter(this._listAdapter);
	     }
	}
	
	@Override
	protected void refreshList() {
		showLoading(true);
		// The reply is handled asynchronously by promoSuccessListener; failures go to the base
		// class error listener.
		net.refreshPromotions(promoSuccessListener(), createErrorListener(), null);
	}
	
	private Response.Listener<JSONObject> promoSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The spinner is hidden first, so it clears even when the reply is empty or fails
				// to parse.
				showLoading(false);
				if (json != null) {
					// Cleared on any non-null reply, so a reply without "result", or with a result
					// other than "success", leaves the list empty.
					_listData.clear();
					if ((json != null) && (json.has("result"))) {
						try {
							if (json.getString("result").compareTo("success") == 0) {
								_total = json.getLong("totalresults");
								// A total of zero shows a message and adds no rows.
								if (_total.longValue() == 0L) {
									setErrorMessage("No promotions found!");
								} else {
									if (json.has("startnumber")) {
										_start = json.getLong("startnumber");
									}

									// When the results exceed one page, only a page-sized slice
									// starting at _start is converted, and the last page is
									// trimmed. For example, _total 57, numPerPage 25 and _start 50
									// give 75 > 57, so len = 7.
									if (_total > numPerPage) {
										JSONArray promos = json.getJSONObject("promotions").getJSONArray("promotion");
										long len = numPerPage;
										if ((_start + numPerPage) > _total) {
											len = _total - _start;
										}
                                        _listData.addAll(PromotionItem.factoryCreateList(promos, _start.longValue(), len));
                                    } else if (_total > 0L) {
										JSONArray promos = json.getJSONObject("promotions").getJSONArray("promotion");
                                        _listData.addAll(PromotionItem.factoryCreateList(promos));
                                    }
								}
							}
						} catch (JSONException e) {
							// A malformed reply only prints the stack trace; rows added before the
							// failure stay, and the broadcast below is still sent.
							e.printStackTrace();
						}

					}

					// getActivity() is null once the fragment is detached, so a late reply skips
					// the broadcast.
					if (getActivity() != null) {
						Intent intent = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
				    	getActivity().sendBroadcast(intent);
					}
				}
			}
		};
	}

	
	/**
	 * Redraws the list when a promotions-changed intent arrives, posting the notify call through
	 * handler rather than calling it from onReceive.
	 */
	private class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent) {
        	if (intent.getAction().compareTo("com.gallarex.awhmcs.NOTIFICATION_PROMOTIONS_CHANGED") == 0) {
        		handler.post(new Runnable() {
        			@Override
        			public void run() {
						_listAdapter.notifyDataSetChanged();
        			}
        		});
        	}
        }
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		// Clicks are ignored while _total is zero. The cast assumes every entry in _listData is a
		// PromotionItem.
		if (_total > 0L) {
			PromotionItem item = (PromotionItem) _listData.get(position);
			Fragment fragment = new PromotionDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("item", item);
			fragment.setArguments(bundle);
		
			if ((_listener != null) && (fragment != null)) {
				_listener.pushFragment(fragment, null, true, false);
			}
		}
		
	}
	
	
}
