/*
 * getView looks up the item at a position and passes it to getRowView. getRowView either inflates
 * promotion_row and caches its six labels in a tag holder, or reuses a recycled view's holder,
 * then writes the text. Two values also steer formatting: a use count above the maximum colours
 * the uses label red, and an expiration that is null or the all-zero date reads as no expiry.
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
import com.gallarex.awhmcs2.models.PromotionItem;

import java.util.List;

/**
 * Shows promotion codes with their type, value, uses and expiry, and reuses recycled rows through
 * PromotionItemHolder.
 */
public class PromotionAdapter extends ArrayAdapter<PromotionItem> {

    private LayoutInflater inflater   = null;
    private Handler handler = new Handler();

    public PromotionAdapter(Context context, List<PromotionItem> list) {

        super(context, R.layout.standard_list_row, list);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (super.getCount());
    }

    @Override
    public long getItemId(int position) {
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


        final PromotionItem row = getItem(position);


        return getRowView(position, row ,convertView, parent);

    }

    private View getRowView(int position, PromotionItem row, View v, ViewGroup parent) {

        final PromotionItem item = row;



        final PromotionItemHolder holder;


        // A recycled view is expected to carry a PromotionItemHolder from this method.
        if (v == null) {

            holder = new PromotionItemHolder();

            v = inflater.inflate(R.layout.promotion_row, parent, false);

            holder.lblCode = (TextView) v.findViewById(R.id.lblCode);
            holder.lblType = (TextView) v.findViewById(R.id.lblType);
            holder.lblRecurring   = (TextView) v.findViewById(R.id.lblRecurring);
            holder.lblValue = (TextView) v.findViewById(R.id.lblValue);
            holder.lblUses = (TextView) v.findViewById(R.id.lblUses);
            holder.lblExpiration = (TextView) v.findViewById(R.id.lblExpiration);



            v.setTag(holder);
        }
        else
        {
            holder = (PromotionItemHolder) v.getTag();

        }

        holder.lblCode.setText(item.getCode());
        holder.lblType.setText(item.getType());
        // Only a recurring value of exactly 0 shows No; any other number, including negative ones,
        // shows Yes.
        if(item.getRecurringInt()==0)
            holder.lblRecurring.setText("Recurring: No");
        else
            holder.lblRecurring.setText("Recurring: Yes");
        holder.lblValue.setText(String.format("Value: %s",item.getValue()));
        holder.lblUses.setText(String.format("Uses: %s", item.getUses()));
        // The test is strictly greater, so uses 5 with a maximum of 5 stays dark grey and 6 turns
        // red; a maximum of 0 turns any use count of 1 or more red. The else branch resets the
        // colour a recycled row may still carry.
        if(item.getUsesInt()> item.getMaxUsesInt())
            holder.lblUses.setTextColor(Color.parseColor("#dc2d35"));
        else
            holder.lblUses.setTextColor(Color.DKGRAY);


        // Null is checked before compareTo, which would throw on it; both null and the literal
        // 0000-00-00 show Exp: None, and any other string is printed as given.
        if((item.getExpirationDate()!=null) && (item.getExpirationDate().compareTo("0000-00-00")!= 0))
            holder.lblExpiration.setText(String.format("Exp: %s",item.getExpirationDate()));
        else
            holder.lblExpiration.setText("Exp: None");
        return v;
    }

    /**
     * Holds the six labels of one promotion_row view so they are looked up once per inflated row.
     */
    static class PromotionItemHolder {
        TextView lblCode;
        TextView lblType;
        TextView lblUses;
        TextView lblExpiration;
        TextView lblValue;
        TextView lblRecurring;

    }
}
