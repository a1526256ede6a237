/*
 * Renders a mixed list of TableCell rows in an Android ListView, choosing a row layout and a
 * binder from the runtime class of each cell. getItemViewType and getView branch on the same cell
 * classes, so the list recycles a row only among rows of one kind. Each binder either inflates its
 * layout and stores a holder of its child views in the view's tag, or reuses the holder from a
 * recycled view, then copies the cell's values into it. Grid buttons and text inputs report user
 * actions through two optional listeners that callers set after construction. A Handler defers
 * focus and keyboard work until after the current getView returns.
 */
package com.gallarex.awhmcs2.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.cells.ButtonCell;
import com.gallarex.awhmcs2.models.cells.DetailCell;
import com.gallarex.awhmcs2.models.cells.EditTextInputCell;
import com.gallarex.awhmcs2.models.cells.EmptyCell;
import com.gallarex.awhmcs2.models.cells.GridCell;
import com.gallarex.awhmcs2.models.cells.HeaderCell;
import com.gallarex.awhmcs2.models.cells.HomeCell;
import com.gallarex.awhmcs2.models.cells.MenuItemCell;
import com.gallarex.awhmcs2.models.cells.RadioCell;
import com.gallarex.awhmcs2.models.cells.StaffCell;
import com.gallarex.awhmcs2.models.cells.StatsCell;
import com.gallarex.awhmcs2.models.cells.TableCell;
import com.gallarex.awhmcs2.models.cells.TextCell;
import com.gallarex.awhmcs2.ui.widget.EditBox;

import java.util.List;

@SuppressWarnings("ucd")
public class GenericAdapter extends ArrayAdapter<TableCell> {
    /**
     * Needed later for colour lookups and for fetching the input method service.
     */
    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * A Handler created with no arguments binds to the looper of the thread that builds the
     * adapter, so posted work runs later on that thread, after the current callback has returned.
     */
    private Handler handler = new Handler();
    /**
     * Null until setListEditListener is called; every call site checks for null, so edit events
     * are dropped while no listener is set.
     */
    private ListEditTextListener _listEditListener = null;
    /**
     * Null until setGridCellListener is called; both click handlers check for null and ignore taps
     * without it.
     */
    private GridCellButtonListener _gridCellListener = null;

