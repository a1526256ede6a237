/*
 * Shows one invoice, taken from the fragment arguments, and fetches its line items and header data
 * from the server to fill a set of labels and a panel of item rows. The options menu offers four
 * actions: edit, send one of five email templates, record a manual payment through a dialog, and
 * capture payment. Whether the payment entries are visible depends on the invoice's gateway flag
 * and paid state. The payment dialog shares _paymentDate, _dateField, _paymentField and
 * _payMethodModule with onDateSet and onItemSelected, which write the picker results back into
 * that dialog. onCreate starts the item fetch before the view exists, and onStart fills the labels
 * from the passed invoice and requests payment methods.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.InvoiceItem;
import com.gallarex.awhmcs2.models.InvoiceLineItem;
import com.gallarex.awhmcs2.models.PaymentMethodItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker callbacks so the date picker and the remote payment-method picker opened
 * from the add-payment dialog report their results to this fragment.
 */
public class InvoiceViewFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, RemotePickerDialog.RemotePickerDialogListener {
    /**
     * Read from the "invoice" argument and updated in place by the items response. Most methods
     * use it without checking for null, so they assume an invoice was passed.
     */
    private InvoiceItem _invoice = null;

    private TextView _lblInvoiceNumber = null;
    private TextView _lblStatus = null;
    private TextView _lblClient = null;
    private TextView _lblCreatedDate = null;
    private TextView _lblDueDate = null;
    private TextView _lblTotal = null;
    private TextView _lblTotalDue= null;
    private TextView _lblCredit = null;
    private TextView _lblSubTotal = null;
    private LinearLayout _panelInvoiceItems = null;
    /**
     * Display format of two-digit day, short month name and four-digit year. It fills the date
     * field when the dialog opens and again after each pick.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Starts as the moment the fragment was created and is not reset when a new payment dialog
     * opens, so a second dialog shows the last picked date.
     */
    private Date _paymentDate = new Date();
    /**
     * Both point to views inside the most recent add-payment dialog, and stay null until
     * doAddPayment first runs.
     */
    private TextView _dateField = null;
    private TextView _paymentField = null;
    /**
     * Module of the method last picked in onItemSelected, or of the default method when the
     * add-payment dialog opens after it has loaded. Null until either happens.
     */
    private String _payMethodModule = null;

