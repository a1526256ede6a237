/*
 * Shows a support summary list and loads its contents from the network. With no department id, the
 * list holds two summary rows from the stats model, then ticket statuses and departments; with a
 * department id, it holds only that department's statuses. Arguments are read in onCreate. Each
 * onResume calls refreshList, whose success listeners fill the status and department lists and
 * call reformatListData to rebuild the rows from them. Row clicks decode each cell's tag to open a
 * ticket list or a department. Drawer broadcasts, received between onViewCreated and
 * onDestroyView, reload or reset that state.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.models.StatsModel;
import com.gallarex.awhmcs2.models.SupportDepartmentItem;
import com.gallarex.awhmcs2.models.SupportStatusItem;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.EmptyCell;
import com.gallarex.awhmcs2.models.cells.HeaderCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back key through onKey, which drops a department filter and reloads the top-level
 * view.
 */
public class SupportDepartmentsFragment extends BaseListFragment implements
        BaseFragment.BaseFragmentListenerSetter, View.OnKeyListener {

    // Statics
    private static final String TAG = "SupportDepartmentsFragment";

    // Members
    private final ArrayList<TableCell> _listData = new ArrayList<>();
    /**
     * Holds the statuses from the last successful status response; reformatListData turns them
     * into rows tagged from 100 upward.
     */
    private final ArrayList<SupportStatusItem> _supportStatusList = new ArrayList<>();
    /**
     * Holds the departments in response order, so a row's tag minus 200 is its index here when a
     * department is clicked.
     */
    private final ArrayList<SupportDepartmentItem> _supportDepartmentList = new ArrayList<>();
    private GenericAdapter _listAdapter = null;
    /**
     * Is registered in onViewCreated and unregistered in onDestroyView, so drawer broadcasts reach
     * it only while the view exists.
     */
    private MessageReceiver _broadcastReceiver = new MessageReceiver();
    /**
     * A null id puts the screen in top-level mode with summary rows and departments; a set id
     * limits the status request to that department and hides both.
     */
    private String _did = null;
    private String _dname = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize List Adapter
        _listAdapter = new GenericAdapter(getActivity(), _listData);

        // Read passed in arguments
        Bundle mBundle = getArguments();
        // Without arguments the fragment stays in top-level mode.
        if (mBundle != null) {
            _did = mBundle.getString("did");
            // When no name is passed, onViewCreated falls back to the title "Support".
            if(mBundle.containsKey("dname")) { _dname = mBundle.getString("dname"); }
        }

        // Set has option menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches the adapter the first time a view exists; otherwise it only redraws rows
        // already held in _listData.
        if (getView() != null && getListView().getAdapter() == null) {
            getListView().setAdapter(_listAdapter);
        } else {
            _listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register for drawer notifications
        IntentFilter iFilter = new IntentFilter("com.gallarex.awhmcs.NOTIFICATION_DRAWER_OPEN");
        iFilter.addAction("com.gallarex.awhmcs.NOTIFICATION_DRAWER_CLOSE");
        // Both drawer actions go to the same receiver, which tells them apart by action string.
        getActivity().registerReceiver(_broadcastReceiver, iFilter);

        if(_dname != null) {
            getActivity().setTitle(_dname);
        } else {
            getActivity().setTitle("Support");
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated.
        getActivity().unregisterReceiver(_broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null && getListView().getAdapter() == null) {
            getListView().setAdapter(_listAdapter);
        }
        // Reloads on every resume, so returning to this screen fetches fresh statuses and, in
        // top-level mode, fresh departments.
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private void refreshList() {
        // Without a current profile no request is sent and the rows stay as they are.
        if (Model.getInstance().getCurrentProfile() != null) {
            if(_did == null) {
                // In top-level mode two requests run independently, and the status request passes
                // an empty department filter; whichever answers first rebuilds the rows with
                // whatever the other list holds at that moment.
                net.getSupportDepartments(createSupportDepartmentSuccessListener(), createErrorListener());
                net.getSupportStatuses(createSupportStatusSuccessListener(), createErrorListener(), "");
            } else {
                net.getSupportStatuses(createSupportStatusSuccessListener(), createErrorListener(), _did);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only DetailCell rows react; header, empty and text rows fall through.
        TableCell     item = _listData.get(position);
        DetailCell dCell;
        int       section, row;
        if(item instanceof DetailCell) {
            dCell = (DetailCell)item;
            // Tags encode section times 100 plus row. For example, tag 203 gives section 2, row 3,
            // the fourth department.
            section = dCell.getTag()/100;
            row = dCell.getTag() % 100;

            switch(section) {
                case 0:
                    // Tag 0 is the Awaiting Reply row and tag 1 the All Active Tickets row.
                    if(row == 0) {
                        showTicketsWithStatus("Awaiting Reply",null,null);
                    } else {
                        showTicketsWithStatus("All Active Tickets",null,null);
                    }
                    break;
                case 1:
                    // The cell label is sent as the status name, together with the current
                    // department filter, if any.
                    String statusTitle = dCell.getLabel();
                    showTicketsWithStatus(statusTitle, _did, _dname);
                    break;
                case 2:
                    // Checks the index because the department list can be cleared or replaced
                    // after the rows were built.
                    if(_supportDepartmentList != null && _supportDepartmentList.size() > row) {
                        SupportDepartmentItem department = _supportDepartmentList.get(row);
                        showTickersForDepartment(department);
                    }
                    break;
            }
        }
    }

    private void showTickersForDepartment(final SupportDepartmentItem department) {

        // With a listener, a new instance of this fragment is pushed with the department's id and
        // name; without one, this instance switches to the department itself.
        Fragment fragment = new SupportDepartmentsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("did",department.getIDValue());
        bundle.putString("dname",department.getName());
        fragment.setArguments(bundle);
        if(_listener != null && fragment != null) {
            _listener.pushFragment(fragment, null, false, false);
        } else if(_listener == null) {
            _did = department.getIDValue();
            _dname = department.getName();
            if(_dname != null) {
                getActivity().setTitle(_dname);
            }
            // Clearing the statuses before rebuilding keeps the previous view's statuses from
            // showing until the new department's response arrives; with _did now set, the rebuild
            // drops the summary and department rows.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _supportStatusList.clear();
                    reformatListData();
                    refreshList();
                }
            });
        }
    }

    /**
     * With a listener, a tickets fragment is pushed; without one, the same status, id and name go
     * out in a broadcast instead of a navigation.
     */
    private void showTicketsWithStatus(String status, String did, String dname) {
        Fragment fragment = new SupportTicketsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("status",status);
        bundle.putString("did", did);
        bundle.putString("dname",dname);
        fragment.setArguments(bundle);
        if(_listener != null && fragment != null) {
            _listener.pushFragment(fragment, null, true, true);
        } else if(_listener == null) {
            // Notify change in shared status
            Intent statusChanged = new Intent("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED");
            statusChanged.putExtra("status",status);
            statusChanged.putExtra("did",did);
            statusChanged.putExtra("dname",dname);
            getActivity().sendBroadcast(statusChanged);
        }
    }

    private void reformatListData() {
        // Without the support permission, the list becomes one text row, built only while attached
        // because getString needs a context.
        if(model.hasPermission(Model.PERMISSION_SUPPORT_CENTER)) {
            ArrayList<TableCell> tmpData = new ArrayList<TableCell>();
            StatsModel stats = model.getStats();
            // Example for top level with two statuses and three departments: an empty spacer, tags
            // 0 and 1, a Status header, tags 100 and 101, a Departments header, and tags 200 to
            // 202.
            if(_did == null) {
                tmpData.add(new EmptyCell());
                synchronized (_supportStatusList) {
                    tmpData.add(new DetailCell("Awaiting Reply", stats.getTicketsAwaitingreplyString(), 0));
                    tmpData.add(new DetailCell("All Active Tickets", stats.getAllActiveTicketsString(), 1));
                }
            }
            synchronized (_supportStatusList) {
                if (_supportStatusList.size() > 0) {
                    tmpData.add(new HeaderCell("Status"));
                }
                // Tags decode to the right section only while each section has at most 100
                // entries.
                int tag = 100;
                for (SupportStatusItem status : _supportStatusList) {
                    tmpData.add(new DetailCell(status.getTitle(), status.getCountString(), tag));
                    tag++;
                }
            }
            if(_did == null) {
                synchronized (_supportDepartmentList) {
                    if (_supportDepartmentList.size() > 0) {
                        tmpData.add(new HeaderCell("Departments"));
                    }
                    int tag = 200;
                    for (SupportDepartmentItem department : _supportDepartmentList) {
                        tmpData.add(new DetailCell(department.getName(), department.getOpenTicketsString(), tag));
                        tag ++;
                    }
                }
            }
            // Rows are built in a temporary list and swapped in under the lock in one step.
            synchronized(_listData) {
                _listData.clear();
                _listData.addAll(tmpData);
            }
        } else if(isAdded() && getActivity() != null){
            synchronized (_listData) {
                _listData.clear();
                _listData.add(new TextCell(getString(R.string.no_permission_screen)));
            }

        }

        // Apply changes
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listAdapter.notifyDataSetChanged();
            }
        });
    }

    /* Listeners */

    private Response.Listener<JSONObject> createSupportDepartmentSuccessListener() {
        // Parses a departments response and rebuilds the rows from the result.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Loading is turned off for any response, even one without data.
                showLoading(false);
                if(jsonObject != null) {
                    // The rows are emptied before parsing and rebuilt after it from the lists, so a
                    // failed result or a parse error keeps the summary, statuses and departments
                    // already loaded, and zero results only drops the departments.
                    _listData.clear();
                    if (jsonObject.has("result")) {
                        try {
                            // Only a "success" result replaces the department list; a success with
                            // zero results leaves it empty.
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                _supportDepartmentList.clear();
                                if (jsonObject.getLong("totalresults") > 0) {
                                    // Walk through departments
                                    JSONObject departmentsJsonObject = jsonObject.getJSONObject("departments");

                                    // Expects the departments under "departments" then the
                                    // "department" array.
                                    JSONArray departmentList = departmentsJsonObject.getJSONArray("department");

                                    _supportDepartmentList.addAll(SupportDepartmentItem.factoryCreateList(departmentList));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    reformatListData();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _listAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        };
    }

    private Response.Listener<JSONObject> createSupportStatusSuccessListener() {
        // Parses a statuses response for the top level or for one department, depending on the
        // filter used by refreshList.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Loading is turned off before the response is checked.
                showLoading(false);
                if(jsonObject != null) {
                    // As with departments, the rows are rebuilt after parsing: a failed result keeps
                    // the rows already loaded, and zero results only drops the statuses.
                    _listData.clear();
                    if (jsonObject != null && jsonObject.has("result")) {
                        try {
                            if (jsonObject.getString("result").compareTo("success") == 0) {
                                _supportStatusList.clear();
                                // A success with zero results leaves the status list empty, so the
                                // Status header is left out.
                                if (jsonObject.getLong("totalresults") > 0) {
                                    // Walk through statuses
                                    JSONObject statusJsonObject = jsonObject.getJSONObject("statuses");

                                    // Expects the statuses under "statuses" then the "status"
                                    // array.
                                    JSONArray statusList = statusJsonObject.getJSONArray("status");

                                    _supportStatusList.addAll(SupportStatusItem.factoryCreateList(statusList));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    reformatListData();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean retValue = false;
        // Only key release is handled; key press returns false.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Leaving a department switches this instance back to top-level mode before
                    // reloading.
                    if(_did != null) {
                        _did = null;
                        _dname = null;
                    }
                    refreshList();
                    // Back is consumed even when already at top level, where it only reloads.
                    retValue = true;
                    break;
            }
        }
        return retValue;
    }

    /**
     * Runs its work through the handler, and both branches work on the fragment's own state.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Opening the drawer reloads the list for the current mode.
            if(action.compareTo("com.gallarex.awhmcs.NOTIFICATION_DRAWER_OPEN") == 0) {
                // Refresh the list
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            } else if(action.compareTo("com.gallarex.awhmcs.NOTIFICATION_DRAWER_CLOSE") == 0) {
                // Closing the drawer resets to top-level mode, empties both lists and asks for new
                // stats; _listData is not rebuilt here, so the current rows stay until the next
                // rebuild.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _did = null;
                        _dname = null;
                        _supportStatusList.clear();
                        _supportDepartmentList.clear();
                        net.refreshStats();
                    }
                });
            }
        }
    }
}
