/*
 * Lists one client's products a page at a time and opens a product's detail view when it is
 * tapped. The client arrives as the "client" argument. refreshList asks for numPerPage items from
 * offset _start. The success listener then rebuilds _listData from the reply, updates the paging
 * fields _total and _start, and sends a broadcast so the paging UI can update.
 */
package com.gallarex.awhmcs2.ui.content.clients;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.ProductAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.ProductItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsListFragment extends BasePagingFrament implements
	BaseFragment.BaseFragmentListenerSetter {

	private static final String TAG = "ProductsListFragment";
	private ClientItem _client = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			_client = bundle.getParcelable("client");
		}
		// The list and adapter are created once here and reused; each page load clears and refills
		// the same list rather than swapping the adapter.
		_listData = new ArrayList<>();
		_listAdapter = new ProductAdapter(getActivity(), _listData);
		

		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_grey));
		getListView().setDivider(divider);
		// The divider height is in pixels.
		getListView().setDividerHeight(2);
		getActivity().setTitle("Product List");
	}

	private void doSearch(String query) {
		// Resetting _start to 0 makes the next refresh load the first page.
		_start = 0L;
		refreshList();
	}

	@Override
	protected void refreshList() {
		showLoading(true);
		// get current product list
		if(this.isAdded() == true){
			net.refreshClientProductList(createProductListSuccessListener(),
					createErrorListener(), _start, numPerPage, _client.getIDValue());
		}
	}

	private Response.Listener<JSONObject> createProductListSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					showLoading(false);
					// The list is cleared before the result is checked, so a reply without
					// "result" or with a non-success result leaves the list empty.
					_listData.clear();
					if (response != null && response.has("result")) {
						try {
							String result = response.getString("result");
							if (result.compareTo("success") == 0) {
								_total = response.getLong("totalresults");
								// The server's start number replaces the requested offset, so
								// paging follows what was actually returned.
								_start = response.getLong("startnumber");
								// When the total is 0, the reply is not expected to carry a
								// "products" object, so it is not read.
								if (_total > 0) {
									JSONObject jProduct = response.getJSONObject("products");
									JSONArray jsonArray = jProduct.getJSONArray("product");
									_listData.addAll(ProductItem.factoryCreateList(jsonArray));
								}
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if(isAdded() == true){
						// This is sent after every non-null reply, success or not, while the
						// fragment is attached.
						Intent intent = new Intent(
								"com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
						getActivity().sendBroadcast(intent);
					}
					
				}
			}
		};
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes _listData directly, which holds only the current page.
		ProductItem item = (ProductItem) _listData.get(position);
		if (item != null) {
			Fragment productView = new ProductViewFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("product", item);
			productView.setArguments(bundle);
			if (_listener != null && productView != null) {
				_listener.pushFragment(productView, "product_view", true, false);
			}
		}
	}
}
