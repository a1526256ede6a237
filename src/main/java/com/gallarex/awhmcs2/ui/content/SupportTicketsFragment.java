/*
 * Shows a paged list of support tickets, filtered by department, status and a subject search, and
 * lets the user open a ticket or start a new one. onCreate takes its filters from the fragment
 * arguments, or else from a one-shot drawer bundle held by the model, or else defaults to
 * "Awaiting Reply". refreshList sends those filters and the page offset to the network layer, and
 * the success listener refills the shared list and broadcasts that the page list changed. When
 * auto-complete is on, typing restarts a one-second Timer whose search runs on the UI thread
 * through the handler. A receiver that lives as long as the view reloads the list when a ticket's
 * status or details change elsewhere.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.TicketAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.TicketItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;
import com.gallarex.awhmcs2.ui.widget.EditBox;
import com.gallarex.awhmcs2.ui.widget.SearchView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportTicketsFragment extends BasePagingFrament implements EditBox.SystemButtonListener, RemotePickerDialog.RemotePickerDialogListener, BaseFragment.BaseFragmentListenerSetter {
	private static final String TAG="SupportTicketsFragment";
	/**
	 * One instance per fragment, because the same object must be passed to registerReceiver in
	 * onViewCreated and to unregisterReceiver in onDestroyView.
	 */
	private StatusReceiver _statusReceiver=new StatusReceiver();
	/**
	 * Of these filters, only _did, _status and _subjectFilter are sent in refreshList; _dname and
	 * _status also build the title.
	 */
	private String _did=null;
	private String _dname=null;
	private String _status=null;
	private String _subject=null;
	private String _email=null;
	private String _clientid=null;
	/**
	 * Null means no subject filter; doSearch sets it, and an emptied box or a status broadcast
	 * clears it.
	 */
	private String _subjectFilter=null;
	/**
	 * At most one search is pending, because each text change cancels the previous Timer before
	 * scheduling a new one.
	 */
	private Timer _searchTimer=null;
	/**
	 * Copied from the model in onCreate; when false, typing never starts a search and only the
	 * keyboard's search, done or Enter action does.
	 */
	private boolean _searchAutoComplete=false;

	public SupportTicketsFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter wraps this same list, so the success listener clears and fills _listData in
		// place rather than replacing it.
		_listData=new ArrayList<>();
		_listAdapter=new TicketAdapter(getActivity(), _listData);
		
		Bundle bnd=getArguments();
		if(bnd!=null) {
			_did=bnd.getString("did");
			_dname=bnd.getString("dname");
			_status=bnd.getString("status");
			_subject=bnd.getString("subject");
			_email=bnd.getString("email");
			_clientid=bnd.getString("clientid");
		}
		else if(Model.getInstance().getDrawerSupportBundle()!=null) {
			bnd=Model.getInstance().getDrawerSupportBundle();
			_dname=bnd.getString("dname");
			_did=bnd.getString("did");
			_status=bnd.getString("status");
			// The drawer bundle is consumed here, so the next instance created without arguments
			// falls back to the default status.
			Model.getInstance().setDrawerSupportBundle(null);
		}
		else {
			// Used when neither arguments nor a drawer bundle exist, so the first page lists
			// tickets awaiting reply.
			_status="Awaiting Reply";
		}
		
		setHasOptionsMenu(true);
		_searchAutoComplete=model.getSearchAutoComplete();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Both actions go to one receiver, which tells them apart by comparing the action string.
		IntentFilter itF=new IntentFilter("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED");
		itF.addAction("com.gallarex.awhmcs.NOTIFICATION_TICKET_DETAILS_CHANGED");
		getActivity().registerReceiver(_statusReceiver, itF);

		// Set the title.
		if(_status!=null&&_dname!=null)
			getActivity().setTitle(String.format("%s - %s", _dname, _status));
		else if(_status!=null)
			getActivity().setTitle(_status);
		else
			getActivity().setTitle("Support");
		
		// Set divider.
		ColorDrawable clr=new ColorDrawable(getResources().getColor(R.color.light_grey));
		getListView().setDivider(clr);
		getListView().setDividerHeight(2);
		
		// Setup search box.
			setupSearchBox();
	}
	
	@Override
	public void onDestroyView() {
		// Each view registers the receiver once, so each teardown unregisters it once, before the
		// base class destroys the view.
		getActivity().unregisterReceiver(_statusReceiver);
		// A search still pending for this view's box is dropped with the view.
		if(_searchTimer!=null) {
			_searchTimer.cancel();
			_searchTimer=null;
		}
		
		super.onDestroyView();
	}

	/**
	 * An empty filter clears the subject filter, and any new search restarts at the first page.
	 * Runs on the UI thread (the search Timer posts it there); the refresh is posted to the handler
	 * so it runs after the current callback.
	 */
	private void doSearch(String filter) {
		// For example, "" clears the filter and "vpn" sets it; either way _start returns to 0, so
		// a search made while on a later page shows its first page.
		if(filter.length()==0)
			_subjectFilter=null;
		else
			_subjectFilter=filter;
		_start=0L;
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}
	
	private void setupSearchBox() {
		_searchBox.setVisibility(View.VISIBLE);
		// Each new view starts unfiltered, even if an earlier view had a search in place.
		_subjectFilter=null;
		// The search wiring is attached only when the box is an EditBox; otherwise the box is
		// shown but starts no search.
		if(_searchBox instanceof EditBox) {
			final EditBox searchBox=_searchBox;
			searchBox.setSystemButtonListener(this);
			searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// IME actions may arrive with a null event, hence the null check before
					// reading the hardware Enter key code.
					if(actionId==EditorInfo.IME_ACTION_SEARCH||actionId==EditorInfo.IME_ACTION_DONE||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
						SupportTicketsFragment.this.doSearch(searchBox.getText().toString());
					}
					// The keyboard is hidden for every editor action, including ones that start no
					// search.
					InputMethodManager mgr=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					// Returning false leaves the default handling of the action in place.
					return false;
				}
			});
			searchBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Debounce: typing "net" quickly cancels the Timers for "n" and "ne", so only
					// "net" is searched, one second after the last keystroke.
					if(_searchTimer!=null) {
						_searchTimer.cancel();
						_searchTimer=null;
					}
					String txt=searchBox.getText().toString();
					// With auto-complete off, emptying the box only nulls the filter; the list is
					// not reloaded until the next refresh.
					if(_searchAutoComplete&&txt.length()>0) {
						_searchTimer=new Timer();
						// Captures the text as of this keystroke, since the box may change before
						// the Timer fires.
						final String q=txt;
						_searchTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// The Timer's own thread hands the search to the UI thread, where the
								// list's responses also change the filter and the page offset.
								handler.post(new Runnable() {
									@Override
									public void run() {
										doSearch(q);
									}
								});
							}
						}, 1000);
					}
					else if(txt.length()==0)
						_subjectFilter=null;
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(final Editable s) {
				}
			});
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(menu!=null) {
			// Hides the Twitter item and shows the create-ticket item, each only if the current
			// menu contains it.
			MenuItem itm=menu.findItem(R.id.mnuTwitter);
			if(itm!=null)
				menu.findItem(R.id.mnuTwitter).setVisible(false);
			itm=menu.findItem(R.id.mnuCreateTicket);
			if(itm!=null)
				menu.findItem(R.id.mnuCreateTicket).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so that items left by other fragments don't stack with the tickets menu.
		menu.clear();
   	inflater.inflate(R.menu.tickets, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itm) {
		// Only create-ticket is handled here; any other item returns false so other handlers can
		// take it.
		boolean ret=false;
		switch(itm.getItemId()) {
		case R.id.mnuCreateTicket:
			ret=true;
			createTicket();
			break;
			
		default:
			break;
		}
		return ret;
	}

	private void createTicket() {
		if(getActivity()==null||!isAdded()) return;
		
		AlertDialog.Builder builder=null;
		// Themed dialog on Honeycomb and later; older versions get the default look.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			builder=new AlertDialog.Builder(getActivity(),R.style.GALLAREXDialog);
		else
			builder=new AlertDialog.Builder(getActivity());
		
		AlertDialog dlg=builder.create();

		dlg.setTitle("Create Ticket");
		
		// Show client picker dialog.
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, "For existing client", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

				// The positive button is disabled first so repeated taps can't open several
				// pickers; the picker uses tag 1, and the chosen client comes back through
				// onItemSelected.
				FragmentTransaction ft=getChildFragmentManager().beginTransaction();
				RemotePickerDialog remotePicker = RemotePickerDialog.newInstance(1, RemotePickerDialog.REMOTE_CLIENT_LIST, "Select a client", null);
	    	remotePicker.show(getChildFragmentManager(), ft, "client_picker");
			}
		});

		// Show ticket form to create a new client.
		dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "For new client", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The form gets no arguments here, unlike onItemSelected, which passes the chosen
				// client.
				CreateTicketFragment f=new CreateTicketFragment();
				if(_listener!=null)
					_listener.pushFragment(f, null, true, true);
			}
		});
		
		dlg.show();
	}
	
	@Override
	public void onItemSelected(int tag, Object item) {
		// Tag 1 matches the client picker opened in createTicket; any other tag or item type is
		// ignored.
		if(item instanceof ClientItem&&tag==1) {
			// Client was selected. Push ticket form with client details.
			final CreateTicketFragment f=new CreateTicketFragment();
			Bundle bnd=new Bundle();
			bnd.putParcelable("client", (ClientItem)item);
			f.setArguments(bnd);
			if(_listener!=null)
				_listener.pushFragment(f, null, true, true);
		}
	}
	
	@Override
	protected void refreshList() {
		showLoading(true);

		if(getActivity()==null||!isAdded()) return;

		if(getActivity()!=null) {
			// The title is rebuilt on each refresh because the status receiver can change _status
			// and _dname: "Dept - Status", then the status alone, then "Support".
			if(_status!=null&&_dname!=null)
				getActivity().setTitle(String.format("%s - %s", _dname, _status));
			else if(_status!=null)
				getActivity().setTitle(_status);
			else
				getActivity().setTitle("Support");
		}
		// The department, status, subject filter, offset and page size go to the server; the two
		// listeners handle the reply.
		net.refreshTicketList(createSuccessListener(), createErrorListener(), _did, _status, _subjectFilter, _start, numPerPage);
	}
	
	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject obj) {
				showLoading(false);
				if(obj!=null) {
					// The list is cleared before parsing, so a non-success result or a parse error
					// leaves it empty.
					_listData.clear();
					if(obj!=null&&obj.has("result")) {
						try {
							// The total and start offset are taken from the server's reply, so
							// _start follows what the server actually returned.
							if(obj.getString("result").compareTo("success")==0) {
								_total=obj.getLong("totalresults");
								_start=obj.getLong("startnumber");
								// A total of zero shows a message instead of rows.
								if(_total>0) {
									JSONObject tickets=obj.getJSONObject("tickets");
									JSONArray ticketList=tickets.getJSONArray("ticket");
									_listData.addAll(TicketItem.factoryCreateList(ticketList));
								}
								else
									setErrorMessage("No Tickets Found!");
							}
						}
						catch(JSONException ex) {
							// JSON errors are only printed; the list stays cleared.
							ex.printStackTrace();
						}
					}
					
					// Sent on every non-null response, success or not, and only while attached,
					// because getActivity is needed.
					if(isAdded()) {
						Intent itSync=new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
						getActivity().sendBroadcast(itSync);
					}
				}
			}
		};
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object itm= _listData.get(position);
		if(itm!=null) {
			// The cast relies on every list entry being a TicketItem, as the success listener
			// fills it.
			TicketItem ticket=(TicketItem)itm;
			final TicketViewFragment f=new TicketViewFragment();
			Bundle bnd=new Bundle();
			bnd.putParcelable("ticket", ticket);
			f.setArguments(bnd);
			// Posted so the push happens after the click callback returns; the "ticket_view" tag
			// is what the status receiver later pops with goBack.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(_listener!=null&&f!=null)
						_listener.pushFragment(f, "ticket_view", true, true);
				}
			});
		}
	}

	@Override
	public Boolean buttonPressed(View v, int keyCode) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if(v instanceof EditBox) {
				final EditBox editBox=(EditBox)v;
				if(editBox.hasFocus()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							editBox.clearFocus();
							// Focus moves to the fragment's root view so the box doesn't pick it
							// straight back up.
							SupportTicketsFragment.this.getView().requestFocus();
							if(SupportTicketsFragment.this.isAdded()) {
								InputMethodManager mgr=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
							}
						}
					});
				}
			}
			else {				
				// Any view that is not an EditBox is cast to SearchView, so this listener must
				// only be attached to one of those two types.
				final SearchView editBox=(SearchView)v;
				if(editBox.hasFocus()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							editBox.clearFocus();
							InputMethodManager mgr=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
						}
					});
				}
			}
		}
		// Returns true for every key and view, including keys other than Back.
		return true;
	}
	
	/**
	 * Receives broadcast messages.
	 */
  private class StatusReceiver extends BroadcastReceiver  
  {  
    @Override  
    public void onReceive(Context context, Intent intent) {  
    	String txtAction=intent.getAction();
    	final Bundle extras=intent.getExtras();
    	
    	// For a status change, the ticket view is popped, the search is cleared, the new filters
    	// are adopted and the list reloads. With extras present, a missing key sets that filter to
    	// null; with no extras, the current filters stay.
    	if(txtAction.compareTo("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED")==0) {
    		// Force an update.
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				if(_listener!=null)
    					_listener.goBack("ticket_view",true);
    				_subjectFilter=null;
    				// Emptying the box also fires onTextChanged, which cancels any pending search
    				// Timer.
    				_searchBox.setText("");
    				if(extras!=null) {
    					_status=extras.containsKey("status")?extras.getString("status"):null;
    					_did=extras.containsKey("did")?extras.getString("did"):null;
    					_dname=extras.containsKey("dname")?extras.getString("dname"):null;
    				}
    				refreshList();
    			}
    		});
    	}
    	else if(txtAction.compareTo("com.gallarex.awhmcs.NOTIFICATION_TICKET_DETAILS_CHANGED")==0) {
    		// Force an update.
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				// A details change reloads the current page with the same filters and search.
    				refreshList();
    			}
    		});
    	}
    }  
  }
}
