/*
 * Shows a single-choice list in a dialog and hands the picked item back to the parent fragment.
 * The list comes from one of three places: server requests made through NetManager, the device
 * locales for countries, or strings passed in the arguments. The newInstance factories store the
 * tag, list type, title, current id and options as arguments. onCreateDialog reads those arguments
 * into fields and builds the list and toolbar, and onStart calls refreshList, which chooses a
 * loader by list type. Each loader fills its own typed list, and reformatListData turns the first
 * non-empty typed list into RadioCell rows. The click handler checks the typed lists in that same
 * order, so a row position maps back to its item. Only the client list pages and searches: each
 * response sets _total and _start, and the arrow buttons move _start by numPerPage and request
 * again.
 */
package com.gallarex.awhmcs2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.CountryItem;
import com.gallarex.awhmcs2.models.CurrencyItem;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.PaymentMethodItem;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.models.SupportDepartmentItem;
import com.gallarex.awhmcs2.models.cells.RadioCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.widget.EditBox;
import com.gallarex.awhmcs2.ui.widget.SearchView;
import com.gallarex.awhmcs2.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EditBox.SystemButtonListener so the search box reports key presses through
 * buttonPressed.
 */
public class RemotePickerDialog extends DialogFragment implements EditBox.SystemButtonListener {
	private static final String TAG = "RemotePickerDialog";
	
	/**
	 * These constants pick the data source in refreshList and travel in the arguments under
	 * "list_type". Values 0 to 4 are fetched from the server, 5 is built from device locales, and
	 * 6 and 7 come from strings in the arguments.
	 */
	public static final int REMOTE_DEPARTMENT_LIST = 0;
	public static final int REMOTE_CLIENT_LIST = 1;
	public static final int REMOTE_PAYMENT_METHOD_LIST = 2;
	public static final int REMOTE_PRODUCTS_LIST = 3;
	public static final int REMOTE_CURRENCY_LIST = 4;
	public static final int LOCAL_COUNTRY_LIST = 5;
	public static final int STRING_LIST = 6;
	public static final int STRING_HASH = 7;
	
	/**
	 * Value chosen by the caller and echoed back in onItemSelected, so one parent can tell several
	 * pickers apart. It stays -1 until onCreateDialog reads the arguments.
	 */
	private int _tag = -1;
	private ListView _listView = null;	
	private Model model = Model.getInstance();
	private GenericAdapter _listAdapter = null;
	/**
	 * Rows shown by the adapter. reformatListData only appends to it, so every caller clears it
	 * first. Row positions match indices in the typed list that produced them.
	 */
	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	/**
	 * Used to post adapter refreshes and focus changes as runnables instead of running them
	 * inline.
	 */
	private Handler handler = new Handler();
	
	private NetManager net = NetManager.getInstance();
		
	/**
	 * One typed list per source. Both reformatListData and the click handler use the first
	 * non-empty list in this declaration order, so a dialog is expected to fill only one of them.
	 */
	private final ArrayList<SupportDepartmentItem> _supportDepartmentList = new ArrayList<SupportDepartmentItem>();
	private final ArrayList<PaymentMethodItem> _paymentMethodList = new ArrayList<PaymentMethodItem>();
	private final ArrayList<ClientItem> _clientList = new ArrayList<ClientItem>();
	private final ArrayList<ProductItem> _productList = new ArrayList<ProductItem>();	
	private final ArrayList<CurrencyItem> _currencyList = new ArrayList<CurrencyItem>();
	private final ArrayList<CountryItem> _countryList = new ArrayList<CountryItem>();
	/**
	 * _options and _keys are parallel: the key at index i belongs to the option at index i. _keys
	 * stays empty for a plain string list.
	 */
	private final ArrayList<String> _options = new ArrayList<String>();
	private final ArrayList<String> _keys = new ArrayList<String>();
	
