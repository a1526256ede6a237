/*
 * Shows orders in a ListView with the single order_item_row layout. Each row's six text views are
 * found once when it is inflated and cached in an OrderItemHolder on the view's tag. Every bind
 * then copies the OrderItem's formatted number, status, id, client name, date and amount into
 * those cached views.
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
import com.gallarex.awhmcs2.models.OrderItem;

import java.util.List;

@SuppressWarnings("ucd")
public class OrderAdapter extends ArrayAdapter<OrderItem> {
    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    public OrderAdapter(Context context, List<OrderItem> items) {
        // getView is overridden, so this resource is not used for the rows.
        super(context, R.layout.standard_list_row, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they move when orders are added or removed.
        return position;
    }

    /**
     * There is one layout, so a non-null convertView always holds an OrderItemHolder from this
     * adapter.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no range check here, so position must be a valid index into the backing list.
        OrderItem row = getItem(position);
        convertView = getRowView(position, row, convertView, parent);

        return convertView;
    }

    private View getRowView(int position, final OrderItem item, View convertView, ViewGroup parent) {
        OrderItemHolder holder;
        if (convertView == null) {
            holder = new OrderItemHolder();
            convertView = inflater.inflate(R.layout.order_item_row, parent, false);
            holder.lblOrderNumber = (TextView) convertView.findViewById(R.id.lblOrderNumber);
            holder.lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
            holder.lblId = (TextView) convertView.findViewById(R.id.lblId);
            holder.lblClientName = (TextView) convertView.findViewById(R.id.lblClientName);
            holder.lblDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.lblAmount = (TextView) convertView.findViewById(R.id.lblAmount);
            convertView.setTag(holder);
        } else
            holder = (OrderItemHolder) convertView.getTag();

        // Every label is set on each bind, so a recycled row never keeps text from the order it
        // showed before.
        holder.lblOrderNumber.setText(item.getOrderNumberFormatted());
        holder.lblStatus.setText(item.getStatus());
        holder.lblId.setText(item.getIDValueFormatted());
        holder.lblClientName.setText(item.getClientName());
        holder.lblDate.setText(item.getDateFormatted());
        holder.lblAmount.setText(item.getAmountStatusFormatted());
        return convertView;
    }

    static class OrderItemHolder {
        TextView lblOrderNumber;
        TextView lblStatus;
        TextView lblId;
        TextView lblClientName;
        TextView lblDate;
        TextView lblAmount;
    }
}
