/*
 * Collects the fields of a new billing transaction for the client passed in the "client" argument
 * and submits it to the server. The date and payment method fields act as buttons: gaining focus
 * opens a date dialog or a remote picker. Their callbacks, onDateSet and onItemSelected, store the
 * choice in _transactionDate and _transactionPaymentMethod and write its display text back into
 * the field. The Add menu item runs doAddTransaction, which reads those two values plus the text
 * inputs, checks that a payment method and a description exist, and hands everything to
 * net.sendAddTransaction. The success listener closes the screen on a "success" result, shows the
 * server message on "error", and broadcasts a change notification.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.PaymentMethodItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTransactionFragment extends BaseFragment implements RemotePickerDialog.RemotePickerDialogListener,
        DatePickerDialog.OnDateSetListener {
    private EditText _date = null;
    private EditText _payment_method = null;
    private EditText _amount_in = null;
    private EditText _amount_out = null;
    private EditText _fees = null;
    private EditText _description = null;
    private EditText _transaction_id = null;
    private CheckBox _addToCredit = null;
    /**
     * displayFormat renders the date shown in the form (weekday, two-digit day, short month name,
     * four-digit year), while apiFormat renders the same Date as two-digit day, two-digit month
     * and four-digit year separated by slashes for the request; both use Locale.US so month and
     * weekday names do not follow the device language.
     */
    private SimpleDateFormat displayFormat = null;
    private SimpleDateFormat apiFormat = null;

    private String _clientId = "0";
    private ClientItem _client = null;
    /**
     * Set to the current moment in onCreate and replaced only by onDateSet, so it is not null once
     * onCreate has run.
     */
    private Date _transactionDate = null;
    /**
     * Stays null until the remote picker returns a PaymentMethodItem; doAddTransaction treats null
     * as an empty module, which fails its validation.
     */
    private PaymentMethodItem _transactionPaymentMethod = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The client is read only here, and doAddTransaction later takes the client ID from
            // it, so the arguments are expected to carry "client".
            _client = bundle.getParcelable("client");
        }
        _transactionDate = new Date();
        displayFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.US);
        apiFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Add Transaction");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_transaction, container, false);
        // The root view takes focus in touch mode and registers the fragment as its key listener,
        // so key presses reach this fragment rather than one of the inputs.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
        // The loading indicator may be absent from the layout and starts hidden; the success
        // listener calls showLoading(false) when a response arrives.
        if (_loadingView != null) _loadingView.setVisibility(View.GONE);

        _date = (EditText) v.findViewById(R.id.txtDate);
        _payment_method = (EditText) v.findViewById(R.id.txtPaymentMethod);
        _amount_in = (EditText) v.findViewById(R.id.txtAmountIn);
        _amount_out = (EditText) v.findViewById(R.id.txtAmountOut);
        _fees = (EditText) v.findViewById(R.id.txtFees);
        _description = (EditText) v.findViewById(R.id.txtDescription);
        _transaction_id = (EditText) v.findViewById(R.id.txtTransactionID);
        _addToCredit = (CheckBox) v.findViewById(R.id.chkAddToCredit);

        _payment_method.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The picker opens with the current display name, or an empty string before
                    // any method is chosen; the pick comes back through onItemSelected, which here
                    // ignores the type argument and only checks the value's class.
                    String currentValue = (_transactionPaymentMethod != null)?_transactionPaymentMethod.getDisplayName():"";
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, RemotePickerDialog.REMOTE_PAYMENT_METHOD_LIST, "Payment Method", currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "pay_picker");
                    // Dropping focus right after opening the dialog lets the next tap focus the
                    // field again and reopen the picker; a field that stayed focused would not
                    // fire onFocusChange on a second tap.
                    view.clearFocus();
                }
            }
        });

        // The field shows the initial date in display form before the user picks one.
        _date.setText(displayFormat.format(_transactionDate));
        _date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(_transactionDate);
                    // DatePickerDialog and Calendar both count months from zero, so Calendar.MONTH
                    // is passed straight through; the picked date arrives in onDateSet because
                    // this fragment is the listener.
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.GALLAREXDialog, AddTransactionFragment.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                    view.clearFocus();
                }
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this screen's items are
        // shown before the superclass sees the filled menu.
        menu.clear();
        inflater.inflate(R.menu.add_transaction, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Add item is handled; returning false for any other item lets other handlers
        // process it.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.mnuAdd:
                handled = true;
                doAddTransaction();
                break;
        }

        return handled;
    }

    /**
     * Opens a dialog holding an editable multi-line copy of targetField's text; the edit is
     * written back only when OK is pressed, and Cancel leaves the field as it was.
     */
    private void multiLineInput(String title, final TextView targetField) {
        final EditText multiInput = new EditText(getActivity());
        multiInput.setMaxLines(0);
        multiInput.setSingleLine(false);
        multiInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        multiInput.setText(targetField.getText().toString());

        AlertDialog dialog;
        // The themed dialog style is applied only when SDK_INT is at least Honeycomb; earlier
        // versions use the default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
        }
        else {
            dialog = new AlertDialog.Builder(getActivity()).create();
        }

        dialog.setTitle(title);
        dialog.setView(multiInput);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = multiInput.getText().toString();
                targetField.setText(value);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //nothing
            }
        });
        dialog.show();
    }

    private void doAddTransaction() {
        // Day and month are zero-padded and the month is printed counting from one, although
        // Calendar stores it counting from zero.
        String transDate = apiFormat.format(_transactionDate);
        // The server gets the module name, while the field shows getDisplayName.
        String paymentMethod = (_transactionPaymentMethod != null)?_transactionPaymentMethod.getModule():"";
        // Amounts, fees and transaction ID are sent as typed, including empty strings; only the
        // payment method and the description are checked below.
        String amountIn = _amount_in.getText().toString();
        String amountOut = _amount_out.getText().toString();
        String fees = _fees.getText().toString();
        String description = _description.getText().toString();
        String transId = _transaction_id.getText().toString();
        boolean addToCredit = _addToCredit.isChecked();
        String clientId = _client.getIDValue();

        // _description.length() is the EditText's text length, so an empty description blocks the
        // request just like a missing payment method.
        if (paymentMethod.length() > 0 && _description.length() > 0) {
            net.sendAddTransaction(createSuccessListener(), createErrorListener(), clientId, transDate, paymentMethod, amountIn, amountOut, fees, description, transId, addToCredit);
        }
        else {
            // The error dialog is shown only while the fragment is attached, since it needs the
            // activity as its context.
            if (getActivity() != null && isAdded()) {
                AlertDialog dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                }
                else {
                    dialog = new AlertDialog.Builder(getActivity()).create();
                }

                dialog.setTitle(getActivity().getString(R.string.title_error));
                dialog.setMessage("Please enter all the information to continue!");
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onItemSelected(int type, final Object value) {
        // The value is accepted by its class alone, so any PaymentMethodItem replaces the current
        // choice; the text update is posted through handler rather than applied inline.
        if (value instanceof PaymentMethodItem) {
            _transactionPaymentMethod = (PaymentMethodItem)value;
            // show the selected payment method in the field
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _payment_method.setText(_transactionPaymentMethod.getDisplayName());
                }
            });
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Builds local midnight of the picked day; monthOfYear is zero-based in both DatePicker
        // and GregorianCalendar, so monthOfYear 0 means January.
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        _transactionDate = cal.getTime();
        _date.setText(displayFormat.format(_transactionDate));
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                // The loading indicator is hidden before the response is examined, whatever the
                // result.
                showLoading(false);
                if (jsonObject != null)
                {
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            String result = jsonObject.getString("result");
                            // "success" shows a toast and asks the listener to go back, "error"
                            // shows the server's message, and any other result value shows
                            // nothing.
                            if (result.compareTo("success") == 0) {
                                showToastMessage("Transaction created");
                                if (_listener != null) {
                                    _listener.goBack(null, false);
                                }
                            }
                            else if (result.compareTo("error") == 0) {
                                // A missing "message" throws JSONException, which is only printed,
                                // so no dialog appears in that case.
                                String message = jsonObject.getString("message");
                                if (getActivity() != null && isAdded()) {
                                    AlertDialog dialog;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                                    }
                                    else {
                                        dialog = new AlertDialog.Builder(getActivity()).create();
                                    }
                                    dialog.setTitle(getActivity().getString(R.string.title_error));
                                    dialog.setMessage(message);
                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //nothing
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The broadcast goes out for every non-null response while the fragment has an
                    // activity, whether the result was success, error or absent.
                    if (getActivity() != null) {
                        Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_QUOTE_STATUS_CHANGED");
                        getActivity().sendBroadcast(changedList);
                    }
                }
            }
        };
    }


}