	protected ImageButton upPageButton = null;
	protected ImageButton downPageButton = null;
	protected TextView pageCounter = null;
	protected RelativeLayout _toolBar = null;

	
	protected EditBox _searchBox = null;
	private String _searchFilter = null;
	/**
	 * Pending debounce timer for auto-complete search. Every text change cancels it and may
	 * replace it.
	 */
	private Timer _searchTimer = null;
	/**
	 * Read from Model in onCreateDialog. When false, typing alone never starts a search; only the
	 * keyboard's done, search or enter action does.
	 */
	private boolean _searchAutoComplete = false;
	
	private int _listType = -1;
	/**
	 * Identifier of the item already chosen. Each source compares it against a different field
	 * (ID, module, product ID, currency code, country code, key, or the option text itself) to
	 * decide which row starts checked.
	 */
	private String _currentId = null;

	
	/**
	 * _total and _start mirror the server's totalresults and startnumber for client paging. _start
	 * is a zero-based offset, so with _start 20 and ten rows shown the counter reads "21 to 30".
	 */
	protected Long _total = 0L;
	protected Long _start = 0L;
	protected int numPerPage = 10;
	
	/*
	 * The parent fragment that creates an instance of this dialog fragment must
	 * implement this interface in order to receive the selected item.
	 */
	public interface RemotePickerDialogListener {
		/**
		 * item is a typed model object for the server and country lists, a two-element list of key
		 * then option for keyed strings, or the option String for plain strings.
		 */
		public void onItemSelected(int tag, Object item);
	}	

