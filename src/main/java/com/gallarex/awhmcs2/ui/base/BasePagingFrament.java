/*
 * Adds page-by-page browsing to a list screen. Once the view is created it registers a broadcast
 * receiver, adds up/down buttons and a counter to the toolbar, and calls refreshList, which here
 * only shows the loading indicator. _start is the zero-based offset of the first shown row and
 * _total the full count; the page buttons move _start by numPerPage and call refreshList again.
 * When the page-list-changed broadcast arrives, the toolbar and adapter are refreshed from
 * _listData on the handler, so _listData and _listAdapter must be set by then.
 */
package com.gallarex.awhmcs2.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallarex.awhmcs2.models.Model;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.utils.UIUtils;

import java.util.ArrayList;
import java.util.Locale;

public class BasePagingFrament extends BaseListFragment {
    private static final String TAG = "BasePagingFrament";
    protected ArrayList _listData = null;
    protected ArrayAdapter _listAdapter = null;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, once per view lifetime.
     */
    protected MessageReceiver _broadcastReceiver = new MessageReceiver();
    protected NetManager net = NetManager.getInstance();
    protected Model model = Model.getInstance();
    protected Handler handler = new Handler();
    protected ImageButton upPageButton = null;
    protected ImageButton downPageButton = null;
    protected TextView pageCounter = null;
    protected Long _total = 0L;
    protected Long _start = 0L;
    protected int numPerPage = 25;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaches the adapter when the list has none yet; otherwise the existing adapter is told
        // its data changed.
        if (getView() != null && getListView().getAdapter() == null) {
            getListView().setAdapter(_listAdapter);
        } else {
            if (_listAdapter != null) {
                _listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            if (getListView().getAdapter() == null) {
                getListView().setAdapter(_listAdapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that is not registered throws, and any such exception is
        // ignored here.
        try {
            getActivity().unregisterReceiver(_broadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED");
        getActivity().registerReceiver(_broadcastReceiver, filter);

        setupToolbar();

        refreshList();
    }

    private void setupToolbar() {
        upPageButton = UIUtils.createToolbarButton(getActivity(), android.R.drawable.arrow_up_float, RelativeLayout.ALIGN_PARENT_LEFT);
        downPageButton = UIUtils.createToolbarButton(getActivity(), android.R.drawable.arrow_down_float, RelativeLayout.ALIGN_PARENT_RIGHT);
        pageCounter = UIUtils.createTextView(getActivity(), RelativeLayout.CENTER_IN_PARENT);
        pageCounter.setTextColor(Color.WHITE);

        _toolBar.addView(upPageButton);
        _toolBar.addView(pageCounter);
        _toolBar.addView(downPageButton);
        _toolBar.setVisibility(View.VISIBLE);

        upPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousPage();
            }
        });

        downPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
            }
        });
    }

    private void previousPage() {
        if (_start > 0) {
            // Steps back one page, clamping at 0: e.g. _start 30 becomes 5 and _start 20 becomes
            // 0.
            if ((_start - numPerPage) > 0) {
                _start = _start - numPerPage;
            } else {
                _start = 0L;
            }
        } else {
            _start = 0L;
        }
        refreshList();
    }

    private void nextPage() {
        // Advances one page while rows remain past _start, e.g. _total 60 and _start 25 give 50;
        // with _total 0 nothing moves, but refreshList still runs.
        if (_total > 0) {
            if ((_total - _start) > 0) {
                _start = _start + numPerPage;
            }
        }
        refreshList();
    }

    protected void refreshList() {
        showLoading(true);
    }

    private void refreshToolbarStatus() {
        // Shows one-based bounds, e.g. _start 25 with 25 rows and _total 60 gives "26 to 50 (Total
        // 60)".
        pageCounter.setText(String.format(Locale.US, "%d to %d (Total %d)", (_start + 1), (_start + _listData.size()), _total));

        if (_start > 0) {
            upPageButton.setVisibility(View.VISIBLE);
        } else {
            upPageButton.setVisibility(View.GONE);
        }

        // The down button shows only while rows remain beyond this page: with _total 60, _start 50
        // and 10 rows it is hidden.
        if (_total > 0
                && ((_total - _start) > _listData.size())) {
            downPageButton.setVisibility(View.VISIBLE);
        } else {
            downPageButton.setVisibility(View.GONE);
        }
    }

    private class MessageReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Work is posted to the handler so the view changes happen on its looper thread rather
            // than inside onReceive.
            if (intent.getAction().compareTo("com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshToolbarStatus();
                        _listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
