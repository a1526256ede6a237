/*
 * Shows one support ticket (subject, client, status, priority, department, replies and notes) and
 * lets the user reply, add a note, close it, change its status, priority or department, delete it,
 * or start a new ticket for the same client. onCreate takes the ticket from the arguments, and
 * onStart draws whatever the ticket already holds before refreshTicketReplies sends four requests.
 * The ticket-details and notes listeners write into the shared _ticket and then post
 * refreshContent, which rebuilds the whole view. Picker and note-editor results come back through
 * onItemSelected and onTextSubmit, and reply text comes back through the model's ticket-reply
 * slot, which onResume reads. The status receiver is registered in onViewCreated and unregistered
 * in onDestroyView, and it pops back to the ticket list on phone layouts.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.ClientItem;
import com.gallarex.awhmcs2.models.SupportDepartmentItem;
import com.gallarex.awhmcs2.models.SupportStatusItem;
import com.gallarex.awhmcs2.models.TicketItem;
import com.gallarex.awhmcs2.models.TicketNoteItem;
import com.gallarex.awhmcs2.models.TicketReplyItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.gallarex.awhmcs2.ui.dialog.RemotePickerDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implements the picker and note-editor listener interfaces so their results reach onItemSelected
 * and onTextSubmit, which turn them into network updates.
 */
