/*
 * Checks the ticket rules the support screens rest on. Model tests build TicketItem, reply and
 * note objects from hand-made JSON and assert colours, flag drawables, entity decoding and reply
 * truncation. Screen tests start MainActivity against the API server and compare what the lists
 * show with that server's own store. Each screen test opens the Support tab through openTab with a
 * filter bundle and waits for the SupportTicketsFragment list. Expected counts come from filtering
 * api.store() rows by the same conditions the filter should apply.
 */
package com.gallarex.awhmcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.gallarex.awhmcs2.models.TicketItem;
import com.gallarex.awhmcs2.models.TicketNoteItem;
import com.gallarex.awhmcs2.models.TicketReplyItem;
import com.gallarex.awhmcs2.network.NetManager;
import com.gallarex.awhmcs2.ui.MainActivity;
import com.gallarex.awhmcs2.ui.TabPager;
import com.gallarex.awhmcs2.ui.content.SupportDepartmentsFragment;
import com.gallarex.awhmcs2.ui.content.SupportTicketsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules jobs E1–E16 rest on: ticket colours and flags, decoding, reply count, the drawer's filters, search, errors. */
public class SupportRulesTest extends AppTest {

    /**
     * Every other field gets "1", so tickets built here differ only in status, priority and
     * subject.
     */
    private static JSONObject ticketJson(String status, String priority, String subject) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "tid", "deptid", "userid", "name", "email", "cc", "c", "admin", "attachment", "flag", "service"}) {
            o.put(k, "1");
        }
        return o.put("date", "2024-05-01 10:00:00").put("lastreply", "2024-05-01 10:00:00")
                .put("subject", subject).put("status", status).put("priority", priority);
    }

    /**
     * A null message makes JSONObject.put remove the key, so replyJson(null) yields a reply with
     * no message field at all.
     */
    private static JSONObject replyJson(String message) throws Exception {
        return new JSONObject().put("id", "1").put("userid", "0").put("name", "").put("email", "")
                .put("date", "2024-05-01 10:00:00").put("message", message).put("admin", "Alex Morgan").put("attachment", "");
    }

    @Test
    public void statusColoursAndPriorityFlags() throws Exception {
        // Status matching is case-sensitive: lowercase "open" is expected to get the same colour
        // as "Closed", not the colour of "Open".
        Object[][] colours = {{"Open", 0xff779500}, {"Answered", 0xff000000}, {"In Progress", 0xffff0000},
                {"On Hold", 0xff224488}, {"Customer-Reply", 0xffff6600}, {"Closed", 0xffaaaaaa}, {"open", 0xffaaaaaa}};
        for (Object[] c : colours) {
            assertEquals((String) c[0], (int) c[1], new TicketItem(ticketJson((String) c[0], "Low", "s")).getStatusColor());
        }
        // Only three priorities have their own flag; "Urgent" is expected to fall back to
        // flag_low.
        Object[][] flags = {{"Low", R.drawable.flag_low}, {"Medium", R.drawable.flag_medium}, {"High", R.drawable.flag_high},
                {"Urgent", R.drawable.flag_low}};
        for (Object[] f : flags) {
            assertEquals((String) f[0], (int) f[1], new TicketItem(ticketJson("Open", (String) f[0], "s")).getPriorityResource());
        }
    }

    @Test
    public void ticketTextsAreDecodedForDisplay() throws Exception {
        // Entities are decoded when read: "&amp;" becomes "&" and "&lt;b&gt;" becomes "<b>", while
        // newlines pass through unchanged.
        assertEquals("Domain transfer & DNS question", new TicketItem(ticketJson("Open", "Low", "Domain transfer &amp; DNS question")).getSubject());
        assertEquals("Hi <b>\nline two", new TicketReplyItem(replyJson("Hi &lt;b&gt;\nline two")).getDecodedMessage());
        assertEquals("Tom & Jerry\nok", new TicketNoteItem(replyJson("Tom &amp; Jerry\nok")).getDecodedMessage());
        // getSignature is expected to return the decoded form of what setSignature was given.
        model.setSignature("Kind regards,\nSupport &amp; Billing Team");
        assertEquals("Kind regards,\nSupport & Billing Team", model.getSignature());
    }

    @Test
    public void replyAndNoteWithoutAMessageShowBlank() throws Exception {
        TicketItem ticket = new TicketItem("1", "410017");
        // A reply or note with no message key must decode to an empty string, not null; the limit
        // of 10 has no effect on a single reply.
        ticket.setReplies(new JSONArray().put(replyJson(null)), 10);
        ticket.setNotes(new JSONArray().put(replyJson(null)));
        assertEquals("", ticket.getReplies().get(0).getDecodedMessage());
        assertEquals("", ticket.getNotes().get(0).getDecodedMessage());
    }

    @Test
    public void replyTruncationFollowsTheSettingsCount() throws Exception {
        JSONArray replies = new JSONArray();
        // 120 replies exceed the largest limit of 100, so every setting truncates.
        for (int i = 0; i < 120; i++) replies.put(replyJson("m" + i));
        int[] counts = {10, 25, 50, 100};
        TicketItem ticket = new TicketItem("1", "410017");
        // Settings 0 to 3 map to 10, 25, 50 and 100 replies. With setting 1 the ticket keeps m0
        // through m24, so truncation keeps the first n replies in order.
        for (int setting = 0; setting < counts.length; setting++) {
            model.setTicketReplies(setting);
            int n = model.getTicketReplyCount(RuntimeEnvironment.getApplication());
            assertEquals(counts[setting], n);
            ticket.setReplies(replies, n);
            assertEquals(n, ticket.getReplies().size());
            assertEquals("m0", ticket.getReplies().get(0).getMessage());
            assertEquals("m" + (n - 1), ticket.getReplies().get(n - 1).getMessage());
        }
        // With fewer replies than the limit, all of them are kept: one reply under a limit of 10
        // gives a list of one.
        ticket.setReplies(new JSONArray().put(replyJson("only")), 10);
        assertEquals(1, ticket.getReplies().size());
    }

    @Test
    public void drawerDepartmentAndStatusFilterTheTicketList() {
        MainActivity activity = startMain();
        SupportDepartmentsFragment drawer = (SupportDepartmentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_content);
        ListView rows = drawer.getListView();
        waitFor(() -> rows(rows).contains("All Active Tickets") && rows(rows).contains("Technical Support"));
        // Picking a department swaps the drawer's rows for that department's statuses, drops "All
        // Active Tickets" and sets the title.
        tapRow(rows, "Technical Support");
        waitFor(() -> !rows(rows).contains("All Active Tickets") && rows(rows).contains("Customer-Reply"));
        assertEquals("Technical Support", activity.getTitle().toString());
        tapRow(rows, "Open");
        // The choice goes out to MainActivity, which turns to the Support tab with it: behind the gate,
        // its pager is built with the filter as onTabReselect does.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Keeps only the status-change broadcasts; the last of them is the one sent by the tap on
        // "Open".
        sent.removeIf(i -> !i.getAction().equals("com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED"));
        Intent chosen = sent.get(sent.size() - 1);
        assertEquals("Technical Support", chosen.getStringExtra("dname"));
        idle();
        TabPager pager = openTab(activity, 1, chosen.getExtras());
        waitFor(() -> top(pager) instanceof SupportTicketsFragment && top(pager).getView() != null);
        ListView list = ((SupportTicketsFragment) top(pager)).getListView();
        // The expected count comes from the server's store, counting tickets of department 2 with
        // status Open, so the list must match both fields.
        long expected = api.store().rows("tickets").stream()
                .filter(t -> t.get("deptid").equals("2") && t.get("status").equals("Open")).count();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
        // The title joins department and status with " - ".
        assertEquals("Technical Support - Open", activity.getTitle().toString());
        for (int i = 0; i < expected; i++) {
            TicketItem t = (TicketItem) list.getAdapter().getItem(i);
            assertEquals("2", t.getDeptid());
            assertEquals("Open", t.getStatus());
        }
    }

    @Test
    public void searchAsYouTypeAndNoMatch() {
        model.setSearchAutoComplete(true);
        MainActivity activity = startMain();
        Bundle filter = new Bundle();
        filter.putString("status", "All Active Tickets");
        TabPager pager = openTab(activity, 1, filter);
        waitFor(() -> top(pager) instanceof SupportTicketsFragment && top(pager).getView() != null);
        ListView list = ((SupportTicketsFragment) top(pager)).getListView();
        // Waits for the first load to fill 25 rows before typing, so the count checked later comes
        // from the search and not from the initial list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
        EditText search = (EditText) top(pager).getView().findViewById(R.id.searchBox);
        search.setText("backup"); // no search key: the search runs a second after typing stops
        // The search is expected to match subjects case-insensitively among all tickets that are
        // not closed.
        long matching = api.store().rows("tickets").stream()
                .filter(t -> !t.get("status").equals("Closed") && t.get("subject").toLowerCase().contains("backup")).count();
        waitFor(() -> list.getAdapter().getCount() == matching);
        for (int i = 0; i < matching; i++) {
            assertTrue(((TicketItem) list.getAdapter().getItem(i)).getSubject().toLowerCase().contains("backup"));
        }
        search.setText("no such subject");
        waitFor(() -> list.getAdapter().isEmpty() && texts(top(pager).getView()).contains("No Tickets Found!"));
    }

    @Test
    public void ticketDeletedMeanwhileShowsTheServersMessage() {
        MainActivity activity = startMain();
        // A one-element array serves as a counter the request lambdas can increment; each wait
        // checks that it has reached the next value.
        int[] done = {0};
        NetManager.getInstance().sendOpenTicket(r -> done[0]++, null, "0", "Guest", "guest@example.org", "1", "Low", "Stale ticket", "Hello");
        waitFor(() -> done[0] == 1);
        // The created ticket's id is read back as the last row of the store's tickets table.
        String id = api.store().last("tickets").get("id");
        TabPager pager = openTab(activity, 1, null);
        waitFor(() -> top(pager) instanceof SupportTicketsFragment && top(pager).getView() != null);
        ListView list = ((SupportTicketsFragment) top(pager)).getListView();
        waitFor(() -> rows(list).contains("Stale ticket"));
        // Deleted after the list shows it, so the row still on screen points at a ticket the
        // server no longer has.
        NetManager.getInstance().deleteTicket(r -> done[0]++, null, id); // another admin deletes it
        waitFor(() -> done[0] == 2);
        tapRow(list, "Stale ticket");
        // The tap loads the ticket, and the dialog shows the server's not-found message.
        assertTrue(dialogText().contains("Ticket ID Not Found"));
    }
}
