/*
 * Binds a list of ProductItem objects to product_row rows, using one layout for every row. getView
 * fetches the item at a position and hands it to getRowView. When no recycled view is given,
 * getRowView inflates a new row and stores a ProductItemHolder in its tag; otherwise it reads the
 * holder back from the recycled view. It then fills the six labels. A recycled view must therefore
 * come from this adapter, so that its tag is a ProductItemHolder.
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
import com.gallarex.awhmcs2.models.ProductItem;

import java.util.Date;
import java.util.List;

public class ProductAdapter extends ArrayAdapter<ProductItem> {

    private LayoutInflater inflater   = null;
    private Handler handler = new Handler();

    public ProductAdapter(Context context, List<ProductItem> list) {

        super(context, R.layout.domain_row, list);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (super.getCount());
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes whenever items before it are
        // added or removed.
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
    public View getView(int position, View convertView, ViewGroup parent) {


        final ProductItem row = getItem(position);


        return getRowView(position, row ,convertView, parent);

    }

    private View getRowView(int position, ProductItem row, View v, ViewGroup parent) {

        final ProductItem item = row;

        final ProductItemHolder holder;


        if (v == null) {

            holder = new ProductItemHolder();

            v = inflater.inflate(R.layout.product_row, parent, false);

            holder.lblProductName = (TextView) v.findViewById(R.id.lblProductName);
            holder.lblOrderId = (TextView) v.findViewById(R.id.lblOrderId);
            holder.lblDomain = (TextView) v.findViewById(R.id.lblDomain);
            holder.lblDate = (TextView) v.findViewById(R.id.lblDate);
            holder.lblStatus = (TextView) v.findViewById(R.id.lblStatus);
            holder.lblDueDate = (TextView) v.findViewById(R.id.lblDueDate);



            v.setTag(holder);
        }
        else
        {
            holder = (ProductItemHolder) v.getTag();

        }

        holder.lblProductName.setText(item.getName());
        holder.lblOrderId.setText(item.getOrderIdFormatted());
        holder.lblDomain.setText(item.getDomainFormatted());
        holder.lblStatus.setText(item.getStatusFormatted());
        holder.lblDate.setText(String.format("Date: %s", item.getRegDateFormatted()));
        holder.lblDueDate.setText(String.format("Next Due: %s", item.getNextDueDateFormatted()));
        // Both branches set a colour because a recycled row keeps the colour of its previous item.
        // Only a due date strictly later than now gets dark grey; a null date, or one at or before
        // the current moment such as yesterday, turns the label red.
        if((item.getNextDueDate()!=null) && (item.getNextDueDate().after(new Date())))
            holder.lblDueDate.setTextColor(Color.parseColor("#333333"));
        else
            holder.lblDueDate.setTextColor(Color.RED);

        return v;
    }

    /**
     * Caches the label lookups of one inflated row, so findViewById runs once per row view rather
     * than on every bind.
     */
    static class ProductItemHolder {
        TextView lblProductName;
        TextView lblOrderId;
        TextView lblDomain;
        TextView lblDate;
        TextView lblStatus;
        TextView lblDueDate;

    }
}
