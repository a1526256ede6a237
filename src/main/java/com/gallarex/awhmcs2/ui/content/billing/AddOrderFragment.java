/*
 * Builds a form for placing a new billing order, optionally for a client passed in the fragment
 * arguments, and submits it through the inherited network helper. One NewOrderItem collects every
 * choice. Picker dialogs open when the payment method, product, billing cycle, registration type
 * or registration period fields gain focus, and they report back through onItemSelected, which
 * writes to the order and calls refreshDisplay to copy order values back into those fields. When a
 * client is given, onViewCreated fetches payment methods and preselects the first one. The Add
 * menu item is throttled against double taps and runs doAddOrder, which validates the order,
 * copies the free-text and checkbox values, and posts it; the success listener then reports the
 * outcome and sends a refresh broadcast.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.NewOrderItem;
import com.gallarex.awhmcs2.models.PaymentMethodItem;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for every RemotePickerDialog it opens, so all picker results arrive in
 * onItemSelected and are told apart by the tag and the type of the value.
 */
public class AddOrderFragment extends BaseFragment implements RemotePickerDialog.RemotePickerDialogListener {
    /**
     * Elapsed-realtime timestamp of the last accepted Add tap; 0 means no tap has been accepted
     * yet, which onOptionsItemSelected treats as always allowed.
     */
    private long _lastClickTime = 0;
    /**
     * Milliseconds that must pass between two accepted Add taps.
     */
    private static final long MIN_CLICK_INTERVAL=2000;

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
    private EditText _payment_method = null;
    private EditText _promo_code = null;
    private EditText _product = null;
    private EditText _billing_cycle = null;
    private EditText _reg_period = null;
    private EditText _reg_type = null;
    private EditText _domain = null;
    private EditText _price_overide = null;
    private EditText _epp_code = null;
    private CheckBox _sendEmail = null;
    private CheckBox _generateInvoice = null;
    private CheckBox _sendInvoice = null;
    private LinearLayout _itemPanel = null;

    private SimpleDateFormat displayFormat = null;
    private SimpleDateFormat apiFormat = null;

