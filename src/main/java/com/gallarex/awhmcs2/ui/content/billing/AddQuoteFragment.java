/*
 * Lets the user build a new quote, either for a client passed in the fragment arguments or for a
 * new contact typed into the form, and sends it with the network helper when the Add menu item is
 * chosen. Picker fields open dialogs on focus, and the results come back through onItemSelected
 * and onDateSet, which store the chosen values in fields. Quote lines live in _items, are edited
 * in a dialog and are redrawn by refreshItemList. The success listener reads the server's result,
 * closes the form on success and broadcasts that the quote list changed.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.CountryItem;
import com.gallarex.awhmcs2.models.CurrencyItem;
import com.gallarex.awhmcs2.models.QuoteItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuoteFragment extends BaseFragment implements RemotePickerDialog.RemotePickerDialogListener, DatePickerDialog.OnDateSetListener {
	
	/**
	 * Only one of these two panels is visible. The client panel shows when a client was passed in;
	 * otherwise the detail panel shows so a new contact can be typed.
	 */
	private LinearLayout _clientPanel = null;
	private LinearLayout _clientDetailPanel = null;
	
	private EditText _clientName = null;
	private EditText _firstName = null;
	private EditText _lastName = null;
	private EditText _company = null;
	private EditText _email = null;
	private EditText _phone = null;
	private EditText _address1 = null;
	private EditText _address2 = null;
	private EditText _city = null;
	private EditText _state = null;
	private EditText _postcode = null;
	private EditText _country = null;
	private EditText _currency = null;
	private EditText _subject = null;
	private EditText _stage = null;
	private EditText _validUntil = null;
	
	private TextView _proposalText = null;
	private TextView _clientNotes = null;
	private TextView _adminNotes = null;
	
	/**
	 * Quote lines in the order they were added. This same list is shown in _itemPanel and sent
	 * with the quote.
	 */
	private ArrayList<QuoteItem> _items = new ArrayList<QuoteItem>();
	
	private LinearLayout _itemPanel = null;
	
	private SimpleDateFormat displayFormat = null;
	private SimpleDateFormat apiFormat = null;
	
	/**
	 * "0" means no existing client; doCreateQuote swaps in the passed client's id when there is
	 * one.
	 */
	private String _clientId = "0";
	private ClientItem _client = null;
	
	/**
	 * The date sent as the quote's valid-until value; displayFormat renders it in _validUntil.
	 */
	private Date _validUntilDate = null;
	
	/**
	 * The code of the picked country, sent instead of the displayed name; it stays empty until a
	 * country is chosen.
	 */
	private String _countryCode = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A client may arrive under the "client" key; without one the form asks for contact
		// details.
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			_client = bundle.getParcelable("client");
		}
		
		// Valid-until defaults to the moment the fragment is created, so the field is never blank.
		_validUntilDate = new Date();
		
		// The display pattern gives text like "Mon, 05 Feb 2024"; Locale.US keeps day and month
		// names in English whatever the device language.
		displayFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.US );
		apiFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US );
		
		// Needed so onCreateOptionsMenu runs and the Add item appears.
		setHasOptionsMenu(true);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	getActivity().setTitle("Add Quote");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_quote, container, false);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(this);

		v.setBackgroundColor(getResources().getColor(R.color.light_grey));

		_loadingView = (LinearLayout)v.findViewById(R.id.loadingIndicator);

		if (_loadingView != null) {
			// The form opens ready for input, so the loading indicator starts hidden.
			_loadingView.setVisibility(View.GONE);
		}
		
		_clientPanel = (LinearLayout)v.findViewById(R.id.clientPanel);
		_clientDetailPanel = (LinearLayout)v.findViewById(R.id.clientDetailsPanel);
		_itemPanel = (LinearLayout)v.findViewById(R.id.itemPanel);
		
		_clientName = (EditText)v.findViewById(R.id.txtClientName);
		_firstName = (EditText)v.findViewById(R.id.txtFirstName);
		_lastName = (EditText)v.findViewById(R.id.txtLastName);
		_company = (EditText)v.findViewById(R.id.txtCompany);
		_email = (EditText)v.findViewById(R.id.txtEmail);
		_phone = (EditText)v.findViewById(R.id.txtPhone);
		_address1 = (EditText)v.findViewById(R.id.txtAddress1);
		_address2 = (EditText)v.findViewById(R.id.txtAddress2);
		_city = (EditText)v.findViewById(R.id.txtCity);
		_state = (EditText)v.findViewById(R.id.txtState);
		_postcode = (EditText)v.findViewById(R.id.txtPostCode);
		_country = (EditText)v.findViewById(R.id.txtCountry);
		_currency = (EditText)v.findViewById(R.id.txtCurrency);
		_subject = (EditText)v.findViewById(R.id.txtSubject);
		_stage = (EditText)v.findViewById(R.id.txtStage);
		_validUntil = (EditText)v.findViewById(R.id.txtValidUntil);
		
		_proposalText = (TextView)v.findViewById(R.id.txtProposalText);
		_clientNotes = (TextView)v.findViewById(R.id.txtClientNotes);
		_adminNotes = (TextView)v.findViewById(R.id.txtAdminNotes);
		
		if (_client != null) {
			_clientPanel.setVisibility(View.VISIBLE);
			_clientDetailPanel.setVisibility(View.GONE);
			
			_clientName.setText(_client.getFullName());
			// The client is fixed by the arguments, so the name is shown but cannot be edited.
			_clientName.setEnabled(false);
		}
		else {
			_clientPanel.setVisibility(View.GONE);
			_clientDetailPanel.setVisibility(View.VISIBLE);
			_clientName.setEnabled(true);
		}
		
		// Gaining focus opens the currency picker instead of the keyboard. Clearing focus
		// afterwards lets a later tap gain focus again and reopen the picker.
		_currency.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	            	String currentValue = _currency.getText().toString();
	    	    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    	    	RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.REMOTE_CURRENCY_LIST, "Currency", currentValue);
	    	    	newFragment.show(getChildFragmentManager(), ft, "currency_picker");
	                v.clearFocus();
	            }
	        }
	    });		
		
		_country.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	            	// The picker is seeded with the stored code, not the displayed country name,
	            	// so it can mark the current choice.
	            	String currentValue = _countryCode;
	    	    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    	    	RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.LOCAL_COUNTRY_LIST, "Country", currentValue);
	    	    	newFragment.show(getChildFragmentManager(), ft, "country_picker");
	                v.clearFocus();
	            }
	        }
	    });
		
		_stage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	            	// The stage choices are fixed here and handed to the picker as a plain string
	            	// list.
	            	ArrayList<String> stageList = new ArrayList<String>() {{
                        add("Accepted");
                        add("Dead");
                        add("Delivered");
                        add("Draft");
                        add("Lost");
                        add("On Hold");
	            	}};
	            	
	            	String currentValue = _stage.getText().toString();
	    	    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    	    	RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.STRING_LIST, "Stage", stageList, currentValue);
	    	    	newFragment.show(getChildFragmentManager(), ft, "stage_picker");
	                v.clearFocus();
	            }
	        }
	    });
		
		// Shows the default date before any date is picked.
		_validUntil.setText(displayFormat.format(_validUntilDate));
		_validUntil.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	                Calendar cal = Calendar.getInstance();
	                cal.setTime(_validUntilDate);
	                // Opens the date picker on the current valid-until date; this fragment is the
	                // listener, so the choice arrives in onDateSet.
	                DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.GALLAREXDialog, AddQuoteFragment.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	                dialog.show();
	                v.clearFocus();
	            }
	        }
	    });
		
        // These multi-line text fields are edited in a pop-up editor rather than inline.
        _proposalText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	multiLineInput("Proposal Text", _proposalText);
            }
        });
        
        _adminNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	multiLineInput("Admin Notes", _adminNotes);
            }
        });
        
        _clientNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	multiLineInput("Client Notes", _clientNotes);
            }
        });		
        
        Button btnAddItem = (Button)v.findViewById(R.id.btnAddItem);
        btnAddItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A fresh item goes through the same editor as existing rows; editQuoteItem adds
            	// it to _items only when OK is pressed.
            	editQuoteItem(new QuoteItem());
            }
        });
		
		refreshItemList();
		
		return v;
	}
	
	/**
	 * Rebuilds every row from _items on each call, so the panel always matches the list after an
	 * add or edit.
	 */
	private void refreshItemList() {
		_itemPanel.removeAllViews();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		for (QuoteItem item : _items) {
			View v = inflater.inflate(R.layout.quote_item_row, null);
			TextView descField = (TextView)v.findViewById(R.id.itemDescription);
			TextView priceField = (TextView)v.findViewById(R.id.itemPrice);
			
			descField.setText(item.getDescription());
			priceField.setText(item.getUnitPriceString());
			// The tag holds the item object itself, so tapping a row edits that same object in
			// place.
			v.setTag(item);
			
			_itemPanel.addView(v);
			
			v.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	editQuoteItem((QuoteItem)v.getTag());
	            }
	        });
		}
	}
	
	/**
	 * Shows a dialog filled from the given item. OK copies each field back into the item as text,
	 * so an existing row changes in place; Cancel leaves the item as it was.
	 */
	private void editQuoteItem(final QuoteItem item) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.quote_item, null);
		final AlertDialog dialog;
		
		// Read before the dialog opens, because OK calls setNewItem(false) before it decides
		// whether to append.
		final boolean isNew = item.isNew();
		
		final TextView descField = (TextView)v.findViewById(R.id.txtDescription);
		final TextView priceField = (TextView)v.findViewById(R.id.txtUnitPrice);
		final TextView qtyField = (TextView)v.findViewById(R.id.txtQuantity);
		final TextView discountField = (TextView)v.findViewById(R.id.txtDiscount);
		final CheckBox taxedField = (CheckBox)v.findViewById(R.id.chkTaxed);
		
		descField.setText(item.getDescription());
		priceField.setText(item.getUnitPriceString());
		qtyField.setText(item.getQuantityString());
		discountField.setText(item.getDiscountString());
		taxedField.setChecked(item.isTaxed());
		
		// The themed builder constructor is used only from Honeycomb on; older versions get the
		// default style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
		}
		else {
			dialog = new AlertDialog.Builder(getActivity()).create();
		}
		
		dialog.setTitle("Quote Item");
		dialog.setView(v);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				item.setDescription(descField.getText().toString());
				item.setQuantity(qtyField.getText().toString());
				item.setUnitPrice(priceField.getText().toString());
				item.setDiscount(discountField.getText().toString());
				item.setTaxed(taxedField.isChecked());
				// Only a new item is appended, so saving an existing row again does not add a
				// duplicate.
				if (isNew) {
					item.setNewItem(false);
					_items.add(item);
				}
				// Redraws the rows so edited text and prices show at once.
				refreshItemList();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//do nothing.
			}
		} );
		dialog.show();
	}
	
	/**
	 * Opens a dialog editor seeded with the field's current text; OK writes the edited text back
	 * to targetField, and Cancel drops the edits.
	 */
	private void multiLineInput(String title, final TextView targetField) {
		final EditText multiInput = new EditText(getActivity());
		
		// Together with the multi-line flag, these settings let the editor wrap onto several
		// lines.
		multiInput.setMaxLines(0);
		multiInput.setSingleLine(false);
		multiInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
		multiInput.setText(targetField.getText().toString());
		
		final AlertDialog dialog;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
		}
		else {
			dialog = new AlertDialog.Builder(getActivity()).create();
		}
		
		dialog.setTitle(title);
		dialog.setView(multiInput);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = multiInput.getText().toString();
				targetField.setText(value);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//do nothing.
			}
		} );
		dialog.show();
		
	}
	
	/**
	 * Collects the form and sends a create-quote request, or shows an error dialog when required
	 * input is missing.
	 */
	private void doCreateQuote() {
		String firstName = _firstName.getText().toString();
		String lastName = _lastName.getText().toString();
		String companyName = _company.getText().toString();
		String email = _email.getText().toString();
		String phoneNumber = _phone.getText().toString();
		String address1 = _address1.getText().toString();
		String address2 = _address2.getText().toString();
		String city = _city.getText().toString();
		String state = _state.getText().toString();
		String postcode = _postcode.getText().toString();
		String currency = _currency.getText().toString();
		String subject = _subject.getText().toString();
		String stage = _stage.getText().toString();
		String clientNotes = _clientNotes.getText().toString();
		String adminNotes = _adminNotes.getText().toString();
		String proposal = _proposalText.getText().toString();
		
		// Starts from "0" and is replaced by the passed client's id, so a non-zero id means an
		// existing client.
		String clientId = _clientId;
		
		if (_client != null) {
			clientId = _client.getIDValue();
		}
		
		// For a new contact, first name, last name, email, subject and proposal must all be
		// non-empty. For example, with no client and an empty last name this test fails, the next
		// test fails because the id is "0", and the error dialog shows.
		if (clientId.compareTo("0") == 0 && firstName.length() > 0 && lastName.length() > 0 && email.length() > 0 && subject.length() > 0 && proposal.length() > 0) {
			net.sendCreateQuote(createSuccessListener(), createErrorListener(), clientId, firstName, lastName, companyName, email, phoneNumber, address1, address2, city, state, postcode, _countryCode, currency, subject, stage, _validUntilDate, clientNotes, adminNotes, proposal, new Date(), _items);
		}
		else if (clientId.compareTo("0") != 0) {
			// For an existing client, all contact and address fields, country code and currency
			// are sent empty, and subject and proposal are not checked.
			net.sendCreateQuote(createSuccessListener(), createErrorListener(), clientId, "", "", "", "", "", "", "", "", "", "", "", "", subject, stage, _validUntilDate, clientNotes, adminNotes, proposal, new Date(), _items);
		}
		else {
			// The dialog needs an attached activity, so nothing is shown once the fragment is
			// detached.
			if (getActivity() != null && this.isAdded()) {
				final AlertDialog dialog;
	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
				}
				else {
					dialog = new AlertDialog.Builder(getActivity()).create();
				}
				dialog.setTitle(getActivity().getString(R.string.title_error));
				dialog.setMessage("Please enter all the information to continue!");
				dialog.setIcon(android.R.drawable.ic_dialog_alert);  
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						//do nothing.
						}
					});
					dialog.show();
			}
		}
	}

	@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu so only the add-quote items show while this
		// fragment is open.
		menu.clear();
		inflater.inflate(R.menu.add_quote, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Only the Add item is handled; any other item returns false.
		switch (item.getItemId()) {
			case R.id.mnuAdd:
				doCreateQuote();
				handled = true;
				break;
		}
		
		return handled;
	}

	@Override
	public void onItemSelected(int tag, Object value) {
		if (value instanceof String) {
			_stage.setText((String)value);
		}
		else if (value instanceof CountryItem) {
			_country.setText(((CountryItem)value).getName());
			_countryCode = ((CountryItem)value).getCode();
		}
		else if (value instanceof CurrencyItem) {
			_currency.setText(((CurrencyItem)value).getCode());
		}
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The DatePicker month is zero-based, as GregorianCalendar expects, so it is passed
        // through as is; the time comes out as midnight local time on the chosen day.
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        _validUntilDate = cal.getTime();
        _validUntil.setText(displayFormat.format(_validUntilDate));
	}
	
	//Network Stuff
	private Response.Listener<JSONObject> createSuccessListener() {
		// The response is read from the "result" key. "success" shows a toast and goes back, and
		// "error" shows the server's "message" in a dialog. Any other value, or no "result" key,
		// shows nothing.
		return new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject jsonObject) {
				// Hides the loading indicator first, whatever the response holds.
				showLoading(false);
				
				if (jsonObject != null) {
					if (jsonObject != null) {
						
						String message = "";
						
						if (jsonObject.has("result")) {
							try {
								String result = jsonObject.getString("result");
								
								if (result.compareTo("success") == 0) {
									//It worked.
									//Show a toast then simulate the back button.
									showToastMessage("Quote created");
								    // Goes back only when a listener is set; the toast still shows
								    // without one.
								    if (_listener != null) {
									_listener.goBack(null, false); //closes the add quote form
								    }
								}
								else if (result.compareTo("error") == 0) {
									message = jsonObject.getString("message");
									
									// The response may arrive after the fragment has been
									// detached, so the dialog is built only while an activity is
									// attached.
									if (getActivity() != null && isAdded()) {
										final AlertDialog dialog;

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
										}
										else {
											dialog = new AlertDialog.Builder(getActivity()).create();
										}
										dialog.setTitle(getActivity().getString(R.string.title_error));
										dialog.setMessage(message);
										dialog.setIcon(android.R.drawable.ic_dialog_alert);  
										dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {  
											public void onClick(DialogInterface dialog, int whichButton) {
												//do nothing.
											}
										});
										dialog.show();
									}
								}
							} catch (JSONException e) {
								// A malformed result or message is printed, and the method goes on
								// to send the broadcast.
								e.printStackTrace();
							}
						}
						
						// The broadcast goes out after every non-null response, success or error,
						// so quote list screens can refresh; it is skipped only when no activity
						// is attached.
						if (getActivity() != null) {
							Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_QUOTE_STATUS_CHANGED");
							getActivity().sendBroadcast(changedList);
						}
					}
				}
			}
		};
	}	
	
}
