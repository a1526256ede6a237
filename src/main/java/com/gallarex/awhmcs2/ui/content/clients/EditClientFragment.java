package com.gallarex.awhmcs2.ui.content.clients;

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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.CountryItem;
import com.gallarex.awhmcs2.models.CurrencyItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing one client. The client comes in as the "client" argument. The fields are
 * filled from it, refreshed from the server, and the edits are sent back from the Update menu
 * item.
 */
public class EditClientFragment
    extends BaseFragment
        implements RemotePickerDialog.RemotePickerDialogListener
{
    private static final String TAG = "EditClientFragment";

    // Fields
    private ClientItem _client = null;

    private EditText _firstName = null;
    private EditText _lastName = null;
    private EditText _companyName = null;
    private EditText _email = null;
    private EditText _phone = null;
    private EditText _address1 = null;
    private EditText _address2 = null;
    private EditText _state = null;
    private EditText _city = null;
    private EditText _postcode= null;
    private EditText _country = null;
    private EditText _currency = null;
    private EditText _notes = null;

    /**
     * Request codes handed to the picker dialogs. onItemSelected tells the two pickers apart by
     * the type of the selection, not by these codes.
     */
    private static final int REQUEST_COUNTRY = 5;
    private static final int REQUEST_CURRENCY = 4;

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}.
     * <p/>
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Later methods read _client without a null check, so callers must pass a "client"
        // parcelable in the arguments.
        Bundle bArgs = getArguments();
        if (bArgs != null)
            _client = bArgs.getParcelable("client");

    } // end onCreate

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).
     * <p/>
     * <p>If you return a View from here, you will later be called in {@link #onDestroyView} when the view is being
     * released.
     * <p/>
     * @param inflater           pumps 'er up
     * @param container          parent view
     * @param savedInstanceState reincarnation point
     * @return View containing the UI for this fragment
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.edit_client, container, false);

        _loadingView = (LinearLayout)v.findViewById(R.id.loadingIndicator);
        _loadingView.setVisibility(View.GONE);

        /*
         * Make the root view focusable so it can catch the back button.
         */
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);

        // Set the view's background color
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));


        // Grab the edit fields
        _firstName = (EditText)v.findViewById(R.id.txtFirstName);
        _lastName = (EditText)v.findViewById(R.id.txtLastName);
        _companyName = (EditText)v.findViewById(R.id.txtCompanyName);
        _email = (EditText)v.findViewById(R.id.txtEmail);
        _phone = (EditText)v.findViewById(R.id.txtPhone);
        _address1 = (EditText)v.findViewById(R.id.txtAddress1);
        _address2 = (EditText)v.findViewById(R.id.txtAddress2);
        _state = (EditText)v.findViewById(R.id.txtState);
        _city = (EditText)v.findViewById(R.id.txtCity);
        _postcode = (EditText)v.findViewById(R.id.txtPostCode);
        _country = (EditText)v.findViewById(R.id.txtCountry);
        _currency = (EditText)v.findViewById(R.id.txtCurrency);
        _notes =(EditText)v.findViewById(R.id.txtClientNotes2);

        // The country field acts as a button: gaining focus opens the picker instead of taking
        // typed input.
        _country.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if (b)
                {
                    // The picker is seeded with the country code, while the field itself shows the
                    // country name.
                    String currentValue = _client.getCountry();
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, REQUEST_COUNTRY, "Country", currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "country_picker");
                    // Dropping focus lets the next tap gain focus again, so the picker can be
                    // reopened.
                    view.clearFocus();
                }
            }
        });

        // Same focus-as-button pattern as the country field, seeded with the client's currency.
        _currency.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if (b)
                {
                    String currentValue = _client.getCurrency();
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    RemotePickerDialog newFragment = RemotePickerDialog.newInstance(0, REQUEST_CURRENCY, "Currency", currentValue);
                    newFragment.show(getChildFragmentManager(), ft, "currency_picker");
                    view.clearFocus();
                }
            }
        });



        /*
         * Return the constructed view
         */
        setHasOptionsMenu(true);


        return(v);
    } // end on CreateView

    /**
     * The requestCode is not consulted. A CurrencyItem or CountryItem selection decides which
     * client field changes; only the two picker fields are redrawn.
     */
    @Override
    public void onItemSelected(final int requestCode, final Object selection)
    {
        if (selection instanceof CurrencyItem)
            _client.setCurrency(((CurrencyItem)selection).getCode());
        else if (selection instanceof CountryItem)
        {
            // Both the code and the name are stored: the field displays the name, and
            // doUpdateClient only copies the name back from the field.
            _client.setCountry(((CountryItem)selection).getCode());
            _client.setCountryName(((CountryItem) selection).getName());
        }
        // Only the picker fields are rewritten, so text typed into the other fields but not yet
        // saved stays for doUpdateClient.
        _country.setText(_client.getCountryName());
        _currency.setText(_client.getCurrency());
    } // end onItemSelected

    /**
     * Called immediately after {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Client Profile");

        // Show the values passed in right away, then fetch current details; the response redraws
        // the form.
        refreshContentDisplay();
        refreshClientDetails();


    } // end onViewCreated


    @Override
    public void onResume()
    {
        super.onResume();

        // Before API 11 the menu is rebuilt on each open, so invalidating is only needed from 11
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActivity().invalidateOptionsMenu();
    } // end onResume

    protected void refreshClientDetails()
    {
        // The loading indicator is hidden again by clientSuccessListener.
        showLoading(true);
        net.refreshClientDetails(clientSuccessListener(), createErrorListener(), _client.getIDValue());
    } // end refreshClientDetails()

    /**
     * Handles the client details response. The model is only replaced on a "success" result;
     * otherwise the form is just redrawn from the existing _client.
     */
    private Response.Listener<JSONObject> clientSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(final JSONObject jsonObject)
            {
                // Hidden first, so the indicator clears even when the result is missing or not
                // "success".
                showLoading(false);
                if (jsonObject != null)
                {
                    if (jsonObject != null)
                    {
                        if (jsonObject.has("result"))
                        {
                            try
                            {
                                String s = jsonObject.getString("result");
                                if (s.compareTo("success") == 0)
                                    _client.loadJSONObject(jsonObject);

                                // Redrawn whether or not the load succeeded. A JSONException from
                                // getString skips the redraw.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        refreshContentDisplay();
                                    } // end run
                                });
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            } // end try/catch
                        } // end if
                    } // end if
                } // end if
            } // end onResponse
        };
    } // end clientSuccessListener



    /**
     * Copies every model field into its view. Country shows the name, and currency shows the
     * stored code as is.
     */
    private void refreshContentDisplay()
    {


        _firstName.setText(_client.getFirstName());
        _lastName.setText(_client.getLastName());
        _companyName.setText(_client.getCompanyName());
        _email.setText(_client.getEmail());
        _phone.setText(_client.getPhone());
        _address1.setText(_client.getAddress1());
        _address2.setText(_client.getAddress2());
        _state.setText(_client.getState());
        _postcode.setText(_client.getPostCode());
        _city.setText(_client.getCity());
        _country.setText(_client.getCountryName());
        _currency.setText(_client.getCurrency());
        _notes.setText(_client.getNotes());






    } // end refreshContentDisplay

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // Cleared first so the edit_client items are not added alongside items already in the
        // menu.
        menu.clear();
        inflater.inflate(R.menu.edit_client, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean bReturn = false;

        switch (item.getItemId())
        {
            case R.id.mnuUpdate:
                doUpdateClient();
                bReturn = true;
                break;

        }

        return(bReturn);
    } // end onOptionsItemSelected

    /**
     * Copies every text field into _client, then sends the whole client. The model keeps these
     * edits even if the update fails.
     */
    private void doUpdateClient()
    {
        String fname = _firstName.getText().toString();
        String lname = _lastName.getText().toString();
        String cname = _companyName.getText().toString();
        String email = _email.getText().toString();
        String phone = _phone.getText().toString();
        String address1 = _address1.getText().toString();
        String address2 = _address2.getText().toString();
        String city = _city.getText().toString();
        String state = _state.getText().toString();
        String postcode = _postcode.getText().toString();
        String currency = _currency.getText().toString();
        String notes = _notes.getText().toString();
        // Only the country name comes from the text field. The country code stays whatever
        // onItemSelected or the last details load set.
        _client.setCountryName(_country.getText().toString());

        _client.setFirstName(fname);
        _client.setLastName(lname);
        _client.setCompanyName(cname);
        _client.setEmail(email);
        _client.setPhone(phone);
        _client.setAddress1(address1);
        _client.setAddress2(address2);
        _client.setCity(city);
        _client.setState(state);
        _client.setPostCode(postcode);
        _client.setCurrency(currency);
        _client.setNotes(notes);

        // The outcome arrives in createSuccessListener. "success" returns to the previous screen,
        // and "error" shows the server's message.
        net.sendUpdateClient(createSuccessListener(), createErrorListener(), _client);

    } // end doUpdateClient

    /**
     * The update response is handled for a "success" or "error" result. Any other result shows
     * nothing, but the broadcast below is still sent.
     */
    private Response.Listener<JSONObject> createSuccessListener()
    {
        return (new Response.Listener<JSONObject>()
        {
            /**
             * Called when a response is received.
             *
             * @param jsonObject
             */
            @Override
            public void onResponse(final JSONObject jsonObject)
            {
                showLoading(false);
               if (jsonObject != null)
               {
                   if (jsonObject != null)
                   {
                       if (jsonObject.has("result"))
                       {
                           try
                           {
                               String s = jsonObject.getString("result");
                               if (s.compareTo("success") == 0)
                               {
                                   showToastMessage("Client updated!");

                                   // The owner can handle this event for us
                                   if (_listener != null)
                                       _listener.goBack(null, false);

                               } // end if
                               else if (s.compareTo("error") == 0)
                               {
                                   // A missing "message" throws here, so no dialog is shown for
                                   // that response.
                                   String msg = jsonObject.getString("message");
                                   // The response can arrive after the fragment has left its
                                   // activity; a dialog needs an attached activity.
                                   if ((getActivity() != null) && (isAdded()))
                                   {
                                       AlertDialog alertDialog;
                                       // The GALLAREXDialog theme is only applied from API 11 on;
                                       // older versions use the default builder.
                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                           alertDialog = new AlertDialog.Builder(
                                                   getActivity(), R.style.GALLAREXDialog).create();
                                       else
                                           alertDialog = new AlertDialog.Builder(getActivity()).create();

                                       // Setting Dialog Title
                                       alertDialog.setTitle(getActivity().getString(R.string.title_error));

                                       // Setting Dialog Message
                                       alertDialog.setMessage(msg);

                                       // Setting alert dialog icon

                                       alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                                       // Setting OK Button
                                       alertDialog.setButton(
                                               AlertDialog.BUTTON_POSITIVE,
                                               getActivity().getString(R.string.button_ok),
                                               new DialogInterface.OnClickListener()
                                               {
                                                   public void onClick(final DialogInterface dialog, final int which)
                                                   {
                                                   } // end onClick
                                               });

                                       // Showing Alert Message
                                       alertDialog.show();
                                   } // end if
                               }
                           } catch (JSONException e)
                           {
                               e.printStackTrace();
                           } // end try/catch
                       } // end if
                   } // end if

                   // Sent for every non-null response, whether the update succeeded, failed or
                   // could not be parsed.
                   if (getActivity() != null)
                   {
                       Intent iUpdate = new Intent("com.gallarex.awhmcs.NOTIFICATION_QUOTE_STATUS_CHANGED");
                       getActivity().sendBroadcast(iUpdate);
                   } // end if

               } // end if

            } // end onResponse
        });
    } // end createSuccessListener


} // end EditClientFragment
