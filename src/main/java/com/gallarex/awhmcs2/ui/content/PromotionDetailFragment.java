/*
 * Shows one promotion as a fixed list of label and value rows. onCreate builds the adapter over
 * _listData and reads the PromotionItem passed as the "item" argument. onViewCreated then fills
 * the rows, and onStart either attaches the adapter to the list view or asks it to redraw.
 */
package com.gallarex.awhmcs2.ui.content;

import android.os.Bundle;
import android.view.View;

import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.PromotionItem;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;

public class PromotionDetailFragment extends BaseListFragment {

	/**
	 * Backing list shared with _listAdapter; refreshList changes it in place, so the adapter never
	 * needs rebuilding.
	 */
	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	private GenericAdapter _listAdapter = null;
	private PromotionItem _item = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built before any view exists, so onStart can attach it as soon as the
		// list view is available.
		_listAdapter = new GenericAdapter(this.getActivity(), _listData);

		Bundle bundle = getArguments();
		if(bundle != null) {
			_item = bundle.getParcelable("item");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Attaches the adapter only the first time a view exists; on later starts the adapter is
		// already set and only redraws.
		if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
			this.getListView().setAdapter(this._listAdapter);
		}
		else {
			_listAdapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	refreshList();
    	
    }
    
    private void refreshList() {
    	// Cleared first so that a repeated call replaces the twelve rows instead of appending a
    	// second copy.
    	_listData.clear();

    	// Precondition: onCreate must have found an "item" argument, because _item is read here
    	// with no null check.
    	_listData.add(new DetailCell("Code",_item.getCode()));
    	_listData.add(new DetailCell("Type",_item.getType()));
    	_listData.add(new DetailCell("Recurring",_item.getRecurringAsBool()));
    	_listData.add(new DetailCell("Cycles",_item.getCycles()));
    	_listData.add(new DetailCell("Value",_item.getValue()));
    	_listData.add(new DetailCell("Expiration",_item.getExpirationDate()));
    	_listData.add(new DetailCell("Max Uses",_item.getMaxUses()));
    	_listData.add(new DetailCell("Number of Uses",_item.getUses()));
    	_listData.add(new DetailCell("Apply Once",_item.getApplyOnceAsBool()));
    	_listData.add(new DetailCell("New Signups",_item.getNewSignupsAsBool()));
    	_listData.add(new DetailCell("Apply Once/Client",_item.getOncePerClientAsBool()));
    	_listData.add(new DetailCell("Existing Client",_item.getExistingClientAsBool()));
    	
    	_listAdapter.notifyDataSetChanged();
    }

	

}
