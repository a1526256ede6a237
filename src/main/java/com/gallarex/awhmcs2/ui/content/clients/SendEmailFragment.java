/*
 * Lets the user write a custom email subject and message and send it for a product or a client.
 * onCreate reads the template type and the optional client and product from the arguments. The
 * send menu item then reads both edit boxes and calls net.sendCustomEmail with the chosen id. On a
 * success reply it shows a toast and navigates back through _listener.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.widget.EditBox;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailFragment extends BaseFragment {
		
	private static final String TAG = "ClientProfileFragment";
	private ClientItem _client = null;
	private ProductItem _product = null;
	private EditBox _subject = null;
	private EditBox _message = null;
	/**
	 * Used when no "template_type" argument is given.
	 */
	private String _templateType = "general";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle bundle = this.getArguments();
	    if(bundle != null){
		if(bundle.containsKey("template_type") == true){
		    _templateType = bundle.getString("template_type");
		}
		if(bundle.containsKey("client") == true){
		    // doSendEmail reads _client's ID unless a "product" argument is given.
		    _client = bundle.getParcelable("client");
		}		
		// With no "product" key, getParcelable returns null, so a product given with a client
		// always takes priority for the id sent in doSendEmail.
		_product = bundle.getParcelable("product");
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.send_email, container, false);
		_loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
		_loadingView.setVisibility(View.GONE);
		v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));
         
        _subject = (EditBox) v.findViewById(R.id.txtSubject);
        
        _message = (EditBox) v.findViewById(R.id.txtMessage);
        
        // establish menus
        setHasOptionsMenu(true);
        
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    getActivity().setTitle("Send Email");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// This rebuilds the menu from R.menu.send_email each time the fragment resumes, after
			// the menu has been cleared.
			getActivity().invalidateOptionsMenu();
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menu.clear();
		menuInflater.inflate(R.menu.send_email, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
                
        // Only the send item is handled; any other id returns false so the activity can handle it.
        boolean handled = false;        
        
        switch (item.getItemId()) {
		case R.id.mnuSend:
			doSendEmail();
			handled = true;
			break;
		default:
			break;
		}
        
        return handled;        
    }

	private void doSendEmail(){
	    String subject = _subject.getText().toString();
	    String text = _message.getText().toString();
	    // The subject and message are sent as typed, with no check for empty text, along with the
	    // template type chosen in onCreate.
	    net.sendCustomEmail(createSendSuccessListener(), createErrorListener(),
		    _product != null ? _product.getIDValue() : _client.getIDValue(), _templateType, subject, text);
	}

	private Response.Listener<JSONObject> createSendSuccessListener(){
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				showLoading(false);
				if(response != null){
					if(response != null && response.has("result")){
						try {
							String result = response.getString("result");
							// Only "success" gets feedback; any other result keeps the user on the
							// form with the text they entered.
							if(result.compareTo("success") == 0){
							    showToastMessage("Message sent!");
							    if(_listener != null){
								// goBack is called only when a listener is set, so without one the
								// toast shows but the screen stays.
								_listener.goBack(null, false);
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
