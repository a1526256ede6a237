/*
 * Shows a form for creating or editing a server profile and closes only after the server's API
 * accepts that profile. onCreateDialog reads the profile and the new-item flag from the arguments,
 * fills the fields, and attaches listeners that write every edit straight back into that profile
 * object. onStart takes over the positive button. Its click checks the profile, then
 * validateAPIEndpointAndClose checks the URL scheme and calls NetManager.checkAPI. On success the
 * host activity is cast to ProfileDialogListener and given the profile, and the dialog is
 * dismissed; failures show an error alert. View changes made from callbacks are posted through a
 * shared Handler.
 */
package com.gallarex.awhmcs2.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ProfileItem;
import com.gallarex.awhmcs2.network.NetManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface displayed when adding a new profile or editing an item
 */
public class ProfileDialog extends DialogFragment implements TextWatcher {

    /**
     * The profile being edited. The text watcher and the checkbox listener mutate it in place, and
     * this same object is handed back to the host on success.
     */
    private ProfileItem _profile = null;

    // loading indicator
    protected LinearLayout _loadingView = null;

    private View _rootView = null;
    /**
     * Form fields. afterTextChanged tells them apart only by comparing these references with the
     * dialog's focused view.
     */
    private EditText _name = null;
    private EditText _url = null;
    private EditText _username = null;
    private EditText _password = null;
    private EditText _access_key = null;
    private CheckBox _trust_all = null;

    /**
     * Picks the dialog title ("New Profile" or "Edit Profile") and whether onStart relabels the
     * positive button as "Update".
     */
    private boolean _newItem = false;

    /**
     * Shared NetManager. onStart sets its screen context on every start, before any checkAPI call
     * can be made from the button.
     */
    private NetManager net = NetManager.getInstance();
    /**
     * Uses the Looper of the thread that constructs the fragment. Network callbacks post their
     * view changes and dismiss() here so they run on that thread in posting order.
     */
    protected Handler handler = new Handler();

    /**
     * The interface that will handle the data sent back from this dialog
     */
    public interface ProfileDialogListener {
        /**
         * Called only after the API check returns a "success" result, with the edited profile.
         */
        void onFinishProfileDialog(ProfileItem item);
    }

    /**
     * Instance creation method
     * @param profile the ProfileItem to edit
     * @param newProfile true if this is a new profile
     * @return the dialog fragment
     */
    public static ProfileDialog newInstance(ProfileItem profile, boolean newProfile) {
        // The arguments, and with them the new flag, are set only for a non-null profile.
        // onCreateDialog and prepopFields use _profile without a null check, so callers must pass
        // a profile.
        ProfileDialog frag = new ProfileDialog();
        if (profile != null) {
            Bundle args = new Bundle();
            args.putParcelable("profile", profile);
            args.putBoolean("new", newProfile);
            frag.setArguments(args);
        }
        return frag;
    }

