/*
 * Shows all fields of one domain in a read-only form and refreshes them from the server. onCreate
 * takes the DomainItem from the "domain" argument, and onCreateView binds the text views and check
 * boxes. onViewCreated fills them from the item already in hand and requests full details. When
 * the reply holds exactly one domain, its JSON is loaded into that same DomainItem and a redraw is
 * posted through the handler so the new values appear. The item and the bound views must both
 * exist before refreshContentDisplay runs.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.DomainItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainViewFragment extends BaseFragment {
    private static final String TAG = "DomainViewFragment";
    /**
     * Shared by the request, the response listener and the display; the listener updates this
     * object in place rather than replacing it.
     */
    private DomainItem _domain = null;
    private TextView _txtID = null;
    private TextView _txtOrderID = null;
    private TextView _txtRegistrationType = null;
    private TextView _txtDomain = null;
    private TextView _txtRegDate = null;
    private TextView _txtNextDueDate = null;
    private TextView _txtExpiryDate = null;
    private TextView _txtRegPeriod = null;
    private TextView _txtRegistrar = null;
    private TextView _txtFirstPaymentAmount = null;
    private TextView _txtRecurringAmount = null;
    private TextView _txtPaymentMethod = null;
    private TextView _txtStatus = null;
    private TextView _txtNS1 = null;
    private TextView _txtNS2 = null;
    private TextView _txtNS3 = null;
    private TextView _txtNS4 = null;
    private TextView _txtNS5 = null;
    private CheckBox _chkDNSManagement = null;
    private CheckBox _chkEmailForward = null;
    private CheckBox _chkIDProtection = null;
    private CheckBox _chkDisable = null;
    private TextView _txtSubscriptionID = null;
    private TextView _txtNotes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Left null when there are no arguments; refreshDomainDetails and
            // refreshContentDisplay both read it, so a "domain" argument is required.
            _domain = bundle.getParcelable("domain");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.domain_fragment, container, false);
        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
        // Hidden at first; onViewCreated turns loading on when it sends the details request.
        _loadingView.setVisibility(View.GONE);
        // The root view must be focusable in touch mode and hold focus to receive key events
        // through the listener set next.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));
        // Each field view is looked up once here and kept for refreshContentDisplay, which writes
        // to all of them.
        _txtID = (TextView) v.findViewById(R.id.txtID);
        _txtOrderID = (TextView) v.findViewById(R.id.txtOrderID);
        _txtRegistrationType = (TextView) v.findViewById(R.id.txtRegistrationType);
        _txtDomain = (TextView) v.findViewById(R.id.txtDomain);
        _txtRegDate = (TextView) v.findViewById(R.id.txtRegDate);
        _txtNextDueDate = (TextView) v.findViewById(R.id.txtNextDueDate);
        _txtExpiryDate = (TextView) v.findViewById(R.id.txtExpiryDate);
        _txtRegPeriod = (TextView) v.findViewById(R.id.txtRegPeriod);
        _txtRegistrar = (TextView) v.findViewById(R.id.txtRegistrar);
        _txtFirstPaymentAmount = (TextView) v.findViewById(R.id.txtFirstPaymentAmount);
        _txtRecurringAmount = (TextView) v.findViewById(R.id.txtRecurringAmount);
        _txtPaymentMethod = (TextView) v.findViewById(R.id.txtPaymentMethod);
        _txtStatus = (TextView) v.findViewById(R.id.txtStatus);
        _txtNS1 = (TextView) v.findViewById(R.id.txtNS1);
        _txtNS2 = (TextView) v.findViewById(R.id.txtNS2);
        _txtNS3 = (TextView) v.findViewById(R.id.txtNS3);
        _txtNS4 = (TextView) v.findViewById(R.id.txtNS4);
        _txtNS5 = (TextView) v.findViewById(R.id.txtNS5);
        _txtSubscriptionID = (TextView) v.findViewById(R.id.txtSubscriptionID);
        _txtNotes = (TextView) v.findViewById(R.id.txtNotes);
        _chkDNSManagement = (CheckBox) v.findViewById(R.id.chkDNSManagement);
        _chkEmailForward = (CheckBox) v.findViewById(R.id.chkEmailForward);
        _chkIDProtection = (CheckBox) v.findViewById(R.id.chkIDProtection);
        _chkDisable = (CheckBox) v.findViewById(R.id.chkDisable);

        setHasOptionsMenu(true);        // set menu handling routines
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Domain");

        // The reply comes back asynchronously, so the following call first shows the values the
        // passed-in item already carries until details arrive.
        refreshDomainDetails();
        refreshContentDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // invalidateOptionsMenu exists on Activity only from API 11, so older devices skip the
        // menu rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void refreshDomainDetails() {
        showLoading(true);
        // The ID of the item received in the arguments selects which domain the server returns.
        net.refreshClientDomainDetails(domainSuccessListener(), createErrorListener(), _domain.getIDValue());
    }

    private Response.Listener<JSONObject> domainSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The indicator is hidden before the response is examined, so it clears even for a
                // null or failed reply.
                showLoading(false);
                if (response != null) {
                    if (response != null && response.has("result")) {
                        try {
                            String rslt = response.getString("result");
                            if (rslt.compareTo("success") == 0) {
                                JSONObject aDomains = response.getJSONObject("domains");
                                JSONArray aDomainItems = aDomains.getJSONArray("domain");
                                // Only a reply with exactly one domain updates the item; zero or
                                // several entries leave it unchanged.
                                if (aDomainItems != null && aDomainItems.length() == 1) {
                                    JSONObject aInfo = aDomainItems.getJSONObject(0);
                                    // Overwrites the fields of the existing DomainItem from the
                                    // JSON object.
                                    _domain.loadJSONObject(aInfo);
                                }
                            }
                            // The redraw is posted whenever the result key was read, even when it
                            // was not success, in which case it repaints unchanged values; a
                            // JSONException skips the redraw.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshContentDisplay();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    private void refreshContentDisplay() {
        // Needs the views bound in onCreateView and a non-null _domain; it runs directly from
        // onViewCreated and again through the handler after each details reply.
        _txtID.setText(_domain.getIDValue());
        _txtOrderID.setText(_domain.getOrderID());
        _txtRegistrationType.setText(_domain.getRegType());
        _txtDomain.setText(_domain.getDomain());
        _txtRegDate.setText(_domain.getRegDateFormatted());
        _txtNextDueDate.setText(_domain.getNextDueDateFormatted());
        _txtExpiryDate.setText(_domain.getExpiryDateFormatted());
        _txtRegPeriod.setText(_domain.getRegPeriod());
        _txtRegistrar.setText(_domain.getRegistrar());
        _txtFirstPaymentAmount.setText(_domain.getFirstPaymentAmount());
        _txtRecurringAmount.setText(_domain.getRecurringAmount());
        _txtPaymentMethod.setText(_domain.getPaymentMethodName());
        _txtStatus.setText(_domain.getStatus());
        _txtNS1.setText(_domain.getNS1());
        _txtNS2.setText(_domain.getNS2());
        _txtNS3.setText(_domain.getNS3());
        _txtNS4.setText(_domain.getNS4());
        _txtNS5.setText(_domain.getNS5());
        _txtSubscriptionID.setText(_domain.getSubscriptionID());
        _txtNotes.setText(_domain.getNotes());
        // The four check boxes mirror the DNS management, email forwarding, ID protection and
        // disabled auto-renew flags.
        _chkDNSManagement.setChecked(_domain.hasDNSManagement());
        _chkEmailForward.setChecked(_domain.hasEmailForwarding());
        _chkIDProtection.setChecked(_domain.hasIDProtection());
        _chkDisable.setChecked(_domain.hasDisableAutoRenew());
    }
}