    public GenericAdapter(Context context, List<TableCell> items) {
        // getView is overridden, so rows come from the per-type layouts below rather than from
        // this resource.
        super(context, R.layout.standard_list_row, items);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setListEditListener(ListEditTextListener value) {
        _listEditListener = value;
    }

    public void setGridCellListener(GridCellButtonListener value) {
        _gridCellListener = value;
    }

    @Override
    public int getCount() {
        // Return the count of the base list
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    /**
     * ListView keeps one recycle pool per type, and getItemViewType must return values below this
     * count, so a new cell class needs both a new index there and a larger count here.
     */
    @Override
    public int getViewTypeCount() {
        // One view type per cell class
        return 11;
    }

    /**
     * Maps each cell class to a fixed index from 0 to 10. Positions at or past getCount, and cells
     * of none of these classes, get 0, the same index as HomeCell. Example: a GridCell at position
     * 3 yields 9, so getView is only handed a convertView that was last built for a GridCell.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;
        if (position < getCount()) {
            TableCell row = getItem(position);
            if (row instanceof HomeCell)
                result = 0;
            else if (row instanceof MenuItemCell)
                result = 1;
            else if (row instanceof StatsCell)
                result = 2;
            else if (row instanceof EmptyCell)
                result = 3;
            else if (row instanceof DetailCell)
                result = 4;
            else if (row instanceof TextCell)
                result = 5;
            else if (row instanceof HeaderCell)
                result = 6;
            else if (row instanceof EditTextInputCell)
                result = 7;
            else if (row instanceof StaffCell)
                result = 8;
            else if (row instanceof GridCell)
                result = 9;
            else if (row instanceof RadioCell)
                result = 10;
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycling in each binder relies on this dispatch testing the same classes as
        // getItemViewType, so the holder in a recycled view's tag is the type that binder expects.
        if (position < getCount()) {
            final TableCell row = getItem(position);
            if (row instanceof EmptyCell)
                convertView = getEmptyRowView(position, row, convertView, parent);
            else if (row instanceof HomeCell)
                convertView = getHomeRowView(position, row, convertView, parent);
            else if (row instanceof MenuItemCell)
                convertView = getMenuItemRowView(position, row, convertView, parent);
            else if (row instanceof StatsCell)
                convertView = getStatsItemRowView(position, row, convertView, parent);
            else if (row instanceof DetailCell)
                convertView = getDetailItemRowView(position, row, convertView, parent);
            else if (row instanceof TextCell)
                convertView = getTextItemRowView(position, row, convertView, parent);
            else if (row instanceof HeaderCell)
                convertView = getHeaderItemRowView(position, row, convertView, parent);
            else if (row instanceof EditTextInputCell)
                convertView = getTextEditRowView(position, row, convertView, parent);
            else if (row instanceof StaffCell)
                convertView = getStaffRowView(position, row, convertView, parent);
            else if (row instanceof GridCell)
                convertView = getGridRowView(position, row, convertView, parent);
            else if (row instanceof RadioCell)
                convertView = getRadioRowView(position, row, convertView, parent);
        } else
            convertView = getEmptyRowView(position, null, convertView, parent);

        return convertView;
    }

    /**
     * Builds a label plus radio button. The checked state is set on every bind, so a recycled row
     * never keeps the previous cell's check.
     */
    private View getRadioRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        RadioItemHolder holder;
        final RadioCell item = (RadioCell) row;
        if (convertView == null) {
            holder = new RadioItemHolder();
            convertView = inflater.inflate(R.layout.radio_row, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.chkRadio = (RadioButton) convertView.findViewById(R.id.chkRadio);
            convertView.setTag(holder);
        } else
            holder = (RadioItemHolder) convertView.getTag();

        holder.lblTitle.setText(item.getLabel());
        holder.chkRadio.setChecked(item.getRadioValue());
        return convertView;
    }

    /**
     * Builds a row of one or two buttons backed by the cell's left and right ButtonCells. Click
     * listeners are attached only when the row is inflated, so they cannot capture a cell. Instead
     * each bind stores the current position in the button's tag, and the listener fetches the
     * GridCell again with getItem. Example: a row inflated for position 2 and later recycled for
     * position 7 gets tag 7, so a tap reports position 7's buttons.
     */
    private View getGridRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        GridItemHolder holder;
        final GridCell item = (GridCell) row;
        if (convertView == null) {
            holder = new GridItemHolder();
            convertView = inflater.inflate(R.layout.grid_row, parent, false);
            holder.btnLeft = (Button) convertView.findViewById(R.id.btnLeft);
            holder.btnRight = (Button) convertView.findViewById(R.id.btnRight);

            holder.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_gridCellListener != null) {
                        int position = (Integer) view.getTag();
                        GridCell item = (GridCell) getItem(position);
                        // Passes the ButtonCell and the ButtonCell's own integer tag, not the view
                        // tag, which only holds the row position.
                        _gridCellListener.gridCellButtonPressed(item.getLeftButton(), item.getLeftButton().getTag());
                    }
                }
            });

            holder.btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_gridCellListener != null) {
                        int position = (Integer) view.getTag();
                        GridCell item = (GridCell) getItem(position);
                        _gridCellListener.gridCellButtonPressed(item.getRightButton(), item.getRightButton().getTag());
                    }
                }
            });

            convertView.setTag(holder);
        } else
            holder = (GridItemHolder) convertView.getTag();


        holder.btnLeft.setText(item.getLeftButton().getTitle());
        // Places the cell's drawable above the text; 0 on the other three sides means no drawable
        // there.
        holder.btnLeft.setCompoundDrawablesWithIntrinsicBounds(0, item.getLeftButton().getResource(), 0, 0);
        holder.btnLeft.setEnabled(item.getLeftButton().isEnabled());
        // The colour is set in both branches because a recycled button keeps the colour of the
        // cell it showed before.
        if (!item.getLeftButton().isEnabled())
            holder.btnLeft.setTextColor(context.getResources().getColor(R.color.disabled_text));
        else
            holder.btnLeft.setTextColor(context.getResources().getColor(android.R.color.black));
        // The click listener reads this back, so it must be refreshed on every bind.
        holder.btnLeft.setTag(position);

        // The right button is optional; without one it is GONE, so the left button lays out alone
        // and the hidden button cannot be tapped.
        if (item.getRightButton() != null) {
            holder.btnRight.setVisibility(View.VISIBLE);
            holder.btnRight.setText(item.getRightButton().getTitle());
            holder.btnRight.setCompoundDrawablesWithIntrinsicBounds(0, item.getRightButton().getResource(), 0, 0);
            holder.btnRight.setEnabled(item.getRightButton().isEnabled());
            holder.btnRight.setTag(position);
            if (!item.getRightButton().isEnabled())
                holder.btnRight.setTextColor(context.getResources().getColor(R.color.disabled_text));
            else
                holder.btnRight.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            holder.btnRight.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Uses all three text views of staff_row; the detail gets a fixed prefix, so a detail of "2
     * hours ago" shows as "Last activity: 2 hours ago".
     */
    private View getStaffRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        TextItemHolder holder;
        final StaffCell item = (StaffCell) row;
        if (convertView == null) {
            holder = new TextItemHolder();
            convertView = inflater.inflate(R.layout.staff_row, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.lblDetail = (TextView) convertView.findViewById(R.id.lblDetail);
            holder.lblSubDetail = (TextView) convertView.findViewById(R.id.lblSubDetail);
            convertView.setTag(holder);
        } else
            holder = (TextItemHolder) convertView.getTag();

        holder.lblTitle.setText(item.getLabel());
        holder.lblDetail.setText(String.format("Last activity: %s", item.getDetail()));
        holder.lblSubDetail.setText(item.getSubText());
        return convertView;
    }

    /**
     * Binds an optional label and an EditBox input. Text, hint, IME settings and both listeners
     * are set again on each bind, because a recycled row would otherwise keep the values and
     * listeners of whichever cell it last showed.
     */
    private View getTextEditRowView(int position, final TableCell row, View convertView, final ViewGroup parent) {
        EditTextHolder holder;
        final EditTextInputCell item = (EditTextInputCell) row;

        if (convertView == null) {
            holder = new EditTextHolder();
            convertView = inflater.inflate(R.layout.edittext_input_row, parent, false);
            holder.textLabel = (TextView) convertView.findViewById(R.id.titleLabel);
            holder.inputField = (EditBox) convertView.findViewById(R.id.inputField);
            convertView.setTag(holder);
        } else
            holder = (EditTextHolder) convertView.getTag();

        // The label is hidden when the cell's text is null or empty, and made visible again
        // otherwise.
        if (item.getText() != null && item.getText().length() > 0) {
            holder.textLabel.setText(item.getText());
            holder.textLabel.setVisibility(View.VISIBLE);
        } else
            holder.textLabel.setVisibility(View.GONE);


        holder.inputField.setText(item.getTextValue());
        // PlaceHolder
        holder.inputField.setHint(item.getPlaceHolder());

        if (item.getImeActionLabel() != null) {
            // Uses KEYCODE_ENTER as the custom action id, which is why the editor listener below
            // also accepts that value as an action id.
            holder.inputField.setImeActionLabel(item.getImeActionLabel(), KeyEvent.KEYCODE_ENTER);
            holder.inputField.setImeOptions(item.getImeAction());
        } else {
            // A recycled field drops the label and options of the cell it showed before.
            holder.inputField.setImeActionLabel(null, 0);
            holder.inputField.setImeOptions(EditorInfo.IME_NULL);
        }

        // Reports the field to the edit listener on Done or on the custom Enter action. Returning
        // false leaves the action to the field's default handling.
        holder.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
                    if (_listEditListener != null) {
                        // The listener receives the field, not the cell; the position stored in
                        // its tag below lets the row be found.
                        _listEditListener.editTextChange((EditText) textView);
                    }
                }

                return false;
            }
        });

        // Refreshed on each bind so the tag always matches the row the field currently shows.
        holder.inputField.setTag(position);

        // On the back key, and only while the field has focus, clearing focus and hiding the
        // keyboard are posted so they run after the key callback returns. The edit listener is
        // then told that focus was cleared. Every path returns true, for any key code.
        holder.inputField.setSystemButtonListener(new EditBox.SystemButtonListener() {
            @Override
            public Boolean buttonPressed(View v, int keyCode) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only listen for when this edittext is active
                    final EditBox editBox = (EditBox) v;
                    if (editBox.hasFocus()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                editBox.clearFocus();
                                // The keyboard is hidden through the input method service, using
                                // the field's window token.
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
                                if (_listEditListener != null) {
                                    _listEditListener.editTextClearFocus(editBox);
                                }
                            }
                        });
                    }
                }
                return true;
            }
        });


        // The focus request is posted so it runs after this getView call has returned the row to
        // the list. It is posted again on every bind of a cell that requires focus.
        if (item.requiresFocus()) {
            final EditText inputField = holder.inputField;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                }
            });
        }


        return convertView;
    }

    /**
     * The subtitle view is shown only for a non-empty subtitle, and its visibility is set both
     * ways for recycled rows.
     */
    private View getHeaderItemRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        TextItemHolder holder;
        final HeaderCell item = (HeaderCell) row;
        if (convertView == null) {
            holder = new TextItemHolder();
            convertView = inflater.inflate(R.layout.header_row, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.lblDetail = (TextView) convertView.findViewById(R.id.lblDetail);
            convertView.setTag(holder);
        } else
            holder = (TextItemHolder) convertView.getTag();

        holder.lblTitle.setText(item.getText());
        if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
            holder.lblDetail.setVisibility(View.VISIBLE);
            holder.lblDetail.setText(item.getSubtitle());
        } else
            holder.lblDetail.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * A recycled view whose tag is not a TextItemHolder is returned without any binding. An image
     * resource of -1 hides the image view; any other value is shown.
     */
    private View getTextItemRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        TextItemHolder holder = null;
        final TextCell item = (TextCell) row;
        if (convertView == null) {
            holder = new TextItemHolder();
            convertView = inflater.inflate(R.layout.text_row, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else if (convertView.getTag() instanceof TextItemHolder) {
            holder = (TextItemHolder) convertView.getTag();
        }
        if (holder != null) {
            holder.lblTitle.setText(item.getText());
            if (item.getResource() != -1) {
                holder.imageView.setImageResource(item.getResource());
                holder.imageView.setVisibility(View.VISIBLE);
            } else
                holder.imageView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * empty_row has nothing to bind; EmptyHolder only marks the view's tag, and neither the row
     * nor the holder is read afterwards.
     */
    private View getEmptyRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        EmptyHolder holder;
        if (convertView == null) {
            holder = new EmptyHolder();
            convertView = inflater.inflate(R.layout.empty_row, parent, false);
            convertView.setTag(holder);
        } else
            holder = (EmptyHolder) convertView.getTag();

        return convertView;
    }

    /**
     * Copies the cell's label and detail into two text views of detail_row.
     */
    private View getDetailItemRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        TextItemHolder holder;
        final DetailCell item = (DetailCell) row;
        if (convertView == null) {
            holder = new TextItemHolder();
            convertView = inflater.inflate(R.layout.detail_row, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
            holder.lblDetail = (TextView) convertView.findViewById(R.id.lblDetail);
            convertView.setTag(holder);
        } else
            holder = (TextItemHolder) convertView.getTag();

        holder.lblTitle.setText(item.getLabel());
        holder.lblDetail.setText(item.getDetail());
        return convertView;
    }

    /**
     * Writes the cell's today, month and year values into the three labels of home_stats_row.
     */
    private View getStatsItemRowView(int position, final TableCell row, View convertView, ViewGroup parent) {
        StatsHolder holder;
        final StatsCell item = (StatsCell) row;
        if (convertView == null) {
            holder = new StatsHolder();
            convertView = inflater.inflate(R.layout.home_stats_row, parent, false);
            holder.todayTitle = (TextView) convertView.findViewById(R.id.today_stats_label);
            holder.monthTitle = (TextView) convertView.findViewById(R.id.month_stats_label);
            holder.yearTitle = (TextView) convertView.findViewById(R.id.year_stats_label);
            convertView.setTag(holder);
        } else
            holder = (StatsHolder) convertView.getTag();

        holder.todayTitle.setText(item.getToday());
        holder.monthTitle.setText(item.getMonth());
        holder.yearTitle.setText(item.getYear());

        return convertView;
    }

    /**
     * Binds only the title; in standard_list_row the title view has the id titleLabel rather than
     * lblTitle.
     */
    private View getMenuItemRowView(int position, TableCell row, View convertView, ViewGroup parent) {
        TextItemHolder holder;
        final MenuItemCell item = (MenuItemCell) row;
        if (convertView == null) {
            holder = new TextItemHolder();
            convertView = inflater.inflate(R.layout.standard_list_row, parent, false);
            holder.lblTitle = (TextView) convertView.findViewById(R.id.titleLabel);
            convertView.setTag(holder);
        } else
            holder = (TextItemHolder) convertView.getTag();

        holder.lblTitle.setText(item.getTitle());
        return convertView;
    }

    /**
     * home_row is inflated with nothing bound, so it shows only what the layout defines, and its
     * TextItemHolder keeps every field null.
     */
    private View getHomeRowView(int position, TableCell row, View convertView, ViewGroup parent) {
        TextItemHolder holder;
        final HomeCell item = (HomeCell) row;
        if (convertView == null) {
            holder = new TextItemHolder();
            convertView = inflater.inflate(R.layout.home_row, parent, false);
            convertView.setTag(holder);
        } else
            holder = (TextItemHolder) convertView.getTag();

        return convertView;
    }

    static class EmptyHolder {

    }

    static class StatsHolder {
        TextView todayTitle;
        TextView monthTitle;
        TextView yearTitle;
    }

    /**
     * Shared by the staff, header, text, detail, menu and home binders. Each binder fills only the
     * views its own layout has and leaves the others null.
     */
    static class TextItemHolder {
        TextView lblTitle;
        TextView lblDetail;
        TextView lblSubDetail;
        ImageView imageView;
    }

    /**
     * editTextChange fires on Done or the custom Enter action; editTextClearFocus fires after the
     * back key has cleared the field's focus and hidden the keyboard.
     */
    public interface ListEditTextListener {
        void editTextChange(EditText editText);

        void editTextClearFocus(EditText editText);
    }

    static class EditTextHolder {
        TextView textLabel;
        EditBox inputField;
    }

    /**
     * Receives the tapped ButtonCell and that ButtonCell's own integer tag.
     */
    public interface GridCellButtonListener {
        void gridCellButtonPressed(ButtonCell source, int tag);
    }

    /**
     * The right button stays in the holder even while it is GONE, so a later cell with a right
     * button can show it again.
     */
    static class GridItemHolder {
        Button btnLeft;
        Button btnRight;
    }

    static class RadioItemHolder {
        TextView lblTitle;
        RadioButton chkRadio;
    }
}
