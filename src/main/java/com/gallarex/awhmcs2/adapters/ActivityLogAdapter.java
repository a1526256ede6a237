/*
 * ArrayAdapter that shows each ActivityLog as a row with its username, formatted date and
 * description. A LogItemHolder kept in the row's tag lets recycled rows skip findViewById.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ActivityLog;

import java.util.List;

public class ActivityLogAdapter extends ArrayAdapter<ActivityLog>
{
    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    public ActivityLogAdapter(Context context, List<ActivityLog> items) {
        // The layout passed to the superclass is not used for rows, because getView is overridden
        // and inflates activity_log_row itself.
        super(context, R.layout.standard_list_row, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an item's ID changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ActivityLog row = getItem(position);
        return getRowView(position, row, convertView, parent);
    }

    private View getRowView(int position, ActivityLog row, View convertView, ViewGroup parent) {

        ActivityLog item = row;
        LogItemHolder holder;

        // A null convertView means there is no recycled row, so one is inflated and its three
        // views are looked up once and cached in the tag.
        if (convertView == null) {
            holder = new LogItemHolder();
            convertView = inflater.inflate(R.layout.activity_log_row, parent, false);
            holder.labelUser = (TextView)convertView.findViewById(R.id.labelUser);
            holder.labelDate = (TextView)convertView.findViewById(R.id.labelDate);
            holder.labelLog = (TextView)convertView.findViewById(R.id.labelLog);

            convertView.setTag(holder);
        } else {
            holder = (LogItemHolder)convertView.getTag();
        }

        // Every field is set on each call, so a recycled row never keeps text from the item it
        // showed before.
        holder.labelUser.setText(item.getUsername());
        holder.labelDate.setText(item.getDateFormatted());
        holder.labelLog.setText(item.getDescription());

        return convertView;
    }


    static class LogItemHolder {
        TextView labelUser;
        TextView labelDate;
        TextView labelLog;
    };
}
