/*
 * ArrayAdapter that shows each ClientItem as a two-line row of full name and email. A
 * ClientItemHolder stored in the row's tag lets recycled rows skip findViewById.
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
import com.gallarex.awhmcs2.models.ClientItem;

import java.util.List;

public class ClientAdapter extends ArrayAdapter<ClientItem>
{
    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    public ClientAdapter(Context context, List<ClientItem> items) {
        // Rows come from client_row, inflated in getRowView, not from the layout passed here,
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
        // The position is used as the ID, so IDs shift when the list changes.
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
        ClientItem row = getItem(position);
        return getRowView(position, row, convertView, parent);
    }

    private View getRowView(int position, ClientItem row, View convertView, ViewGroup parent) {

        ClientItem item = row;
        ClientItemHolder holder;

        // Only a freshly inflated row needs its views looked up; the holder is then stored in the
        // tag for reuse.
        if (convertView == null) {
            holder = new ClientItemHolder();
            convertView = inflater.inflate(R.layout.client_row, parent, false);
            holder.lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
            holder.lblDetail = (TextView)convertView.findViewById(R.id.lblDetail);

            convertView.setTag(holder);
        } else {
            holder = (ClientItemHolder)convertView.getTag();
        }

        // Both labels are rewritten on every call, so a recycled row shows only the current
        // client.
        holder.lblTitle.setText(item.getFullName());
        holder.lblDetail.setText(item.getEmail());

        return convertView;
    }


    static class ClientItemHolder {
        TextView lblTitle;
        TextView lblDetail;
    };
}
