/*
 * Shows a paged list of activity log entries fetched from the server. onCreate builds _listData
 * and an adapter bound to that same list. refreshList, the paging base class hook, requests
 * numPerPage entries starting at _start. The success listener replaces the list contents with the
 * parsed entries and writes the server's total and start offset back into the paging fields. After
 * any non-null reply it broadcasts that the page list changed.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.adapters.ActivityLogAdapter;
import com.gallarex.awhmcs2.models.ActivityLog;
import com.gallarex.awhmcs2.ui.base.BasePagingFrament;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogFragment extends BasePagingFrament {
    @SuppressWarnings("unused")
    private static final String TAG = "ActivityLogFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps this exact list instance, so the clear and addAll calls in the success
        // listener are what it displays; assigning a new list object here later would leave the
        // adapter showing the old one.
        this._listData = new ArrayList<>();
        this._listAdapter = new ActivityLogAdapter(getActivity(),
                this._listData);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getActivity().setTitle("Activity Log");
        this.getListView().setSoundEffectsEnabled(false);
    }

    @Override
    protected void refreshList() {
        // The loading indicator stays up until the success listener hides it; _start and
        // numPerPage pick which window of entries the server returns.
        showLoading(true);
        net.refreshActivityLog(this.activityLogSuccessListener(),
                createErrorListener(), _start, numPerPage);
    }

    private Response.Listener<JSONObject> activityLogSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if (jsonObject != null) {
                    // The list is emptied before parsing, so a non-success result or a parse error
                    // leaves an empty page rather than the previous page's entries.
                    _listData.clear();
                    if (jsonObject != null) {
                        if (jsonObject.has("result")) {
                            try {
                                String result = jsonObject.getString("result");
                                if (result.compareTo("success") == 0) {
                                    // Server values overwrite the paging state, so the next
                                    // request uses the server's offset; for example, a reply with
                                    // startnumber 25 sets _start to 25 whatever was requested.
                                    _total = jsonObject.getLong("totalresults");
                                    _start = jsonObject.getLong("startnumber");
                                    // With a total of zero the "activity" object is never read and
                                    // only the empty-list message is set.
                                    if (_total > 0) {
                                        JSONObject jObj = jsonObject
                                                .getJSONObject("activity");
                                        JSONArray eventList = jObj
                                                .getJSONArray("entry");
                                        List<ActivityLog> logs = ActivityLog
                                                .factoryCreateList(eventList);
                                        _listData.addAll(logs);
                                    } else {
                                        setErrorMessage("No Activity Logs Found!");
                                    }
                                }
                            } catch (JSONException e) {
                                // A missing key or wrong type stops parsing here; whatever was
                                // added so far stays, and the broadcast below still goes out.
                                e.printStackTrace();
                            }
                        }
                    }
                    // getActivity is null once the fragment is detached, which can happen before a
                    // slow reply arrives; the broadcast is then skipped.
                    if (getActivity() != null) {
                        Intent responseIntent = new Intent(
                                "com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
                        getActivity().sendBroadcast(responseIntent);
                    }
                }
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        @SuppressWarnings("unused")
        ActivityLog log = (ActivityLog) _listData.get(position);
    }
}
