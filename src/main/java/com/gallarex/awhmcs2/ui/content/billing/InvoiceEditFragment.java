/*
 * Lets a user create a new invoice for a client or edit an existing one, showing its header fields
 * and line items and sending the result through the shared network helper. onCreate picks the mode
 * from the fragment arguments: a client with no invoice starts a fresh InvoiceItem and sets the
 * create flag. That flag then drives the title, which panels show, whether status is editable and
 * which menu action is visible. onCreateView wires the fields to pickers and dialogs and starts
 * two requests, one for the invoice's line items and one for payment methods. Their listeners,
 * like the picker and date callbacks, write into _invoice or _payment_methods and then redraw from
 * them.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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
import com.gallarex.awhmcs2.models.InvoiceItem;
import com.gallarex.awhmcs2.models.InvoiceLineItem;
import com.gallarex.awhmcs2.models.PaymentMethodItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date-set and remote-picker listener, so every dialog it opens reports back to
 * onDateSet or onItemSelected.
 */
public class InvoiceEditFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener
        ,RemotePickerDialog.RemotePickerDialogListener
{
    /**
     * Stored as the DatePicker tag so onDateSet knows which invoice date to update; the three
     * values must stay distinct.
     */
    public static final int DATE_INVOICE = 0;
    public static final int DATE_DUE = 1;
    public static final int DATE_PAID = 2;

    private InvoiceItem _invoice = null;
    private ClientItem _client = null;
    /**
     * True only when the arguments carried a client but no invoice; set once in onCreate and never
     * cleared, it selects create mode over edit mode.
     */
    private boolean _isNewClientInvoice = false;
    private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM yyyy");
    private Date _paymentDate = new Date();
    private LinearLayout _panelInvoiceItems = null;
    private LinearLayout _panelPayDate = null;
    private LinearLayout _panelSendInvoice = null;


    private EditText _clientName = null;
    private EditText _status = null;
    private EditText _payment_method = null;
    private EditText _invoice_date = null;
    private EditText _due_date = null;
    private EditText _payment_date = null;
    private CheckBox _sendInvoice = null;
    /**
     * One dialog is shared by the three date fields; a new one is built only when none is showing,
     * so a repeated focus event while it is open does not stack a second dialog.
     */
    private DatePickerDialog _dateDialog = null;

    /**
     * Stays null until the payment-method request succeeds with at least one result;
     * getPaymentMethodList uses null to decide whether to fetch.
     */
    private ArrayList<PaymentMethodItem> _payment_methods = null;
    /**
     * Choices offered by the status picker; onItemSelected stores whichever string comes back as
     * the invoice status.
     */
    private ArrayList<String> _statusList = new ArrayList<String>() {
        {
            add("Unpaid");
            add("Paid");
            add("Cancelled");
            add("Refunded");
            add("Collections");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are optional here, but the methods below dereference _invoice, so at
        // least one of them must be supplied.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("invoice")) {
                _invoice = bundle.getParcelable("invoice");
            }

            if (bundle.containsKey("client")) {
                _client = bundle.getParcelable("client");
            }
        }
        // A client together with an invoice still means edit mode; only a client alone creates a
        // new InvoiceItem for that client.
        if (_client != null && _invoice==null) {
            _isNewClientInvoice = true;
            _invoice = new InvoiceItem(_client);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_isNewClientInvoice) {
            getActivity().setTitle("Create Invoice");
        }
        else {
            getActivity().setTitle("Edit Invoice");
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView has bound the fields, so the setters have their views; it fills
        // the form from whatever _invoice holds before the network replies arrive.
        refreshContentDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // invalidateOptionsMenu exists only from Honeycomb on; it makes onPrepareOptionsMenu run
        // again so the menu matches the current mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Shows the loading indicator and requests the line items for the invoice's ID;
     * invoiceSuccessListener hides the indicator and loads the reply into _invoice.
     */
    protected void refreshLineItems() {
        this.showLoading(true);
        this.net.refreshInvoiceItemsList(invoiceSuccessListener()
                , createErrorListener(), this._invoice.getIDValue());
    }
    /**
     * Rebuilds the rows from scratch: old rows are removed first, so repeated calls never
     * duplicate them. Does nothing before onCreateView has bound the panel, and inflates no rows
     * while the fragment is detached, when getActivity would be null.
     */
    private void refreshItemListDisplay() {
        if (this._panelInvoiceItems != null) {
            this._panelInvoiceItems.removeAllViews();
            if (this.getActivity() != null && this.isAdded()) {
                LayoutInflater inflater = this.getActivity().getLayoutInflater();
                View v = null;
                for (InvoiceLineItem item:this._invoice.getItems()) {
                    v = inflater.inflate(R.layout.invoice_lineitem_row, null);
                    TextView descField = (TextView) v.findViewById(R.id.lblDescription);
                    TextView priceField = (TextView) v.findViewById(R.id.lblPrice);

                    descField.setText(item.getDescription());
                    priceField.setText(item.
                            getPriceFormatted(this._invoice.getCurrencyPrefix()
                                    , this._invoice.getCurrencySuffix()));
                    // The row carries its own item so the click listener below edits that exact
                    // object.
                    v.setTag(item);
                    this._panelInvoiceItems.addView(v);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editInvoiceLineItem((InvoiceLineItem)view.getTag());
                        }
                    });
                }
            }
        }
    }

    /**
     * Edits the given item in place when OK is pressed. An item already in the invoice's list
     * changes without being re-added, while a new item is appended once and then marked not new.
     * Cancel leaves the item untouched.
     */
    private void editInvoiceLineItem(final InvoiceLineItem item) {
        View v = this.getActivity().getLayoutInflater().inflate(R.layout.invoice_line_item, null);
        // Captured before the dialog opens, because the OK handler clears the new flag on the item
        // itself.
        final boolean isNew = item.isNew();
        final TextView descField = (TextView) v.findViewById(R.id.txtDescription);
        final TextView priceField = (TextView) v.findViewById(R.id.txtAmount);
        final CheckBox taxedField = (CheckBox) v.findViewById(R.id.chkTaxed);

        descField.setText(item.getDescription());
        priceField.setText(item.getPriceFormatted());
        taxedField.setChecked(item.isTaxed());

        AlertDialog dialog = null;
        // The themed builder is used only from Honeycomb on; older versions get the default dialog
        // style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AlertDialog.Builder(getActivity(),R.style.GALLAREXDialog).create();
        }
        else {
            dialog = new AlertDialog.Builder(getActivity()).create();
        }

        dialog.setTitle("Edit Line Item");
        dialog.setView(v);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                item.setDescription(descField.getText().toString());
                // The amount is handed over as the typed text.
                item.setAmount(priceField.getText().toString());
                item.setTaxed(taxedField.isChecked());
                if (isNew) {
                    item.setNewItem(false);
                    _invoice.getItems().add(item);
                }
                // Redraws the rows with the new or edited values; nothing reaches the server until
                // save or create.
                refreshItemListDisplay();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Fetches once per fragment; after _payment_methods is filled, later calls skip the request.
     */
    private void getPaymentMethodList() {
        if (this._payment_methods == null) {
            this.net.getPaymentMethods(createPaymentMethodsSuccessListener(),
                    createErrorListener());
        }
    }
    /**
     * Fills _payment_methods only on a success result with a positive totalresults. With zero
     * results or another result the list stays null, so a later call fetches again. The redraw
     * runs through the shared handler, and parse errors are printed and dropped.
     */
    private Response.Listener<JSONObject> createPaymentMethodsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                if (jsonObject != null) {
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                long totalResults = jsonObject.getLong("totalresults");
                                if (totalResults > 0) {
                                    // If either key is missing, the JSONException is caught below
                                    // before _payment_methods is assigned, so it stays as it was.
                                    JSONArray methodList = jsonObject.getJSONObject("paymentmethods").getJSONArray("paymentmethod");
                                    _payment_methods = new ArrayList<PaymentMethodItem>();
                                    _payment_methods.addAll(PaymentMethodItem.factoryCreateList(methodList));
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshContentDisplay();
                                        }
                                    });
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }
    /**
     * Copies _invoice into the form and needs onCreateView to have run, since every field is
     * dereferenced. Create mode hides the paid-date panel, shows the send-invoice option and locks
     * status. Edit mode does the reverse and fills the paid date. It ends by rebuilding the item
     * rows.
     */
    private void refreshContentDisplay() {
        this._clientName.setText(this._invoice.getClientName());
        this._status.setText(this._invoice.getStatus());
        // Until payment methods load, null is passed here and the invoice decides what name to
        // show.
        this._payment_method.setText(this._invoice.getPaymentMethodDisplayName(this._payment_methods));
        this._invoice_date.setText(this._invoice.getDateFormatted());
        this._due_date.setText(this._invoice.getDueDateFormatted());

        if (this._isNewClientInvoice) {
            this._panelPayDate.setVisibility(View.GONE);
            this._panelSendInvoice.setVisibility(View.VISIBLE);
            this._status.setEnabled(false);
        }
        else {
            this._panelPayDate.setVisibility(View.VISIBLE);
            this._panelSendInvoice.setVisibility(View.GONE);
            this._payment_date.setText(this._invoice.getPaidDateFormatted());
            this._status.setEnabled(true);
        }

        this.refreshItemListDisplay();
    }

    /**
     * Hides the loader and, on a success result, stores the gateway flag and the item array in
     * _invoice. The row redraw is posted whenever the result key parses, even on a non-success
     * result. Any non-null reply then triggers a list-changed broadcast, provided the fragment is
     * still attached.
     */
    private Response.Listener<JSONObject> invoiceSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if (jsonObject != null) {
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                boolean ccgateway = jsonObject.getBoolean("ccgateway");
                                _invoice.setCCGateway(ccgateway);
                                JSONArray itemList = jsonObject.getJSONObject("items").getJSONArray("item");
                                _invoice.loadItems(itemList);
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshItemListDisplay();
                                }
                            });
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (getActivity() != null) {
                        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
                        getActivity().sendBroadcast(changedList);
                    }
                }
            }
        };
    }
    /**
     * Binds views, hooks up the pickers and starts both requests; onStart's refresh reads every
     * field bound here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.invoice_edit_fragment, container, false);

        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
        _loadingView.setVisibility(View.GONE);

        // Taking focus in touch mode lets the root view receive key events, which go to this
        // fragment's key handler.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        setHasOptionsMenu(true);

        this._clientName = (EditText)v.findViewById(R.id.txtClientName);
        this._status = (EditText)v.findViewById(R.id.txtStatus);
        this._payment_method = (EditText)v.findViewById(R.id.txtPaymentMethod);
        this._invoice_date = (EditText)v.findViewById(R.id.txtInvoiceDate);
        this._due_date = (EditText)v.findViewById(R.id.txtDueDate);
        this._payment_date = (EditText)v.findViewById(R.id.txtDatePaid);
        this._sendInvoice = (CheckBox)v.findViewById(R.id.chkSendInvoice);

        this._panelPayDate = (LinearLayout)v.findViewById(R.id.panelPayDate);
        this._panelInvoiceItems = (LinearLayout)v.findViewById(R.id.panelInvoiceItems);
        this._panelSendInvoice = (LinearLayout)v.findViewById(R.id.panelSendInvoice);

        // The field acts as a button: gaining focus opens a picker, and clearFocus then drops
        // focus so the next tap fires the listener again.
        this._status.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    String currentValue = _invoice.getStatus();
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // The tag passed is 0; onItemSelected tells results apart by the value's type,
                    // a String here, not by this tag.
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0
                            ,RemotePickerDialog.STRING_LIST,"Status", _statusList, currentValue);
                    newFragment.show(InvoiceEditFragment.this.getChildFragmentManager(), ft,"status_picker");
                    view.clearFocus();
                }
            }
        });

        this._payment_method.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The picker gets its list remotely; onItemSelected stores a PaymentMethodItem
                    // result by its module.
                    String currentValue = _invoice.getPaymentMethod();
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0
                            ,RemotePickerDialog.REMOTE_PAYMENT_METHOD_LIST,"Payment Method", currentValue);
                    newFragment.show(InvoiceEditFragment.this.getChildFragmentManager(), ft,"pay_picker");
                    view.clearFocus();
                }
            }
        });

        this._invoice_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b) {
                    // Seeds the dialog from the invoice date; Calendar months are zero-based, so a
                    // date in March gives month index 2, which DatePickerDialog expects.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_invoice.getDate());
                    if (_dateDialog ==null || !_dateDialog.isShowing()) {
                        _dateDialog = new DatePickerDialog(getActivity(),R.style.GALLAREXDialog, InvoiceEditFragment.this
                                , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)
                                , cal.get(Calendar.DAY_OF_MONTH));
                        // the tag tells onDateSet which date was picked
                        _dateDialog.getDatePicker().
                                setTag(InvoiceEditFragment.DATE_INVOICE);
                        _dateDialog.show();
                    }
                    view.clearFocus();
                }
            }
        });
        this._due_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Calendar cal = Calendar.getInstance();
                    // Same flow as the invoice date, but seeded from the due date and tagged
                    // DATE_DUE.
                    cal.setTime(_invoice.getDueDate());
                    if (_dateDialog ==null || !_dateDialog.isShowing()) {
                        _dateDialog = new DatePickerDialog(getActivity(),R.style.GALLAREXDialog,InvoiceEditFragment.this
                                 , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)
                                , cal.get(Calendar.DAY_OF_MONTH));
                        _dateDialog.getDatePicker().setTag(InvoiceEditFragment.DATE_DUE);
                        _dateDialog.show();
                    }
                    view.clearFocus();

                }
            }
        });

        this._payment_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Calendar cal = Calendar.getInstance();
                    // The paid-date panel is shown only in edit mode, so this dialog opens only
                    // there.
                    cal.setTime(_invoice.getPaidDate());
                    if (_dateDialog ==null || !_dateDialog.isShowing()) {
                        _dateDialog = new DatePickerDialog(getActivity(),R.style.GALLAREXDialog, InvoiceEditFragment.this
                                , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)
                                , cal.get(Calendar.DAY_OF_MONTH));
                        _dateDialog.getDatePicker().setTag(InvoiceEditFragment.DATE_PAID);
                        _dateDialog.show();
                    }
                    view.clearFocus();
                }
            }
        });
        Button btnAddItem = (Button)v.findViewById(R.id.btnAddItem);
        btnAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh item is not in the invoice's list; it is appended only if it reports
                // itself new and the dialog is confirmed.
                editInvoiceLineItem(new InvoiceLineItem());
            }
        });

        setHasOptionsMenu(true);


        // Both requests start here, so their replies can land after onStart's first fill; each
        // listener posts its own redraw.
        refreshLineItems();
        getPaymentMethodList();

        return v;
    }

    /**
     * Create mode hides Save and edit mode hides Create, so only the action for the current mode
     * stays visible; missing items are skipped.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu)
    {
        if (menu !=null) {
            if (_isNewClientInvoice) {
                if (menu.findItem(R.id.mnuSave) != null) {
                    menu.findItem(R.id.mnuSave).setVisible(false);
                }
            }
            else {
                if (menu.findItem(R.id.mnuCreateInvoice) != null) {
                    menu.findItem(R.id.mnuCreateInvoice).setVisible(false);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes any entries already in the menu, so it holds only the
        // invoice_edit items.
        menu.clear();
        inflater.inflate(R.menu.invoice_edit, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any other item so that other handlers may process it.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.mnuSave:
                doSaveInvoice();
                break;
            case R.id.mnuCreateInvoice:
                doCreateInvoice();
                break;
            default:
                result = false;
                break;

        }
        return result;
    }

    /**
     * Refuses to send an invoice with no items, for example a new invoice before any line item is
     * confirmed; the send-invoice checkbox value goes with the request.
     */
    private void doCreateInvoice() {
        if (this._invoice.getItems()!= null && this._invoice.getItems().size() > 0) {
            this.net.createInvoice(createSuccessListener()
                    , createErrorListener(), this._invoice, this._sendInvoice.isChecked());
        }
        else {
            this.showAlertMessage("Error","You need to add items before creating an invoice!");
        }

    }
    /**
     * Saves without an item check, sending _invoice with its locally edited items as they are.
     */
    private void doSaveInvoice() {
        this.net.saveInvoice(saveSuccessListener()
                        , createErrorListener(), this._invoice);

    }

    /**
     * On success shows the new invoice ID from the reply and calls goBack with true; a failed
     * result or a parse error leaves the screen as it is.
     */
    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);

                if (jsonObject != null) {
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                final String invoiceId = jsonObject.getString("invoiceid");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastMessage(String.format("Invoice created %s"
                                                , invoiceId));
                                        if (_listener != null) {
                                            _listener.goBack(null,true);
                                        }
                                    }
                                });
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
     * On success shows a toast and calls goBack with false; any other result requests the line
     * items again through refreshLineItems.
     */
    private Response.Listener<JSONObject> saveSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if (jsonObject != null ) {
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastMessage("Invoice saved");
                                        if (_listener != null) {
                                            _listener.goBack(null,false);
                                        }
                                    }
                                });

                            }
                            else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshLineItems();
                                    }
                                });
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
     * The picker's month is zero-based and GregorianCalendar takes it the same way, so no shift is
     * needed; the time is midnight in the default time zone.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar cal = new GregorianCalendar(year,month,day);
        // The tag is unboxed from the Integer set when the dialog was built; a tag matching none
        // of the constants changes no date, but the form still redraws.
        if ((Integer)datePicker.getTag() == DATE_INVOICE) {
            this._invoice.setDate(cal.getTime());
        }
        else if ((Integer)datePicker.getTag() == DATE_DUE) {
            this._invoice.setDueDate(cal.getTime());
        }
        else if ((Integer)datePicker.getTag() == DATE_PAID) {
            this._invoice.setPaidDate(cal.getTime());
        }
        this.refreshContentDisplay();
    }

    /**
     * The value's type picks the field: a PaymentMethodItem sets the method by its module, and a
     * String sets the status. Any other value only causes a redraw, which is posted through the
     * handler.
     */
    @Override
    public void onItemSelected(int tag, Object value) {
        if (value instanceof PaymentMethodItem) {
            this._invoice.setPaymentMethod(((PaymentMethodItem) value).getModule());
        }
        else if (value instanceof String) {
            this._invoice.setStatus((String)value);
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                refreshContentDisplay();
            }
        });
    }
}