    /**
     * When editing a ProfileItem, populate the text fields
     */
    private void prepopFields() {
        _name.setText(_profile.getName());
        // A null or empty URL leaves the field explicitly empty rather than passing null to
        // setText.
        if (_profile.getURL() != null && _profile.getURL().length() > 0)
            _url.setText(_profile.getURL());
        else
            _url.setText("");

        _username.setText(_profile.getUsername());
        _password.setText(_profile.getPassword());
        _access_key.setText(_profile.getAccessKey());

        // This runs before the checked listener is registered in onCreateDialog, so setting the
        // box here does not write back into the profile.
        if (_profile.trustAllCertificates())
            _trust_all.setChecked(true);
        else
            _trust_all.setChecked(false);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not needed
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves all five fields and the Editable doesn't say which field changed, so
        // the currently focused view decides. For example, typing in the URL field while it has
        // focus calls setURL. A change to a field without focus, such as a programmatic setText,
        // is not stored.
        View focussedView = getDialog().getCurrentFocus();
        if ( focussedView == _name)
            _profile.setName(s.toString());
        else if ( focussedView == _url)
            _profile.setURL(s.toString());
        else if ( focussedView == _username)
            _profile.setUsername(s.toString());
        else if ( focussedView == _password)
            _profile.setPassword(s.toString());
        else if ( focussedView == _access_key)
            _profile.setAccessKey(s.toString());

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The profile and flag are read from the arguments each time the dialog is built, so a
        // rebuilt dialog starts from the argument copy.
        Bundle args = getArguments();
        if (args != null) {
            _profile = args.getParcelable("profile");
            _newItem = args.getBoolean("new");
        }

        // The layout is inflated with no parent because setView below supplies the container.
        _rootView = getActivity().getLayoutInflater().inflate(R.layout.profile_fragment, null);
        _loadingView = (LinearLayout) _rootView.findViewById(R.id.loadingIndicator);
        // Stays hidden until validateAPIEndpointAndClose shows it during the API check.
        _loadingView.setVisibility(View.GONE); // Hide loading indicator

        // Get the Text controls
        _name = (EditText) _rootView.findViewById(R.id.txtName);
        _url = (EditText) _rootView.findViewById(R.id.txtURL);
        _username = (EditText) _rootView.findViewById(R.id.txtUsername);
        _password = (EditText) _rootView.findViewById(R.id.txtPassword);
        _access_key = (EditText) _rootView.findViewById(R.id.txtAccessKey);

        _trust_all = (CheckBox) _rootView.findViewById(R.id.chkTrustAll);

        // Assign values
        prepopFields();

        // Assign listeners
        _name.addTextChangedListener(this);
        _url.addTextChangedListener(this);
        _username.addTextChangedListener(this);
        _password.addTextChangedListener(this);
        _access_key.addTextChangedListener(this);

        _trust_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                _profile.setTrustAllCertificates(checked);
            }
        });

        // Set the focus on the first field
        _name.requestFocus();

        String title;
        if (_newItem)
            title = "New Profile";
        else
            title = "Edit Profile";

        AlertDialog prof;

        // On API 11 and above the builder uses the app's dialog style; older versions use the
        // default theme. The two branches are otherwise identical. The empty positive handler only
        // creates the button, and onStart then overrides its click behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {//if >= android 3.0
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
            prof = b.setIcon(R.drawable.ic_launcher)
                    .setTitle(title)
                    .setView(_rootView)
                    .setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Replaced in onStart
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // just close the dialog
                        }
                    })
                    .create();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            prof = b.setIcon(R.drawable.ic_launcher)
                    .setTitle(title)
                    .setView(_rootView)
                    .setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Replaced in onStart
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // just close the dialog
                        }
                    })
                    .create();
        }

        return prof;
    }

    /**
     * Posted rather than applied directly so callers on any thread can toggle the indicator. Calls
     * take effect in the order they were made.
     */
    protected void showLoading(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (show)
                    _loadingView.setVisibility(View.VISIBLE);
                else
                    _loadingView.setVisibility(View.GONE);
            }
        });
    }

    private boolean checkURL(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    private void validateAPIEndpointAndClose() {
        // clear focus from the current field
        handler.post(new Runnable() {
            @Override
            public void run() {
                View v = getDialog().getCurrentFocus();
                if (v != null) {
                    v.clearFocus();
                }
            }
        });

        // Display loading spinner
        showLoading(true);

        // Try calling the API or display the error message
        if (checkURL(_profile.getAPIURL())) {
            // Volley reports the outcome through one of these two listeners, and each one hides
            // the indicator first.
            net.checkAPI(_profile, apiSuccessListener(), createErrorListener());
        } else {
            showLoading(false);
            showErrorMessage("There appears to be a problem with the URL entered. Please check " +
                    "and try again.");
        }
    }

    /**
     * Only a non-null JSON object whose "result" is exactly "success" closes the dialog, since
     * compareTo is case-sensitive. Any other result shows the response's "message" or a default
     * text. A null response or one without "result" just hides the indicator.
     */
    private Response.Listener<JSONObject> apiSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoading(false);
                // check if the response is what we expect
                if (response != null && response.has("result")) {
                    try {
                        if (response.getString("result").compareTo("success") == 0) {
                            // This cast requires the hosting activity to implement
                            // ProfileDialogListener. A null activity, meaning the fragment is
                            // detached, skips the callback but still dismisses.
                            ProfileDialogListener callingActivity = (ProfileDialogListener) getActivity();
                            if (callingActivity != null) {
                                // Inform caller and pass data back
                                NetManager.init(getActivity().getApplicationContext(), _profile.trustAllCertificates());
                                callingActivity.onFinishProfileDialog(_profile);
                            }
                            // Close the dialog
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            });

                        } else {
                            showErrorMessage(response.optString("message", "An unknown error occurred!"));
                        }
                    } catch (JSONException e) {
                        // A malformed "result" value is only logged; the user sees no message and
                        // the dialog stays open.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Builds the failure alert by falling back in order: the VolleyError's localized message, then
     * a "message" field in the response body, then a text chosen by HTTP status, then a generic
     * text. For example, an empty body with status 404 gives "URL not found!", while status 403
     * gives "An unknown error (HTTP 403) occurred! ".
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError err) {
                showLoading(false);
                if (getActivity() != null) {
                    // Get the error response
                    String errorresponse = null;
                    String errormessage = null;
                    if (err != null &&
                            err.networkResponse != null &&
                            err.networkResponse.data != null) {

                        // The body bytes are decoded with the platform's default charset. A body
                        // that isn't JSON is only logged and leaves errormessage null.
                        errorresponse = new String(err.networkResponse.data);
                        if (errorresponse.length() > 0) {
                            try {
                                JSONObject errorobject = new JSONObject(errorresponse);
                                if (errorobject.has("message"))
                                    errormessage = errorobject.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // check that the activity is still active
                    if (getActivity() != null && isAdded()) {
                        AlertDialog alert = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)//if >= android 3.0
                        {
                            alert = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                        } else {
                            alert = new AlertDialog.Builder(getActivity()).create();
                        }

                        alert.setTitle(getString(R.string.title_error));
                        if (err.getLocalizedMessage() != null &&
                                err.getLocalizedMessage().length() > 0)
                            alert.setMessage(err.getLocalizedMessage());
                        else if (errormessage != null) {
                            alert.setMessage(errormessage);
                        } else if (err != null && err.networkResponse != null) {
                            String errorMessage;
                            // The format text is the default, and the switch replaces it only for
                            // 404, 500 and 401.
                            int errorCode = err.networkResponse.statusCode;
                            errorMessage = String.format(Locale.US, "An unknown error (HTTP %d) occurred! ", errorCode);
                            switch (errorCode) {
                                case 404:
                                    errorMessage = "URL not found!";
                                    break;
                                case 500:
                                    errorMessage = "Server fault (HTTP 500)";
                                    break;
                                case 401:
                                    errorMessage = "Authentication error! The app is unable to " +
                                            "communicate with the API.";
                                    break;
                            }

                            alert.setMessage(errorMessage);
                        } else {
                            alert.setMessage("An unknown error occurred!");
                        }

                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                                getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // just close the dialog
                                    }
                                });
                        alert.show();
                    }
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        net.setScreenContext(getActivity());

        // getDialog can be null when the fragment is not showing as a dialog, in which case the
        // button is left untouched.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            if (!_newItem)
                positiveButton.setText("Update");

            // Setting a View listener directly on the button replaces AlertDialog's own click
            // handling, which would otherwise dismiss the dialog. With it, a failed check keeps
            // the form open, and the dialog closes only through the dismiss posted by the success
            // listener.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Dismiss once everything is OK.
                    if (_profile.isValid()) {
                        // Check the API and, if successful, pass the profile back and close
                        validateAPIEndpointAndClose();
                    } else {
                        // Display some form of error message!
                        if (getActivity() != null && isAdded()) {
                            AlertDialog alert;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)//if >= android 3.0
                            {
                                alert = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                            } else {
                                alert = new AlertDialog.Builder(getActivity()).create();
                            }

                            alert.setTitle(getActivity().getString(R.string.title_error));
                            // When the profile is invalid, the message depends on whether the API
                            // URL itself is the problem or some other required value is missing.
                            if (!_profile.isAPIUrlValid()) {
                                alert.setMessage("Please check your URL, it appears to be invalid!");
                            } else {
                                alert.setMessage("Enter all information to continue!");
                            }
                            alert.setIcon(android.R.drawable.ic_dialog_alert);
                            alert.setButton(AlertDialog.BUTTON_POSITIVE,
                                    getActivity().getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // just close the dialog
                                        }
                                    });
                            alert.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * A shared error alert used for a bad URL scheme and for non-success API results. It is shown
     * only while the fragment is attached to an activity, otherwise the message is dropped.
     */
    private void showErrorMessage(final String errorResponse) {
        // check that the activity is still active
        if (getActivity() != null && isAdded()) {
            AlertDialog alert = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)//if >= android 3.0
            {
                alert = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
            } else {
                alert = new AlertDialog.Builder(getActivity()).create();
            }

            alert.setTitle(getString(R.string.title_error));
            alert.setMessage(errorResponse);

            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // just close the dialog
                        }
                    });
            alert.show();
        }
    }
}
