/*
 * ArrayAdapter that shows each DomainItem as a row with domain, status, registration date and next
 * due date. It reuses recycled rows through a DomainItemHolder kept in the row's tag. The due-date
 * label turns red unless the next due date is later than the current time.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.DomainItem;

import java.util.Date;
import java.util.List;

public class DomainAdapter extends ArrayAdapter<DomainItem> {

    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    public DomainAdapter(Context context, List<DomainItem> items) {
        // Here the superclass layout and the inflated row layout are the same domain_row.
        super(context, R.layout.domain_row, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the ID, so IDs follow list order rather than the domain
        // itself.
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
        DomainItem row = getItem(position);
        return getRowView(position, row, convertView, parent);
    }

    private View getRowView(int position, DomainItem item, View convertView, ViewGroup parent) {

        DomainItemHolder holder;

        // A new row is inflated and its four labels cached in the tag only when there is no
        // recycled row to reuse.
        if (convertView == null) {
            holder = new DomainItemHolder();
            convertView = inflater.inflate(R.layout.domain_row, parent, false);
            holder.lblDomain = (TextView)convertView.findViewById(R.id.lblDomain);
            holder.lblStatus = (TextView)convertView.findViewById(R.id.lblStatus);
            holder.lblDate = (TextView)convertView.findViewById(R.id.lblDate);
            holder.lblDueDate = (TextView)convertView.findViewById(R.id.lblDueDate);

            convertView.setTag(holder);
        } else {
            holder = (DomainItemHolder)convertView.getTag();
        }

        holder.lblDomain.setText(item.getDomain());
        holder.lblStatus.setText(item.getStatus());
        // The label prefixes are fixed text; the format only fills in whatever string the item's
        // formatted-date getters return.
        holder.lblDate.setText(String.format("Date: %s", item.getRegDateFormatted()));
        holder.lblDueDate.setText(String.format("Next Due: %s", item.getNextDueDateFormatted()));

        // Overdue or missing due dates are shown in red
        if (item.getNextDueDate() != null && item.getNextDueDate().after(new Date())) {
            // Dark grey is set explicitly because a recycled row may still be red from an earlier
            // item. A due date of tomorrow gives grey; a null date, or one equal to or before the
            // current instant, fails the test and goes red.
            holder.lblDueDate.setTextColor(Color.parseColor("#333333"));

        } else {
            holder.lblDueDate.setTextColor(Color.RED);
        }

        return convertView;
    }


    static class DomainItemHolder {
        TextView lblDomain;
        TextView lblStatus;
        TextView lblDate;
        TextView lblDueDate;
    };
}