    /**
     * First entry of the payment-methods response, stored by a posted Runnable. It stays null if
     * the request fails, returns no methods or has not answered yet.
     */
    private PaymentMethodItem _defaultPaymentMethod= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            _invoice = bundle.getParcelable("invoice");
        }

        // The item fetch starts before onCreateView. Its response redraws both the labels and the
        // item rows when it arrives.
        refreshLineItems();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fills the labels from the passed invoice at once, so data shows while the items request
        // is still pending.
        refreshContentDisplay();
        // Runs on every onStart, so coming back to this fragment requests the payment methods
        // again.
        getDefaultPaymentMethod();
    }

    private void getDefaultPaymentMethod(){
        if (_invoice != null) {
            net.getPaymentMethods(createPaymentMethodsSuccessListener(), createErrorListener());
        }
    }

    private Response.Listener<JSONObject> createPaymentMethodsSuccessListener(){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // parse JSON data into payment method model
                if (jsonObject != null && jsonObject.has("result")) {
                    try {
                        // Any result other than "success" leaves the default method unchanged.
                        if (jsonObject.getString("result").compareTo("success") == 0) {
                            // only use the first method when results > 0
                            long totalresults = jsonObject.getLong("totalresults");
                            // Both the reported count and the array length must be positive before
                            // entry 0 is read. A missing key throws JSONException, which is
                            // printed and leaves the default null.
                            if (totalresults > 0) {
                                JSONArray methodList = jsonObject.getJSONObject("paymentmethods").getJSONArray("paymentmethod");
                                if (methodList.length() > 0) {
                                    JSONObject row = methodList.getJSONObject(0);
                                    final PaymentMethodItem value = new PaymentMethodItem(row);

                                    // The field is only assigned when this Runnable runs. A
                                    // payment dialog opened before then starts with no prefilled
                                    // method.
                                    handler.post(new Runnable() {
                                               @Override
                                               public void run() {
                                                _defaultPaymentMethod= value;
                                               }
                                           }
                                    );
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    protected void refreshLineItems() {

        // Paired with showLoading(false) at the top of invoiceSuccessListener.
        showLoading(true);
        net.refreshInvoiceItemsList(invoiceSuccessListener(), createErrorListener(), _invoice.getIDValue());
    }

    private Response.Listener<JSONObject> invoiceSuccessListener(){
        return new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject jsonObject) {

                // Hides the loading view before anything else, including for responses that fail
                // the checks below.
                showLoading(false);
                if (jsonObject != null) {
                    // parse JSON data into invoice model
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                // getBoolean throws when "ccgateway" is absent, and because
                                // everything is in one try that also skips loading the items and
                                // the redraw.
                                boolean ccgateway = jsonObject.getBoolean("ccgateway");
                                _invoice.setCCGateway(ccgateway);
                                _invoice.refreshFromJSONObject(jsonObject);

                                // The items come nested as an object "items" holding the array
                                // "item".
                                JSONArray itemList = jsonObject.getJSONObject("items").getJSONArray("item");
                                _invoice.loadItems(itemList);

                            }
                            // refreshContentDisplay also ends by rebuilding the rows. Each rebuild
                            // clears the panel first, so rows are not duplicated.
                            refreshItemListDisplay();
                            refreshContentDisplay();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // tell Activity to refresh navigation list
                    if (getActivity() != null) {
                        // Sent for any non-null response with an attached activity, whether or not
                        // the result was success.
                        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");

                        getActivity().sendBroadcast(changedList);
                    }
                }
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate layout
        View v = inflater.inflate(R.layout.invoice_fragment, container, false);

        // Starts hidden. showLoading is what toggles it later.
        _loadingView = (LinearLayout)v.findViewById(R.id.loadingIndicator);
        _loadingView.setVisibility(View.GONE);

        // capture back key for navigating back to parent
        v.setFocusableInTouchMode(true);
        // The root view must be focusable in touch mode and focused for key events to reach the
        // listener registered on it.
        v.requestFocus();
        v.setOnKeyListener(this);

        // change color
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        // have Fragment participate in control of Options menu.
        setHasOptionsMenu(true);

        // These references are kept in fields because refreshContentDisplay writes to them.
        // onStart comes after onCreateView, so they are set before its first call.
        _lblInvoiceNumber = (TextView)v.findViewById(R.id.lblInvoiceNumber);
        _lblStatus = (TextView)v.findViewById(R.id.lblStatus);
        _lblClient = (TextView)v.findViewById(R.id.lblClient);
        _lblCreatedDate = (TextView)v.findViewById(R.id.lblCreatedDate);
        _lblDueDate = (TextView)v.findViewById(R.id.lblDueDate);
        _lblTotal = (TextView)v.findViewById(R.id.lblTotal);
        _lblTotalDue = (TextView)v.findViewById(R.id.lblTotalDue);
        _lblCredit = (TextView)v.findViewById(R.id.lblCredit);
        _lblSubTotal = (TextView)v.findViewById(R.id.lblSubTotal);
        _panelInvoiceItems = (LinearLayout)v.findViewById(R.id.panelInvoiceItems);

        // Tapping the client name opens the client profile, passing the invoice's user ID as
        // "client_id".
        _lblClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open client
                Fragment fragment = new ClientProfileFragment();

                Bundle bundle = new Bundle();
                bundle.putString("client_id", _invoice.getUserID());
                fragment.setArguments(bundle);

                // Navigation happens only when a listener is attached.
                if (_listener != null && fragment != null) {
                    _listener.pushFragment(fragment, "client_view", true, false);
                }
            }
        });

        // have Fragment participate in control of Options menu.
        setHasOptionsMenu(true);

        // set title
        getActivity().setTitle("Invoice");


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // update optionsmenu for latest data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces the menu to be prepared again, so onPrepareOptionsMenu applies the current
            // gateway and paid flags.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            if (menu.findItem(R.id.mnuCapturePayment) != null) {
                // Capture is shown only when the invoice has a credit-card gateway. With no
                // invoice, neither branch runs and the item keeps its inflated visibility.
                if (_invoice != null && !_invoice.hasCCGateway()) {
                    menu.findItem(R.id.mnuCapturePayment).setVisible(false);
                } else
                if (_invoice != null && _invoice.hasCCGateway()) {
                    menu.findItem(R.id.mnuCapturePayment).setVisible(true);
                }
            }

            if (menu.findItem(R.id.mnuAddPayment) != null) {
                // Add Payment is shown only for an unpaid invoice and is hidden when there is no
                // invoice.
                if (_invoice != null && !_invoice.hasPaid()) {
                    menu.findItem(R.id.mnuAddPayment).setVisible(true);
                } else {
                    menu.findItem(R.id.mnuAddPayment).setVisible(false);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating this screen's menu.
        menu.clear();

        inflater.inflate(R.menu.invoice_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for ids not listed, which lets Android's normal menu handling continue for
        // them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.mnuEdit:
                doEditInvoice();
                handled=true;
                break;
            case R.id.mnuSendEmail:
                doSendEmail();
                handled=true;
                break;
            case R.id.mnuAddPayment:
                doAddPayment();
                handled=true;
                break;
            case R.id.mnuCapturePayment:
                doCapturePayment();
                handled=true;
                break;
            default:
                break;
        }
        return handled;
    }

    private void sendEmailTemplate(String template) {
        // Sends the server-side template name for this invoice ID. successListener toasts "Email
        // Sent" on success.
        net.sendInvoiceEmailTemplate(successListener(), createErrorListener(), _invoice.getIDValue(), template);
    }

    private void doSendEmail(){

        // Opens no dialog once the fragment is detached.
        if (getActivity() == null || isAdded() == false) {
            return;
        }
        // let the user pick an email template
        AlertDialog.Builder builder;
        // On API 11 and above the dialog uses the app's dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(getActivity().getString(R.string.title_send_email));

        // Row positions map to template names in the switch below, so the order here must match
        // the case numbers. For example, tapping "Payment Reminder" gives i = 1, which sends
        // "Invoice Payment Reminder".
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_row);
        arrayAdapter.add("Invoice Created");
        arrayAdapter.add("Payment Reminder");
        arrayAdapter.add("1st Overdue Notice");
        arrayAdapter.add("2nd Overdue Notice");
        arrayAdapter.add("3rd Overdue Notice");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        sendEmailTemplate("Invoice Created");
                        break;
                    case 1:
                        sendEmailTemplate("Invoice Payment Reminder");
                        break;
                    case 2:
                        sendEmailTemplate("First Invoice Overdue Notice");
                        break;
                    case 3:
                        sendEmailTemplate("Second Invoice Overdue Notice");
                        break;
                    case 4:
                        sendEmailTemplate("Third Invoice Overdue Notice");
                        break;
                }
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_email);

        AlertDialog d = builder.create();

        // negative button
        d.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );


        d.show();

    }

    private void doAddPayment() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog becomes its container through setView.
        final View v = inflater.inflate(R.layout.add_payment, null);

        // The date and method fields are kept in fields because onDateSet and onItemSelected write
        // to them after this method returns. The other inputs are final locals read by the OK
        // handler.
        _dateField = (TextView)v.findViewById(R.id.txtDate);
        _paymentField = (TextView)v.findViewById(R.id.txtPaymentMethod);
        final TextView amountField = (TextView)v.findViewById(R.id.txtAmount);
        final TextView feesField = (TextView)v.findViewById(R.id.txtFees);
        final TextView transidField = (TextView)v.findViewById(R.id.txtTransactionID);
        final CheckBox emailField = (CheckBox)v.findViewById(R.id.chkSendEmail);

        // With no default loaded yet, the method field starts empty and _payMethodModule keeps any
        // earlier pick, or null.
        if (_defaultPaymentMethod != null){
            _paymentField.setText(_defaultPaymentMethod.getDisplayName());
            _payMethodModule = _defaultPaymentMethod.getModule();
        }

        // The picker opens on focus gain rather than on a click.
        _dateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Date Picker Dialog
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_paymentDate);
                    // This fragment is passed as the listener, so a chosen date arrives in
                    // onDateSet.
                    DatePickerDialog dialog = new DatePickerDialog(InvoiceViewFragment.this.getActivity(), R.style.GALLAREXDialog,
                            InvoiceViewFragment.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                    // Moves focus to the dialog's root view so the field can gain focus again and
                    // reopen the picker later.
                    v.requestFocus();
                }
            }
        });

        _paymentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The current module becomes the picker's preselection.
                    String currentValue = _payMethodModule;

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    // The current module is passed as the preselected value. It is null until a
                    // pick or a loaded default. The choice comes back through onItemSelected.
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.REMOTE_PAYMENT_METHOD_LIST, "Payment Method", currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "pay_picker");
                    v.requestFocus();
                }
            }
        });

        // The amount is prefilled with the invoice total from getTotal, and the date with
        // _paymentDate.
        _dateField.setText(_sdf.format(_paymentDate));
        amountField.setText(_invoice.getTotal());

        // show dialog to enter the payment details
        AlertDialog d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            d = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
        } else {
            d = new AlertDialog.Builder(getActivity()).create();

        }

        d.setTitle("Add Payment");
        d.setView(v);

        // setup alert buttons
        // positive button
        d.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Disable the button
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                        String transId = transidField.getText().toString();
                        String amount = amountField.getText().toString();
                        String fees = feesField.getText().toString();
                        // empty when the email should be sent, "true" to suppress it
                        String sendEmail = emailField.isChecked() ? "" : "true";
                        // The server format is year-month-day with 24-hour time, built from the
                        // device's default time zone.
                        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        // A picked date has midnight as its time, because the GregorianCalendar
                        // constructor zeroes the time fields. The initial _paymentDate keeps the
                        // time the fragment was created.
                        String invoiceDate = apiFormat.format(_paymentDate);


                        // _payMethodModule is null here if neither a default method loaded nor a
                        // pick was made.
                        net.sendInvoicePayment(successAddPaymentListener(), createErrorListener(), _invoice.getIDValue(), transId, _payMethodModule, amount, fees, sendEmail, invoiceDate);
                    }
                }
        );

        // negative button
        d.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        d.show();
    }
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 0 means January. The result is midnight local time on that
        // day.
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        _paymentDate = cal.getTime();
        // _dateField belongs to the open payment dialog, since this callback is only reachable
        // from the picker that dialog starts.
        _dateField.setText(_sdf.format(_paymentDate));
    }
    private void doEditInvoice() {
        if (_invoice != null) {

            Fragment fragment = new InvoiceEditFragment();

            Bundle bundle = new Bundle();
            // The edit screen receives the invoice under the same "invoice" key that onCreate
            // reads.
            bundle.putParcelable("invoice", _invoice);
            fragment.setArguments(bundle);

            if (_listener != null && fragment != null) {
                _listener.pushFragment(fragment, "invoice_edit", true, false);
            }
        }
    }

    private void doCapturePayment(){
        // Asks the server to capture payment for this invoice ID. Results go to
        // successCaptureListener.
        net.sendCapturePayment(successCaptureListener(), createErrorListener(), _invoice.getIDValue());

    }
    private void refreshItemListDisplay() {
        if (_panelInvoiceItems != null) {
            // The panel is cleared before the attach check, so a detached fragment is left with an
            // empty panel rather than old rows.
            _panelInvoiceItems.removeAllViews();
            if (getActivity() == null || isAdded() == false) {
                return;
            }
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // add a view row for each line item
            for (InvoiceLineItem item : _invoice.getItems()) {
                View v = inflater.inflate(R.layout.invoice_lineitem_row, null);

                TextView descField = (TextView) v.findViewById(R.id.lblDescription);
                TextView priceField = (TextView) v.findViewById(R.id.lblPrice);

                descField.setText(item.getDescription());
                priceField.setText(item.getPriceFormatted(_invoice.getCurrencyPrefix(), _invoice.getCurrencySuffix()));

                // save line item as view tag
                v.setTag(item);

                _panelInvoiceItems.addView(v);
            }
        }
    }

    private void refreshContentDisplay() {

        // Called from onStart and after each items response. It needs _invoice and the label
        // fields to be set.
        _lblInvoiceNumber.setText(_invoice.getInvoiceNumberFormatted());
        _lblStatus.setText(_invoice.getStatusUpper());
        _lblClient.setText(_invoice.getClientName());
        _lblCreatedDate.setText(_invoice.getDateFormatted());
        _lblDueDate.setText(_invoice.getDueDateFormatted());
        _lblTotal.setText(_invoice.getTotalFormatted());
        _lblTotalDue.setText(_invoice.getTotalFormatted());
        _lblCredit.setText(_invoice.getCreditFormatted());
        _lblSubTotal.setText(_invoice.getSubTotalFormatted());

        // Only these five statuses change the colour. Any other status keeps the label's previous
        // colour, so a status that moves from UNPAID to an unlisted value would stay red.
        if (_invoice.getStatusUpper().compareTo("UNPAID") == 0){
            _lblStatus.setTextColor(Color.RED);
        } else if (_invoice.getStatusUpper().compareTo("PAID") == 0){
            _lblStatus.setTextColor(Color.rgb(0,78,0));
        } else if (_invoice.getStatusUpper().compareTo("CANCELLED") == 0){
            _lblStatus.setTextColor(Color.DKGRAY);
        } else if (_invoice.getStatusUpper().compareTo("REFUNDED") == 0){
            _lblStatus.setTextColor(Color.rgb(0,123,230));
        } else if (_invoice.getStatusUpper().compareTo("COLLECTIONS") == 0){
            _lblStatus.setTextColor(Color.BLACK);
        }


        // Ends by rebuilding the line-item rows from the model.
        refreshItemListDisplay();
    }

    /**
     * Used only by sendEmailTemplate. A non-success result shows nothing.
     */
    private Response.Listener<JSONObject> successListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if (jsonObject != null && jsonObject != null && jsonObject.has("result")) {
                    try {
                        if (jsonObject.getString("result").compareTo("success") == 0) {
                            showToastMessage("Email Sent");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> successAddPaymentListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if (jsonObject != null && jsonObject != null && jsonObject.has("result")) {
                    try {
                        String result = jsonObject.getString("result");
                        // On success it toasts, then posts a full reload. On "error" it toasts the
                        // server's message if there is one. Any other result is silent.
                        if (result.compareTo("success") == 0) {
                            showToastMessage("Payment processed");

                            handler.post(
                                    new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reloading shows the loading view again and refetches the
                                        // invoice, which updates the status and the menu flags and
                                        // sends the list-changed broadcast.
                                        refreshLineItems();
                                    }
                                }
                            );
                        } else
                        if (result.compareTo("error") == 0) {
                            if (jsonObject.has("message")){
                                String message = jsonObject.getString("message");
                                if (message != null){
                                    showToastMessage(message);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> successCaptureListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                // Same response handling as the add-payment listener, except that success shows no
                // toast and triggers no reload.
                if (jsonObject != null && jsonObject != null && jsonObject.has("result")) {
                    try {
                        String result = jsonObject.getString("result");
                        if (result.compareTo("success") == 0) {
                        } else
                        if (result.compareTo("error") == 0) {
                            if (jsonObject.has("message")){
                                String message = jsonObject.getString("message");
                                if (message != null){
                                    showToastMessage(message);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onItemSelected(int tag, final Object value) {
        // Only PaymentMethodItem values are handled, and the tag is ignored. instanceof is false
        // for null, so null values are dropped here.
        if (value instanceof PaymentMethodItem) {
            final PaymentMethodItem item = (PaymentMethodItem)value;
            if (item != null) {
                // The module is stored at once so the OK handler sends it. Only the label update
                // is posted.
                _payMethodModule = item.getModule();
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // _paymentField is the method field of the most recent payment
                                // dialog.
                                _paymentField.setText(item.getDisplayName());
                            }
                        }
                );

            }
        }
    }
}
