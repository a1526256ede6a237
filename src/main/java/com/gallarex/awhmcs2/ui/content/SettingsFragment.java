/*
 * Shows app settings as a seven-row list and edits them through pickers, a pin code dialog and row
 * switches. refreshList rebuilds every row from the Model instance. Each picker and the pin code
 * callback write the new value to Model and then rebuild the list. The switch callback writes to
 * Model or to NetworkLog.DEBUG. onListItemClick and checkBoxDidChange both depend on the order in
 * which refreshList adds the cells.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.SettingAdapter;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.EmptyCell;
import com.gallarex.awhmcs2.models.cells.PickerInputCell;
import com.gallarex.awhmcs2.models.cells.SwitchInputCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.network.NetworkLog;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;
import com.gallarex.awhmcs2.ui.dialog.PinCodeDialog;
import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.ArrayList;
import java.util.TimeZone;

public class SettingsFragment extends BaseListFragment implements SettingAdapter.SettingCheckboxListener, PinCodeDialog.PinCodeDialogListener {

	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	private SettingAdapter _listAdapter = null;
	/**
	 * All settings are read from and written to this Model instance.
	 */
	private Model model = Model.getInstance();

	/**
	 * Time zone IDs copied in getAvailableIDs() order, so a dialog choice index can be mapped back
	 * to an ID.
	 */
	private ArrayList<String> timezoneList = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_listAdapter = new SettingAdapter(this.getActivity(), _listData);
		_listAdapter.setCheckboxListener(this);
        String[] ids = TimeZone.getAvailableIDs();
        
        for (int i=0; i< ids.length; i++){
            timezoneList.add(new String(ids[i]));
        }		
		// Rows are built in onCreate, before a view exists; this needs only resources and the
		// adapter.
		refreshList();
		setHasOptionsMenu(false);
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	getActivity().setTitle("Settings");
    	
    	}
	
	@Override
	public void onStart() {
    	super.onStart();
    	if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
    		this.getListView().setAdapter(this._listAdapter);
    	}
    	else {
    		_listAdapter.notifyDataSetChanged();
    	}
    }
	

	@Override
	public void onResume() {
		super.onResume();
	     if ((this.getView() != null) && (this.getListView().getAdapter() == null)) {
	            this.getListView().setAdapter(this._listAdapter);
	     }
	}
	
	private void refreshList() {
		Resources res = getResources();
		// Both arrays are indexed by integers stored in Model, so each stored value must be a
		// valid index into its array. The arrays are recycled at the end of the method.
		TypedArray array_sort_replies = res.obtainTypedArray(R.array.ticket_sort_replies_description);
		TypedArray array_ticket_replies = res.obtainTypedArray(R.array.ticket_replies_description);

		
		// For example, a stored sort value of 1 selects the second description string.
		String sort_replies = array_sort_replies.getString(model.getSortReplies());
		String ticket_replies = array_ticket_replies.getString(model.getTicketReplies());
		String server_timezone = model.getServerTimezone();
		
		_listData.clear();
		_listData.add(new EmptyCell());
		_listData.add(new SwitchInputCell(getString(R.string.title_search_autocomplete),model.getSearchAutoComplete()));
		_listData.add(new PickerInputCell(getString(R.string.title_show_replies),ticket_replies));
		_listData.add(new PickerInputCell(getString(R.string.title_sort_replies), sort_replies));
		_listData.add(new PickerInputCell(getString(R.string.title_server_timezone), server_timezone));
		// A set pin is never shown: any non-empty pin displays as four asterisks, and no pin
		// displays as empty. getPinCode() must not return null.
		_listData.add(new DetailCell(getString(R.string.title_pin_code), (model.getPinCode().length() > 0) ? "****" : ""));
		// Shows the current value of the static NetworkLog.DEBUG flag.
		_listData.add(new SwitchInputCell(getString(R.string.title_log_network),NetworkLog.DEBUG));
		_listAdapter.notifyDataSetChanged();
		
		array_sort_replies.recycle();
		array_ticket_replies.recycle();
	}
	
	@Override
	 public void onListItemClick(ListView l, View v, int position, long id){
		// positions match the rows built in refreshList()
		switch (position) {
			// Positions 0, 1 and 6 are not handled here: 0 is the blank cell, and 1 and 6 are
			// switches reported through checkBoxDidChange.
			case 2:
				showNumRepliesSetting();
				break;
			case 3:
				showTicketSortSetting();
				break;
			case 4:
				showTimezoneSetting();
				break;
			case 5:
				showPinCodeSetting();
				break;
				
		}
		
	}
	private void showPinCodeSetting() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Opened on the child fragment manager under the tag "pin_dialog", seeded with the current
		// pin in CHANGE_PIN mode.
		PinCodeDialog dialog =  PinCodeDialog.newInstance(model.getPinCode(), PinCodeDialog.CHANGE_PIN);
        dialog.show(ft, "pin_dialog");
	}

	private void showTimezoneSetting() {
		String currentTimezone = model.getServerTimezone();
		// -1 preselects nothing when the stored zone is null, empty or not in timezoneList.
		int selectedIndex = -1;
		
		AlertDialog.Builder builder;
		// The themed Builder is used from Honeycomb onward; older devices get the default dialog
		// theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
		else
			builder = new AlertDialog.Builder(getActivity());

		
		if (currentTimezone != null && currentTimezone.length() > 0) {
			if (timezoneList.contains(currentTimezone)) {
				selectedIndex = timezoneList.indexOf(currentTimezone);
			}
		}
		// The dialog lists a fresh getAvailableIDs() array, but the choice is mapped through
		// timezoneList, so both must be in the same order.
		builder.setTitle(R.string.title_server_timezone)
				.setSingleChoiceItems(TimeZone.getAvailableIDs(),selectedIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen ID is saved to Model and passed to DateUtils, then
								// the rows are rebuilt. The explicit dismiss is needed because a
								// single-choice list does not close on its own.
								model.setServerTimeZone(timezoneList.get(which));
								DateUtils.setServerTimeZone(model.getServerTimezone());
								refreshList();
								dialog.dismiss();
							}
						});
		
		

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showNumRepliesSetting() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
		else
			builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.title_show_replies)
		       .setItems(R.array.ticket_replies_description, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   // which is a position in ticket_replies_description, the same array
		        	   // refreshList reads, so the stored value maps back to its label.
		        	   model.setTicketReplies(which);
		        	   refreshList();
		           }
		    });
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showTicketSortSetting() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
		else
			builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.title_sort_replies)
		       .setItems(R.array.ticket_sort_replies_description, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   // Stores the position in ticket_sort_replies_description, which refreshList
		        	   // later reads back as the label.
		        	   model.setSortReplies(which);
		        	   refreshList();
		           }
		    });
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	@Override
	public void checkBoxDidChange(int row, boolean value) {
		// Row 1 is search autocomplete and row 6 is network logging, matching refreshList; any
		// other row is ignored.
		if (row == 1) {
			model.setSearchAutoComplete(value);
		}
		else if (row == 6) {
			NetworkLog.DEBUG = value;
		}
	}

	@Override
	public void onFinishPinCodeDialog(Boolean pinOK, String code) {
		// Only a successful entry stores the code and refreshes the masked row; otherwise the old
		// pin stays.
		if (pinOK) {
			model.setPinCode(code);
			refreshList();
		}
	}

}
