/*
 * Builds the home screen as a list of table cells: a stats row, rows of shortcut buttons two to a
 * row, and menu entries, each chosen by the user's permissions in the shared Model. refreshList
 * rebuilds the rows and redrawStats fills in the income figures. Both run when the view is created
 * and again whenever a stats or permissions broadcast arrives; the receiver is registered in
 * onViewCreated and unregistered in onDestroyView. Taps on rows, buttons and menu items do one of
 * three things: push a fragment through the listener given to setListener, open a client picker
 * whose choice returns through onItemSelected, or return to LoginActivity.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.aGALLAREX;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.StatsModel;
import com.gallarex.awhmcs2.models.cells.ButtonCell;
import com.gallarex.awhmcs2.models.cells.EmptyCell;
import com.gallarex.awhmcs2.models.cells.GridCell;
import com.gallarex.awhmcs2.models.cells.MenuItemCell;
import com.gallarex.awhmcs2.models.cells.StatsCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.LoginActivity;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.content.billing.AddOrderFragment;
import com.gallarex.awhmcs2.ui.content.billing.InvoiceEditFragment;
import com.gallarex.awhmcs2.ui.content.billing.OrdersFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HomeFragment extends ListFragment implements BaseFragment.BaseFragmentListenerSetter, GenericAdapter.GridCellButtonListener, RemotePickerDialog.RemotePickerDialogListener {

	private static final String TAG = "HomeFragment";

	/**
	 * Rows shown by the list. The adapter built in onCreate is given this list, and refreshList
	 * calls notifyDataSetChanged after each rebuild.
	 */
	private ArrayList<TableCell> _listData = new ArrayList<TableCell>();
	private GenericAdapter _listAdapter = null;
	/**
	 * Set through setListener; while it is null, every attempt to push a new fragment is skipped
	 * without error.
	 */
	private BaseFragment.BaseFragmentListener _listener = null;
	private Model model = Model.getInstance();
	private MessageReceiver _broadcastReceiver = new MessageReceiver();
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the fragment;
	 * MessageReceiver uses it to run list updates there.
	 */
	private Handler handler = new Handler();
	private NetManager net = NetManager.getInstance();
    /**
     * Flat list of shortcut buttons that refreshList pairs into GridCell rows; the int tags 0x01
     * to 0x06 are the cases handled in gridCellButtonPressed.
     */
    private ArrayList<ButtonCell> _gridItems = new ArrayList<ButtonCell>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    _listAdapter = new GenericAdapter(getActivity(), _listData);
        _listAdapter.setGridCellListener(this);
        
        // Starts with every shortcut; refreshList rebuilds this list with only the buttons the
        // user has permission for.
        _gridItems.clear();
        _gridItems.add(new ButtonCell("Add Order", R.drawable.home_orders, 0x01, true));
        _gridItems.add(new ButtonCell("Create Ticket", R.drawable.home_ticket, 0x02, true));
        _gridItems.add(new ButtonCell("Pending Orders", R.drawable.home_pending_orders, 0x03, true));
        _gridItems.add(new ButtonCell("Create Invoice", R.drawable.home_invoice, 0x04, true));
        _gridItems.add(new ButtonCell("Announcement", R.drawable.home_announcement, 0x05, true));
        _gridItems.add(new ButtonCell("Staff Online", R.drawable.home_staff_online, 0x06, true));
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sets the support Fragment's private mChildFragmentManager field to null by reflection
        // after detaching. If the field is missing or cannot be written, the checked exception is
        // rethrown as a RuntimeException, so detaching fails on a support library without that
        // field.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The adapter is attached only once per list view; when one is already set, the rows are
        // just refreshed. When getView() is null, the else branch still notifies the adapter.
        if(getView() != null && getListView().getAdapter() == null) {
        	getListView().setAdapter(_listAdapter);
        }else{
        	_listAdapter.notifyDataSetChanged();
        }
        
        //Tracking
        aGALLAREX app = (aGALLAREX)getActivity().getApplication();
        Tracker t = app.getTracker();
        t.setScreenName("Home");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    private void showTrialFinished() {
    	AlertDialog dialog = null;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
    	}else{
			dialog = new AlertDialog.Builder(getActivity()).create();
    	}
    	dialog.setTitle(getString(R.string.title_expired));
    	dialog.setMessage("This Trial version has now expired.");
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				System.exit(0);
			}
		});
		dialog.show();
    } 
            
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Listens for three app-wide actions while the view exists; the matching
		// unregisterReceiver call is in onDestroyView, so each view registers the receiver once.
		IntentFilter filter = new IntentFilter("com.gallarex.awhmcs.NOTIFICATION_STATS_CHANGED");
		filter.addAction("com.gallarex.awhmcs.NOTIFICATION_PERMISSIONS_CHANGED");
		filter.addAction("com.gallarex.awhmcs.NOTIFICATION_SHOW_TWITTER");
		getActivity().registerReceiver(_broadcastReceiver, filter);
		
		getListView().setItemsCanFocus(true);
		if(getListView().getEmptyView() != null) {
			getListView().getEmptyView().setVisibility(View.GONE);
		}
		
		// The rows are filled synchronously here, so they exist as soon as the view appears; the
		// host activity's title is set each time a view is created.
		refreshList();
		getActivity().setTitle("aGALLAREX Home");
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated; Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered.
		getActivity().unregisterReceiver(_broadcastReceiver);
        super.onDestroyView();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        
        v.setBackgroundColor(getResources().getColor(R.color.light_grey));
        
        // Without this call, the options-menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
        
		return v;
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		//ensure user defined options match user permissions
		if(menu.findItem(R.id.mnuLock) != null) {
			
			//If user defined PIN code has not been set - ensure lock button cannot be pressed.

			if(model.hasPinCode() == false) {
				menu.findItem(R.id.mnuLock).setVisible(false);
			}else{
				menu.findItem(R.id.mnuLock).setVisible(true);
			}		
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true, so a null item is reported as handled; only an unmatched id sets it to
		// false and leaves the item to the host.
		boolean result = true;
		if(item != null) {
			switch (item.getItemId()) {
			case R.id.mnuTwitter: {
				resetToTwitter();
				break;
			}
	
			case R.id.mnuSettings: {
				showSettingsFragment();
				break;
			}
	
			case R.id.mnuHelpAbout: {
				showHelpAboutFragment();
				break;
			}
	
			case R.id.mnuLock: {
				lockApp();
				break;
			}
	
			// Switching profile and signing out follow the same path: the session is cleared and
			// the login screen is shown.
			case R.id.mnuSwitchProfile: {
				logout();
				break;
			}
	
			case R.id.mnuSignOut: {
				logout();
				break;
			}
	
			default: {
				result = false;
				break;
			}
			}
		}
		return result;
	}

	private void lockApp() {
		// Unlike logout, this only sets the PIN lock flag and does not call model.logout(). The
		// intent flags start LoginActivity in a cleared task, and the host activity is finished,
		// so it is not left behind the login screen.
		Model.getInstance().setPinLocked(true);
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		getActivity().finish();
	}
	
	private void logout() {
		model.logout();
		
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		getActivity().finish();
	}
	
	private void showHelpAboutFragment() {
		Fragment fragment = new HelpAboutFragment();
		if(_listener != null && fragment != null) {
		    _listener.pushFragment(fragment, null, true, true);
		}
	}
	
	private void showSettingsFragment() {
		Fragment fragment = new SettingsFragment();
		if(_listener != null && fragment != null) {
		    _listener.pushFragment(fragment, null, true, true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Rebuilds the menu from scratch: the full home menu with homepage permission, otherwise
		// the reduced one. On Honeycomb and later, onResume invalidates the menu so that this runs
		// again.
		menu.clear();
				
		if(model.hasPermission(Model.PERMISSION_MAIN_HOMEPAGE)) {
			if(menu.findItem(R.id.mnuTwitter) == null) {
				inflater.inflate(R.menu.home_menu, menu);
			}
		}else{
			inflater.inflate(R.menu.home_menu_not_logged_in, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requests fresh stats from NetManager on every resume; the list itself is rebuilt only
		// when a stats broadcast reaches MessageReceiver.
		net.refreshStats();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().invalidateOptionsMenu();
		}
		// Reattaches the adapter if the list view has none; unlike onStart, an adapter that is
		// already set is not notified here.
		if(getView() != null) {
        	if(getListView().getAdapter() == null) {
        		getListView().setAdapter(_listAdapter);
        	}
        }
	}

	@Override
	public void setListener(BaseFragment.BaseFragmentListener value) {
	    _listener = value;
	}

	private void refreshList() {
	    // Rebuilds every row. With homepage permission the order is: spacer, stats placeholder at
	    // index 1, spacer, button rows, spacer, menu entries; redrawStats depends on the stats
	    // cell sitting at index 1. Without the permission, the list holds a single text row.
	    _listData.clear();
	    
	    if(model.hasPermission(Model.PERMISSION_MAIN_HOMEPAGE)) {
	    	_listData.add(new EmptyCell());
	    	_listData.add(new StatsCell("", "", ""));
	    	_listData.add(new EmptyCell());

	    	_gridItems.clear();
	    	if(model.hasPermission(Model.PERMISSION_ADD_ORDER)) {
	    		_gridItems.add(new ButtonCell("Add Order", R.drawable.home_orders, 0x01, true));
	    	}
	    	if(model.hasPermission(Model.PERMISSION_OPEN_TICKET)) {
	    		_gridItems.add(new ButtonCell("Create Ticket", R.drawable.home_ticket, 0x02, true));
	    	}
	    	if(model.hasPermission(Model.PERMISSION_VIEW_ORDERS)) {
	    		_gridItems.add(new ButtonCell("Pending Orders", R.drawable.home_pending_orders, 0x03, true));	    		
	    	}
	    	if(model.hasPermission(Model.PERMISSION_CREATE_INVOICE)) {
	    		_gridItems.add(new ButtonCell("Create Invoice", R.drawable.home_invoice, 0x04, true));
	    	}
	    	_gridItems.add(new ButtonCell("Announcement", R.drawable.home_announcement, 0x05, true));
	    	_gridItems.add(new ButtonCell("Staff Online", R.drawable.home_staff_online, 0x06, true));
	    	
	    	int gridItemCount = _gridItems.size();
	    	// Puts two buttons in each GridCell. With all six buttons, i takes 0, 2 and 4, giving
	    	// three full rows; with five buttons, the row at i = 4 holds the fifth button and a
	    	// null second slot.
	    	for(int i = 0; i < gridItemCount; i += 2) {
	    		ButtonCell firstItem = _gridItems.get(i);
	    		ButtonCell secondItem = null;
	    		if(gridItemCount > (i+1)) {
	    			secondItem = _gridItems.get(i+1);
	    		}
	    		_listData.add(new GridCell(firstItem, secondItem));
	    	}

	    	if(gridItemCount > 0) {
	    		_listData.add(new EmptyCell());
	    	}
	    	// Each MenuItemCell index is the value onListItemClick switches on: 0 activity log, 1
	    	// domain checker, 2 promotions, 3 to-do.
	    	_listData.add(new MenuItemCell(0, "Activity Log"));
	    	if(model.hasPermission(Model.PERMISSION_WHOIS_LOOKUP)) {
	    		_listData.add(new MenuItemCell(1, "Domain Availability Checker"));
	    	}
	    	if(model.hasPermission(Model.PERMISSION_VIEW_PROMOTIONS)) {
	    		_listData.add(new MenuItemCell(2, "Promotions"));
	    	}
	    	if(model.hasPermission(Model.PERMISSION_TODO_LIST)) {
	    		_listData.add(new MenuItemCell(3, "To-Do"));
	    	}
	    	
	    	// Must run after every row has been added, because it replaces the placeholder at
	    	// index 1.
	    	redrawStats();
	    }else{
	    	_listData.add(new TextCell(getString(R.string.no_permission_screen)));
	    }
	    
	    _listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    Fragment fragment = null;
	    // Only MenuItemCell rows navigate; taps on spacers, the stats row, button rows or the text
	    // row leave fragment null and do nothing.
	    TableCell item = _listData.get(position);
	    boolean detailFragment = false;
	    if(item instanceof MenuItemCell) {
	    	MenuItemCell mCell = (MenuItemCell)item;
	    	switch(mCell.getIndex()) {
	    		case 0: {
	    			fragment = new ActivityLogFragment();
	    			detailFragment = true;
	    			break;
	    		}
	    		
	    		case 1: {
	    			fragment = new WhoisFragment();
	    			detailFragment = true;
	    			break;
	    		}
	    		
	    		case 2: {
	    			fragment = new PromotionsFragment();
	    			detailFragment = true;
	    			break;
	    		}

	    		case 3: {
	    			fragment = new ToDoStatusFragment();
	    			detailFragment = true;
	    			break;
	    		}
	    		
	    		case 4: {
	    			fragment = new ToDoStatusFragment();
	    			detailFragment = true;
	    			break;
	    		}
	    	}
	    }
	    if(_listener != null && fragment != null) {
	    	_listener.pushFragment(fragment, null, detailFragment, detailFragment);
	    }
	}
	
	/**
	 * Swaps the placeholder StatsCell at index 1 for a new one holding today's, this month's and
	 * this year's income from Model's stats. Without the income-totals permission, the placeholder
	 * is removed and nothing replaces it, so every later row moves up by one.
	 */
	private void redrawStats() {
		TableCell statsCell = _listData.size() >= 2 ? _listData.get(1) : null;
		if(statsCell instanceof StatsCell) {
			StatsModel stats = model.getStats();
			
			StatsCell sCell = new StatsCell();
			sCell.setToday(stats.getIncomeToday());
			sCell.setMonth(stats.getIncomeMonth());
			sCell.setYear(stats.getIncomeYear());
			
			_listData.remove(1);
			
			if(model.hasPermission(Model.PERMISSION_VIEW_INCOME_TOTALS)) {
				_listData.add(1, sCell);
			}
		}
	}
	
	/**
	 * Also reached from the NOTIFICATION_SHOW_TWITTER broadcast, so TwitterFragment can be pushed
	 * without a menu tap.
	 */
	private void resetToTwitter() {
		Fragment fragment = new TwitterFragment();
		if(_listener != null && fragment != null) {
		    _listener.pushFragment(fragment, null, true, true);
		}
	}
	
	/**
	 * The tag is the ButtonCell id set in refreshList. Add order, create ticket and create invoice
	 * open dialogs instead of pushing a fragment. Pending orders, announcement and staff online
	 * push a fragment, and pending orders passes a status argument of Pending. Presses are ignored
	 * while the fragment is not visible.
	 */
	@Override
	public void gridCellButtonPressed(ButtonCell button, int tag) {
		Fragment fragment = null;
		boolean detailFragment = true;
		if(isVisible()) {
			switch(tag) {
				case 0x01: {
					addOrder();
					break;
				}
				
				case 0x02: {
					createTicket();
					break;
				}
				
				case 0x03: {
					fragment = new OrdersFragment();
					Bundle bundle = new Bundle();
					bundle.putString("status", "Pending");
					fragment.setArguments(bundle);
					break;
				}
				
				case 0x04: {
					createInvoice();
					break;
				}
				
				case 0x05: {
					fragment = new AddAnnouncementFragment();
					break;
				}
				
				case 0x06: {
					fragment = new StaffOnlineFragment();
					break;
				}
			}
			
			if(_listener != null && fragment != null) {
				_listener.pushFragment(fragment, null, detailFragment, detailFragment);
			}
		}
	}

	private void addOrder() {
		// Shows the client picker as a child dialog with tag 3, which onItemSelected turns into
		// AddOrderFragment. The attachment check is needed because getChildFragmentManager
		// requires an attached fragment.
		if(getActivity() != null && isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			RemotePickerDialog newFragment = RemotePickerDialog.newInstance(3, RemotePickerDialog.REMOTE_CLIENT_LIST, "Select a client", null);
			newFragment.show(getChildFragmentManager(), ft, "client_picker");
		}
	}

	private void createInvoice() {
		if(getActivity() != null && isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			// Same picker with tag 2, which onItemSelected turns into InvoiceEditFragment.
			RemotePickerDialog newFragment = RemotePickerDialog.newInstance(2, RemotePickerDialog.REMOTE_CLIENT_LIST, "Select a client", null);
			newFragment.show(getChildFragmentManager(), ft, "client_picker");
		}
	}
	
	private void createTicket() {
		if(getActivity() != null && isAdded()) {
			AlertDialog dialog = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
				dialog = builder.create();
			}else{
				dialog = new AlertDialog.Builder(getActivity()).create();
			}
			dialog.setTitle("Create Ticket");
			
			// Picks a client with tag 1 so that onItemSelected opens CreateTicketFragment for that
			// client; the positive button is disabled before the picker is shown.
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "For existing client", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog realParent = (AlertDialog)dialog;
					Button btn = realParent.getButton(AlertDialog.BUTTON_POSITIVE);
					btn.setEnabled(false);

					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					RemotePickerDialog newFragment = RemotePickerDialog.newInstance(1, RemotePickerDialog.REMOTE_CLIENT_LIST, "Select a client", null);
					newFragment.show(getChildFragmentManager(), ft, "client_picker");
				}
			});
			
			// Opens CreateTicketFragment without arguments, so no client is preselected.
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "For new client", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Fragment fragment = new CreateTicketFragment();
					if(_listener != null) {
						_listener.pushFragment(fragment, null, true, true);
					}
				}
			});
			
			dialog.show();
		}
	}

	/**
	 * Receives the picker's choice. The tag identifies the action that opened the picker (1
	 * ticket, 2 invoice, 3 order), and the chosen ClientItem is passed on under the key client.
	 * Any other tag or value type is ignored.
	 */
	@Override
	public void onItemSelected(int tag, Object value) {
		if(value instanceof ClientItem && tag == 1) {
			Fragment fragment = new CreateTicketFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("client", (ClientItem) value);
			fragment.setArguments(bundle);
			
			if(_listener != null) {
				_listener.pushFragment(fragment, null, true, true);
			}
		}else
		if(value instanceof ClientItem && tag == 2) {
			Fragment fragment = new InvoiceEditFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("client", (ClientItem) value);
			fragment.setArguments(bundle);
			
			if(_listener != null) {
				_listener.pushFragment(fragment, null, true, true);
			}
		}else
		if(value instanceof ClientItem && tag == 3) {
			Fragment fragment = new AddOrderFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("client", (ClientItem) value);
			fragment.setArguments(bundle);
			
			if(_listener != null) {
				_listener.pushFragment(fragment, null, true, true);
			}
		}
	}
	
	/**
	 * Handles the actions registered in onViewCreated. Work is posted to handler instead of being
	 * done inline, so refreshList and resetToTwitter run on the handler's thread after onReceive
	 * returns. Stats and permission changes both rebuild the list.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if(action.compareTo("com.gallarex.awhmcs.NOTIFICATION_STATS_CHANGED") == 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshList();
					}
				});
			}else 
			if(action.compareTo("com.gallarex.awhmcs.NOTIFICATION_SHOW_TWITTER") == 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						resetToTwitter();
					}
				});
			}else 
			if(action.compareTo("com.gallarex.awhmcs.NOTIFICATION_PERMISSIONS_CHANGED") == 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshList();
					}
				});
			}
		}
	}
}
