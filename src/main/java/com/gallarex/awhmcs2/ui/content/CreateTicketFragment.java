/*
 * Opens a support ticket, either for a client passed in the "client" argument, whose name and
 * email are filled in and locked, or for a freely entered name and email. Department and priority
 * come from RemotePickerDialog instances shown as child fragments when those fields gain focus.
 * The dialog reports back through onItemSelected, which stores the department object or the
 * priority string and updates the field text on the handler. The Add button, guarded against rapid
 * repeats, runs doCreateTicket, which requires every field to be filled before sending the
 * request. A success reply opens the new ticket in TicketViewFragment, and a broadcast follows
 * every non-null reply.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.SupportDepartmentItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;
import com.gallarex.awhmcs2.ui.widget.EditBox;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketFragment extends BaseFragment implements
        RemotePickerDialog.RemotePickerDialogListener {
    /**
     * Add clicks closer together than this are ignored, so a double tap cannot submit two tickets.
     */
    private final static long MIN_CLICK_INTERVAL = 2000; // milliseconds
    /**
     * Zero means no click has been accepted yet; that case lets the first click through even if
     * elapsedRealtime is still below the interval just after boot.
     */
    private long _lastClickTime = 0;
    private EditText _name = null;
    private EditText _email = null;
    private EditText _department = null;
    private EditText _priority = null;
    private EditText _subject = null;
    private EditBox _message = null;

    /**
     * Sent as-is when no client argument was given; doCreateTicket replaces it with the client's
     * id when there is one.
     */
    private String _clientId = "0";
    private ClientItem _client = null;
    /**
     * Set only in onItemSelected; while it is null the department id is empty and validation
     * fails.
     */
    private SupportDepartmentItem _depart = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getParcelable returns null when the key is absent, which leaves the form in free-entry
        // mode.
        if (bundle != null)
            this._client = bundle.getParcelable("client");
        // Required for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getActivity().setTitle("Create Ticket");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_ticket, container, false);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(this.getResources().getColor(R.color.light_grey));

        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
        if (_loadingView != null)
            _loadingView.setVisibility(View.GONE);

        _name = (EditText) v.findViewById(R.id.txtName);
        _email = (EditText) v.findViewById(R.id.txtEmail);
        _department = (EditText) v.findViewById(R.id.txtDepartment);
        _priority = (EditText) v.findViewById(R.id.txtPriority);
        _subject = (EditText) v.findViewById(R.id.txtSubject);
        _message = (EditBox) v.findViewById(R.id.txtMessage);

        // The name and email fields are disabled so the ticket keeps the client's stored contact
        // details.
        if (_client != null) {
            _name.setEnabled(false);
            _email.setEnabled(false);

            _name.setText(_client.getFullName());
            _email.setText(_client.getEmail());
        }

        // "Medium" is one of the three picker options, so the field always has a priority even if
        // the picker is never opened.
        _priority.setText("Medium");
        // The message starts with the user's signature from the model, so it passes the non-empty
        // check unless that signature is empty or the user deletes it.
        _message.setText(model.getSignature());

        // When the message box has focus, Back only drops focus and hides the keyboard; the
        // listener returns true for every key code it receives.
        _message.setSystemButtonListener(new EditBox.SystemButtonListener() {
            @Override
            public Boolean buttonPressed(final View view, int keyCode) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && view instanceof EditBox) {
                    final EditBox editBox = (EditBox) view;
                    if (editBox.hasFocus()) {
                        // Posted so that the focus change and keyboard hiding happen after the
                        // current key event has been handled.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    editBox.clearFocus();
                                    getView().requestFocus();

                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                            .getSystemService(
                                                    Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(
                                            editBox.getWindowToken(), 0);
                                } catch (NullPointerException npe) {
                                }
                            }
                        });
                    }
                }
                return true;
            }
        });

        _department.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The current department id, or null if none is chosen yet, is passed to the
                    // picker together with the department-list type.
                    String departId = null;
                    if (_depart != null)
                        departId = _depart.getIDValue();
                    FragmentTransaction ft = getChildFragmentManager()
                            .beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog
                            .newInstance(0, RemotePickerDialog.REMOTE_DEPARTMENT_LIST, "Select a Department", departId);
                    newFragment.show(getChildFragmentManager(), ft,
                            "department_picker");
                    // Clearing focus right away means the field never holds the keyboard and the
                    // next focus on it opens the picker again.
                    view.clearFocus();
                }
            }
        });

        _priority.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // A fixed list of three options built with an anonymous ArrayList subclass and
                    // an instance initializer.
                    ArrayList<String> urgency = new ArrayList<String>() {
                        {
                            add("Low");
                            add("Medium");
                            add("High");
                        }
                    };

                    // The field's current text is passed so the picker receives the existing
                    // choice, which is "Medium" by default.
                    String currentPriority = _priority.getText().toString();

                    FragmentTransaction ft = getChildFragmentManager()
                            .beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog
                            .newInstance(0, RemotePickerDialog.STRING_LIST, "Select a Priority", urgency,
                                    currentPriority);
                    newFragment.show(getChildFragmentManager(), ft,
                            "department_picker");
                    view.clearFocus();
                }
            }
        });

        Button btnAdd = (Button) v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // preventing double clicks
                long currentTime = SystemClock.elapsedRealtime();
                // Example: the first click at 10000 ms passes because _lastClickTime is 0; a
                // second click at 11500 ms gives 1500, which is not above 2000, so it is dropped;
                // a click at 12100 ms gives 2100 and runs. Dropped clicks do not update
                // _lastClickTime, so the window is counted from the last accepted click.
                if (currentTime - _lastClickTime > MIN_CLICK_INTERVAL
                        || _lastClickTime == 0) {
                    _lastClickTime = currentTime;
                    doCreateTicket();
                }
            }
        });

        return v;
    }

    private void doCreateTicket() {
        String name = _name.getText().toString();
        String email = _email.getText().toString();

        // Stays empty when no department has been picked, which makes the check below fail.
        String deptId = "";
        if (_depart != null)
            deptId = _depart.getIDValue();

        String priority = _priority.getText().toString();
        String subject = _subject.getText().toString();
        String message = _message.getText().toString();
        String clientId = _clientId;

        // The keyboard is hidden only while the fragment is attached, because getActivity is null
        // otherwise.
        if (isAdded() && getActivity() != null) {
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }

        // The client's id replaces the "0" default; without a client, "0" is sent along with the
        // typed name and email.
        if (_client != null)
            clientId = _client.getIDValue();

        // All six values must be non-empty; priority normally always has text, from its default or
        // from the picker.
        if (name.length() > 0 && email.length() > 0 && deptId.length() > 0
                && priority.length() > 0 && subject.length() > 0
                && message.length() > 0) {
            // Loading stays visible until createSuccessListener's reply hides it.
            showLoading(true);
            net.sendOpenTicket(createSuccessListener(), createErrorListener(),
                    clientId, name, email, deptId, priority, subject, message);
        } else {
            if (getActivity() != null && isAdded()) {
                AlertDialog dialog;
                // The custom dialog theme is used only on API level 11 and above; older devices
                // get the default dialog style.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    dialog = new AlertDialog.Builder(getActivity(),
                            R.style.GALLAREXDialog).create();
                } else {
                    dialog = new AlertDialog.Builder(getActivity()).create();
                }
                dialog.setTitle(getActivity().getString(R.string.title_error));
                dialog.setMessage("Please enter all the information to continue!");
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getActivity().getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
                dialog.show();
            }
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if (jsonObject != null) {
                    if (jsonObject != null) {
                        if (jsonObject.has("result")) {
                            try {
                                String result = jsonObject.getString("result");
                                if (result.compareTo("success") == 0) {
                                    // Both "id" and "tid" must be present: a missing one throws
                                    // JSONException, which skips the toast and the navigation. The
                                    // toast shows tid, and both values go into
                                    // TicketViewFragment's arguments.
                                    String id = jsonObject.getString("id");
                                    String ticketId = jsonObject
                                            .getString("tid");
                                    showToastMessage(String.format(
                                            "Ticket created %s", ticketId));
                                    if (_listener != null) {
                                        Fragment fragment = new TicketViewFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("id", id);
                                        bundle.putString("tid", ticketId);
                                        fragment.setArguments(bundle);
                                        _listener.pushFragment(fragment, null,
                                                true, true);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Sent after every non-null reply, success or not, while the fragment is still
                    // attached.
                    if (getActivity() != null) {
                        Intent responseIntent = new Intent(
                                "com.gallarex.awhmcs.NOTIFICATION_TODO_STATUS_CHANGED");
                        getActivity().sendBroadcast(responseIntent);
                    }
                }
            }
        };
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when no such item exists, so the item is hidden only if another
        // menu contributed it.
        if (menu != null) {
            if (menu.findItem(R.id.mnuTwitter) != null)
                menu.findItem(R.id.mnuTwitter).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(int tag, final Object value) {
        // The type of value decides which field is updated: a SupportDepartmentItem comes from the
        // department picker, a String from the priority list, and any other type is ignored, as is
        // tag.
        if (value instanceof SupportDepartmentItem) {
            SupportDepartmentItem dept = (SupportDepartmentItem) value;
            _depart = dept;
            // The field is updated in a posted runnable that reads _depart when it runs, so it
            // shows the latest department stored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _department.setText(_depart.getName());
                }
            });
        } else if (value instanceof String) {
            final String priority = (String) value;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _priority.setText(priority);
                }
            });
        }
    }
}