	/**
	 * Create a keyed string list RemotePickerDialog from a map of options
	 */
	static public RemotePickerDialog newInstance(int tag, int list_type, String title, HashMap<String,String> options, String currentId) {
		RemotePickerDialog frag = new RemotePickerDialog();
		Bundle args = new Bundle();
		args.putInt("tag", tag);				
		args.putInt("list_type", list_type);		
		args.putString("title", title);

		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		for (String key : options.keySet()) {
			keys.add(key);
			values.add(options.get(key));
		}
		
		args.putStringArrayList("keys", keys);
		args.putStringArrayList("options", values);
		
		args.putString("current_id", currentId);
				
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Create a keyed string list RemotePickerDialog
	 */
	static public RemotePickerDialog newInstance(int tag, int list_type, String title, ArrayList<String> keys, ArrayList<String> options, String currentId) {
		RemotePickerDialog frag = new RemotePickerDialog();
		Bundle args = new Bundle();
		args.putInt("tag", tag);				
		args.putInt("list_type", list_type);		
		args.putString("title", title);		
		args.putStringArrayList("keys", keys);
		args.putStringArrayList("options", options);
		args.putString("current_id", currentId);				
		frag.setArguments(args);
		return frag;
	}	
	
	
	/**
	 * Create a string list RemotePickerDialog
	 */
	static public RemotePickerDialog newInstance(int tag, int list_type, String title, ArrayList<String> options, String currentId) {
		RemotePickerDialog frag = new RemotePickerDialog();
		Bundle args = new Bundle();
		args.putInt("tag", tag);				
		args.putInt("list_type", list_type);		
		args.putString("title", title);
		
		args.putStringArrayList("options", options);
		args.putString("current_id", currentId);
				
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Create a RemotePickerDialog for a remote or locally built list
	 */
	static public RemotePickerDialog newInstance(int tag, int list_type, String title, String currentId) {
		RemotePickerDialog frag = new RemotePickerDialog();
		Bundle args = new Bundle();
		args.putInt("tag", tag);				
		args.putInt("list_type", list_type);		
		args.putString("title", title);
		args.putString("current_id", currentId);
		frag.setArguments(args);
		return frag;
	}	
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		String title = "Select a value";
		
		Bundle bundle = getArguments();
		if (bundle != null) {
            _tag = bundle.getInt("tag");            
            _listType = bundle.getInt("list_type");
            _currentId = bundle.getString("current_id");
            title = bundle.getString("title");
			// The containsKey guards leave _options and _keys empty when the factory that was used
			// did not set them.
			if (bundle.containsKey("options")) {
				_options.addAll(bundle.getStringArrayList("options"));
			}
			if (bundle.containsKey("keys")) {
				_keys.addAll(bundle.getStringArrayList("keys"));
			}
		}

		_searchAutoComplete = model.getSearchAutoComplete();		
		
		// Inflated with a null parent because AlertDialog.Builder.setView attaches the view to the
		// dialog.
		View view = getActivity().getLayoutInflater().inflate(R.layout.remote_picker, null);
		_searchBox = (EditBox) view.findViewById(R.id.searchBox);
		_toolBar = (RelativeLayout) view.findViewById(R.id.toolbar);
				
		_listAdapter = new GenericAdapter(getActivity(), _listData);
		_listView = (ListView) view.findViewById(R.id.listView);
		_listView.setAdapter(_listAdapter);
		_listView.setEmptyView(view.findViewById(R.id.emptyView));
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			
				// The listener is looked up on the parent fragment, not the activity. If there is
				// no such listener, the typed-list branches still dismiss the dialog without
				// reporting a selection.
				Fragment pFragment = getParentFragment();				
				
				RemotePickerDialogListener listener = null;
				if (pFragment != null && pFragment instanceof RemotePickerDialogListener) {
					listener = (RemotePickerDialogListener) pFragment;
				}
				
				// Checks the typed lists in the same order reformatListData used to build the
				// rows, so position indexes the right list. For example, tapping the third row of
				// a currency list returns _currencyList.get(2).
				if (_supportDepartmentList != null && _supportDepartmentList.size() > 0) {										
					final SupportDepartmentItem item = _supportDepartmentList.get(position);					
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);						
					}
					RemotePickerDialog.this.dismiss();
				} else if (_clientList != null && _clientList.size() > 0) {
					final ClientItem item = _clientList.get(position);					
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
					}
					RemotePickerDialog.this.dismiss();
				} else if (_paymentMethodList != null && _paymentMethodList.size() > 0) {
					final PaymentMethodItem item = _paymentMethodList.get(position);					
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
					}
					RemotePickerDialog.this.dismiss();
				} else if (_productList != null && _productList.size() > 0) {
					final ProductItem item = _productList.get(position);					
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
					}
					RemotePickerDialog.this.dismiss();
				} else if (_currencyList != null && _currencyList.size() > 0) {
					final CurrencyItem item = _currencyList.get(position);					
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
					}
					RemotePickerDialog.this.dismiss();
				} else if (_countryList != null && _countryList.size() > 0) {
					final CountryItem item = _countryList.get(position);					
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
					}
					RemotePickerDialog.this.dismiss();					
				} else if (_options != null && _options.size() > 0 && _keys != null && _keys.size() > 0) {
					// A keyed selection is returned as a new two-element list, with the key first
					// and the display text second.
					final ArrayList<String> item = new ArrayList<String>();
					item.add(_keys.get(position));
					item.add(_options.get(position));
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
						RemotePickerDialog.this.dismiss();
					}
				} else if (_options != null && _options.size() > 0) {
					final String item = _options.get(position);
					if (item != null && listener != null) {
						listener.onItemSelected(_tag, item);
						RemotePickerDialog.this.dismiss();
					}					
				}				
			}
		});


		
		// Only the client list gets the search box; for every other type the box keeps its layout
		// default.
		if (_listType == REMOTE_CLIENT_LIST) {
			_searchBox.setVisibility(View.VISIBLE);
			setupSearchBox();						
		}
		
		// setupToolbar builds the toolbar for every type. refreshList later hides it for every
		// type except the client list.
		setupToolbar();
		
		// Create dialog
		AlertDialog.Builder builder = null;
		// The themed builder constructor is used only on Honeycomb and later; older versions get
		// the default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}
		AlertDialog theDialog = builder.setTitle(title).setView(view).create();
		return theDialog;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		refreshList();

		if (_listType == REMOTE_CLIENT_LIST) {
			// Clears focus so the search box does not start out focused.
			_searchBox.clearFocus();		
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A search still waiting for typing to pause goes with the dialog, and so does its timer
		// thread.
		if (_searchTimer != null) {
			_searchTimer.cancel();
			_searchTimer = null;
		}
	}
	
	/**
	 * An empty query sets the filter to null, so the next request fetches all clients. Every
	 * search goes back to the first page by resetting _start to 0 before refreshing.
	 */
	private void doSearch(String query) {

		if (query.length() == 0) {
			_searchFilter = null;
		} else {
			_searchFilter = query;
		}

		_start = 0L;
				
		refreshList();		
	}	
	
	
	/**
	 * Wires three triggers: the back key through buttonPressed, the keyboard's done, search or
	 * enter action, and text changes for the debounced auto-complete.
	 */
	private void setupSearchBox() {
		
		_searchFilter = null;
		
		final EditBox searchBox = _searchBox;
		
		searchBox.setSystemButtonListener(this);
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent keyEvent) {
				
				// Both IME action ids and a hardware enter key-down start a search. The key-up of
				// the same press is excluded, so one press searches only once.
				if (actionId == EditorInfo.IME_ACTION_DONE 
						|| actionId == EditorInfo.IME_ACTION_SEARCH 
						|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
					doSearch(searchBox.getText().toString());
				}
                   				
				// The keyboard is hidden after every editor action, including actions that do not
				// start a search.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(),0);
				
				// Returning false leaves the action unconsumed, so the default handling still
				// runs.
				return false;
			}
		});	
		
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {
				
				// Each keystroke cancels the pending search, so only the term left after a
				// one-second pause is sent. Typing "abc" quickly schedules three searches but runs
				// only one.
				if (_searchTimer != null) {
					_searchTimer.cancel();
					_searchTimer = null;			
				}
				
				String term = searchBox.getText().toString();				
				if (_searchAutoComplete && term.length() > 0) {
			       // search once typing has paused for a second
			       _searchTimer = new Timer();
			       final String queryString = term;
			       _searchTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						doSearch(queryString);
					}} , 1000);
			    } else {
			    	// Without auto-complete, emptying the box only resets the filter. The list
			    	// keeps its old rows until the next search or page change.
			    	if (term.length() == 0) {
			    		_searchFilter = null;
			    	}
			    }				
			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
	}

	/**
	 * On back, if the field has focus, clearing focus and hiding the keyboard are posted to the
	 * handler rather than run inline. Any view that is not an EditBox is cast to SearchView. The
	 * method returns true for every key.
	 */
	@Override
	public Boolean buttonPressed(View v, int id) {
		if (id == KeyEvent.KEYCODE_BACK) {			
			if (v instanceof EditBox) {
				final EditBox searchBox = (EditBox) v;
				if (searchBox.hasFocus()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							searchBox.clearFocus();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchBox.getWindowToken(),0);							
						}
					});
				}
			} else {
				final SearchView searchBox = (SearchView) v;
				if (searchBox.hasFocus()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							searchBox.clearFocus();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchBox.getWindowToken(),0);							
						}
					});
				}
			}
		}
		return true;
	}	
	
	/**
	 * Chooses a loader by _listType and sets the toolbar visibility first, so only the client list
	 * shows paging controls. Server types load asynchronously and their rows appear when the
	 * response listener runs. Country and string types rebuild _listData immediately. Unknown
	 * types do nothing.
	 */
	private void refreshList() {
		switch (_listType) {
			case REMOTE_DEPARTMENT_LIST: {
				_toolBar.setVisibility(View.GONE);				
				getDepartmentList();				
				break;
			}
			case REMOTE_CLIENT_LIST: {
				_toolBar.setVisibility(View.VISIBLE);
				getClientList();
				break;
			}
			case REMOTE_PAYMENT_METHOD_LIST: {
				_toolBar.setVisibility(View.GONE);
				getPaymentMethodList();
				break;
			}
			case REMOTE_PRODUCTS_LIST: {
				_toolBar.setVisibility(View.GONE);
				getProductList();
				break;
			}
			case REMOTE_CURRENCY_LIST: {
				_toolBar.setVisibility(View.GONE);
				getCurrencyList();
				break;
			}
			case LOCAL_COUNTRY_LIST: {
				_toolBar.setVisibility(View.GONE);
				getCountryList();
				break;
			}
			case STRING_LIST: {
				_toolBar.setVisibility(View.GONE);				
				// Cleared here because reformatListData only appends rows.
				_listData.clear();
				reformatListData();
				break;
			}
			case STRING_HASH: {
				_toolBar.setVisibility(View.GONE);				
				_listData.clear();
				reformatListData();
				break;
			}
			default:
				break;	
		}		
	}
	
	/**
	 * Makes one entry per distinct display country name from the device locales, skipping names
	 * that are empty after trimming, then sorts by name. Locales that share a country (en_US and
	 * es_US both give the same name in the default locale) keep only the code of the first locale
	 * found.
	 */
	private void getCountryList() {
		Locale[] locales = Locale.getAvailableLocales();
		_countryList.clear();
		ArrayList<String> countries = new ArrayList<String>();
		for (Locale locale : locales) {
			try {				
				String code = locale.getCountry();
				String countryName = locale.getDisplayCountry();
		        if (countryName.trim().length() > 0 && !countries.contains(countryName)) {
		            countries.add(countryName);
		            _countryList.add(new CountryItem(code, countryName));
		        }
			} catch (MissingResourceException ex) {}
		}

		// String.compareTo orders by UTF-16 code unit, not by locale collation.
		Collections.sort(_countryList, new Comparator<CountryItem>() {
			@Override
			public int compare(CountryItem countryItem, CountryItem countryItem2) {
				return countryItem.getName().compareTo(countryItem2.getName());
			}
		});

		_listData.clear();
		reformatListData();		
	}	
	
	private void getCurrencyList() {
		net.getCurrencyList(
			createCurrencyListSuccessListener(), 
			createErrorListener()
		);				
	}	
	
	/**
	 * Any non-null response clears the visible rows first. Only a "success" result replaces
	 * _productList and rebuilds the rows, so any other result leaves the list empty on screen.
	 */
	private Response.Listener<JSONObject> createProductListSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				
				if (obj != null) {
	
					_listData.clear();
					_listAdapter.notifyDataSetChanged();
					
					if (obj.has("result")) {
						try {
							if (obj.getString("result").compareTo("success") == 0) {																

								// Expects the shape {"products":{"product":[...]}}. A missing
								// level throws JSONException, which is printed, and the rows stay
								// cleared.
								JSONArray productList = obj.getJSONObject("products").getJSONArray("product");
								
								_productList.clear();
								_productList.addAll(ProductItem.factoryCreateList(productList));
								
								reformatListData();
							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
				}
			}
		};
	}	
	
	/**
	 * Follows the same clear-then-rebuild pattern as the product listener, reading
	 * {"currencies":{"currency":[...]}} on success.
	 */
	private Response.Listener<JSONObject> createCurrencyListSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				
				if (obj != null) {
	
					_listData.clear();
					_listAdapter.notifyDataSetChanged();
					
					if (obj.has("result")) {
						try {
							if (obj.getString("result").compareTo("success") == 0) {																

								JSONArray currencyList = obj.getJSONObject("currencies").getJSONArray("currency");
								
								_currencyList.clear();
								_currencyList.addAll(CurrencyItem.factoryCreateList(currencyList));
								
								reformatListData();
							
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
				}
			}
		};
	}	
	
	/**
	 * Requests the whole product list with no filter or paging; the rows arrive through the
	 * success listener.
	 */
	private void getProductList() {
		net.getProductList(
			createProductListSuccessListener(), 
			createErrorListener()
		);				
	}
	
	/**
	 * Sends the current search filter (null for none), the offset _start and the page size
	 * numPerPage. The response then updates _total and _start for the toolbar.
	 */
	private void getClientList() {

		if (_searchFilter != null) {
			net.getClientList(
				createClientListSuccessListener(), 
				createErrorListener(),
				_searchFilter, 
				_start, 
				numPerPage
			);
		} else {
			net.getClientList(
				createClientListSuccessListener(), 
				createErrorListener(),
				null, 
				_start, 
				numPerPage
			);
		}				
	}
	
	/**
	 * Requests all payment methods; the success listener fills _paymentMethodList.
	 */
	private void getPaymentMethodList() {
		net.getPaymentMethods(
			createPaymentMethodsSuccessListener(), 
			createErrorListener()
		);		
	}
	
	/**
	 * Requests all support departments; the success listener fills _supportDepartmentList.
	 */
	private void getDepartmentList() {
		net.getSupportDepartments(
			createSupportDepartmentSuccessListener(), 
			createErrorListener()
		);
	}	
	
	/**
	 * Appends one RadioCell for each item of the first non-empty source and checks the cell whose
	 * identifier equals _currentId. Typed branches number their rows from 0 in the tag. For
	 * example, with _currentId "USD" and currencies EUR, USD, GBP, the rows are EUR unchecked (0),
	 * USD checked (1) and GBP unchecked (2).
	 */
	private void reformatListData(){
        int tag = 0;		
		if (_supportDepartmentList.size() > 0) {			
			for (SupportDepartmentItem department : _supportDepartmentList) {
				if (_currentId != null && department.getIDValue().compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(department.getName(), true, tag));
				} else {
					_listData.add(new RadioCell(department.getName(), false, tag));
				}
				tag++;
			}
		} else if (_clientList.size() > 0) {
			for (ClientItem client : _clientList) {
				if (_currentId != null && client.getIDValue().compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(client.getFullName(), true, tag));
				} else {
					_listData.add(new RadioCell(client.getFullName(), false, tag));
				}
				tag++;
			}
		} else if (_paymentMethodList.size() > 0) {
			for (PaymentMethodItem method : _paymentMethodList) {
				if (_currentId != null && method.getModule().compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(method.getDisplayName(), true, tag));
				} else {
					_listData.add(new RadioCell(method.getDisplayName(), false, tag));
				}
				tag++;
			}			
		} else if (_productList.size() > 0) {
			for (ProductItem product : _productList) {
				if (_currentId != null && product.getPIDValue().compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(product.getName(), true, tag));
				} else {
					_listData.add(new RadioCell(product.getName(), false, tag));
				}
				tag++;
			}			
		} else if (_currencyList.size() > 0) {
			for (CurrencyItem currency : _currencyList) {
				if (_currentId != null && currency.getCode().compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(currency.getCode(), true, tag));
				} else {
					_listData.add(new RadioCell(currency.getCode(), false, tag));
				}
				tag++;
			}			
		} else if (_countryList.size() > 0) {
			for (CountryItem country : _countryList) {
				if (_currentId != null && country.getCode().compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(country.getName(), true, tag));
				} else {
					_listData.add(new RadioCell(country.getName(), false, tag));
				}
				tag++;
			}					
		} else if (_options != null && _options.size() > 0 && _keys != null && _keys.size() > 0) {
			int count = 0;
			// Walks the keys and reads the option at the same index through count.
			for (String key : _keys) {
				String value = _options.get(count);
				if (_currentId != null && key.compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(value, true, tag));
			    } else {
					_listData.add(new RadioCell(value, false, tag));
			    }
				count++;
			}							
		} else if (_options != null && _options.size() > 0) {
			for (String value : _options) {				
				if (_currentId != null && value.compareTo(_currentId) == 0) {
					_listData.add(new RadioCell(value, true, tag));
			    } else {
			    	_listData.add(new RadioCell(value, false, tag));
			    }
			}			
		}
	    	
	    // network callbacks may arrive off the UI thread
	    handler.post(new Runnable() {
			@Override
			public void run() {
				_listAdapter.notifyDataSetChanged();			
			}
		});		
	}

	/**
	 * Clears _clientList on every success, even with zero results, so an empty search shows no old
	 * clients. refreshToolbarStatus runs after reformatListData because the counter and the down
	 * button read _listData.size().
	 */
	private Response.Listener<JSONObject> createClientListSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				
				if (obj != null) {
					
					_listData.clear();										
					_listAdapter.notifyDataSetChanged();
					
					if (obj.has("result")) {
						try {
							if (obj.getString("result").compareTo("success") == 0) {												

				    			// _start takes the server's startnumber, which replaces the offset
				    			// that was requested.
				    			_total = obj.getLong("totalresults");
				    			_start = obj.getLong("startnumber");										    		

				    			// With zero results, the list is emptied and the page counter
				    			// and buttons are reset to match.
				    			_clientList.clear();
				    			if (_total > 0) {												
				    				JSONArray clientList = obj.getJSONObject("clients").getJSONArray("client");
				    				_clientList.addAll(ClientItem.factoryCreateList(clientList));
				    			}
				    			reformatListData();
				    			refreshToolbarStatus();
				    			
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		};
	}
			
	/**
	 * Rows are cleared on any non-null response, but _paymentMethodList is replaced and the rows
	 * rebuilt only when totalresults is above zero. The expected shape is
	 * {"paymentmethods":{"paymentmethod":[...]}}.
	 */
	private Response.Listener<JSONObject> createPaymentMethodsSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				
				if (obj != null) {
					
					_listData.clear();										
					_listAdapter.notifyDataSetChanged();
					
					if (obj.has("result")) {
						try {
							if (obj.getString("result").compareTo("success") == 0) {												

				    			_total = obj.getLong("totalresults");				    			
				    			
				    			if (_total > 0) {
				    				JSONArray methodList = obj.getJSONObject("paymentmethods").getJSONArray("paymentmethod");
				    				_paymentMethodList.clear();
				    				_paymentMethodList.addAll(PaymentMethodItem.factoryCreateList(methodList));
				    				reformatListData();
				    			}
				    			
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
					
				}
			}
		};
	}
	
	/**
	 * Uses the same rule as the payment method listener: rows are cleared first, and
	 * _supportDepartmentList is replaced only when totalresults is above zero, reading
	 * {"departments":{"department":[...]}}.
	 */
	private Response.Listener<JSONObject> createSupportDepartmentSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				
				if (obj != null) {
					
					_listData.clear();										
					_listAdapter.notifyDataSetChanged();
					
					if (obj.has("result")) {
						try {
							if (obj.getString("result").compareTo("success") == 0) {												

				    			_total = obj.getLong("totalresults");				    			
				    			
				    			if (_total > 0) {
				    				JSONArray departmentList = obj.getJSONObject("departments").getJSONArray("department");
				    				_supportDepartmentList.clear();
				    				_supportDepartmentList.addAll(SupportDepartmentItem.factoryCreateList(departmentList));
				    				reformatListData();
				    			}
				    			
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
					
				}
			}
		};
	}
	
	
	
	/**
	 * Tries to read a "message" field from a JSON error body. It then shows an alert with the
	 * first available of: Volley's localized message, that server message, a text with the HTTP
	 * status, or a generic text.
	 */
	protected Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
    			String errorMessage = null;
    			if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
    				// new String(byte[]) decodes the body with the platform default charset.
    				String value = new String(error.networkResponse.data);
    				if (value.length() > 0) {
    					try {
    						JSONObject response = new JSONObject(value); 
    						if (response.has("message")) {
    							errorMessage = response.getString("message");
    						}
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    			
    			// getActivity returns null once the fragment is detached, and then no alert is
    			// built.
    			if (getActivity() != null && isAdded()) {
    				AlertDialog alertDialog = null;
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    					alertDialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
    				} else {
    					alertDialog = new AlertDialog.Builder(getActivity()).create();	
    				}                	
		            alertDialog.setTitle(getActivity().getString(R.string.title_error));
		            if (error.getLocalizedMessage() != null && error.getLocalizedMessage().length() > 0) {
			            alertDialog.setMessage(error.getLocalizedMessage());
		            } else {
		            	if (errorMessage != null) {
				            alertDialog.setMessage(errorMessage);
		            	} else { 
		            		if (error != null && error.networkResponse != null) {
		            			// For example, a 500 response with no usable body and no Volley
		            			// message shows "An unknown error occurred! (HTTP 500)".
		            			String errMessg = String.format(Locale.US, "An unknown error occurred! (HTTP %d)", error.networkResponse.statusCode);
		            			alertDialog.setMessage(errMessg);
		            		} else { 
		            			alertDialog.setMessage("An unknown error occurred!");
		            		}	
		            	}
		            }
		            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		            // The OK handler is empty; AlertDialog closes itself when the button is
		            // pressed.
		            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			            public void onClick(final DialogInterface dialog, final int which) {
			            }
		            });
		
		            alertDialog.show();
                }
            }
        };		
	}	
	

	/**
	 * Shows the dialog only when fm holds no fragment with this tag, so a second call with the
	 * same tag while one is present does nothing. Returns the commit id from DialogFragment.show,
	 * or 0 when skipped.
	 */
	public int show(FragmentManager fm, FragmentTransaction transaction, final String tag) {
		if (fm.findFragmentByTag(tag) == null) {	
			return super.show(transaction, tag);
		}
		return 0;
	}	
	
	/**
	 * Builds the two arrows and the counter in code and adds them to _toolBar. Both arrows start
	 * hidden until refreshToolbarStatus decides from the paging fields. It runs once from
	 * onCreateDialog; each call adds another set of views.
	 */
	private void setupToolbar() {
		
		upPageButton = UIUtils.createToolbarButton(getActivity(), android.R.drawable.arrow_up_float, RelativeLayout.ALIGN_PARENT_LEFT);
		downPageButton = UIUtils.createToolbarButton(getActivity(), android.R.drawable.arrow_down_float, RelativeLayout.ALIGN_PARENT_RIGHT);	
		pageCounter = UIUtils.createTextView(getActivity(), RelativeLayout.CENTER_IN_PARENT);
		pageCounter.setTextColor(Color.WHITE);
		_toolBar.addView(upPageButton);
		_toolBar.addView(pageCounter);
		_toolBar.addView(downPageButton);
		_toolBar.setVisibility(View.VISIBLE);
		upPageButton.setVisibility(View.GONE);
		downPageButton.setVisibility(View.GONE);
		upPageButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				previousPage();
			}
		});
		downPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPage();
			}
		});
				
	}
	
	/**
	 * The counter shows a one-based range. With _start 10, ten rows and _total 25 it reads "11 to
	 * 20 (Total 25)"; up shows since _start is above 0, and down shows since 25 - 10 = 15 is more
	 * than 10. On the last page, with _start 20 and five rows, 25 - 20 = 5 is not more than 5, so
	 * down hides.
	 */
	private void refreshToolbarStatus() {		
		pageCounter.setText(String.format(Locale.US, "%d to %d (Total %d)", _start+1, _start + _listData.size(), _total));		
		if (_start > 0) {
			upPageButton.setVisibility(View.VISIBLE);
		} else {
			upPageButton.setVisibility(View.GONE);
		}
		if (_total > 0 && _total - _start > _listData.size()) {
			downPageButton.setVisibility(View.VISIBLE);
		} else {
			downPageButton.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Steps back by numPerPage but never below 0. _start 20 becomes 10, while at _start 10, 10 -
	 * 10 = 0 is not above 0, so the else branch sets 0.
	 */
	private void previousPage() {
		if (_start > 0 && _start - numPerPage > 0) {
			_start = _start - numPerPage;
		} else {
			_start = 0L;
		}
		refreshList();
	}
	
	/**
	 * Moves forward one page while _start is below _total, then requests again. The startnumber in
	 * the response becomes the new _start.
	 */
	private void nextPage() {
		if (_total > 0 && _total - _start > 0) {
			_start = _start + numPerPage;
		}
		refreshList();
	}
	
	
}
