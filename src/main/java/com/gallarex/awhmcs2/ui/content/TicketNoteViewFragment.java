/*
 * Shows one ticket note passed as a parcelable argument and lets the user delete it after a
 * confirmation dialog. The delete request goes through the shared net manager, and on a "success"
 * result the fragment shows a toast and asks the listener to go back.
 */
package com.gallarex.awhmcs2.ui.content;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.models.TicketNoteItem;
import com.gallarex.awhmcs2.ui.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ticket note in full, from the "note" argument, with a menu item to delete it. Going back
 * restarts TicketViewFragment, which refetches its notes.
 */
public class TicketNoteViewFragment extends BaseFragment {

    private TicketNoteItem _note = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "note" argument must be set before the fragment is created, because onCreateView
        // reads _note without a null check.
        _note = getArguments().getParcelable("note");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The cast needs the base view to be a ViewGroup; with attachToRoot true the layout
        // becomes its child, so the lookups below search v.
        inflater.inflate(R.layout.ticket_note_view, (ViewGroup)v, true);

        ((TextView)v.findViewById(R.id.lblUser)).setText(_note.getAdmin());
        ((TextView)v.findViewById(R.id.lblDate)).setText(_note.getDateStr());
        ((TextView)v.findViewById(R.id.lblMessage)).setText(_note.getDecodedMessage());

        // Without this call onCreateOptionsMenu is never invoked and the delete item does not
        // appear.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Ticket Note");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items left by the activity or an earlier fragment do not
        // sit beside the delete item.
        menu.clear();
        inflater.inflate(R.menu.ticket_note, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.mnuDeleteNote) {
            deleteNote();
            return true;
        }
        // Returning false lets the activity or other fragments handle any other item.
        return false;
    }

    private void deleteNote() {
        // This stops a tap that arrives after the fragment has left its activity, where building
        // the dialog would fail on a null context.
        if(getActivity() == null || !isAdded()) {
            return;
        }
        AlertDialog confirm = new AlertDialog.Builder(getActivity(), R.style.GALLAREXDialog).create();
        confirm.setTitle(getActivity().getString(R.string.title_confirmation));
        confirm.setMessage("Are you sure you want to delete this note?");
        confirm.setIcon(android.R.drawable.ic_dialog_alert);
        confirm.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The request is sent only from the positive button, so cancelling or dismissing
                // the dialog deletes nothing.
                net.deleteTicketNote(createDeleteSuccessListener(), createErrorListener(), _note.getIDStr());
            }
        });
        confirm.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), (DialogInterface.OnClickListener)null);
        confirm.show();
    }

    private Response.Listener<JSONObject> createDeleteSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A null body or any result other than "success" is ignored here; transport
                    // failures go to the error listener passed with the request.
                    if(jsonObject != null && jsonObject.has("result") && jsonObject.getString("result").compareTo("success") == 0) {
                        showToastMessage("Note Deleted!");
                        if(_listener != null) {
                            _listener.goBack(null, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