public class TicketViewFragment extends BaseFragment
        implements    RemotePickerDialog.RemotePickerDialogListener,
                      NoteEditFragment.NoteEditListener {

    /**
     * Ticket being shown. onCreate sets it from the "ticket" parcelable, or builds it from the
     * "id" and "tid" strings. Most methods dereference it without a check, so the arguments must
     * supply one of these two forms.
     */
    private TicketItem _ticket = null;

    private TextView   _lblSubject = null;
    private TextView   _lblClient = null;
    private TextView _lblStatus = null;
    private TextView   _lblPriority = null;
    private TextView   _lblDepartment = null;

    /**
     * Its background drawable is tinted with the ticket's status colour in refreshContent.
     */
    private LinearLayout _statusBubble = null;

    /**
     * Container that refreshContent empties and refills with reply rows, then a notes header and
     * note rows, on every redraw.
     */
    private LinearLayout _replyContent = null;
    private ScrollView _scrollView = null;

    /**
     * Created once with the fragment but registered again for each view, in onViewCreated, and
     * released in onDestroyView.
     */
    private StatusReceiver _statusReceiver = new StatusReceiver();
    /**
     * Department name found by the department lookup. refreshContent uses it when the ticket has
     * no department name of its own, so the lookup is not repeated once a match has been found.
     */
    private String    _departmentName = null;
    /**
     * Cap on the number of replies passed to setReplies. It starts at 100 and onStart replaces it
     * with the model's setting whenever the fragment is attached.
     */
    private int       maxReplies = 100;

    /**
     * Statuses for the ticket's department, filled by the support-status listener.
     * promptTicketStatus lists their titles, so until a successful response arrives the status
     * dialog has no choices.
     */
    private ArrayList<SupportStatusItem> _supportStatusList = new ArrayList<SupportStatusItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "ticket" key takes precedence. If neither form is present, _ticket stays null.
        Bundle bundle = getArguments();
        if(bundle != null) {
            if(bundle.containsKey("ticket")) {
                _ticket = bundle.getParcelable("ticket");
            } else if(bundle.containsKey("tid") && bundle.containsKey("id") ) {
                _ticket = new TicketItem(bundle.getString("id"), bundle.getString("tid"));
            }
        }
        // Clears the reply slot that onResume reads, so a reply text left there before this
        // fragment existed is not posted to this ticket.
        model.setTicketReply(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticket_fragment, container, false);

        // Each of the four buttons calls the same method as its menu entry in
        // onOptionsItemSelected. For example, Close sends the fixed status "Closed".
        Button btnClose = (Button)v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTicketStatus("Closed");
            }
        });

        Button btnDepartment = (Button)v.findViewById(R.id.btnDepartment);
        btnDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseDepartment();
            }
        });

        Button btnReply = (Button)v.findViewById(R.id.btnReply);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReply();
            }
        });

        Button btnPriority = (Button)v.findViewById(R.id.btnPriority);
        btnPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePriority();
            }
        });

        // These labels are kept as fields because refreshContent and the department listener set
        // them after the view has been built.
        _lblSubject = (TextView)v.findViewById(R.id.lblSubject);
        _lblClient = (TextView)v.findViewById(R.id.lblClient);
        _lblStatus = (TextView)v.findViewById(R.id.lblStatus);
        _lblPriority = (TextView)v.findViewById(R.id.lblPriority);
        _lblDepartment = (TextView)v.findViewById(R.id.lblDepartment);

        _statusBubble = (LinearLayout)v.findViewById(R.id.statusBubble);
        _replyContent = (LinearLayout)v.findViewById(R.id.replyContent);
        _scrollView = (ScrollView)v.findViewById(R.id.scrollView);

        // _loadingView is not declared in this class. It starts hidden, and showLoading(false)
        // runs at the top of most response listeners.
        _loadingView = (LinearLayout)v.findViewById(R.id.loadingIndicator);
        _loadingView.setVisibility(View.GONE);

        // The root view takes focus so that key events reach the fragment, which is passed as its
        // key listener.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);



        v.setBackgroundColor(getResources().getColor(R.color.light_grey));
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // Listens for the ticket-status-changed action while the view exists. The registration is
        // tied to the view lifecycle and is balanced by onDestroyView.
        String intentFilter = "com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED";
        IntentFilter filter = new IntentFilter(intentFilter);
        getActivity().registerReceiver(_statusReceiver, filter);

        if(_ticket != null) {
            // For example, a tid of "123456" gives the title "Ticket 123456".
            getActivity().setTitle(String.format("Ticket %s", _ticket.getTIDValue()));
        }
    }

    @Override
    public void onDestroyView() {
        // onViewCreated registered the receiver, so it is unregistered whenever the activity is
        // still there; a popped or replaced fragment is no longer added at this point.
        if(getActivity() != null) {
            getActivity().unregisterReceiver(_statusReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On API 11 and above, the menu is rebuilt on every resume so that onCreateOptionsMenu and
        // onPrepareOptionsMenu run again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }

        // Picks up reply text left in the model's ticket-reply slot and clears the slot before
        // posting, so a later resume cannot send the same reply twice. String.format with "%s"
        // turns the slot's value into a String that is held in a final local for the Runnable.
        if(model.getTicketReply() != null) {
            synchronized (model.getTicketReply()) {
                final String ticketReply = String.format("%s", model.getTicketReply());
                model.setTicketReply(null);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addTicketReply(ticketReply);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null) {
            // Read on every start, so a changed reply-count setting applies the next time the
            // ticket is shown.
            maxReplies = model.getTicketReplyCount(getActivity());
        }

        // Draws what _ticket already holds first (blank labels if it is incomplete), then requests
        // fresh data whose listeners redraw the view.
        refreshContent();
        refreshTicketReplies();
    }

    /**
     * Opens the department picker with tag 0 and the ticket's current department id. The chosen
     * SupportDepartmentItem comes back through onItemSelected and is sent by
     * changeTicketDepartment.
     */
    private void chooseDepartment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();


        RemotePickerDialog newFragment = RemotePickerDialog.newInstance(
                0,
                RemotePickerDialog.REMOTE_DEPARTMENT_LIST,
                "Select a Department",
                _ticket.getDeptid());

        newFragment.show(getChildFragmentManager(), ft, "department_picker");
    }

    /**
     * Pushes the note editor under the name "ticket_note" with the tag "add_note". This fragment's
     * onTextSubmit sends the submitted text as a new ticket note.
     */
    private void doAddNote() {
        NoteEditFragment fragment = new NoteEditFragment();
        Bundle args = new Bundle();
        args.putString("tag", "add_note");

        fragment.setArguments(args);
        if(_listener != null && fragment != null) {

            _listener.pushFragment(fragment, "ticket_note", true, false);
        }
    }

    /**
     * Opens the text editor pre-filled with the model's signature, with preview off. The finished
     * reply is picked up from the model in onResume and posted by addTicketReply.
     */
    private void doReply() {
        TextEditFragment fragment = new TextEditFragment();
        Bundle args = new Bundle();
        args.putString("text", model.getSignature());
        args.putBoolean("preview", false);
        fragment.setArguments(args);

        if(_listener != null && fragment != null) {

            _listener.pushFragment(fragment, "ticket_reply", true, false);
        }
    }

    /**
     * Offers three fixed priority strings, with the current priority passed in. A chosen String
     * comes back through onItemSelected and becomes changeTicketPriority.
     */
    private void choosePriority() {
        ArrayList<String> urgency = new ArrayList<String>() {{
            add("Low");
            add("Medium");
            add("High");
        }};

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        RemotePickerDialog newFragment = RemotePickerDialog.newInstance(
                0,
                RemotePickerDialog.STRING_LIST,
                "Select a Priority", urgency,
                _ticket.getPriority());

        newFragment.show(getChildFragmentManager(), ft, "department_picker");
    }

    /**
     * Clears the reply slot again and skips null or empty text, so an editor that returns nothing
     * sends no request. A successful post shows a toast and reloads the ticket through the reply
     * listener.
     */
    private void addTicketReply(String reply) {
        synchronized (this) {
            model.setTicketReply(null);
            if(reply!= null && reply.length() > 0) {
                net.addTicketReply(createReplySuccessListener(), _ticket.getIDValue(), reply);
            }
        }
    }

    /**
     * updateTicketDetails takes status, priority and department id in that order. Each of the
     * three change methods fills exactly one of them and passes null for the other two.
     */
    private void changeTicketDepartment(String deptId) {
        net.updateTicketDetails(createGeneralSuccessListener(), _ticket.getIDValue(), null, null, deptId);
    }

    /**
     * Asks for confirmation before deleting. It returns early when detached, because the dialog
     * builder and its strings need the activity. The themed builder is only used on API 11 and
     * above.
     */
    private void deleteTicket() {
        if(getActivity() == null || !isAdded()) {
            return;
        }
        AlertDialog confirm = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            confirm = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
        } else {
            confirm = new AlertDialog.Builder(getActivity()).create();
        }

        confirm.setTitle(getActivity().getString(R.string.title_confirmation));
        confirm.setMessage("Are you sure you want to delete this ticket?");
        confirm.setIcon(android.R.drawable.ic_dialog_alert);
        confirm.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                net.deleteTicket(
                        createDeleteTicketSuccessListener(),
                        createErrorListener(),
                        _ticket.getIDValue()
                );
            }
        });
        // Cancel does nothing beyond the dismissal that AlertDialog performs for its buttons.
        confirm.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        confirm.show();
    }

    /**
     * status is either "Closed" from the Close button or menu item, or a status title chosen in
     * promptTicketStatus.
     */
    private void changeTicketStatus(String status) {
        net.updateTicketDetails(createGeneralSuccessListener(), _ticket.getIDValue(), status, null, null);
    }

    private void changeTicketPriority(String priority) {
        net.updateTicketDetails(createGeneralSuccessListener(), _ticket.getIDValue(), null, priority, null);
    }

    /**
     * On result "success", it shows a toast and goes back. Any other result value is silent.
     * Whenever the response has a "result" key and the fragment is attached, it broadcasts the
     * ticket-details-changed action, so receivers of that action reload even after a failed
     * delete. A response without "result" only hides the loading indicator.
     */
    private Response.Listener<JSONObject> createDeleteTicketSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                // A JSONException is only printed, which leaves the screen as it was.
                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToastMessage("Ticket Deleted!");
                                    if(_listener != null) {
                                        _listener.goBack(null, false);
                                    }
                                }
                            });
                        }

                        if(getActivity() != null && isAdded()) {
                            Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_TICKET_DETAILS_CHANGED");
                            getActivity().sendBroadcast(changedList);
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Same result handling as the delete listener, except that on success it shows a toast and
     * calls refreshTicketReplies so the new reply appears.
     */
    private Response.Listener<JSONObject> createReplySuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToastMessage("Reply Successfully Posted");
                                    refreshTicketReplies();
                                }
                            });
                        }

                        if(getActivity() != null && isAdded()) {
                            Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_TICKET_DETAILS_CHANGED");
                            getActivity().sendBroadcast(changedList);
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Shared by the status, priority and department changes. On success it shows "Updated" and
     * reloads the ticket so the labels show the new values. The details-changed broadcast follows
     * any response that has a "result" key.
     */
    private Response.Listener<JSONObject> createGeneralSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToastMessage("Updated");
                                    refreshTicketReplies();
                                }
                            });
                        }

                        if(getActivity() != null && isAdded()) {
                            Intent changedList = new Intent("com.gallarex.awhmcs.NOTIFICATION_TICKET_DETAILS_CHANGED");
                            getActivity().sendBroadcast(changedList);
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Replaces _supportStatusList only when the result is "success" and totalresults is above 0. A
     * zero total, a failure or a parse error keeps the previous list, so the status dialog keeps
     * its old choices.
     */
    private Response.Listener<JSONObject> createSupportStatusSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {


                showLoading(false);

                if(jsonObject == null) {
                    return;
                }

                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            long total = jsonObject.getLong("totalresults");
                            if(total > 0) {
                                // Statuses are read from the nested path statuses.status as an
                                // array.
                                JSONArray statusList = jsonObject.getJSONObject("statuses").getJSONArray("status");
                                _supportStatusList.clear();
                                _supportStatusList.addAll(SupportStatusItem.factoryCreateList(statusList));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        return listener;
    }

    /**
     * Called only from refreshContent, when neither the ticket nor the cache has a department
     * name.
     */
    private void refreshDepartmentName() {
        net.getSupportDepartments(createSupportDepartmentSuccessListener(), createErrorListener());
    }

    /**
     * Does not touch the loading indicator. It scans the department list for the first id equal to
     * the ticket's deptid, caches that name and posts it to the label. If nothing matches, the
     * cache stays null, so the next refreshContent blanks the label and requests the list again.
     */
    private Response.Listener<JSONObject> createSupportDepartmentSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                if(jsonObject == null) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            long total = jsonObject.getLong("totalresults");
                            if(total > 0) {
                                JSONArray departmentList = jsonObject.getJSONObject("departments").getJSONArray("department");
                                ArrayList<SupportDepartmentItem> departments = SupportDepartmentItem.factoryCreateList(departmentList);
                                for(SupportDepartmentItem item : departments) {
                                    if(item.getIDValue().compareTo(_ticket.getDeptid()) == 0) {
                                        _departmentName = item.getName();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // Also runs after a parse error, which re-posts a name cached by an earlier
                    // response.
                    if(_departmentName != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _lblDepartment.setText(_departmentName);
                            }
                        });
                    }
                }
            }
        };
        return listener;
    }

    /**
     * A sort setting of 0 gives "ASC" and any other value gives "DESC". Four independent requests
     * go out here: details, statuses, notes and stats. Responses can arrive in any order, and the
     * details and notes listeners each redraw the whole view from _ticket when they finish.
     */
    private void refreshTicketReplies() {
        String sortMode = "ASC";
        if(model.getSortReplies() == 0) {
            sortMode = "ASC";
        } else {
            sortMode = "DESC";
        }
        net.refreshTicketDetails(createSuccessListener(), createErrorListener(), _ticket.getIDValue(), sortMode);
        net.getSupportStatuses(createSupportStatusSuccessListener(), createErrorListener(), _ticket.getDeptid());
        net.refreshTicketNotesList(createNotesListSuccessListener(), createErrorListener(), _ticket.getIDValue());
        // This call is given no listener here, so this screen does not use its result.
        net.refreshStats();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The Twitter entry is hidden on this screen when the current menu contains it.
        if(menu != null && menu.findItem(R.id.mnuTwitter) != null) {
            menu.findItem(R.id.mnuTwitter).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as true so that each matched id reports the item as handled. Only the default
        // branch returns false, leaving other ids to other handlers.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.mnuReply: {
                doReply();
                break;
            }
            case R.id.mnuCreateTicket: {
                createTicket();
                break;
            }
            case R.id.mnuDepartment: {
                chooseDepartment();
                break;
            }
            case R.id.mnuPriority: {
                choosePriority();
                break;
            }
            case R.id.mnuClose: {
                changeTicketStatus("Closed");
                break;
            }
            case R.id.mnuChangeStatus: {
                promptTicketStatus();
                break;
            }
            case R.id.mnuDeleteTicket: {
                deleteTicket();
                break;
            }
            case R.id.mnuAddNote: {
                doAddNote();
                break;
            }

            default: {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * CreateTicketFragment needs a full ClientItem, so the ticket owner's details are fetched
     * first. The loading indicator stays up until the response arrives.
     */
    private void createTicket() {
        showLoading(true);
        net.refreshClientDetails(clientSuccessListener(), createErrorListener(), _ticket.getUserid());
    }

    /**
     * Builds the ClientItem from the whole response object and pushes CreateTicketFragment with
     * it. Any other result, or a parse error, leaves the user on this screen.
     */
    private Response.Listener<JSONObject> clientSuccessListener() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);
                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            final ClientItem client = new ClientItem(jsonObject);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment fragment = new CreateTicketFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("client", client);
                                    fragment.setArguments(bundle);

                                    if(_listener != null) {
                                        _listener.pushFragment(fragment, null, true, true);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        return successListener;
    }

    /**
     * Offers the titles from _supportStatusList with nothing preselected (-1). Tapping a title
     * sends it as the new status and dismisses the dialog. The which < tags.length check keeps an
     * out-of-range index from being used.
     */
    private void promptTicketStatus() {
        ArrayList<String> options = new ArrayList<String>();

        for(SupportStatusItem item : _supportStatusList) {
            options.add(item.getTitle());
        }
        final CharSequence tags[] = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builder = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(R.string.title_change_status)
                .setSingleChoiceItems(tags, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String status = null;
                        if(which < tags.length) {
                            status = tags[which].toString();
                        }

                        if(status != null) {
                            changeTicketStatus(status);
                        }

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the menu before inflating, so only the ticket_view items are shown rather than
        // items added earlier.
        menu.clear();

        inflater.inflate(R.menu.ticket_view, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * An incomplete ticket, such as one built from only id and tid, blanks every label and draws
     * no rows. Otherwise it fills the labels, tints the status bubble, and rebuilds the replies
     * followed by the notes.
     */
    private void refreshContent() {

        if(_ticket.isInComplete()) {
            _lblSubject.setText("");

            _lblClient.setText("");
            _lblStatus.setText("");
            _lblPriority.setText("");
            _lblDepartment.setText("");

        } else {
            _lblSubject.setText(_ticket.getSubject());
            _lblClient.setText(_ticket.getName());

            // The client name links to the profile only for a non-empty userid other than "0". For
            // example, userid "0" leaves the name as plain text.
            if(_ticket.getUserid() != null && _ticket.getUserid().length() > 0 && !_ticket.getUserid().equals("0")) {
                _lblClient.setClickable(true);

                SpannableString content = new SpannableString(_ticket.getName());
                // The underline covers the whole name, from index 0 to its length.
                content.setSpan(new UnderlineSpan(), 0, _ticket.getName().length(), 0);
                _lblClient.setText(content);

                _lblClient.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new ClientProfileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("client_id", _ticket.getUserid());
                        fragment.setArguments(bundle);
                        if(_listener != null && fragment != null) {

                            _listener.pushFragment(fragment, "client_view", true, false);
                        }
                    }
                });
            }

            _lblStatus.setText(_ticket.getStatus());
            _lblPriority.setText(_ticket.getPriority());



            // Department name precedence: the ticket's own name, then the cached lookup result,
            // then an empty label with a new lookup request.
            if(_ticket.getDeptName() != null && _ticket.getDeptName().length() > 0) {
                _lblDepartment.setText(_ticket.getDeptName());
            } else if(_departmentName != null && _departmentName.length() > 0) {
                _lblDepartment.setText(_departmentName);
            } else {
                _lblDepartment.setText("");
                refreshDepartmentName();
            }

            Drawable bubble = _statusBubble.getBackground();
            // MULTIPLY blends the status colour into the bubble's background drawable.
            bubble.setColorFilter(_ticket.getStatusColor(), PorterDuff.Mode.MULTIPLY);

            // Every call removes all rows before adding them again, so repeated redraws from
            // different listeners do not duplicate rows.
            _replyContent.removeAllViews();
            if(_ticket.getReplies().size() > 0) {
                ArrayList<TicketReplyItem> items = _ticket.getReplies();
                // The row inflater comes from the activity, so rows are only built while the
                // fragment is attached.
                if(isAdded()) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    for(TicketReplyItem reply : items) {
                        View rowView = inflater.inflate(R.layout.ticket_reply_row, null);



                        TextView lblClient = (TextView)rowView.findViewById(R.id.lblClient);
                        TextView lblDate = (TextView)rowView.findViewById(R.id.lblDate);
                        TextView lblMessage = (TextView)rowView.findViewById(R.id.lblMessage);

                        // A reply with an empty or null name is labelled with its admin value
                        // instead.
                        if(reply.getName() != null && reply.getName().length() > 0) {
                            lblClient.setText(reply.getName());
                        } else {
                            lblClient.setText(reply.getAdmin());
                        }
                        // PrettyTime renders the date relative to now, for example "3 days ago".
                        PrettyTime p = new PrettyTime();
                        lblDate.setText(p.format(reply.getDate()));

                        lblMessage.setText(reply.getDecodedMessage());

                        _replyContent.addView(rowView);
                    }
                }

            }

            if(_ticket.getNotes().size() > 0) {
                ArrayList<TicketNoteItem> items = _ticket.getNotes();
                if(isAdded()) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());

                    // The notes header is added only when at least one note exists, and it always
                    // comes after the replies.
                    View headerView = inflater.inflate(R.layout.ticket_note_header, null);
                    _replyContent.addView(headerView);

                    for(TicketNoteItem note : items) {
                        View rowView = inflater.inflate(R.layout.ticket_note_row, null);



                        TextView lblUser = (TextView)rowView.findViewById(R.id.lblUser);
                        TextView lblDate = (TextView)rowView.findViewById(R.id.lblDate);
                        TextView lblMessage = (TextView)rowView.findViewById(R.id.lblMessage);

                        if(note.getAdmin() != null && note.getAdmin().length() > 0) {
                            lblUser.setText(note.getAdmin());
                        } else {
                            lblUser.setText("");

                        }
                        PrettyTime p = new PrettyTime();
                        lblDate.setText(p.format(note.getDate()));

                        lblMessage.setText(note.getDecodedMessage());
                        // The note is stored as the view's tag so the click handler can retrieve
                        // it from the view and open it.
                        lblMessage.setTag(note);
                        lblMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TicketNoteItem item = (TicketNoteItem)view.getTag();

                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                viewTicketNote(item);
                            }
                        });

                        _replyContent.addView(rowView);
                    }
                }
            }

        }
    }

    /**
     * Opens the note in TicketNoteViewFragment, passed as the "note" parcelable.
     */
    private void viewTicketNote(TicketNoteItem note) {

        Fragment fragment = new TicketNoteViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("note", note);
        fragment.setArguments(bundle);

        if(_listener != null && fragment != null) {

            _listener.pushFragment(fragment, null, false, false);
        }
    }

    /**
     * On "success", it refreshes the ticket fields and its replies, capped at maxReplies. The
     * "replies" object is read first, so a response without it throws before refreshFromJSONObject
     * and leaves _ticket unchanged. Any non-null response, including a failure, still ends in a
     * redraw.
     */
    private Response.Listener<JSONObject> createSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                showLoading(false);

                if(jsonObject == null) {
                    return;
                }

                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {

                            JSONArray replyList = jsonObject.getJSONObject("replies").getJSONArray("reply");

                            _ticket.refreshFromJSONObject(jsonObject);
                            _ticket.setReplies(replyList, maxReplies);

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshContent();
                    }
                });
            }
        };
        return listener;
    }

    /**
     * On "success", it replaces the ticket's notes from notes.note. A missing "notes" key throws
     * and keeps the old notes. Any non-null response still posts a redraw.
     */
    private Response.Listener<JSONObject> createNotesListSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                showLoading(false);

                if(jsonObject == null) {
                    return;
                }

                if(jsonObject == null || jsonObject == null ) {
                    return;
                }

                if(jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            JSONArray noteList = jsonObject.getJSONObject("notes").getJSONArray("note");
                            _ticket.setNotes(noteList);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshContent();
                    }
                });
            }
        };
        return listener;
    }

    /**
     * The department picker and the priority picker both use tag 0, so results are told apart by
     * the value's type: a SupportDepartmentItem is a department and a String is a priority. Any
     * other type is ignored.
     */
    @Override
    public void onItemSelected(int tag, Object value) {

        if(value instanceof SupportDepartmentItem) {
            final SupportDepartmentItem dept = (SupportDepartmentItem)value;
            changeTicketDepartment(dept.getIDValue());
        } else if(value instanceof String) {
            final String priority = (String)value;
            changeTicketPriority(priority);
        }
    }

    @Override
    public void onTextSubmit(String tag, String value) {
        // The tag is not checked, so any submitted text is sent as a new note on this ticket.
        net.addTicketNote(createNotesSuccessListener(), createErrorListener(), _ticket.getIDValue(), value);


    }

    /**
     * Shows "Note Created!" on success. The redraw that follows uses the notes already held in
     * _ticket, while the notes list itself is reloaded by refreshTicketReplies.
     */
    private Response.Listener<JSONObject> createNotesSuccessListener() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                showLoading(false);

                if(jsonObject == null) {
                    return;
                }

                if(jsonObject != null && jsonObject.has("result")) {

                    try {
                        String s = jsonObject.getString("result");
                        if(s.compareTo("success") == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToastMessage("Note Created!");
                                }
                            });
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshContent();
                    }
                });
            }
        };
        return successListener;
    }

    /**
     * When a ticket status changes, phone layouts pop back to the "ticket_view" entry and tablet
     * layouts stay on this screen. The action is checked again even though the filter only admits
     * this action.
     */
    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.compareTo("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED") == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(_listener != null && !model.isTabletLayout()) {
                            _listener.goBack("ticket_view", true);
                        }
                    }
                });
            }
        }
    }
}