    /**
     * Set only from the "client" argument in onCreate; null means the order is being entered
     * without a preselected client, which switches which panels are shown and skips the payment
     * method prefetch.
     */
    private ClientItem _client = null;
    private Date _validUntilDate = null;
    /**
     * The single mutable order shared by the pickers, the domain watcher, refreshDisplay and
     * doAddOrder; it is the source of truth for picker-backed fields, which only mirror it.
     */
    private NewOrderItem _order = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional, so a missing bundle simply leaves _client null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            _client = bundle.getParcelable("client");
        }

        // The order is created before any view exists so that listeners set up in onCreateView and
        // the payment method response can write to it immediately.
        _order = new NewOrderItem();
        // Binding the client id here means an order opened for a known client never needs a client
        // picker.
        if (_client != null) _order.setClientId(_client.getIDValue());

        _validUntilDate = new Date();
        displayFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.US);
        apiFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // Required for onCreateOptionsMenu to be called, which is what puts the Add action on
        // screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Add Order");

        // Payment methods are fetched only for a known client; without one the payment method
        // stays unset until the user picks it.
        if (_client != null) {
            net.getPaymentMethods(createPaymentMethodsSuccessListener(), createErrorListener());
        }
    }

    /**
     * Builds the response handler that preselects a default payment method. The default is the
     * first entry of paymentmethods.paymentmethod, so if the server reports three methods, the one
     * at index 0 becomes the order's payment method and its display text appears in the field.
     */
    private Response.Listener<JSONObject> createPaymentMethodsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Any reply that is null, lacks "result", has a non-success result, reports zero
                // totalresults or has an empty list leaves the order untouched without showing an
                // error.
                if (jsonObject != null && jsonObject.has("result")) {
                    try {
                        if (jsonObject.getString("result").compareTo("success") == 0) {
                            final long totalItems = jsonObject.getLong("totalresults");
                            if (totalItems > 0) {
                                final JSONArray methodList = jsonObject.getJSONObject("paymentmethods").getJSONArray("paymentmethod");
                                if (methodList.length() > 0) {
                                    final JSONObject obj = methodList.getJSONObject(0);
                                    final PaymentMethodItem value = new PaymentMethodItem(obj);

                                    // The order change and the field refresh are posted to the
                                    // inherited handler instead of being done in the network
                                    // callback, so the order is written on the handler's thread
                                    // just like picker results.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            _order.setPaymentMethod(value);

                                            refreshDisplay();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the payment method field stays blank
                        // and the user can still choose one by hand.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.add_order, container, false);
        // Making the root view focusable and focused lets it receive key events, which are routed
        // to this fragment's own key handling through the next call.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);

        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        // The loading indicator starts hidden; showLoading in the success listener controls it
        // afterwards.
        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
        if (_loadingView != null) _loadingView.setVisibility(View.GONE);

        _clientPanel = (LinearLayout) v.findViewById(R.id.clientPanel);
        _clientDetailPanel = (LinearLayout) v.findViewById(R.id.clientDetailsPanel);
        _itemPanel = (LinearLayout) v.findViewById(R.id.itemPanel);
        _clientName = (EditText) v.findViewById(R.id.txtClientName);
        _firstName = (EditText) v.findViewById(R.id.txtFirstName);
        _lastName = (EditText) v.findViewById(R.id.txtLastName);
        _company = (EditText) v.findViewById(R.id.txtCompany);
        _email = (EditText) v.findViewById(R.id.txtEmail);
        _phone = (EditText) v.findViewById(R.id.txtPhone);
        _address1 = (EditText) v.findViewById(R.id.txtAddress1);
        _address2 = (EditText) v.findViewById(R.id.txtAddress2);
        _city = (EditText) v.findViewById(R.id.txtCity);
        _state = (EditText) v.findViewById(R.id.txtState);
        _postcode = (EditText) v.findViewById(R.id.txtPostCode);
        _country = (EditText) v.findViewById(R.id.txtCountry);
        _currency = (EditText) v.findViewById(R.id.txtCurrency);
        _subject = (EditText) v.findViewById(R.id.txtSubject);
        _payment_method = (EditText) v.findViewById(R.id.txtPaymentMethod);
        _promo_code = (EditText) v.findViewById(R.id.txtPromoCode);
        _product = (EditText) v.findViewById(R.id.txtProduct);
        _billing_cycle = (EditText) v.findViewById(R.id.txtBillingCycle);
        _reg_period = (EditText) v.findViewById(R.id.txtRegistrationPeriod);
        _reg_type = (EditText) v.findViewById(R.id.txtRegistrationType);
        _domain = (EditText) v.findViewById(R.id.txtDomain);
        _price_overide = (EditText) v.findViewById(R.id.txtPriceOveride);
        _epp_code = (EditText) v.findViewById(R.id.txtEPPCode);
        _sendEmail = (CheckBox) v.findViewById(R.id.chkSendEmail);
        _generateInvoice = (CheckBox) v.findViewById(R.id.chkGenerateInvoice);
        _sendInvoice = (CheckBox) v.findViewById(R.id.chkSendInvoice);

        // With a known client only the read-only client name panel is visible; otherwise the
        // detailed client fields are shown instead.
        if (_client != null) {
            _clientPanel.setVisibility(View.VISIBLE);
            _clientDetailPanel.setVisibility(View.GONE);

            //Prefill the client name supplied from the calling fragment.
            _clientName.setText(_client.getFullName());

            //Don't allow editing of the client name here.
            _clientName.setEnabled(false);
        }
        else {
            _clientPanel.setVisibility(View.GONE);
            _clientDetailPanel.setVisibility(View.VISIBLE);

            //Allow editing of the client name here.
            _clientName.setEnabled(true);
        }

        // Keeps the registration fields consistent with the domain text: as soon as a domain is
        // typed and the order reports that its domain type is not acceptable, the type is reset to
        // none/None with a one-year period, so the form never holds a domain with an unusable
        // registration type.
        _domain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the domain does nothing here, so an earlier registration type survives
                // when the text is emptied.
                if (_domain.getText().length() > 0) {
                    if (!_order.isDomainTypeOK()) {
                        _order.setDomainType("none");
                        _order.setDomainTypeDisplay("None");
                        _order.setRegPeriod("1");
                        // The reset values are pushed to the fields through the handler, not set
                        // directly inside the watcher callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshDisplay();
                            }
                        });
                    }
                }
            }
        });

        // Each picker field works as a button: gaining focus opens a dialog preselected with the
        // order's current value, and clearing focus afterwards means a later tap on the same field
        // gains focus again and reopens the picker; without clearFocus a second tap would not fire
        // this listener.
        _payment_method.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    String currentValue = _order.getPaymentMethod();
                    android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // Tag 0 with a payment method list; the result comes back as a
                    // PaymentMethodItem and is matched by type in onItemSelected.
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.REMOTE_PAYMENT_METHOD_LIST, "Payment Method", currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "pay_picker");
                    view.clearFocus();
                }
            }
        });

        _product.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The product id, not the product name, is passed as the current value for
                    // preselection.
                    String currentValue = _order.getProductId();
                    android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.REMOTE_PRODUCTS_LIST, "Product", currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "product_picker");
                    view.clearFocus();

                    //Hide the soft keyboard while the picker is shown.
                    if (isAdded() && getActivity() != null) {
                        View focus = getActivity().getCurrentFocus();
                        if (focus != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }
                }
            }
        });

       _billing_cycle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The two lists are parallel: the key at each index is the value stored in the
                    // order and the label at the same index is what the user sees, so index 2
                    // pairs "monthly" with "Monthly". Adding a cycle means adding to both lists at
                    // the same position.
                    ArrayList<String> billingListKeys = new ArrayList<String>() {{
                        add("free");
                        add("onetime");
                        add("monthly");
                        add("quarterly");
                        add("semiannually");
                        add("annually");
                        add("biennially");
                        add("triennially");}};

                    ArrayList<String> billingListValues = new ArrayList<String>() {{
                        add("Free");
                        add("One Time");
                        add("Monthly");
                        add("Quarterly");
                        add("Semi-Annually");
                        add("Annually");
                        add("Biennially");
                        add("Triennially");}};

                    String currentValue = _order.getBillingCycle();

                    android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // Tag 0 here means the result reaches the generic ArrayList branch of
                    // onItemSelected, which stores it as the billing cycle.
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.STRING_HASH, "Billing Cycle", billingListKeys, billingListValues, currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "stage_picker");
                    view.clearFocus();

                    if (isAdded() && getActivity() != null) {
                        View focus = getActivity().getCurrentFocus();
                        if (focus != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }
                }
            }
        });

        _reg_type.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Parallel key and label lists, as for the billing cycle; "none" matches the
                    // type the domain watcher falls back to.
                    ArrayList<String> regListKeys = new ArrayList<String>() {{
                        add("none");
                        add("register");
                        add("transfer");}};

                    ArrayList<String> regListValues = new ArrayList<String>() {{
                        add("None");
                        add("Register");
                        add("Transfer");}};

                    String currentValue = _order.getDomainType();

                    android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // Tag 5 is what onItemSelected uses to tell a registration type result from a
                    // billing cycle result, since both arrive as lists.
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(5, RemotePickerDialog.STRING_HASH, "Registration Type", regListKeys, regListValues, currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "reg_type_picker");
                    view.clearFocus();

                    if (isAdded() && getActivity() != null) {
                        View focus = getActivity().getCurrentFocus();
                        if (focus != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }
                }
            }
        });

        _reg_period.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Plain list of periods from 1 to 10; the chosen string is stored in the order
                    // as is, with no separate label.
                    ArrayList<String> billingList = new ArrayList<String>() {{
                        add("1");
                        add("2");
                        add("3");
                        add("4");
                        add("5");
                        add("6");
                        add("7");
                        add("8");
                        add("9");
                        add("10");
                    }};

                    String currentValue = _order.getRegPeriod();

                    android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // Tag 4 marks the registration period, the only picker whose result
                    // onItemSelected expects as a String.
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(4, RemotePickerDialog.STRING_LIST, "Registration Period", billingList, currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "reg_period_picker");
                    view.clearFocus();

                    if (isAdded() && getActivity() != null) {
                        View focus = getActivity().getCurrentFocus();
                        if (focus != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already placed in the menu, so only this form's actions are
        // shown while it is visible.
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.add_order, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the Add item is handled; any other item returns false so it can be handled
        // elsewhere.
        switch (item.getItemId()) {
            case R.id.mnuAdd:
                handled = true;
                long currentTime = SystemClock.elapsedRealtime();
                // Throttle example: a first tap at elapsed time 5000 is accepted because
                // _lastClickTime is 0; a tap at 6500 is ignored since 1500 is not over 2000; a tap
                // at 7100 is accepted since 2100 is. A throttled tap still counts as handled.
                if (currentTime - _lastClickTime > MIN_CLICK_INTERVAL || _lastClickTime == 0) {
                    _lastClickTime = currentTime; //prevent double clicks
                    doAddOrder();
                }
                break;
        }

        return handled;
    }

    /**
     * Validates and submits the order. The domain text is copied into the order first because the
     * checks below read it; the remaining text and checkbox values are copied only once every
     * check has passed.
     */
    private void doAddOrder() {
        _order.setDomain(_domain.getText().toString());

        if (isAdded() && getActivity() != null) {
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }

        // Checks run in a fixed order and only the first failure is reported, so a bad domain name
        // hides any missing registration type or other missing field.
        if (!_order.isDomainNameValid()) {
            showAlertMessage("Error", "There are errors with the values you entered for your domain. Please check and try again.");
        }
        else if (!_order.hasSufficientDomainInfo()) {
            showAlertMessage("Error", "Please enter a Registration Type when entering a domain name.");
        }
        else if (!_order.hasSufficientInfoToPost()) {
            showAlertMessage("Error", "Please enter all required information and try again.");
        }
        else {
            _order.setPriceOverride(_price_overide.getText().toString());
            _order.setPromoCode(_promo_code.getText().toString());
            _order.setEPPCode(_epp_code.getText().toString());
            // The checkboxes are positive choices while the order stores negative flags, so each
            // value is inverted; an unchecked Send Email box becomes no-email set to true.
            _order.setNoEmail(!_sendEmail.isChecked());
            _order.setNoInvoice(!_generateInvoice.isChecked());
            _order.setNoInvoiceEmail(_sendInvoice.isChecked() ? false : true);

            // The order is sent with no local loading state change; the reply is handled by
            // createSuccessListener and failures by the inherited error listener.
            net.sendAddOrder(createSuccessListener(), createErrorListener(), _order);
        }
    }

    /**
     * Copies the picker-backed order values into their fields on the handler. It only writes those
     * five fields, so text the user typed elsewhere is never overwritten.
     */
    private void refreshDisplay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _payment_method.setText(_order.getPaymentMethodDisplay());
                _reg_period.setText(_order.getRegPeriod());
                _product.setText(_order.getProductName());
                _billing_cycle.setText(_order.getBillingCycleDisplay());
                _reg_type.setText(_order.getDomainTypeDisplay());
            }
        });
    }

    @Override
    public void onItemSelected(int tag, Object value) {
        //NOTE: Order is important.  Test String and ArrayList first.
        if (value instanceof String && tag == 4) {
            _order.setRegPeriod((String)value);
            refreshDisplay();
        }
        else if (value instanceof ArrayList && tag == 5) {
            // A list result is read as key at index 0 and display label at index 1, mirroring the
            // parallel lists passed to the picker.
            String key = ((ArrayList<String>) value).get(0);
            String val = ((ArrayList<String>) value).get(1);
            _order.setDomainType(key);
            _order.setDomainTypeDisplay(val);
            refreshDisplay();
        }
        else if (value instanceof ArrayList) {
            String key = ((ArrayList<String>) value).get(0);
            String val = ((ArrayList<String>) value).get(1);
            _order.setBillingCycle(key);
            _order.setBillingCycleDisplay(val);
            refreshDisplay();
        }
        else if (value instanceof PaymentMethodItem) {
            _order.setPaymentMethod((PaymentMethodItem) value);
            refreshDisplay();
        }
        else if (value instanceof ProductItem) {
            // The product's id and name are both kept, the id for posting the order and the name
            // for the field text.
            _order.setProductId(((ProductItem) value).getPIDValue());
            _order.setProductName(((ProductItem) value).getName());
            refreshDisplay();
        }
    }

    //region Event Handlers

    private Response.Listener<JSONObject> createSuccessListener() {
        // Handles the reply to the add order request. A success result shows the new order number
        // and returns to the previous screen through the listener; an error result shows the
        // server's message in a dialog.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The loading indicator is hidden before the reply is inspected, so it is cleared
                // even if the reply cannot be parsed.
                showLoading(false);
                if (jsonObject != null) {
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            String result = jsonObject.getString("result");
                            if(result.compareTo("success")==0){
                                //Just send toast and bail.
                                String orderId = jsonObject.getString("orderid");
                                // For an orderid of 42 the toast reads "Order #42 placed.".
                                showToastMessage(String.format("Order #%s placed.", orderId));

                                if (_listener != null)
                                    _listener.goBack(null, false);
                            }
                            else if (result.compareTo("error")==0){
                                //Show error dialog
                                String message = jsonObject.getString("message");

                                // The dialog is built only while the fragment is attached, because
                                // it needs the activity as its context and for its strings.
                                if (getActivity() != null && isAdded()) {
                                    AlertDialog dlg = null;

                                    // The custom dialog style is applied only on API level 11 and
                                    // above; older devices get the default style.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        dlg = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                                    } else {
                                        dlg = new AlertDialog.Builder(getActivity()).create();
                                    }
                                    dlg.setTitle(getActivity().getString(R.string.title_error));
                                    dlg.setMessage(message);
                                    dlg.setIcon(android.R.drawable.ic_dialog_alert);
                                    // The OK button has an empty handler because pressing it only
                                    // needs to close the dialog.
                                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    dlg.show();
                                }
                            }
                        } catch (JSONException e) {
                            // A reply missing result fields is only logged, and the form stays
                            // open with no message to the user.
                            e.printStackTrace();
                        }
                    }

//region Send broadcast message - refresh views
                    if(getActivity()!=null) {
                        // The refresh broadcast goes out for any non-null reply, whether it
                        // reports success, error or fails to parse, as long as an activity is
                        // still attached.
                        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_QUOTE_STATUS_CHANGED");
                        getActivity().sendBroadcast(changedList);
                    }
//endregion
                }
            }
        };
    }

    //endregion
}
