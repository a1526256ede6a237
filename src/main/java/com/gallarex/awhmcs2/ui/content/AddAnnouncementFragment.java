/*
 * Collects a new announcement's title, date, body and publish flag and sends it to the server.
 * When the date field gains focus it opens a date picker. The picker reports back through
 * onDateSet, which stores the day in _selectedDate and shows it in a readable form, while a
 * compact yyyyMMdd form of the same date is what gets sent. The Add menu item runs
 * doAddAnnouncement, which hides the keyboard, checks the text fields and either sends the request
 * or shows an error dialog. A "success" reply shows a toast and asks the listener to go back.
 */
package com.gallarex.awhmcs2.ui.content;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.ui.base.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAnnouncementFragment extends BaseFragment implements
        DatePickerDialog.OnDateSetListener {
    private EditText _title = null;
    private EditText _date = null;
    private CheckBox _publish = null;
    private EditText _annoucement = null;
    /**
     * Null until the user picks a date; doAddAnnouncement then sends today's date instead.
     */
    private Date _selectedDate = null;

    /**
     * Both formats are created in onCreateView, so they are null until the view exists; Locale.US
     * keeps weekday and month names and digits independent of the device locale.
     */
    private SimpleDateFormat displayFormat = null;
    private SimpleDateFormat apiFormat = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Add Announcement");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_announcement_fragment, container,
                false);
        // The root view is made focusable and focused so it can receive key events, which go to
        // this fragment as its OnKeyListener.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);

        _loadingView = (LinearLayout) v.findViewById(R.id.loadingIndicator);
        if (_loadingView != null)
            _loadingView.setVisibility(View.GONE);

        _title = (EditText) v.findViewById(R.id.txtTitle);
        _date = (EditText) v.findViewById(R.id.txtDate);
        _publish = (CheckBox) v.findViewById(R.id.chkPublic);
        _annoucement = (EditText) v.findViewById(R.id.txtAnnouncement);

        // Focus rather than click is the trigger, so the picker also opens when focus moves in by
        // keyboard; clearing focus after showing the dialog lets the next focus open it again and
        // keeps the field from getting the soft keyboard.
        _date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Calendar cal = Calendar.getInstance();
                    // The picker always starts at today's date, not at the previously chosen one;
                    // this fragment receives the result through onDateSet.
                    DatePickerDialog dialog = new DatePickerDialog(
                            getActivity(), R.style.GALLAREXDialog,
                            AddAnnouncementFragment.this,
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                    view.clearFocus();
                }
            }
        });

        displayFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.US);
        apiFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items contributed by the activity or other fragments, leaving
        // only this form's own menu.
        menu.clear();
        inflater.inflate(R.menu.add_announcement, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.mnuAdd:
            doAddAnnouncement();
            return true;
        default:
            // Returning false lets other handlers process items this fragment does not own.
            return false;
        }
    }

    private void doAddAnnouncement() {
        // Any focused field loses its keyboard before validation, so the error dialog is not
        // hidden behind it.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        String title = _title.getText().toString();
        // falls back to today when no date has been picked
        String dateString = apiFormat.format(_selectedDate != null ? _selectedDate
                : new Date());
        String announcement = _annoucement.getText().toString();
        boolean publish = _publish.isChecked();

        // dateString always holds eight digits because a date is always formatted, so in practice
        // only the title and body can fail this check; publish may be either value.
        if (title.length() > 0 && dateString.length() > 0
                && announcement.length() > 0) {

            net.sendAddAnnouncement(createSuccessListener(),
                    createErrorListener(), title, dateString, announcement,
                    publish);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .create();
            dialog.setTitle(getActivity().getString(R.string.title_error));
            dialog.setMessage("Please enter all the information to continue!");
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            // The OK button has no action of its own; pressing it just dismisses the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getActivity().getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.show();
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Loading is hidden whatever the reply contains.
                showLoading(false);
                if (jsonObject != null) {
                    if (jsonObject != null) {
                        if (jsonObject.has("result")) {
                            try {
                                String result = jsonObject.getString("result");
                                // Only an exact "success" result gives the toast and goes back;
                                // any other result keeps the form and its input on screen.
                                if (result.compareTo("success") == 0) {
                                    showToastMessage("Announcement added");
                                    if (_listener != null)
                                        _listener.goBack(null, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Sent after any non-null reply, success or not, as long as the fragment is
                    // still attached.
                    if (getActivity() != null) {
                        Intent responseIntent = new Intent(
                                "com.gallarex.awhmcs.NOTIFICATION_TODO_STATUS_CHANGED");
                        getActivity().sendBroadcast(responseIntent);
                    }
                }
            }
        };
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
            int dayOfMonth) {
        // The picker's monthOfYear and GregorianCalendar months are both zero-based (0 is
        // January), so the value passes through unchanged; the resulting time is midnight local
        // time on that day.
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        _selectedDate = cal.getTime();
        _date.setText(displayFormat.format(_selectedDate));
    }
}
