package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ToDoItem;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Shows to-do items with title, description, date and a relative due time, and reuses recycled
 * rows through ToDoItemHolder.
 */
public class ToDoAdapter extends ArrayAdapter<ToDoItem> {

    private LayoutInflater inflater   = null;
    private Handler handler = new Handler();

    public ToDoAdapter(Context context, List<ToDoItem> list) {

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


        final ToDoItem row = getItem(position);


        return getRowView(position, row ,convertView, parent);

    }

    private View getRowView(int position, ToDoItem row, View v, ViewGroup parent) {

        final ToDoItem item = row;



        final ToDoItemHolder holder;


        if (v == null) {

            holder = new ToDoItemHolder();

            v = inflater.inflate(R.layout.todo_item_row, parent, false);

            holder.labelTitle = (TextView) v.findViewById(R.id.labelTitle);
            holder.labelDescription = (TextView) v.findViewById(R.id.labelDescription);
            holder.labelDate   = (TextView) v.findViewById(R.id.labelDate);
            holder.labelDueDate = (TextView) v.findViewById(R.id.labelDueDate);


            v.setTag(holder);
        }
        else
        {
            holder = (ToDoItemHolder) v.getTag();

        }

        holder.labelTitle.setText(item.getTitle());
        holder.labelDate.setText(item.getDateStr());
        // getDueDateStr must not be null, as compareTo is called on it; 0000-00-00 means no due
        // date, and in that case the label is cleared so a recycled row does not keep the previous
        // item's due text.
        if(item.getDueDateStr().compareTo("0000-00-00")!= 0){

            // Formats relative to the moment of binding; for example, a due date three days ahead
            // reads as 3 days from now.
            PrettyTime p = new PrettyTime();
            holder.labelDueDate.setText(p.format(item.getDueDate()));
        }else{
            holder.labelDueDate.setText("");
        }
        holder.labelDescription.setText(item.getDescription());

        return v;
    }

    /**
     * One per inflated row, stored in the view tag so later binds skip findViewById.
     */
    static class ToDoItemHolder {
        TextView labelTitle;
        TextView labelDescription;
        TextView labelDueDate;
        TextView labelDate;

    }
}
