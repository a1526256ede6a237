/*
 * Login screen that either shows a blank form for a first profile or the list of saved profiles,
 * and routes the user into MainActivity once a usable current profile exists. The add button fills
 * the reusable _profile from the form and checks it against the API through NetManager.checkAPI;
 * apiSuccessListener and createErrorListener handle the asynchronous reply, and only a "success"
 * result makes it the current profile. List rows, ProfileDialog and the delete confirmation change
 * the Model's profile list in place, then save it to disk and refresh the adapter. When a PIN is
 * set and locked, the screen is hidden behind PinCodeDialog, whose answer arrives in
 * onFinishPinCodeDialog.
 */
package com.gallarex.awhmcs2.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.aGALLAREX;
import com.gallarex.awhmcs2.adapters.ProfileAdapter;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.ProfileItem;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.dialog.PinCodeDialog;
import com.gallarex.awhmcs2.ui.dialog.ProfileDialog;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements
        ProfileDialog.ProfileDialogListener, ProfileAdapter.ProfileListener,
        PinCodeDialog.PinCodeDialogListener {

    /**
     * Both are app-wide singletons; the profile list, current profile and PIN state read here all
     * live in the Model and are shared with the rest of the app.
     */
    private Model model = Model.getInstance();
    private NetManager net = NetManager.getInstance();
    
    /**
     * One ProfileItem reused for the form: each press of the add button overwrites its fields, and
     * on API success this same object becomes the current profile.
     */
    private ProfileItem _profile = new ProfileItem();
    
    private EditText _name = null;
    private EditText _url = null;
    private EditText _username = null;
    private EditText _password = null;
    private EditText _access_key = null;
    
    private ScrollView _scrollView = null;
    private ListView _listView = null;
    private ProfileAdapter _listAdapter = null;
    private LinearLayout _profileList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The title bar is dropped only on first run, when the form is shown; the window feature
        // has to be requested before super.onCreate and setContentView, so this check must stay
        // first.
        if (this.model.getProfiles().size() == 0) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);

        // Initialize Crashlytics / Fabric
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.profile_list);

        this._scrollView = (ScrollView)findViewById(R.id.scrollView);
        this._listView = (ListView)findViewById(R.id.listView);
        this._profileList = (LinearLayout)findViewById(R.id.profileList);
        Button btnAddProfile = (Button)findViewById(R.id.btnAddProfile);

        btnAddProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Filled before the isValid check so validation sees the text currently in the
                // fields.
                populateProfile();

                if (_profile.isValid()) {
                    // Returns at once; the outcome arrives later in apiSuccessListener or
                    // createErrorListener.
                    validateAPIEndpointAndClose();
                } else {

                    // Display error if profile is not valid
                    AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
                    dialog.setTitle(getString(R.string.title_error));
                    dialog.setMessage("Enter all required information to continue!");
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            });
                    dialog.show();
                }
            }
        });

        this._name = (EditText)findViewById(R.id.txtName);
        this._url = (EditText)findViewById(R.id.txtURL);
        this._username = (EditText)findViewById(R.id.txtUsername);
        this._password = (EditText)findViewById(R.id.txtPassword);
        this._access_key = (EditText)findViewById(R.id.txtAccessKey);

        this._listAdapter = new ProfileAdapter(this, this.model.getProfiles());
        this._listAdapter.setEditing(true);
        this._listAdapter.setListener(this);

        this._listView.setAdapter(this._listAdapter);
        this._listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The clicked position is used directly as an index into the Model's profile list,
                // the same list the adapter was built on.
                ArrayList<ProfileItem> profiles = LoginActivity.this.model.getProfiles();
                ProfileItem profile = profiles.get(i);
                selectProfile(profile);
            }
        });

        // Runs before the routing below so the right panel is visible if the user stays on this
        // screen.
        setupLayout();

        // Cases: current profile and no PIN, or PIN set but unlocked, go straight in; PIN set and
        // locked prompts for it, even with no current profile; no current profile and no lock
        // leaves the user here. proceedToApp may still stay if the API URL is empty.
        if (this.model.getCurrentProfile() != null &&
                (!this.model.hasPinCode() || !this.model.isPinLocked())) {
            // Proceed to main interface
            proceedToApp();
        } else if (this.model.hasPinCode() && this.model.isPinLocked()) {
            // Prompt for PIN code
            promptForPinCode();
        }

        // Track screen view
        aGALLAREX app = (aGALLAREX)getApplication();
        Tracker t = app.getTracker();
        t.setScreenName("Login");
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    public void onStart() {
        super.onStart();

        // Track screen view
        aGALLAREX app = (aGALLAREX)getApplication();
        // onStart runs every time the activity becomes visible, including right after onCreate, so
        // the screen name is sent from here as well.
        Tracker t = app.getTracker();
        t.setScreenName("Login");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void promptForPinCode() {

        // Hide other elements
        if (this._scrollView != null) {
            // Both panels are hidden so only the PIN dialog is on screen; setupLayout brings the
            // right one back after the dialog answers.
            this._scrollView.setVisibility(ScrollView.GONE);
            this._profileList.setVisibility(ScrollView.GONE);
        }

        // Prompt for PIN code
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Verify mode is given the stored code, and the outcome comes back through
        // onFinishPinCodeDialog.
        PinCodeDialog.newInstance(
                this.model.getPinCode(),
                PinCodeDialog.VERIFY_PIN).show(ft, "pin_dialog");
    }
    
    private void selectProfile(final ProfileItem profile) {
        if (profile != null) {
            // Choosing a saved profile skips the API check; proceedToApp still refuses a profile
            // whose API URL is empty.
            this.model.setCurrentProfile(profile);
            proceedToApp();            
        }
    }
    
    private void setupLayout()
    {
        // Exactly one of the two panels is visible: the list when any profile exists, otherwise
        // the entry form. The adapter is told the current profile's ID, or null when there is
        // none.
        if (this.model.getProfiles().size() > 0)
        {
            this._scrollView.setVisibility(ScrollView.GONE);
            this._profileList.setVisibility(ScrollView.VISIBLE);
            this._listAdapter.setCurrentProfileId(this.model.getCurrentProfile() != null ? this.model.getCurrentProfile().getID() : null);
            this._listAdapter.notifyDataSetChanged();
        }
        else
        { 
            this._scrollView.setVisibility(ScrollView.VISIBLE);
            this._profileList.setVisibility(ScrollView.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clear current menu
        menu.clear();

        // Inflate menu only if profiles exist
        if (this.model.getProfiles().size() > 0) {
            getMenuInflater().inflate(R.menu.login, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True marks the item as handled; unknown IDs return false, while a null item falls
        // through as true.
        boolean result = true;

        if (item != null) {
            switch (item.getItemId()) {
                case R.id.mnuAddProfile:
                    addNewProfile();
                    break;
                case android.R.id.home:
                    // Restarts this activity with CLEAR_TOP, which re-runs onCreate and its
                    // routing.
                    Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                default:
                    result = false;
            }
        }

        return result;
    }

    /**
     * Opens profile dialog for editing
     * @param profile profile item
     */
    private void editProfile(final ProfileItem profile) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ProfileDialog.newInstance(profile, false).show(ft, "profile_dialog");
    }

    /**
     * Opens profile dialog for adding a new profile
     */
    private void addNewProfile() {
        // Refresh the list before adding a new profile
        this._listAdapter.notifyDataSetChanged();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fresh ProfileItem is passed, so the dialog never touches the form's _profile.
        ProfileDialog.newInstance(new ProfileItem(), true).show(ft, "profile_dialog");
    }

    /**
     * Fills the profile item from the input fields
     */
    public void populateProfile() {
        
        // Raw field text is copied untrimmed; empty fields become empty strings and are left for
        // isValid to reject.
        _profile.setName(_name.getText().toString());
        _profile.setURL(_url.getText().toString());
        _profile.setUsername(_username.getText().toString());
        _profile.setPassword(_password.getText().toString());
        _profile.setAccessKey(_access_key.getText().toString());
    }
    
    /**
     * Tests the supplied API credentials. If the API reports success, the profile becomes
     * the current profile and the application is entered; otherwise an error is shown.
     */
    private void validateAPIEndpointAndClose() {

        // Validate API end-point by contacting URL and checking credentials supplied
        net.checkAPI(_profile, apiSuccessListener(), createErrorListener());
    }

    /**
     * Creates error listener
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Stays null unless the error body is non-empty JSON containing a "message" key.
                String errorMessage = null;

                // Extract JSON error (if we have it) and use it as description
                if (volleyError != null &&
                    volleyError.networkResponse != null &&
                    volleyError.networkResponse.data != null) {
                    String value = new String(volleyError.networkResponse.data);

                    if (value.length() > 0) {

                        try {
                            JSONObject response = new JSONObject(value);
                            if (response.has("message")) {
                                errorMessage = response.getString("message");
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON only leaves errorMessage null, and the later
                            // fallbacks pick the text.
                            e.printStackTrace();
                        }
                    }
                }

                // Showing a dialog on an activity that is finishing can fail, so the message is
                // dropped in that case.
                if (!isFinishing()) {
                    // A NullPointerException in the block, such as a null volleyError reaching
                    // getLocalizedMessage, is swallowed and no dialog appears.
                    try {

                        // Pop-up error message
                        AlertDialog dialog;

                        // Use the themed dialog where the API level supports it
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // The Builder constructor that takes a style needs API 11 (Honeycomb),
                            // so older devices get the default look.
                            dialog = new AlertDialog.Builder(LoginActivity.this, R.style.GALLAREXDialog).create();
                        } else {
                            dialog = new AlertDialog.Builder(LoginActivity.this).create();
                        }
                        dialog.setTitle(getString(R.string.title_error));
                        // Priority: Volley's own message, then the server's JSON "message", then
                        // the HTTP status, then a generic text. Example: a 401 whose body is
                        // {"message":"Invalid login"} and no Volley message shows "Invalid login";
                        // a 500 with an empty body shows "An unknown error occurred! (HTTP 500)".
                        if (volleyError.getLocalizedMessage() != null &&
                                volleyError.getLocalizedMessage().length() > 0) {
                            dialog.setMessage(volleyError.getLocalizedMessage());
                        } else if (errorMessage != null) {
                            dialog.setMessage(errorMessage);
                        } else {

                            if (volleyError != null && volleyError.networkResponse != null) {
                                String message = String.format(Locale.US,
                                         "An unknown error occurred! (HTTP %d)",
                                         volleyError.networkResponse.statusCode);
                                dialog.setMessage(message);
                            } else {
                                dialog.setMessage("An unknown error occurred!");
                            }
                        }
                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });
                        dialog.show();
                    } catch (NullPointerException ex) {
                        // Do nothing if unable to parse exception, do not crash application
                    }
                }
            }
        };
    }

    /**
     * Creates success response listener
     */
    private Response.Listener<JSONObject> apiSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            // Response from API success listener
            public void onResponse(JSONObject jsonObject) {

                // If no error, save profile item as current profile and enter
                // full application UI
                if (jsonObject != null) {
                    // A null reply or one without a "result" key is ignored: no dialog, and the
                    // user stays on the form.
                    if (jsonObject.has("result")) {
                        try {
                            // compareTo == 0 requires the exact, case-sensitive string "success".
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                // _profile itself becomes current, not a copy, so the form's
                                // object is now shared with the Model.
                                LoginActivity.this.model.setCurrentProfile(_profile);
                                proceedToApp();
                            } else {
                                // Any other result shows its message as a failed request does
                                createErrorListener().onErrorResponse(new VolleyError(jsonObject.optString("message")));
                            }
                        } catch (JSONException e) {
                            // getString throws when "result" is null; this is only logged and
                            // nothing is shown.
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }
    
    private void proceedToApp()
    {
        // Guard: needs a current profile with a non-empty API URL; otherwise nothing happens and
        // this screen stays.
        if (this.model.getCurrentProfile() != null &&
                this.model.getCurrentProfile().getAPIURL() != null &&
                this.model.getCurrentProfile().getAPIURL().length() > 0)
        {
            // Log in with the current profile
            this.model.loginProfile(this.model.getCurrentProfile());

            // Enter application
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            // The flags and finish() keep the back button from returning to this login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();            
        }
    }

    @Override
    public void onFinishProfileDialog(final ProfileItem profile) {

        if (profile != null) {

            // A null or invalid profile from the dialog is discarded without a message.
            if (profile.isValid()) {

                ArrayList<ProfileItem> profiles = this.model.getProfiles();
                // Matching uses ProfileItem.equals. An existing entry is replaced by the dialog's
                // object and moved to the end, e.g. editing A in [A, B, C] gives [B, C, A].
                if (profiles.contains(profile)) {
                    int index = profiles.indexOf(profile);
                    profiles.remove(index);
                    profiles.add(profile);
                } else {
                    profiles.add(profile);
                }
                // Saved before the refresh, so the list on disk matches what the user sees.
                this.model.saveProfilesToDisk();
                this._listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void editPressed(ProfileItem item) {

        if (item != null) {

            editProfile(item);
        }
    }

    @Override
    public void deletePressed(ProfileItem item) {

        if (item != null) {

            // Final copies let the anonymous button listener below use the item and the shared
            // list.
            final ProfileItem itemVal = item;
            final ArrayList<ProfileItem> profiles = this.model.getProfiles();
            if (profiles.contains(item)) {

                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getString(R.string.title_delete));
                dialog.setMessage("Are you sure you want to delete this profile?");
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.button_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                // Removes from the Model's list in place, then persists and
                                // refreshes, in the same order as onFinishProfileDialog.
                                profiles.remove(itemVal);
                                LoginActivity.this.model.saveProfilesToDisk();
                                LoginActivity.this._listAdapter.notifyDataSetChanged();

                                // After the last profile is deleted the activity restarts, so
                                // onCreate shows the first-run form without a title bar.
                                if (LoginActivity.this.model.getProfiles().size() == 0) {
                                    Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                dialog.show();
            }
        }
    }

    @Override
    public void onFinishPinCodeDialog(final Boolean pinOK, final String code) {

        // Restores whichever panel promptForPinCode hid, whether or not the PIN was right.
        setupLayout();

        // Unlock PIN mode on successful verification of PIN code
        if (pinOK) {
            // Same singleton as this.model; the cleared lock lets later onCreate calls proceed
            // without a prompt.
            Model.getInstance().setPinLocked(false);
        }

        // Proceed to application if we have profile, but only after PIN code
        // if we have one
        if (pinOK && this.model.getCurrentProfile() != null) {
            // Reached only with a correct PIN and a current profile; otherwise the user stays on
            // the restored list or form.
            proceedToApp();
        }
    }
}
