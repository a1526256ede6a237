/*
 * Shows one order's details and line items, and lets the user accept, cancel, mark as fraud, mark
 * as pending or delete it from the options menu. The order arrives either ready-made as the
 * "order" argument or as an "order_id"; in the second case onStart fetches it, and
 * successDetailsListener fills _order, then posts a label refresh and a menu rebuild through the
 * handler. refreshContentDisplay copies _order into the labels bound in onCreateView and inflates
 * one row per line item. Each menu action sends the order id to the network layer. On success it
 * shows a toast, refreshes stats and goes back, or reloads the order when there is no listener. On
 * an "error" result it shows the server's message in a dialog.
 */
package com.gallarex.awhmcs2.ui.content.billing;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.OrderItem;
import com.gallarex.awhmcs2.models.OrderLineItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderViewFragment extends BaseFragment {

    private OrderItem       _order          = null;
    /**
     * Used only when no "order" argument was given; if both are present, the parcelable order wins
     * and nothing is fetched.
     */
    private String          _order_id       = null;

    private TextView        _lblOrderId     = null;
    private TextView        _lblAmount      = null;
    private TextView        _lblOrderStatus = null;
    private TextView        _lblClientName  = null;
    private TextView        _lblOrderIP     = null;
    private TextView        _lblDate        = null;
    private TextView        _lblFraudCheck  = null;
    private TextView        _lblPaymentMethod   = null;
    private TextView        _lblPaymentStatus   = null;
    private TextView        _lblPromoCode       = null;
    private LinearLayout    _panelOrderItems    = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args                 = getArguments();
        if(args!=null) {
            if(args.containsKey("order")) {
                _order              = args.getParcelable("order");
            }
            if(args.containsKey("order_id")) {
                _order_id           = args.getString("order_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v                      = inflater.inflate(R.layout.order_fragment, container, false);
        _loadingView                = (LinearLayout)v.findViewById(R.id.loadingIndicator);
        _loadingView.setVisibility(View.GONE);

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);

        v.setBackgroundColor(getResources().getColor(R.color.light_grey));

        setHasOptionsMenu(true);

        _lblOrderId                 = (TextView)v.findViewById(R.id.lblOrderId);
        _lblAmount                  = (TextView)v.findViewById(R.id.lblAmount);
        _lblOrderStatus             = (TextView)v.findViewById(R.id.lblOrderStatus);
        _lblClientName              = (TextView)v.findViewById(R.id.lblClientName);
        _lblOrderIP                 = (TextView)v.findViewById(R.id.lblOrderIP);
        _lblDate                    = (TextView)v.findViewById(R.id.lblDate);
        _lblFraudCheck              = (TextView)v.findViewById(R.id.lblFraudCheck);
        _lblPaymentMethod           = (TextView)v.findViewById(R.id.lblPaymentMethod);
        _lblPaymentStatus           = (TextView)v.findViewById(R.id.lblPaymentStatus);
        _lblPromoCode               = (TextView)v.findViewById(R.id.lblPromoCode);
        _panelOrderItems            = (LinearLayout)v.findViewById(R.id.panelOrderItems);

        // Tapping the client name opens that client's profile, using the order's user id as
        // "client_id".
        _lblClientName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to open until the order has loaded.
                if(_order==null) {
                    return;
                }
                Fragment f      = new ClientProfileFragment();
                Bundle args     = new Bundle();
                args.putString("client_id", _order.getUserID());
                f.setArguments(args);

                if(_listener!=null && f!=null) {
                    _listener.pushFragment(f, "client_view", true, false);
                }
            }
        });

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This does nothing while _order is null, so a passed-in order is drawn at once and a
        // fetched one is drawn when it arrives.
        refreshContentDisplay();

        if(_order==null) {
            // The fetch happens only when no order was passed; if "order_id" was also missing, a
            // null id is sent.
            refreshOrderDetails(_order_id);
        }
    }

    private void refreshOrderDetails(String id) {
        net.refreshOrderDetails(successDetailsListener(), createErrorListener(), id);
    }

    private void refreshItemListDisplay() {
        if(_panelOrderItems!=null) {
            // Old rows are removed first, so repeated refreshes after a reload do not duplicate
            // line items.
            _panelOrderItems.removeAllViews();
            LayoutInflater inflater     = getActivity().getLayoutInflater();
            // Needs _order to be non-null; it is only called from refreshContentDisplay, which
            // checks that.
            for(OrderLineItem item: _order.getItems()) {
                View v                  = inflater.inflate(R.layout.order_lineitem_row,null);
                TextView productField   = (TextView)v.findViewById(R.id.lblProduct);
                TextView statusField    = (TextView)v.findViewById(R.id.lblStatus);
                TextView amountField    = (TextView)v.findViewById(R.id.lblAmount);
                TextView billingField   = (TextView)v.findViewById(R.id.lblBillingCycle);
                TextView typeField      = (TextView)v.findViewById(R.id.lblType);
                TextView typeLabelField = (TextView)v.findViewById(R.id.lblTypeLabel);
                TextView domainField    = (TextView)v.findViewById(R.id.lblDomain);
                LinearLayout domainRow  = (LinearLayout)v.findViewById(R.id.domainRow);

                productField.setText(item.getProduct());
                statusField.setText(item.getStatus());
                amountField.setText(item.getAmountFormatted());
                billingField.setText(item.getBillingCycle());
                typeField.setText(item.getProductType());
                typeLabelField.setText(item.getTypeLabel());
                domainField.setText(item.getDomain());

                // The domain text is always set, but its row is shown only for items that have a
                // domain.
                if(item.hasDomain()) {
                    domainRow.setVisibility(View.VISIBLE);
                } else {
                    domainRow.setVisibility(View.GONE);
                }

                v.setTag(item);
                _panelOrderItems.addView(v);
            }
        }
    }

    private void refreshContentDisplay() {
        // Runs only once the order is loaded and the fragment is attached; the labels are assumed
        // to be bound by onCreateView by then.
        if(_order!=null && getActivity()!=null && isAdded()) {
            getActivity().setTitle(_order.getOrderNumberFormatted());
            _lblOrderId.setText(_order.getIDValue());
            _lblAmount.setText(_order.getAmountFormatted());
            _lblOrderStatus.setText(_order.getStatus());
            _lblClientName.setText(_order.getClientName());
            _lblOrderIP.setText(_order.getOrderIP());
            _lblDate.setText(_order.getDateLongFormatted());
            _lblFraudCheck.setText(_order.getFraudCheck());
            _lblPaymentMethod.setText(_order.getPaymentMethodName());
            _lblPaymentStatus.setText(_order.getPaymentStatus());
            _lblPromoCode.setText(_order.getPromoCode());

            refreshItemListDisplay();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is emptied and reinflated each time, so which items are hidden is recomputed
        // from the current status.
        menu.clear();
        inflater.inflate(R.menu.order_view, menu);
        // Only the first matching status applies: active hides Accept; cancelled hides Cancel and
        // Accept; fraud hides Set as Fraud and Accept; pending hides Set as Pending. With no order
        // yet, or any other status, every item stays visible.
        if(_order!=null) {
            if(_order.isStatusActive()) {
                if(menu.findItem(R.id.mnuAcceptOrder)!=null) {
                    menu.findItem(R.id.mnuAcceptOrder).setVisible(false);
                }
            } else if(_order.isStatusCancelled()) {
                if(menu.findItem(R.id.mnuCancelOrder)!=null) {
                    menu.findItem(R.id.mnuCancelOrder).setVisible(false);
                }
                if(menu.findItem(R.id.mnuAcceptOrder)!=null) {
                    menu.findItem(R.id.mnuAcceptOrder).setVisible(false);
                }
            } else if(_order.isStatusFraud()) {
                if(menu.findItem(R.id.mnuSetAsFraud)!=null) {
                    menu.findItem(R.id.mnuSetAsFraud).setVisible(false);
                }
                if(menu.findItem(R.id.mnuAcceptOrder)!=null) {
                    menu.findItem(R.id.mnuAcceptOrder).setVisible(false);
                }
            } else if(_order.isStatusPending()) {
                if(menu.findItem(R.id.mnuSetAsPending)!=null) {
                    menu.findItem(R.id.mnuSetAsPending).setVisible(false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the five handled items and false for any other id, so other handlers
        // can take it.
        boolean retValue            = true;
        switch(item.getItemId()) {
            case R.id.mnuAcceptOrder:
                doAcceptOrder();
                break;
            case R.id.mnuCancelOrder:
                doCancelOrder();
                break;
            case R.id.mnuSetAsFraud:
                doSetAsFraud();
                break;
            case R.id.mnuSetAsPending:
                doSetAsPending();
                break;
            case R.id.mnuDeleteOrder:
                doDeleteOrder();
                break;
            default:
                retValue            = false;
                break;
        }
        return retValue;
    }

    private void doAcceptOrder() {
        // Actions are ignored until the order is loaded, because each one needs the order's id.
        if(net!=null && _order!=null) {
            net.acceptOrder(successListener(), createErrorListener(), _order.getIDValue());
        }
    }

    private void doCancelOrder() {
        if(net!=null && _order!=null) {
            net.cancelOrder(successListener(), createErrorListener(), _order.getIDValue());
        }
    }

    private void doSetAsFraud() {
        if(net!=null && _order!=null) {
            net.fraudOrder(successListener(), createErrorListener(), _order.getIDValue());
        }
    }

    private void doSetAsPending() {
        if(net!=null && _order!=null) {
            net.pendingOrder(successListener(), createErrorListener(), _order.getIDValue());
        }
    }

    private void doDeleteOrder() {
        if(net!=null && _order!=null) {
            net.deleteOrder(successListener(), createErrorListener(), _order.getIDValue());
        }
    }

    private Response.Listener<JSONObject> successListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoading(false);
                if (response != null && response != null && response.has("result")) {
                    try {
                        String result           = response.getString("result");

                        if(result.compareTo("success")==0) {
                            showToastMessage("Success");
                            // After a change, the network layer is asked to refresh its stats so
                            // counts shown elsewhere can update.
                            net.refreshStats();

                            // With a listener the view closes and returns to the previous screen;
                            // without one, the order is reloaded by id so the new status is shown.
                            if(_listener!=null) {
                                _listener.goBack(null, false);
                            } else {
                                refreshOrderDetails(_order.getIDValue());
                            }
                        } else if(result.compareTo("error")==0) {
                            String message      = response.getString("message");
                            if(getActivity()!=null && isAdded()) {
                                AlertDialog dialog;
                                // On API 11 and later the dialog uses the app's dialog style;
                                // older versions use the default theme.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                                } else {
                                    dialog = new AlertDialog.Builder(getActivity()).create();
                                }
                                dialog.setTitle(getActivity().getString(R.string.title_error));
                                dialog.setMessage(message);
                                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                // The OK button's handler is empty, so pressing it only dismisses
                                // the dialog.
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response is only printed, and the user gets no feedback.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> successDetailsListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showLoading(false);
                if (response != null && response != null) {

                    if (response.has("result")) {
                        try {
                            String result           = response.getString("result");

                            if(result.compareTo("success")==0) {
                                JSONArray list      = response.getJSONObject("orders").getJSONArray("order");
                                // Exactly one order is expected; zero or several matches leave
                                // _order unchanged and nothing is redrawn.
                                if(list!=null && list.length()==1) {
                                    // The first load builds a new OrderItem, and later loads
                                    // refresh the existing object in place.
                                    if(_order==null) {
                                        _order      = new OrderItem(list.getJSONObject(0));
                                    } else {
                                        _order.loadJSONObject(list.getJSONObject(0));
                                    }
                                    // The label update and menu rebuild are posted through the
                                    // handler rather than run directly inside the callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshContentDisplay();
                                            // The menu was built before the order arrived;
                                            // rebuild it for the order's status.
                                            if(getActivity()!=null) {
                                                getActivity().invalidateOptionsMenu();
                                            }
                                        }
                                    });
                                }
                            } else if(result.compareTo("error")==0) {
                                // An error result shows the server's message in the same kind of
                                // dialog as the action listener, but only while the fragment is
                                // attached.
                                String message      = response.getString("message");
                                if(getActivity()!=null && isAdded()) {
                                    AlertDialog dialog;
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
                                    } else {
                                        dialog = new AlertDialog.Builder(getActivity()).create();
                                    }
                                    dialog.setTitle(getActivity().getString(R.string.title_error));
                                    dialog.setMessage(message);
                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error is only printed; the view keeps whatever it showed
                            // before.
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }
}
