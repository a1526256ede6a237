/*
 * Lists clients page by page, with a search box whose text is sent as a filter. A search runs on
 * the keyboard's done, search or enter action. When the model's auto-complete setting is on, it
 * also runs one second after the last keystroke through a Timer whose task posts back to the UI
 * thread. Each search resets paging to the first row and calls refreshList, whose success listener
 * replaces the rows with the returned page and broadcasts the change. The back key on the box
 * clears its focus and hides the keyboard, and tapping a row opens that client's profile.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.ClientAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;
import com.gallarex.awhmcs2.ui.widget.EditBox;
import com.gallarex.awhmcs2.ui.widget.SearchView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientListFragment 
	extends BasePagingFrament
	implements 
		EditBox.SystemButtonListener, 
		BaseFragment.BaseFragmentListenerSetter {
	private static final String TAG = "ClientListFragment";
		
	/**
	 * Search term sent with every page request; null means no term is sent.
	 */
	private String _searchFilter = null;
	/**
	 * Pending delayed search; at most one exists, because each keystroke cancels the previous one
	 * before scheduling.
	 */
	private Timer _searchTimer = null;
	/**
	 * Read once in onCreate, so a change to the setting applies only to a newly created fragment.
	 */
	private boolean _searchAutoComplete = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		_listData = new ArrayList<>();
		_listAdapter = new ClientAdapter(getActivity(), _listData);
		// Turns on options menu callbacks for this fragment.
		setHasOptionsMenu(true);
		_searchAutoComplete = model.getSearchAutoComplete();
	}
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		super.onViewCreated(view, savedInstanceState);

		getActivity().setTitle("Clients");
		ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.light_grey));
		this.getListView().setDivider(sage);
		this.getListView().setDividerHeight(2);
		// Runs after super.onViewCreated, which is relied on to provide `_searchBox`; the filter
		// is reset to null each time the view is built.
		setupSearchBox();
	}
	
	
	/**
	 * An empty term becomes null so the request carries no filter; `_start` goes back to 0, so
	 * searching "smith" while on the third page requests results from the first row.
	 */
	private void doSearch(String term) {
		if(term.length() == 0) {
			_searchFilter = null;
		} else {
			_searchFilter = term;
		}
		_start = 0L;
		refreshList();
	}
	

	private void setupSearchBox() {
		_searchBox.setVisibility(View.VISIBLE);
		_searchFilter = null;
		
		// Only an EditBox gets the search wiring; any other box is shown without it.
		if(_searchBox instanceof EditBox) {
			final EditBox searchBox = _searchBox;
			searchBox.setSystemButtonListener(this);
			searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The enter key event is also accepted, for keyboards that send no IME action.
					if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))  {
						doSearch(searchBox.getText().toString());
					} 
					// The keyboard is hidden after every editor action, not only after a search.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);		
					// Returning false leaves the default handling of the action in place.
					return false;
				}
			});
			searchBox.addTextChangedListener(new TextWatcher(){
			    public void afterTextChanged(Editable s) {
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after){
			    }
			    public void onTextChanged(CharSequence s, int start, int before, int count){
					// Cancels the earlier timer, so typing "abc" quickly fires a single search for
					// "abc" one second after the "c".
					if(_searchTimer != null) {
						_searchTimer.cancel();
						_searchTimer = null;
					}
					// Captured now, so the delayed search uses the text as of this keystroke.
					final String queryString = searchBox.getText().toString();
					if((_searchAutoComplete == true) && (queryString.length() > 0)) {
						// Delay the search until typing pauses
						_searchTimer = new Timer();
						// The 1000 ms delay is what turns a burst of keystrokes into one request.
						_searchTimer.schedule(new TimerTask() {
				            @Override
				            public void run() {
				            	// Runs on the Timer's own background thread, so the search is handed to the
				            	// UI thread, where the list's responses are handled too.
				            	handler.post(new Runnable() {
				            		public void run() {
				            			doSearch(queryString);
				            		}
				            	});
				            }
				        }, 1000);
					} else {
						// With auto-complete off, or after the box is emptied, no request is made;
						// clearing the filter only affects the next page load.
						if(queryString.length() == 0) {
							_searchFilter = null;
						}
					}
			    }
			});
		}
	}
	
	@Override
	public void onDestroyView() {
		// A search still pending for this view's box is dropped with the view.
		if(_searchTimer != null) {
			_searchTimer.cancel();
			_searchTimer = null;
		}
		super.onDestroyView();
	}
	
	protected void refreshList() {
		// The indicator is shown even when no request is sent because the fragment is detached.
		showLoading(true);
		
		if(isAdded()) {
			net.getClientList(createClientListSuccessListener(), 
				createErrorListener(), _searchFilter, _start, numPerPage);
		}
	}
	
	private Response.Listener<JSONObject> createClientListSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					// Unlike the orders list, the indicator is hidden only for a non-null
					// response.
					showLoading(false);
					
					// Old rows are dropped first, so a failed or non-success parse leaves the list
					// empty.
					_listData.clear();
					
					if(response != null && response.has("result")) {
						try {
							if(response.getString("result").compareTo("success") == 0) {
									// The server's totalresults and startnumber become the paging
									// state for the base class.
									_total = response.getLong("totalresults");
									_start = response.getLong("startnumber");
									// A zero total leaves the list empty and sets no message.
									if(_total > 0) {	
										JSONArray clients = response.getJSONObject("clients").getJSONArray("client");
										_listData.addAll(ClientItem.factoryCreateList(clients));
									}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// The change broadcast is sent even after a parse error, as long as the
					// fragment is attached.
					if(isAdded()) {
						Intent intent=new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
						getActivity().sendBroadcast(intent);
					}
				}
			}
		};
	}
	

	/**
	 * Search Button Listener 
	 */
	@Override
	public Boolean buttonPressed(View v, int keyCode) {
		// Only the back key is acted on, yet true is returned for every key code.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(v instanceof EditBox) {
				final EditBox editBox = (EditBox)v;
				if(editBox.hasFocus()) {
					// The focus change is posted to the handler so it runs after the current key
					// event finishes.
					handler.post(new Runnable() {
						public void run() {
							try {
								editBox.clearFocus();
								// Focus moves to the fragment's root so the box does not take it
								// back; a NullPointerException here, such as from a missing view,
								// is ignored.
								getView().requestFocus();
								if(isAdded()) {
									InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								    imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
								}
							} catch (NullPointerException e) {
							}
						}
					});
				}
			} else {
			
				// Any view that is not an EditBox is assumed to be a SearchView.
				final SearchView searchBox = (SearchView)v;
				if(searchBox.hasFocus()) {
					handler.post(new Runnable() {
						public void run() {
							searchBox.clearFocus();
						    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);		
						}
					});
				}
			}
		}
		return(true);
	}
	
	
	/**
	 * Tap on List Item
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes `_listData` directly; the cast holds because only ClientItem
		// entries are added.
		ClientItem ci = (ClientItem)_listData.get(position);
		
		if(ci != null) {
			Fragment fragment = new ClientProfileFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("client", ci);
			fragment.setArguments(bundle);
			if(_listener != null && fragment != null) {
				_listener.pushFragment(fragment,"client_view",true, true);
			}
		}
	}
}
