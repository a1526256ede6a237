/*
 * Exercises the Support screens of MainActivity under Robolectric and checks each one against the
 * rows in api.store(). The ticket list is opened through openTab with a filter Bundle, which keeps
 * the licence dialog out of the way. The activity and pager fields are shared: openList starts
 * MainActivity only when activity is still null and replaces pager on every call, and each
 * top(pager) helper reads the screen on top of that pager, so openList must run before them. A
 * test usually goes openList, openTicket, an editor, picker or dialog, then Back to a list that
 * backToList waits to see reloaded.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallarex.awhmcs2.models.TicketItem;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.CreateTicketFragment;
import com.gallarex.awhmcs2.ui.content.NoteEditFragment;
import com.gallarex.awhmcs2.ui.content.SupportTicketsFragment;
import com.gallarex.awhmcs2.ui.content.TextEditFragment;
import com.gallarex.awhmcs2.ui.content.TicketNoteViewFragment;
import com.gallarex.awhmcs2.ui.content.TicketViewFragment;
import com.gallarex.awhmcs2.ui.content.clients.ClientProfileFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs E1–E16: the Support tab behind the licence gate, against the stand-in server. */
public class SupportJobsTest extends AppTest {

    /**
     * Set by the first openList of a test, or directly by a test before it; every later openList
     * reuses it.
     */
    private MainActivity activity;
    /**
     * The pager from the latest openList; each helper that reads top(pager) depends on it being
     * set.
     */
    private TabPager pager;

    // ------------------------------------------------------------------ what a user does

    /** The Support tab's ticket list with the drawer's filter (null: none), loaded. */
    private ListView openList(String status, String did, String dname) {
        // Reusing the activity means a second openList in the same test reopens Support in the
        // same MainActivity, as e1 does with a new filter.
        if (activity == null) activity = startMain();
        // Only non-null arguments become keys, so openList(null, null, null) sends an empty Bundle
        // and the screen falls back to its default list, which e1 expects to be Awaiting Reply.
        Bundle filter = new Bundle();
        if (status != null) filter.putString("status", status);
        if (did != null) filter.putString("did", did);
        if (dname != null) filter.putString("dname", dname);
        pager = openTab(activity, 1, filter);
        return loadedList();
    }

    private ListView loadedList() {
        // Two waits in order: a SupportTicketsFragment on top with its view made, then an adapter
        // with at least one row and the loading indicator not visible. A filter that matches no
        // tickets keeps the second condition false.
        waitFor(() -> top(pager) instanceof SupportTicketsFragment && top(pager).getView() != null);
        SupportTicketsFragment list = (SupportTicketsFragment) top(pager);
        waitFor(() -> list.getListView().getAdapter() != null && !list.getListView().getAdapter().isEmpty()
                && list.getView().findViewById(R.id.loadingIndicator).getVisibility() != View.VISIBLE);
        return list.getListView();
    }

