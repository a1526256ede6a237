/*
 * ArrayAdapter that shows each ContactItem as a row with full name, company name and email. A
 * ContactItemHolder stored in the row's tag lets recycled rows skip findViewById.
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
import com.gallarex.awhmcs2.models.ContactItem;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<ContactItem>
{
    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    public ContactAdapter(Context context, List<ContactItem> items) {
        // Rows come from contact_row, inflated in getRowView, not from the layout passed here,
        // because getView is overridden.
        super(context, R.layout.standard_list_row, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so the same contact gets a different ID if items before
        // it are added or removed.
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
        ContactItem row = getItem(position);
        return getRowView(position, row, convertView, parent);
    }

    private View getRowView(int position, ContactItem row, View convertView, ViewGroup parent) {

        ContactItem item = row;
        ContactItemHolder holder;

        // The three label lookups happen only when a new row is inflated; a recycled row gets them
        // back from its tag.
        if (convertView == null) {
            holder = new ContactItemHolder();
            convertView = inflater.inflate(R.layout.contact_row, parent, false);
            holder.lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
            holder.lblSubtitle = (TextView)convertView.findViewById(R.id.lblSubtitle);
            holder.lblDetail = (TextView)convertView.findViewById(R.id.lblDetail);

            convertView.setTag(holder);
        } else {
            holder = (ContactItemHolder)convertView.getTag();
        }

        // All three labels are set on each call, so no text carries over from the contact a
        // recycled row showed earlier.
        holder.lblTitle.setText(item.getFullName());
        holder.lblSubtitle.setText(item.getCompanyName());
        holder.lblDetail.setText(item.getEmail());

        return convertView;
    }


    static class ContactItemHolder {
        TextView lblTitle;
        TextView lblSubtitle;
        TextView lblDetail;
    };
}
