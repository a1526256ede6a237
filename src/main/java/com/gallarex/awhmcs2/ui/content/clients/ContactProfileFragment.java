/*
 * Shows read-only details of a contact passed as a parcel under "contact". Unlike the client
 * profile, it makes no network request: the views are filled once in onViewCreated from the object
 * in the arguments.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ContactItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;

public class ContactProfileFragment 
	extends BaseFragment {
	private static final String TAG = "ContactProfileFragment";	
	
	/**
	 * Set only from the arguments; refreshContentDisplay reads it directly.
	 */
	private ContactItem _contact = null;
	
	private TextView _clientName = null;
	private TextView _companyName = null;
	private TextView _email = null;
	private TextView _phone = null;
	private TextView _address = null;
	private TextView _country = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();
	    if(args != null) {
	    	// Only the "contact" key is read; there is no id-only path.
	    	_contact = args.getParcelable("contact");
	    } 
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_fragment, container, false);	
		// The indicator is hidden and stays hidden, since nothing here loads data.
		_loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
		_loadingView.setVisibility(LinearLayout.GONE);
		// Focusable and focused so the root receives key events through the listener set on it.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(this);
		v.setBackgroundColor(getResources().getColor(R.color.light_grey));
		_clientName = (TextView)v.findViewById(R.id.txtClientName);
		_companyName = (TextView)v.findViewById(R.id.txtCompanyName);
		_email = (TextView)v.findViewById(R.id.txtEmail);
		_phone = (TextView)v.findViewById(R.id.txtPhone);
		_address = (TextView)v.findViewById(R.id.txtAddress);
		_country = (TextView)v.findViewById(R.id.txtCountry);
		setHasOptionsMenu(true);
		return v;
    }
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle("Contact Details");
		// Runs after onCreateView has bound every text view that it writes to.
		refreshContentDisplay();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Menu is rebuilt on resume from Honeycomb on; this fragment adds no items of its own.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().invalidateOptionsMenu();
		}
	}
	

	
	/**
	 * Copies each contact field into its view; no value is formatted here beyond what the
	 * ContactItem getters return.
	 */
	private void refreshContentDisplay() {
		_phone.setText(_contact.getPhone());
		_clientName.setText(_contact.getFullName());
		_companyName.setText(_contact.getCompanyName());
		_email.setText(_contact.getEmail());

		_address.setText(_contact.getAddressFormatted());
		_country.setText(_contact.getCountryName());
	}
	
}