    /**
     * Linear search through the adapter's TicketItem entries by id; it gives -1 when the ticket is
     * absent, which backToList and the delete check use to confirm a ticket has left the list.
     */
    private static int rowOf(ListView list, String ticketId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TicketItem) list.getAdapter().getItem(i)).getIDValue().equals(ticketId)) return i;
        }
        return -1;
    }

    /** Taps the ticket's row and waits until its view shows it in full. */
    private View openTicket(ListView list, String ticketId) {
        // Fails with the ticket id in the message before any tap if the row is missing, then waits
        // on the subject from the store's row for that ticket.
        int pos = rowOf(list, ticketId);
        assertTrue("ticket " + ticketId + " listed", pos >= 0);
        tapRow(list, pos);
        return ticketShown(api.store().get("tickets", ticketId).get("subject"));
    }

    private View ticketShown(String subject) {
        waitFor(() -> top(pager) instanceof TicketViewFragment && top(pager).getView() != null);
        View v = top(pager).getView();
        // The department label must also be non-empty before the view is returned, not only the
        // subject.
        waitFor(() -> label(v, R.id.lblSubject).equals(subject) && label(v, R.id.lblDepartment).length() > 0);
        return v;
    }

    private static String label(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Waits until the top screen is an instance of the type with its view created, then casts
        // it; used for the editors and detail screens that a menu item or button pushes.
        waitFor(() -> type.isInstance(top(pager)) && top(pager).getView() != null);
        return type.cast(top(pager));
    }

    private void menu(int id) {
        // Clicks the item on the activity's options menu, then idles so a screen it pushes is in
        // place for the next step.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The Back key on the screen on top. */
    private void back() {
        // Needs pager set and a top screen with a view.
        back(top(pager).getView());
    }

    /** The Back key on a view: a screen, or a dialog's window. */
    private void back(View v) {
        // A down and an up event make one full key press; the idle afterwards lets the pop run
        // before the caller checks the next screen.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void waitForToast(String text) {
        // Compares the latest toast only, so an earlier toast with the same text does not satisfy
        // it once a newer one has appeared.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The list of a picker dialog shown by a screen, once it has rows. */
    private ListView picker(Fragment screen, String tag) {
        // Three waits in order: the dialog fragment under the tag in the screen's child fragment
        // manager, its Dialog created, then its listView holding rows. The tag is the one the
        // screen registers, so e9 finds the priority list under department_picker.
        waitFor(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag);
        waitFor(() -> dialog.getDialog() != null);
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private AlertDialog latestAlert() {
        // Checks the latest dialog of any kind, so it only succeeds when the newest dialog is a
        // showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The predefined replies dialog opened from the reply editor of a ticket, its categories shown. */
    private ListView predefinedReplies(String ticketId) {
        // Opens the default list, ticket, reply editor and the predefined replies menu in turn;
        // the picker is found in the editor's child fragments, since the editor is on top by then.
        replyEditor(openTicket(openList(null, null, null), ticketId));
        menu(R.id.mnuPredefinedReplies);
        return picker(top(pager), "predef_reply");
    }

    private Dialog predefDialog() {
        // Looked up on each call instead of held, so callers get whichever dialog the fragment has
        // at that moment.
        return ((DialogFragment) top(pager).getChildFragmentManager().findFragmentByTag("predef_reply")).getDialog();
    }

    /** Opens the reply editor from the ticket, checks the signature it starts with, and returns the box. */
    private EditText replyEditor(View ticket) {
        // The editor must open prefilled with model.getSignature(); tests put their own text
        // before it, so the posted message ends with the signature.
        ticket.findViewById(R.id.btnReply).performClick();
        TextEditFragment editor = shown(TextEditFragment.class);
        EditText box = (EditText) editor.getView().findViewById(R.id.editBox);
        assertEquals(model.getSignature(), box.getText().toString());
        return box;
    }

    /** After a change: the list the user returns to, reloaded. */
    private ListView backToList(String goneTicketId) {
        // Pops one screen; given an id, it waits until that ticket's row is gone before handing
        // over to loadedList, and given null it only waits for a loaded list.
        back();
        waitFor(() -> top(pager) instanceof SupportTicketsFragment && top(pager).getView() != null);
        ListView list = ((SupportTicketsFragment) top(pager)).getListView();
        if (goneTicketId != null) waitFor(() -> list.getAdapter() != null && rowOf(list, goneTicketId) < 0);
        return loadedList();
    }

    // ------------------------------------------------------------------ E1–E2 the list

    @Test
    public void e1_ticketListDefaultAndFilteredPaged() {
        // With no filter the title must be Awaiting Reply and every row Open or Customer-Reply.
        ListView list = openList(null, null, null);
        assertEquals("Awaiting Reply", activity.getTitle().toString());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String st = ((TicketItem) list.getAdapter().getItem(i)).getStatus();
            assertTrue(st, st.equals("Open") || st.equals("Customer-Reply"));
        }
        // The total is the count of tickets not Closed, and the asserts need more than 25: with 31
        // active, the first page shows 1 to 25 with 25 rows, and the next shows 26 to 31 with 6
        // rows.
        long active = api.store().rows("tickets").stream().filter(t -> !t.get("status").equals("Closed")).count();
        list = openList("All Active Tickets", null, null);
        assertEquals(25, list.getAdapter().getCount());
        View screen = top(pager).getView();
        waitForText(screen, "1 to 25 (Total " + active + ")");
        ((ViewGroup) screen.findViewById(R.id.toolbar)).getChildAt(2).performClick(); // the next-page arrow
        waitForText(screen, "26 to " + active + " (Total " + active + ")");
        assertEquals(active - 25, list.getAdapter().getCount());
    }

    @Test
    public void e2_searchBySubject() {
        // The search runs through the editor's search action, not a button.
        ListView list = openList("All Active Tickets", null, null);
        EditText search = (EditText) top(pager).getView().findViewById(R.id.searchBox);
        search.setText("website");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Expected hits are tickets not Closed whose subject contains website in any case.
        long matching = api.store().rows("tickets").stream()
                .filter(t -> !t.get("status").equals("Closed") && t.get("subject").toLowerCase().contains("website")).count();
        waitFor(() -> list.getAdapter().getCount() == matching);
        for (int i = 0; i < matching; i++) {
            // Each listed row's text must show the match; getView with a null convertView builds a
            // fresh row for that index.
            assertTrue(texts(list.getAdapter().getView(i, null, list)).toLowerCase().contains("website"));
        }
    }

    // ------------------------------------------------------------------ E3 a ticket

    @Test
    public void e3_openTicketRepliesFollowSettings() {
        // Started before openList, which then reuses it.
        activity = startMain();
        // Ticket 20 gets 10 staff replies (11 with the opening message) and a note; Settings: 10 replies, newest first.
        int[] done = {0};
        // done counts the callbacks; ten replies and one note must all answer, eleven in all,
        // before the ticket is opened.
        for (int i = 1; i <= 10; i++) NetManager.getInstance().addTicketReply(r -> done[0]++, "20", "Reply " + i);
        NetManager.getInstance().addTicketNote(r -> done[0]++, null, "20", "Checked the invoice.");
        waitFor(() -> done[0] == 11);
        model.setTicketReplies(0);
        model.setSortReplies(1);

        View v = openTicket(openList("Answered", null, null), "20");
        Map<String, String> t = api.store().get("tickets", "20");
        assertEquals(t.get("name"), label(v, R.id.lblClient));
        assertEquals("Answered", label(v, R.id.lblStatus));
        assertEquals(t.get("priority"), label(v, R.id.lblPriority));
        assertEquals("Technical Support", label(v, R.id.lblDepartment));

        // Expected order: the opening message, then every stored reply to ticket 20, reversed to
        // newest first and cut to ten. With at least eleven entries the oldest ones fall off.
        List<String> expected = new ArrayList<>();
        expected.add(t.get("message"));
        for (Map<String, String> r : api.store().rows("replies")) if (r.get("ticketid").equals("20")) expected.add(r.get("message"));
        java.util.Collections.reverse(expected);
        expected = expected.subList(0, 10);
        ViewGroup rows = (ViewGroup) v.findViewById(R.id.replyContent);
        waitForText(rows, "Checked the invoice.");
        List<String> shown = new ArrayList<>();
        // Only children with a lblMessage count, so other views in replyContent stay out of the
        // compared list.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView msg = (TextView) rows.getChildAt(i).findViewById(R.id.lblMessage);
            if (msg != null) shown.add(msg.getText().toString());
        }
        // The note is expected after the ten replies.
        expected.add("Checked the invoice.");
        assertEquals(expected, shown);
    }

    /** A ticket left with Back stops listening for status changes. */
    @Test
    public void e3_leftTicketNoLongerListens() {
        openTicket(openList(null, null, null), "7");
        backToList(null);
        // The class-name prefix also matches classes nested in TicketViewFragment; none of them
        // may still be registered with the application after Back.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver().getClass().getName().startsWith(TicketViewFragment.class.getName())));
    }

    // ------------------------------------------------------------------ E4–E6 replies

    @Test
    public void e4_replyWithSignaturePostedAndAnswered() {
        // Ticket 7 must turn Answered once the reply is posted, and the stored reply must equal
        // the whole text, signature included.
        View v = openTicket(openList(null, null, null), "7");
        EditText box = replyEditor(v);
        String text = "We are looking at the mail server now.\n" + box.getText();
        box.setText(text);
        menu(R.id.mnuSubmit);
        // After submit the ticket view shows again, and the toast, the status and the new text are
        // awaited in turn.
        View again = ticketShown("Email not working");
        waitForToast("Reply Successfully Posted");
        waitFor(() -> label(again, R.id.lblStatus).equals("Answered"));
        waitForText(again, "We are looking at the mail server now.");
        Map<String, String> reply = api.store().last("replies");
        assertEquals("7", reply.get("ticketid"));
        assertEquals(text, reply.get("message"));
        assertTrue(text.endsWith("Support & Billing Team"));
    }

    @Test
    public void e5_previewThenPost() {
        // Preview shows the text read-only in txtBox with editBox gone, and Done from the preview
        // posts the reply without returning to the editor.
        View v = openTicket(openList(null, null, null), "2");
        EditText box = replyEditor(v);
        String text = "You were charged once for hosting and once for the domain.\n" + box.getText();
        box.setText(text);
        menu(R.id.mnuPreview);
        TextEditFragment preview = shown(TextEditFragment.class);
        assertEquals(text, label(preview.getView(), R.id.txtBox));
        assertEquals(View.GONE, preview.getView().findViewById(R.id.editBox).getVisibility());
        menu(R.id.mnuDone);
        ticketShown("Question about my invoice");
        waitForToast("Reply Successfully Posted");
        Map<String, String> reply = api.store().last("replies");
        assertEquals("2", reply.get("ticketid"));
        assertEquals(text, reply.get("message"));
    }

    @Test
    public void e6_insertPredefinedReply() {
        View v = openTicket(openList(null, null, null), "10");
        EditText box = replyEditor(v);
        // Held before the picker opens, because picker looks up the dialog in this screen's child
        // fragments.
        TextEditFragment editor = (TextEditFragment) top(pager);
        menu(R.id.mnuPredefinedReplies);
        ListView list = picker(editor, "predef_reply");
        String root = rows(list);
        // The root shows categories only; Greetings appears after General is entered, as one of
        // its subcategories.
        assertTrue(root, root.contains("General") && root.contains("Billing") && !root.contains("Greetings"));
        tapRow(list, "General");
        waitFor(() -> rows(list).contains("Thanks for contacting us"));
        assertTrue(rows(list).contains("Greetings"));
        tapRow(list, "Greetings");
        waitFor(() -> rows(list).contains("Goodbye"));
        tapRow(list, "Goodbye");
        // Choosing Goodbye leaves the box holding exactly its text, with the signature gone.
        waitFor(() -> box.getText().toString().equals("Have a nice day!"));
        menu(R.id.mnuSubmit);
        waitForToast("Reply Successfully Posted");
        Map<String, String> reply = api.store().last("replies");
        assertEquals("10", reply.get("ticketid"));
        assertEquals("Have a nice day!", reply.get("message"));
    }

    /** Back in the predefined replies goes up one level and shows it as it was on the way down. */
    @Test
    public void e6_backInPredefinedRepliesGoesUpOneLevel() {
        // Back goes to the dialog's window, not the screen.
        ListView list = predefinedReplies("13");
        String root = rows(list);
        tapRow(list, "Billing");
        waitFor(() -> rows(list).contains("Invoice explained"));
        String billing = rows(list);
        tapRow(list, "Payments");
        waitFor(() -> rows(list).contains("Payment received"));
        back(predefDialog().getWindow().getDecorView());
        // The first Back returns from Payments to the Billing rows exactly as captured, the second
        // to the root, which is compared once the loading view has hidden.
        waitFor(() -> rows(list).equals(billing));
        back(predefDialog().getWindow().getDecorView());
        View loading = predefDialog().findViewById(R.id.loadingView);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
        assertEquals(root, rows(list));
    }

    /** Shown again after the user left the app, the dialog gets a refusal: its old rows go with it. */
    @Test
    public void e6_predefinedRepliesRefusedWhenShownAgainLeaveNoStaleRows() throws Exception {
        predefinedReplies("13");
        // Pointing the profile at a server that refuses with Authentication Failed makes the
        // dialog's reload after leaveAndReturn fail; it must then show the empty text instead of
        // the earlier categories.
        HttpServer refusing = refusing("Authentication Failed");
        try {
            model.getCurrentProfile().setURL("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            leaveAndReturn(activity);
            waitForText(predefDialog().getWindow().getDecorView(), "No items to show");
        } finally {
            // Stops the server with no delay even when the wait above fails.
            refusing.stop(0);
        }
    }

    // ------------------------------------------------------------------ E7–E11 changes

    @Test
    public void e7_closeTicket() {
        // Closing updates the open view in place; backToList then waits for ticket 9 to leave the
        // default list, and the store must read Closed.
        View v = openTicket(openList(null, null, null), "9");
        v.findViewById(R.id.btnClose).performClick();
        waitForToast("Updated");
        waitFor(() -> label(v, R.id.lblStatus).equals("Closed"));
        backToList("9");
        assertEquals("Closed", api.store().get("tickets", "9").get("status"));
    }

    @Test
    public void e8_changeStatus() {
        View v = openTicket(openList(null, null, null), "11");
        // A one-element array lets the lambda replace the dialog between attempts.
        AlertDialog[] dialog = {null};
        waitFor(() -> { // the statuses load with the ticket; an empty dialog is closed and asked again
            if (dialog[0] != null) dialog[0].dismiss();
            menu(R.id.mnuChangeStatus);
            dialog[0] = latestAlert();
            return dialog[0].getListView().getAdapter().getCount() > 0;
        });
        tapRow(dialog[0].getListView(), "On Hold");
        waitForToast("Updated");
        waitFor(() -> label(v, R.id.lblStatus).equals("On Hold"));
        backToList("11");
        assertEquals("On Hold", api.store().get("tickets", "11").get("status"));
    }

    @Test
    public void e9_changePriority() {
        // Priority is chosen from the picker tagged department_picker. Afterwards the list row's
        // flag must be built from flag_high, which is checked through the resource the drawable
        // was created from.
        ListView list = openList(null, null, null);
        View v = openTicket(list, "16");
        assertEquals("Low", label(v, R.id.lblPriority));
        v.findViewById(R.id.btnPriority).performClick();
        tapRow(picker(top(pager), "department_picker"), "High");
        waitForToast("Updated");
        waitFor(() -> label(v, R.id.lblPriority).equals("High"));
        // Null here, since a change of priority leaves the ticket in the default list.
        list = backToList(null);
        View row = list.getAdapter().getView(rowOf(list, "16"), null, list);
        ImageView flag = (ImageView) row.findViewById(R.id.imgPriority);
        assertEquals(R.drawable.flag_high, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("High", api.store().get("tickets", "16").get("priority"));
    }

    @Test
    public void e10_changeDepartment() {
        // The title joins the department name and the status with a dash.
        ListView list = openList("Customer-Reply", "3", "Billing");
        assertEquals("Billing - Customer-Reply", activity.getTitle().toString());
        View v = openTicket(list, "18");
        assertEquals("Billing", label(v, R.id.lblDepartment));
        v.findViewById(R.id.btnDepartment).performClick();
        tapRow(picker(top(pager), "department_picker"), "General Enquiries");
        waitForToast("Updated");
        waitFor(() -> label(v, R.id.lblDepartment).equals("General Enquiries"));
        // Moving ticket 18 to General Enquiries takes it out of the Billing filter, so backToList
        // waits for its row to go; the store must then hold deptid 1.
        backToList("18");
        assertEquals("1", api.store().get("tickets", "18").get("deptid"));
    }

    @Test
    public void e11_deleteAfterConfirmation() {
        // Deleting needs the confirmation's positive button, and afterwards the app returns to the
        // list without a Back from the test.
        View v = openTicket(openList(null, null, null), "24");
        menu(R.id.mnuDeleteTicket);
        AlertDialog confirm = latestAlert();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Are you sure you want to delete this ticket?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Ticket Deleted!");
        backToListAfterDelete();
        assertNull(api.store().get("tickets", "24"));
    }

    private void backToListAfterDelete() {
        // Waits for the list screen, a loaded list, and then for ticket 24's row to be gone.
        waitFor(() -> top(pager) instanceof SupportTicketsFragment && top(pager).getView() != null);
        ListView list = loadedList();
        waitFor(() -> rowOf(list, "24") < 0);
    }

    // ------------------------------------------------------------------ E12–E13 notes

    @Test
    public void e12_addNote() {
        openTicket(openList("Answered", null, null), "3");
        menu(R.id.mnuAddNote);
        NoteEditFragment editor = shown(NoteEditFragment.class);
        ((EditText) editor.getView().findViewById(R.id.editBox)).setText("Sent the backup policy by email.");
        menu(R.id.mnuSubmit);
        waitForToast("Note Created!");
        // The ticket refetches its notes when it shows again; it may show before the note is stored, so open it anew.
        waitForText(openTicket(backToList(null), "3"), "Sent the backup policy by email.");
        // The stored note must belong to ticket 3 and carry the expected admin name.
        Map<String, String> note = api.store().last("notes");
        assertEquals("3", note.get("ticketid"));
        assertEquals("Alex Morgan", note.get("admin"));
    }

    @Test
    public void e13_openNoteInFullAndDelete() {
        View v = openTicket(openList("In Progress", null, null), "4");
        waitForText(v, "Waiting for the certificate to be issued.");
        ViewGroup rows = (ViewGroup) v.findViewById(R.id.replyContent);
        // Taps the message whose text starts with Waiting, opening the note in full; the title
        // must then be Ticket Note.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View msg = rows.getChildAt(i).findViewById(R.id.lblMessage);
            if (msg != null && ((TextView) msg).getText().toString().startsWith("Waiting")) msg.performClick();
        }
        TicketNoteViewFragment note = shown(TicketNoteViewFragment.class);
        String screen = texts(note.getView());
        assertTrue(screen, screen.contains("Sam Taylor") && screen.contains("Waiting for the certificate to be issued."));
        assertEquals("Ticket Note", activity.getTitle().toString());
        // Deleting from the note screen returns to the ticket, which must no longer show the note,
        // and ticket 4 must have no notes left in the store.
        menu(R.id.mnuDeleteNote);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Note Deleted!");
        View again = ticketShown("SSL certificate installation");
        waitFor(() -> !texts(again).contains("Waiting for the certificate"));
        assertTrue(api.store().rows("notes").stream().noneMatch(n -> n.get("ticketid").equals("4")));
    }

    // ------------------------------------------------------------------ E14–E16 client and new tickets

    @Test
    public void e14_openTicketsClientProfile() {
        View v = openTicket(openList(null, null, null), "1");
        // Tapping the client label opens that client's profile, checked by its email address.
        v.findViewById(R.id.lblClient).performClick();
        ClientProfileFragment profile = shown(ClientProfileFragment.class);
        waitForText(profile.getView(), "john.smith@example.com");
        assertTrue(texts(profile.getView()).contains("John"));
    }

    @Test
    public void e15_newTicketForThatClient() {
        // Creating from an open ticket fills in name and email from its client, with the name
        // locked, and the new ticket keeps userid 1.
        openTicket(openList("On Hold", null, null), "6");
        menu(R.id.mnuCreateTicket);
        CreateTicketFragment form = shown(CreateTicketFragment.class);
        View f = form.getView();
        EditText name = (EditText) f.findViewById(R.id.txtName);
        assertEquals("John Smith", name.getText().toString());
        assertFalse(name.isEnabled());
        assertEquals("john.smith@example.com", label(f, R.id.txtEmail));
        String tid = submitTicket(form, "Second VPS refund");
        Map<String, String> t = api.store().last("tickets");
        assertEquals(tid, t.get("tid"));
        assertEquals("1", t.get("userid"));
    }

    @Test
    public void e16_createTicketForNewClientOpensIt() {
        openList(null, null, null);
        menu(R.id.mnuCreateTicket);
        // The positive button leads to a client picker and a prefilled form; Back and loadedList
        // return to the list before the second try.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "For existing client"
        tapRow(picker(top(pager), "client_picker"), "Mary Smith");
        assertEquals("Mary Smith", label(shown(CreateTicketFragment.class).getView(), R.id.txtName));
        back();
        loadedList();
        menu(R.id.mnuCreateTicket);
        latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "For new client"
        CreateTicketFragment form = shown(CreateTicketFragment.class);
        View f = form.getView();
        // The neutral button gives an empty name and a message that starts as the signature.
        assertEquals("", label(f, R.id.txtName));
        assertEquals(model.getSignature(), label(f, R.id.txtMessage));
        ((EditText) f.findViewById(R.id.txtName)).setText("Nora Quinn");
        ((EditText) f.findViewById(R.id.txtEmail)).setText("nora@example.org");
        f.findViewById(R.id.btnAdd).performClick();
        // Without a department and subject the form shows this warning; the dialog is dismissed,
        // and idling past the 2 s guard lets the next tap through.
        assertTrue(dialogText().contains("Please enter all the information to continue!"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the form ignores a second tap within 2 s
        int before = api.store().rows("tickets").size();
        String tid = submitTicket(form, "Do you offer email-only plans?");
        Map<String, String> t = api.store().last("tickets");
        assertEquals(before + 1, api.store().rows("tickets").size());
        assertEquals(tid, t.get("tid"));
        // A new client's ticket gets userid 0, and the store gains exactly one ticket.
        assertEquals("0", t.get("userid"));
        assertEquals("Nora Quinn", t.get("name"));
    }

    /** Picks a department, types the subject, submits; returns the TID of the ticket that opens. */
    private String submitTicket(CreateTicketFragment form, String subject) {
        View f = form.getView();
        // Focusing the department field opens its picker in the form's child fragments.
        f.findViewById(R.id.txtDepartment).requestFocus();
        tapRow(picker(form, "department_picker"), "General Enquiries");
        waitFor(() -> label(f, R.id.txtDepartment).equals("General Enquiries"));
        ((EditText) f.findViewById(R.id.txtSubject)).setText(subject);
        f.findViewById(R.id.btnAdd).performClick();
        View v = ticketShown(subject);
        // The new ticket opens titled Ticket followed by its TID; substring(7) drops the seven
        // characters of "Ticket ", and what is left must end the toast.
        String title = activity.getTitle().toString();
        assertTrue(title, title.startsWith("Ticket "));
        assertTrue(ShadowToast.getTextOfLatestToast().equals("Ticket created " + title.substring(7)));
        assertEquals("General Enquiries", label(v, R.id.lblDepartment));
        return title.substring(7);
    }
}
