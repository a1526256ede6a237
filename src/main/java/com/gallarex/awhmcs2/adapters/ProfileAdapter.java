/*
 * Lists ProfileItem entries in profile_row rows that show name and URL. The entry whose ID equals
 * the current profile ID gets a check mark, and edit and delete buttons appear only in editing
 * mode. Button presses go to a ProfileListener set through setListener. getRowView inflates a new
 * row on every call and gives each button its row position as tag, which the click handlers use to
 * look up the item at click time. Changes made through setEditing or setCurrentProfileId appear
 * only when rows are bound again.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ProfileItem;

import java.util.List;

public class ProfileAdapter extends ArrayAdapter<ProfileItem> {

    private LayoutInflater inflater   = null;
    private boolean _editing = false;
    /**
     * May stay null; both click handlers then ignore presses.
     */
    private ProfileListener _listener = null;
    private Handler handler = new Handler();
    /**
     * Null means no row shows the check mark.
     */
    private String _currentProfileID = null;

    public ProfileAdapter(Context context, List<ProfileItem> list) {

        super(context, R.layout.standard_list_row, list);
        inflater = LayoutInflater.from(context);
    }

    public void setEditing(boolean value)
    {
        _editing = value;
    }

    public boolean isEditing()
    {
        return _editing;
    }

    public void setListener(ProfileListener value)
    {
        _listener = value;
    }


    @Override
    public int getCount() {
        return (super.getCount());
    }

    public void setCurrentProfileId(String value){
        _currentProfileID = value;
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


        final ProfileItem row = getItem(position);


        return getRowView(position, row ,convertView, parent);

    }

    private View getRowView(int position, ProfileItem row, View v, ViewGroup parent) {

        final ProfileItem item = row;

        final ProfileItemHolder holder = new ProfileItemHolder();

        // Rows are always inflated fresh; recycled views are not reused.
        v = inflater.inflate(R.layout.profile_row, parent, false);

        holder.lblTitle = (TextView) v.findViewById(R.id.lblTitle);
        holder.lblSubtitle   = (TextView) v.findViewById(R.id.lblSubtitle);
        holder.icnChecked   = (ImageView) v.findViewById(R.id.icnCheck);

        holder.btnEdit = (ImageView) v.findViewById(R.id.icnEdit);
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The tag is the position set when the row was bound, and the item is looked up
                // again now, so if the list changed since then, the item now at that index is
                // reported.
                int position = (Integer) view.getTag();
                final ProfileItem item = getItem(position);

                if(_listener!=null)
                    _listener.editPressed(item);
            }
        });

        holder.btnDelete = (ImageView) v.findViewById(R.id.btnDelete);
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int position = (Integer) view.getTag();
                final ProfileItem item = getItem(position);

                if(_listener!=null)
                    _listener.deletePressed(item);
            }
        });







        v.setTag(holder);

        holder.lblTitle.setText(item.getName());

        if(_editing){
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnEdit.setVisibility(View.VISIBLE);
        }else{
            holder.btnDelete.setVisibility(View.GONE);
            holder.btnEdit.setVisibility(View.GONE);
        }
        // compareTo equal to zero means the two strings are identical; while a current ID is set,
        // every item ID must be non-null, since String.compareTo throws on a null argument.
        if((_currentProfileID!=null) && (_currentProfileID.compareTo(item.getID())==0)){
            holder.icnChecked.setVisibility(View.VISIBLE);
        }else{
            holder.icnChecked.setVisibility(View.GONE);
        }
        holder.lblSubtitle.setText(item.getURL());
        // These tags link each button back to its row for the click handlers above; they are set
        // on every call, matching the row just bound.
        holder.btnDelete.setTag(Integer.valueOf(position));
        holder.btnEdit.setTag(Integer.valueOf(position));
        return v;
    }

    static class ProfileItemHolder {
        TextView lblTitle;
        TextView lblSubtitle;
        ImageView icnChecked;
        ImageView btnEdit;
        ImageView btnDelete;
    }

    /**
     * Receives the item of the row whose edit or delete button was pressed.
     */
    public interface ProfileListener {
        public void editPressed(ProfileItem item);
        public void deletePressed(ProfileItem item);
    }

}
