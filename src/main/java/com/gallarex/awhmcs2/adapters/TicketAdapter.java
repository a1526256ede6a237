/*
 * Shows tickets in ticket_row rows with client name, subject, status, a relative last-reply time,
 * a priority icon and a status bubble tinted with the ticket's status colour. getView passes each
 * item to getRowView. getRowView inflates the row and caches its views in a TicketItemHolder
 * stored in the tag, or reuses the holder of a recycled view, then writes every field.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.TicketItem;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class TicketAdapter extends ArrayAdapter<TicketItem> {

    private LayoutInflater inflater   = null;
    private Handler handler = new Handler();

    public TicketAdapter(Context context, List<TicketItem> list) {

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


        final TicketItem row = getItem(position);


        return getRowView(position, row ,convertView, parent);

    }

    private View getRowView(int position, TicketItem row, View v, ViewGroup parent) {

        final TicketItem item = row;



        final TicketItemHolder holder;


        if (v == null) {

            holder = new TicketItemHolder();

            v = inflater.inflate(R.layout.ticket_row, parent, false);

            holder.lblClient = (TextView) v.findViewById(R.id.lblClient);
            holder.lblSubject = (TextView) v.findViewById(R.id.lblSubject);
            holder.lblStatus   = (TextView) v.findViewById(R.id.lblStatus);
            holder.lblDate = (TextView) v.findViewById(R.id.lblDate);
            holder.statusBubble = (LinearLayout) v.findViewById(R.id.statusBubble);
            holder.imgPriority = (ImageView) v.findViewById(R.id.imgPriority);



            v.setTag(holder);
        }
        else
        {
            holder = (TicketItemHolder) v.getTag();

        }

        holder.lblClient.setText(item.getName());
        holder.lblSubject.setText(item.getSubject());

        holder.lblStatus.setText(item.getStatus());

        // A new PrettyTime takes the current moment as its reference, so the text is relative to
        // when the row is bound; for example, a reply two hours earlier shows as 2 hours ago, and
        // the text does not update until the row is bound again.
        PrettyTime p = new PrettyTime();

        holder.lblDate.setText(p.format(item.getLastReplyDate()));

        holder.imgPriority.setImageResource(item.getPriorityResource());
        Drawable  statusBG = holder.statusBubble.getBackground();
        // MULTIPLY multiplies each colour channel of the background by the status colour, so white
        // areas take the status colour and darker areas stay darker; it replaces the filter left
        // by the row's previous item.
        statusBG.setColorFilter(item.getStatusColor(), PorterDuff.Mode.MULTIPLY);

        return v;
    }

    static class TicketItemHolder {
        TextView lblClient;
        TextView lblSubject;
        TextView lblDate;
        TextView lblStatus;
        LinearLayout statusBubble;
        ImageView imgPriority;

    }
}
