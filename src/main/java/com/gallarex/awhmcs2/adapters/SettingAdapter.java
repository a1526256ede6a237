/*
 * Builds a settings list from TableCell objects of four kinds (switch, picker, empty and detail
 * cells), each with its own row layout. getItemViewType maps each kind to a type number, so the
 * list only passes in a recycled view of the same kind. That lets each row builder cast the
 * recycled view's tag to its own holder. getView picks the builder by the same instanceof checks.
 * Checkbox changes are reported through a SettingCheckboxListener, posted to the handler rather
 * than called inside the change event.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.EmptyCell;
import com.gallarex.awhmcs2.models.cells.PickerInputCell;
import com.gallarex.awhmcs2.models.cells.SwitchInputCell;
import com.gallarex.awhmcs2.models.cells.TableCell;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<TableCell> {

    private Context context = null;
    private LayoutInflater inflater   = null;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the adapter;
     * checkbox notifications are queued on that looper.
     */
    private Handler handler = new Handler();
    private SettingCheckboxListener _checkboxListener = null;

    /**
     * Gets the row position of a toggled checkbox and its new checked state.
     */
    public interface SettingCheckboxListener {
        void checkBoxDidChange(int location, boolean value);


    }


    public SettingAdapter(Context context, List<TableCell> list) {

        super(context, R.layout.standard_list_row, list);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setCheckboxListener(SettingCheckboxListener value) {
        _checkboxListener = value;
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
        // Must match the number of distinct values getItemViewType returns, 0 to 3, so the list
        // keeps one recycle pool per row kind.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {


        // Checks run in this order and the first match wins, the same order as in getView; a cell
        // of none of these kinds is reported as type 0, the switch type.
        final TableCell  obj = getItem(position);
        if (obj instanceof SwitchInputCell) {
            return 0;
        }

        else if (obj instanceof PickerInputCell) {
            return 1;
        }

        else if (obj instanceof EmptyCell) {
            return 2;
        }

        else if (obj instanceof DetailCell) {
            return 3;
        }



        return 0;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        final TableCell row = getItem(position);

        TableCell item = row;

        if (item instanceof SwitchInputCell) {
            v = getSwitchInputRowView(position, row ,convertView, parent);
        }

        else if (item instanceof PickerInputCell) {
            v = getPickerInputRowView(position, row ,convertView, parent);
        }

        else if (item instanceof EmptyCell) {
            v = getEmptyRowView(position, row ,convertView, parent);
        }

        else if (item instanceof DetailCell) {
            v = getDetailItemRowView(position, row ,convertView, parent);
        }

        return v;

    }


    /**
     * Binds a DetailCell's label and detail text into detail_row, creating a TextItemHolder for a
     * new view or reusing the one in a recycled view's tag.
     */
    private View getDetailItemRowView(int position, TableCell row, View v, ViewGroup parent) {

        final DetailCell item = (DetailCell) row;



        final TextItemHolder holder;


        if (v == null) {

            holder = new TextItemHolder();

            v = inflater.inflate(R.layout.detail_row, parent, false);

            holder.lblTitle = (TextView) v.findViewById(R.id.lblTitle);
            holder.lblDetail = (TextView) v.findViewById(R.id.lblDetail);



            v.setTag(holder);
        }
        else
        {
            holder = (TextItemHolder) v.getTag();

        }

        holder.lblTitle.setText(item.getLabel());
        holder.lblDetail.setText(item.getDetail());
        return v;
    }

    private View getSwitchInputRowView(int position, TableCell row, View v, ViewGroup parent) {

        final SwitchInputCell item = (SwitchInputCell) row;

        final SwitchItemHolder holder;


        if (v == null) {

            holder = new SwitchItemHolder();

            v = inflater.inflate(R.layout.checkbox_input_row, parent, false);

            holder.textTitle = (TextView) v.findViewById(R.id.titleLabel);
            holder.switchValue = (CheckBox) v.findViewById(R.id.inputField);




            v.setTag(holder);
        }
        else
        {
            holder = (SwitchItemHolder) v.getTag();

        }

        holder.textTitle.setText(item.getText());
        // The listener left from the view's previous row is removed first, so setting this item's
        // value reports no change for that row.
        holder.switchValue.setOnCheckedChangeListener(null);
        holder.switchValue.setChecked(item.getSwitchValue());
        // The position travels in the checkbox tag so the listener code knows which row changed;
        // it is reset on every bind because the view may have served another row.
        holder.switchValue.setTag(Integer.valueOf(position));
        holder.switchValue.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean
                    isChecked) {
                final Integer rowPosition = (Integer)buttonView.getTag();

                if (_checkboxListener != null) {

                    // The adapter does not write the new state back into the SwitchInputCell;
                    // unless the listener updates the cell, rebinding the row restores
                    // item.getSwitchValue().
                    final boolean switchValue = isChecked;

                    // Notify the listener after the current event has finished.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            _checkboxListener.checkBoxDidChange(rowPosition, switchValue);


                        }
                    });
                }
            }
        });

        return v;
    }

    /**
     * Shows a PickerInputCell's title and current value as two labels in picker_input_row.
     */
    private View getPickerInputRowView(int position, TableCell row, View v, ViewGroup parent) {

        final PickerInputCell item = (PickerInputCell) row;

        final PickerItemHolder holder;


        if (v == null) {

            holder = new PickerItemHolder();

            v = inflater.inflate(R.layout.picker_input_row, parent, false);

            holder.textTitle = (TextView) v.findViewById(R.id.titleLabel);
            holder.textValue = (TextView) v.findViewById(R.id.valueLabel);




            v.setTag(holder);
        }
        else
        {
            holder = (PickerItemHolder) v.getTag();

        }

        holder.textTitle.setText(item.getText());
        holder.textValue.setText(item.getValue());
        return v;
    }

    private View getEmptyRowView(int position, TableCell row, View v, ViewGroup parent) {

        final EmptyCell item = (EmptyCell) row;


        // Empty rows carry no data and no holder, so a recycled empty view is returned unchanged.
        if (v == null) {



            v = inflater.inflate(R.layout.empty_row, parent, false);

            return v;
        }
        else
        {
            return v ;

        }

    }

    static class SwitchItemHolder {
        TextView textTitle;
        CheckBox switchValue;

    }

    /**
     * Caches the label views of a detail_row view between binds.
     */
    static class TextItemHolder {
        TextView lblTitle;
        TextView lblDetail;
        TextView lblSubDetail;

    }



    static class PickerItemHolder {
        TextView textTitle;
        TextView textValue;

    }
}
