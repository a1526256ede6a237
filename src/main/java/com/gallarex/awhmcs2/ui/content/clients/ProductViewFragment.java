/*
 * Shows the details of one product received as the "product" argument and runs actions on it from
 * the options menu. onViewCreated fills the text views from that argument straight away, with no
 * network call. The create, suspend, unsuspend and terminate menu items each send a module
 * command, but only when the user holds the module-command permission. When a command succeeds,
 * successListener triggers refreshProductDetails, and its listener loads the returned record into
 * _product and redraws. The email and view-order items push another fragment through _listener.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrderViewFragment;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductViewFragment extends BaseFragment {
		
	private static final String TAG = "ProductViewFragment";
	/**
	 * Set only from the arguments in onCreate; refreshContentDisplay and every action read it, and
	 * the details listener overwrites its fields in place.
	 */
	private ProductItem _product = null;
	private TextView _txtGroupName = null;
	private TextView _txtProductName = null;
	private TextView _txtOrderID = null;
	private TextView _txtStatus = null;
	private TextView _txtRegistrationDate = null;
	private TextView _txtDueDate = null;
	private TextView _txtFirstPaymentAmount = null;
	private TextView _txtRecurringAmount = null;
	private TextView _txtBillingCycle = null;
	private TextView _txtPaymentMethod = null;
	private TextView _txtSubscriptionID = null;
	private TextView _txtUsername = null;
	private TextView _txtPassword = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle bundle = this.getArguments();
	    if(bundle != null){
		// refreshContentDisplay and the actions dereference _product, so callers are expected to
		// pass a "product" parcelable.
		_product = bundle.getParcelable("product");
	    }
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.product_fragment, container, false);
		_loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
		// The loading indicator starts hidden, because no request is made until the user chooses
		// an action.
		_loadingView.setVisibility(View.GONE);
		v.setFocusableInTouchMode(true);
        v.requestFocus();
        // Passing this as the key listener routes key events for the focused root view to the key
        // handler this fragment inherits.
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));
        _txtGroupName = (TextView) v.findViewById(R.id.txtGroupName);
        _txtProductName = (TextView) v.findViewById(R.id.txtProductName);
        _txtOrderID = (TextView) v.findViewById(R.id.txtOrderID);
        _txtStatus = (TextView) v.findViewById(R.id.txtStatus);
        _txtRegistrationDate = (TextView) v.findViewById(R.id.txtRegistrationDate);
        _txtDueDate = (TextView) v.findViewById(R.id.txtDueDate);
        _txtFirstPaymentAmount = (TextView) v.findViewById(R.id.txtFirstPaymentAmount);
        _txtRecurringAmount = (TextView) v.findViewById(R.id.txtRecurringAmount);
        _txtBillingCycle = (TextView) v.findViewById(R.id.txtBillingCycle);
        _txtPaymentMethod = (TextView) v.findViewById(R.id.txtPaymentMethod);
        _txtSubscriptionID = (TextView) v.findViewById(R.id.txtSubscriptionID);
        _txtUsername = (TextView) v.findViewById(R.id.txtUsername);
        _txtPassword = (TextView) v.findViewById(R.id.txtPassword);
        // establish menus
        setHasOptionsMenu(true);
        
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    getActivity().setTitle("Details");
	    // The first display uses only the data that arrived with the argument; the list of text
	    // views must already be bound by onCreateView.
	    refreshContentDisplay();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// On API 11 and later this forces onCreateOptionsMenu to run again, so the menu is
			// rebuilt for this fragment whenever it resumes.
			getActivity().invalidateOptionsMenu();
        }
	}
	
	protected void refreshProductDetails(){
		// The spinner shown here is hidden again by productSuccessListener.
		showLoading(true);
		net.refreshProductDetails(productSuccessListener(), createErrorListener(), _product.getIDValue());
	}
	
	private Response.Listener<JSONObject> productSuccessListener(){
	    return new Response.Listener<JSONObject>() {		
		@Override
		public void onResponse(JSONObject response) {
		    showLoading(false);
			if(response != null){
				if(response != null && response.has("result")){
					try {
						String result = response.getString("result");
						if(result.compareTo("success") == 0){
						    JSONObject jProduct = response.getJSONObject("products");
						    JSONArray jsonArray = jProduct.getJSONArray("product");							
							// The record is replaced only when exactly one product comes back;
							// zero or several matches leave _product as it was.
							if(jsonArray != null && jsonArray.length() == 1){
							    _product.loadJSONObject(jsonArray.getJSONObject(0));
							}
						}
						// refresh GUI display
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
	
	private void refreshContentDisplay(){
	    _txtGroupName.setText(_product.getGroupName());
	    _txtProductName.setText(_product.getProductName());
	    _txtOrderID.setText(_product.getOrderId());
	    _txtStatus.setText(_product.getStatus());
	    _txtRegistrationDate.setText(_product.getRegDateFormatted());
	    _txtDueDate.setText(_product.getNextDueDateFormatted());
	    _txtFirstPaymentAmount.setText(_product.getFirstPaymentAmount());
	    _txtRecurringAmount.setText(_product.getRecurringAmount());
	    _txtBillingCycle.setText(_product.getBillingCycle());
	    _txtPaymentMethod.setText(_product.getPaymentMethodDisplay());
	    _txtSubscriptionID.setText(_product.getSubscriptionIDFormatted());
	    _txtUsername.setText(_product.getUsernameFormatted());
	    _txtPassword.setText(_product.getPasswordFormatted());
	    
	    // overdue or missing due dates are shown in red
	    if(_product.getNextDueDate() != null && _product.getNextDueDate().after(new Date()) == true){
		_txtDueDate.setTextColor(Color.parseColor("#333333"));
	    }else{
		_txtDueDate.setTextColor(Color.RED);
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first leaves only the items from R.menu.product, instead of adding them to
		// whatever an earlier fragment left in the shared menu.
		menu.clear();
		menuInflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
                
        boolean handled = false;        
        
        switch (item.getItemId()) {
		case R.id.mnuSendEmail:
			doSendEmail();
			handled = true;
			break;
		case R.id.mnuCreate:
			doCreateModule();
			handled = true;
			break;
		case R.id.mnuSuspend:
			doSuspend();
			handled = true;
			break;
		case R.id.mnuTerminate:
			doTerminate();
			handled = true;
			break;
		case R.id.mnuUnSuspend:
			doUnSuspend();
			handled = true;
			break;
		case R.id.mnuViewOrder:
			doViewOrder();
			handled = true;
			break;
		default:
			break;
		}
        
        // Returning false for unknown ids lets the activity or other fragments handle those items.
        return handled;        
    }

	private void doViewOrder(){
	    Fragment orderView = new OrderViewFragment();
	    Bundle bundle = new Bundle();
	    // OrderViewFragment receives only the order id string, not the product.
	    bundle.putString("order_id", _product.getOrderId());
	    orderView.setArguments(bundle);
	    if(_listener != null && orderView != null){
		_listener.pushFragment(orderView, "order_view", true, false);
	    }
	}

	private void doSendEmail(){
	    String type = "product";
	    Fragment fragment = new EmailTemplateFragment();
	    Bundle bundle = new Bundle();
	    // The template type "product" tells EmailTemplateFragment which kind of templates to
	    // offer; the product goes along so it can be passed on.
	    bundle.putParcelable("product", _product);
	    bundle.putString("template_type", type);
	    fragment.setArguments(bundle);
	    if(_listener != null){
		_listener.pushFragment(fragment, null, true, false);
	    }
	}

	private void doCreateModule(){
	    // The same permission check guards all four module commands; without it the user gets an
	    // alert and no request is sent.
	    if(model.hasPermission(Model.PERMISSION_PERFORM_MODULE_CMD_OPS) == true){
		net.doCreateModule(successListener(), createErrorListener(), _product.getIDValue());
	    }else{
		showInvalidPermisionAlert();
	    }
	}

	private void doSuspend(){
	    if(model.hasPermission(Model.PERMISSION_PERFORM_MODULE_CMD_OPS) == true){
		net.doSuspendModule(successListener(), createErrorListener(), _product.getIDValue());
	    }else{
		showInvalidPermisionAlert();
	    }
	}

	private void doUnSuspend(){
	    if(model.hasPermission(Model.PERMISSION_PERFORM_MODULE_CMD_OPS) == true){
		net.doUnSuspendModule(successListener(), createErrorListener(), _product.getIDValue());
	    }else{
		showInvalidPermisionAlert();
	    }
	}

	private void doTerminate(){
	    if(model.hasPermission(Model.PERMISSION_PERFORM_MODULE_CMD_OPS) == true){
		net.doTerminateModule(successListener(), createErrorListener(), _product.getIDValue());
	    }else{
		showInvalidPermisionAlert();
	    }
	}

	private void showInvalidPermisionAlert(){
	    showAlertMessage("Error", getString(R.string.no_required_permission));
	}
	
	/**
	 * Shared by all four module commands. On success the product is re-fetched so the status and
	 * dates reflect the change; on "error" the server's message is shown.
	 */
	private Response.Listener<JSONObject> successListener(){
	    return new Response.Listener<JSONObject>() {		
		@Override
		public void onResponse(JSONObject response) {
		    showLoading(false);
			if(response != null){
				if(response != null && response.has("result")){
					try {
						String result = response.getString("result");
						// refreshProductDetails shows the spinner again and starts a new request,
						// so a completed command always leads to a second round trip.
						if(result.compareTo("success") == 0){
						    // reload the product details
						    handler.post(new Runnable() {						
							@Override
							public void run() {
								refreshProductDetails();
							}
						    });
						}else if(result.compareTo("error") == 0){
							// show alert message
							if(response.has("message")){
								String msg = response.getString("message");
								if(msg != null){
									showAlertMessage("Error", msg);
								}
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	    };
	}
}
