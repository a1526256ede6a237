/*
 * Shows a fixed Help & About list. onCreate fills listData with table cells: a header carrying the
 * app version, a blurb, a support header and text, and three contact rows. It then wraps the list
 * in a GenericAdapter. The adapter is attached in onStart or onResume when the list view has none
 * yet. Tapping one of the three contact rows opens the matching web address in whichever app
 * handles it.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.adapters.GenericAdapter;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.HeaderCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.ui.base.BaseListFragment;

import java.util.ArrayList;
import java.util.Locale;

public class HelpAboutFragment extends BaseListFragment {
    private ArrayList<TableCell> listData = new ArrayList<TableCell>();
    private GenericAdapter listAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter holds listData, so the cells added below appear once the adapter is attached
        // in onStart.
        listAdapter = new GenericAdapter(getActivity(), listData);

        // The header's second text comes from getVersionString and is empty if the package lookup
        // fails.
        listData.add(new HeaderCell("HostAdmin", this.getVersionString()));
        listData.add(new TextCell(this.getString(R.string.msg_blurb)));
        listData.add(new HeaderCell(this.getString(R.string.title_support)));
        listData.add(new TextCell(this.getString(R.string.msg_need_help)));
        listData.add(new DetailCell("Support:", "examplehost.example/support"));
        listData.add(new DetailCell("Report bug:", "examplehost.example/bugs"));
        listData.add(new DetailCell("Twitter", "@ExampleHost"));
    }

    private String getVersionString() {
        String result = "";
        PackageInfo pInfo;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            // Locale.US keeps the version code in ASCII digits whatever the device locale.
            result = String.format(Locale.US, "Version : %s (%d)",
                    versionName, versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getActivity().setTitle("Help & About");
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the adapter is attached; on later starts it is already set, so the
        // list is only told to refresh.
        if (getView() != null && getListView().getAdapter() == null)
            getListView().setAdapter(listAdapter);
        else
            listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the attach check in case the view was not yet available when onStart ran.
        if (getView() != null && getListView().getAdapter() == null)
            getListView().setAdapter(listAdapter);
    }

    private void openURL(String url) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions index listData as built in onCreate: 4, 5 and 6 are the three DetailCell
        // contact rows, and taps on other rows are ignored. Reordering or inserting cells in
        // onCreate shifts these positions and must be matched here.
        switch (position) {
        case 4:
            this.openURL("http://examplehost.example/support");
            break;
        case 5:
            this.openURL("http://examplehost.example/bugs");
            break;
        case 6:
            this.openURL("http://twitter.com/examplehost");
            break;
        }
    }
}
