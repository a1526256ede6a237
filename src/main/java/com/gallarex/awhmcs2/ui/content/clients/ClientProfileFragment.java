/*
 * Shows one client's profile and opens the screens related to that client. onCreate takes either a
 * full client parcel or builds a client from an id alone. onViewCreated first displays whatever
 * the client object already holds and then requests the full details. The success listener loads
 * the response into that same object and posts a redisplay. Each button and the edit menu item
 * pushes a new fragment with this client in its arguments. The options menu is rebuilt from
 * client_profile, and the create invoice item is hidden when the model lacks that permission.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.content.CreateTicketFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddOrderFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddTransactionFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceEditFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoicesFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientProfileFragment 
	extends BaseFragment
	implements View.OnClickListener {
	private static final String TAG = "ClientProfileFragment";	

	/**
	 * The one client object shown here, loaded in place by the success listener and put into the
	 * bundle of every fragment this screen pushes.
	 */
	private ClientItem _client = null;
	

	/**
	 * View fields are bound in onCreateView and must be set before refreshContentDisplay runs.
	 */
	private TextView _clientName = null;
	private TextView _companyName = null;
	private TextView _email = null;

	private TextView _address = null;
	private TextView _country = null;
	private TextView _phone = null;
	private TextView _status = null;
	private TextView _notes = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	    if(args != null) {
		    if(args.containsKey("client")) {
		    	// A full client parcel takes precedence over an id when both keys are present.
		    	_client = args.getParcelable("client");
		    } else if(args.containsKey("client_id")) {
		    	// Only the id is known here; other fields arrive with the details response.
		    	_client = new ClientItem(args.getString("client_id"));
		    }
	    }

	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.client_fragment, container, false);	
		// Hidden until refreshClientDetails shows it.
		_loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
		_loadingView.setVisibility(LinearLayout.GONE);
		
		// Made focusable and focused so the root receives key events through the listener set just
		// below.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(this);
		v.setBackgroundColor(getResources().getColor(R.color.light_grey));
		_clientName = (TextView)v.findViewById(R.id.txtClientName);
		_companyName = (TextView)v.findViewById(R.id.txtCompanyName);
		_email = (TextView)v.findViewById(R.id.txtEmail);
		_address = (TextView)v.findViewById(R.id.txtAddress);
		_country = (TextView)v.findViewById(R.id.txtCountry);
		_phone = (TextView)v.findViewById(R.id.txtPhone);
		_status = (TextView)v.findViewById(R.id.txtStatus);
		_notes = (TextView)v.findViewById(R.id.txtClientNotes);

		v.findViewById(R.id.btnViewContacts).setOnClickListener(this);
		v.findViewById(R.id.btnViewProducts).setOnClickListener(this);
		v.findViewById(R.id.btnViewDomains).setOnClickListener(this);
		v.findViewById(R.id.btnViewInvoices).setOnClickListener(this);
		
		v.findViewById(R.id.btnCreateInvoice).setOnClickListener(this);
		v.findViewById(R.id.btnAddTransaction).setOnClickListener(this);
		v.findViewById(R.id.btnAddOrder).setOnClickListener(this);
		v.findViewById(R.id.btnCreateTicket).setOnClickListener(this);
		v.findViewById(R.id.btnSendEmail).setOnClickListener(this);
		setHasOptionsMenu(true);
		return v;
    }
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle("Client Profile");
		// Display runs before the request, so fields carried in the arguments appear at once and
		// are replaced when the details arrive.
		refreshContentDisplay();
		refreshClientDetails();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Forces the menu to be prepared again on every resume, so the permission check in
		// onPrepareOptionsMenu is re-run; skipped below Honeycomb.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	protected void refreshClientDetails() {
		showLoading(true);
		// The request is keyed only by the client's id.
		net.refreshClientDetails(clientSuccessListener(), createErrorListener(), _client.getIDValue());	
	}
	
	private Response.Listener<JSONObject> clientSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Hidden first, so every response clears the indicator.
				showLoading(false);
				if(response != null && response != null) {
					try {
						if(response != null && response.has("result")) {
							// A non-success result leaves the client unchanged, but the display is
							// still refreshed.
							if(response.getString("result").compareTo("success") == 0) {
								// Loads into the same object, so fragments pushed after this point
								// receive the loaded fields.
								_client.loadJSONObject(response);
							}
							// The redisplay is posted through the handler instead of run directly
							// inside the response callback.
							handler.post(new Runnable() {
								public void run() {
									refreshContentDisplay();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	

	
	/**
	 * Copies each client field into its view; each call overwrites the previous text.
	 */
	private void refreshContentDisplay() {
		_status.setText(_client.getStatus());
		_clientName.setText(_client.getFullName());
		_companyName.setText(_client.getCompanyName());
		_email.setText(_client.getEmail());
		_address.setText(_client.getAddressFormatted());
		_country.setText(_client.getCountryName());
		_phone.setText(_client.getPhoneFormatted());
		_notes.setText(_client.getNotes());
		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(menu != null) {
			// Only the create invoice menu item depends on the permission; it is hidden when the
			// permission is missing.
			if(model.hasPermission(Model.PERMISSION_CREATE_INVOICE) == false) {
				// The item lookup is null-checked so a menu without that item is left as is.
				if(menu.findItem(R.id.mnuCreateInvoice) != null) {
					menu.findItem(R.id.mnuCreateInvoice).setVisible(false);
				}
			}
		}
		super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared so items already in the menu are not kept alongside this fragment's own.
		menu.clear();
		inflater.inflate(R.menu.client_profile, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the edit item is handled here; every other id returns false and falls through to
		// other handlers.
		switch(item.getItemId()) {
		case R.id.mnuEdit:
			editClient();
			return(true);
		}
		return(false);
	}
	
	
	/**
	 * Opens the edit screen with this client; nothing is pushed when no listener is attached.
	 */
	private void editClient() {
		Fragment fragment = new EditClientFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null,true, false);
		}
	}
	
	
	/**
	 * Same pattern as the other push methods below: a new fragment with this client under
	 * "client", pushed only when a listener is attached.
	 */
	private void doViewProducts() {
		Fragment fragment = new ProductsListFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null,true, false);
		}
	}

	private void doShowContacts() {
		Fragment fragment = new ContactsFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	private void doSendEmail() {
		Fragment fragment = new EmailTemplateFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	
	private void doViewDomains() {
		Fragment fragment = new DomainListFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	
	private void doViewInvoices() {
		Fragment fragment = new InvoicesFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}	
	}
	
	private void doCreateInvoice() {
		Fragment fragment = new InvoiceEditFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	
	private void doAddTransaction() {
		Fragment fragment = new AddTransactionFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	private void doAddOrder() {
		Fragment fragment = new AddOrderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	private void doCreateTicket() {
		Fragment fragment = new CreateTicketFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("client", _client);
		fragment.setArguments(bundle);
		if(_listener != null) {
			_listener.pushFragment(fragment,null, true, false);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Each button id maps to exactly one push method; unknown ids do nothing.
		switch (v.getId()) {
		case R.id.btnViewContacts:
			doShowContacts();
			break;
		case R.id.btnViewProducts:
			doViewProducts();
			break;
		case R.id.btnViewDomains:
			doViewDomains();
			break;
		case R.id.btnViewInvoices:
			doViewInvoices();
			break;
		case R.id.btnCreateInvoice:
			doCreateInvoice();
			break;
		case R.id.btnAddTransaction:
			doAddTransaction();
			break;
		case R.id.btnAddOrder:
			doAddOrder();
			break;
		case R.id.btnCreateTicket:
			doCreateTicket();
			break;
		case R.id.btnSendEmail:
			doSendEmail();
			break;
		}
	}

}
