/*
 * Shows invoice summaries in a ListView with a single row layout, invoice_item_row. Each row's
 * five text views are looked up once when it is inflated and cached in an InvoiceItemHolder on the
 * view's tag. Every bind then copies the InvoiceItem's formatted number, total, company name,
 * created date and due date into those cached views.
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
import com.gallarex.awhmcs2.models.InvoiceItem;

import java.util.List;

@SuppressWarnings("ucd")
public class InvoiceAdapter extends ArrayAdapter<InvoiceItem> {
    private Context context = null;
    private LayoutInflater inflater = null;
    private Handler handler = new Handler();

    public InvoiceAdapter(Context context, List<InvoiceItem> items) {
        // getView is overridden, so rows are built from invoice_item_row rather than from this
        // resource.
        super(context, R.layout.standard_list_row, items);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an invoice's id shifts when the list changes before it.
        return position;
    }

    /**
     * There is one layout, so every recycled view carries an InvoiceItemHolder.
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
        // A position at or past getCount, or any exception thrown while binding, leaves
        // convertView as passed in, and that value is returned, possibly null.
        try {
            if (position < getCount()) {
                InvoiceItem row = getItem(position);
                convertView = getRowView(position, row, convertView, parent);
            }
        } catch (Exception e) {

        }

        return convertView;
    }

    private View getRowView(int position, final InvoiceItem item, View convertView, ViewGroup parent) {
        InvoiceItemHolder holder;
        if (convertView == null) {
            holder = new InvoiceItemHolder();
            convertView = inflater.inflate(R.layout.invoice_item_row, parent, false);
            holder.lblInvoiceNumber = (TextView) convertView.findViewById(R.id.lblInvoiceNumber);
            holder.lblTotal = (TextView) convertView.findViewById(R.id.lblTotal);
            holder.lblCompanyName = (TextView) convertView.findViewById(R.id.lblCompanyName);
            holder.lblCreatedDate = (TextView) convertView.findViewById(R.id.lblCreatedDate);
            holder.lblDueDate = (TextView) convertView.findViewById(R.id.lblDueDate);
            convertView.setTag(holder);
        } else
            holder = (InvoiceItemHolder) convertView.getTag();

        holder.lblInvoiceNumber.setText(item.getInvoiceNumberFormatted());
        holder.lblTotal.setText(item.getTotalFormatted());
        holder.lblCompanyName.setText(item.getCompanyNameFormatted());
        // Both dates get fixed prefixes, for example "Created: " followed by the formatted
        // creation date.
        holder.lblCreatedDate.setText(String.format("Created: %s", item.getDateFormatted()));
        holder.lblDueDate.setText(String.format("Due: %s", item.getDueDateFormatted()));
        return convertView;
    }

    static class InvoiceItemHolder {
        TextView lblInvoiceNumber;
        TextView lblTotal;
        TextView lblCompanyName;
        TextView lblCreatedDate;
        TextView lblDueDate;
    }
}
