/*
 * Models a support ticket with its header fields, replies and notes. A ticket is made in full from
 * a JSON row, or as a placeholder holding only its id and ticket number with _incomplete set.
 * refreshFromJSONObject later fills in the other fields from a detail response and clears that
 * flag. Replies and notes are loaded separately through setReplies and setNotes, which replace the
 * stored lists. Dates stay as server strings and are parsed on demand through DateUtils, while
 * getStatusColor and getPriorityResource map the status and priority text to display values.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.gallarex.awhmcs2.R;
import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the 18 string fields and _incomplete are parceled. A ticket restored from a Parcel has
 * empty replies and notes, and a null department name.
 */
public class TicketItem implements Parcelable {

    /**
     * These list objects are created once and reused. setReplies and setNotes clear and refill
     * them, and the getters return the same objects, so a caller holding a list sees later
     * reloads.
     */
    private ArrayList<TicketReplyItem>  _ticketReplies = new ArrayList<>();
    private ArrayList<TicketNoteItem>  _ticketNotes = new ArrayList<>();

    private String                      _idValue;
    private String                      _tidValue;
    private String                      _deptid;
    private String                      _deptname;
    private String                      _userid;
    private String                      _name;
    private String                      _email;
    private String                      _cc;
    private String                      _c;
    private String                      _dateStr;
    private String                      _subject;
    private String                      _message;
    private String                      _status;
    private String                      _priority;
    private String                      _admin;
    private String                      _attachment;
    private String                      _lastreply;
    private String                      _flag;
    private String                      _service;

    /**
     * True only for tickets made by the id and ticket-number constructor, until a refresh
     * completes. It is carried through a Parcel.
     */
    private boolean                     _incomplete;

    public TicketItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: 18 strings, then an int for _incomplete.
     */
    public TicketItem(Parcel in) {
        _idValue = in.readString();
        _tidValue = in.readString();
        _deptid = in.readString();
        _userid = in.readString();
        _name = in.readString();
        _email = in.readString();
        _cc = in.readString();
        _c = in.readString();
        _dateStr = in.readString();
        _subject = in.readString();
        _message = in.readString();
        _status = in.readString();
        _priority = in.readString();
        _admin = in.readString();
        _attachment = in.readString();
        _lastreply = in.readString();
        _flag = in.readString();
        _service = in.readString();
        _incomplete = in.readInt() == 1;
    }

    public static final Creator<TicketItem> CREATOR = new Creator<TicketItem>() {
        @Override
        public TicketItem createFromParcel(Parcel in) {
            return new TicketItem(in);
        }

        @Override
        public TicketItem[] newArray(int size) {
            return new TicketItem[size];
        }
    };

    /**
     * Placeholder for a ticket known only by its id and ticket number. Every other field stays
     * null until refreshFromJSONObject succeeds.
     */
    public TicketItem(String ticketId, String ticketStr) {
        _idValue = ticketId;
        _tidValue = ticketStr;
        _incomplete = true;
    }

    public TicketItem(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    /**
     * Fills every field except the id and ticket number, which keep their values. deptname,
     * message and attachment are optional, and when one is absent its previous value stays.
     * Subject and message are converted from HTML to plain text. Any other missing key throws and
     * stops the copy at that point, and _incomplete keeps its earlier value because it is cleared
     * only in the last step.
     */
    public void refreshFromJSONObject(JSONObject jsonObject) {
        try {
            _deptid = jsonObject.getString("deptid");
            if (jsonObject.has("deptname")) {
                _deptname = jsonObject.getString("deptname");
            }
            _userid = jsonObject.getString("userid");
            _name = jsonObject.getString("name");
            _email = jsonObject.getString("email");
            _cc = jsonObject.getString("cc");
            _c = jsonObject.getString("c");
            _dateStr = jsonObject.getString("date");
            _subject = jsonObject.getString("subject");
            if (_subject != null)
                _subject = Html.fromHtml(_subject).toString();
            if (jsonObject.has("message")) {
                _message = jsonObject.getString("message");
            }
            if (_message != null)
                _message = Html.fromHtml(_message).toString();
            _status = jsonObject.getString("status");
            _priority = jsonObject.getString("priority");
            _admin = jsonObject.getString("admin");
            if (jsonObject.has("attachment")) {
                _attachment = jsonObject.getString("attachment");
            }
            _lastreply = jsonObject.getString("lastreply");
            _flag = jsonObject.getString("flag");
            _service = jsonObject.getString("service");

            _incomplete = false;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike refreshFromJSONObject, this reads the id and tid, treats attachment as required, and
     * stores the message without HTML conversion; only the subject is converted.
     */
    private void initFromJSONObject(JSONObject jsonObject) {
        try {
            _idValue = jsonObject.getString("id");
            _tidValue = jsonObject.getString("tid");
            _deptid = jsonObject.getString("deptid");
            if (jsonObject.has("deptname")) {
                _deptname = jsonObject.getString("deptname");
            }
            _userid = jsonObject.getString("userid");
            _name = jsonObject.getString("name");
            _email = jsonObject.getString("email");
            _cc = jsonObject.getString("cc");
            _c = jsonObject.getString("c");
            _dateStr = jsonObject.getString("date");
            _subject = jsonObject.getString("subject");
            if (_subject != null)
               _subject = Html.fromHtml(_subject).toString();
            if (jsonObject.has("message")) {
                _message = jsonObject.getString("message");
            }
            _status = jsonObject.getString("status");
            _priority = jsonObject.getString("priority");
            _admin = jsonObject.getString("admin");
            _attachment = jsonObject.getString("attachment");
            _lastreply = jsonObject.getString("lastreply");
            _flag = jsonObject.getString("flag");
            _service = jsonObject.getString("service");

            _incomplete = false;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public boolean isInComplete() {
        return _incomplete;
    }

    /**
     * Replaces all replies with the array's entries in order. Entries that are not objects are
     * logged and skipped, and an empty array leaves no replies.
     */
    public void setReplies(JSONArray jsonReplies) {
        _ticketReplies.clear();
        for (int i = 0; i < jsonReplies.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonReplies.getJSONObject(i);
                _ticketReplies.add(new TicketReplyItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Follows the same pattern as setReplies, but for notes.
     */
    public void setNotes(JSONArray jsonNotes) {
        _ticketNotes.clear();
        for (int i = 0; i < jsonNotes.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonNotes.getJSONObject(i);
                _ticketNotes.add(new TicketNoteItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Keeps at most nrReplies entries from the start of the array. The limit counts array
     * positions, so a skipped malformed entry still uses a slot. For example, with 5 entries,
     * nrReplies 3 and entry 1 bad, two replies are kept. A limit of zero or less gives an empty
     * list.
     */
    public void setReplies(JSONArray jsonReplies, int nrReplies) {
        _ticketReplies.clear();
        for (int i = 0; i < jsonReplies.length() && i< nrReplies; i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonReplies.getJSONObject(i);
                _ticketReplies.add(new TicketReplyItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public ArrayList<TicketReplyItem> getReplies() {
        return _ticketReplies;
    }

    public ArrayList<TicketNoteItem> getNotes() {
        return _ticketNotes;
    }

    public String getIDValue() {
        return _idValue;
    }

    public String getTIDValue() {
        return _tidValue;
    }

    public String getDeptid() {
        return _deptid;
    }

    public String getDeptName() {
        return _deptname;
    }

    public String getUserid() {
        return _userid;
    }

    public String getName() {
        return _name;
    }

    public String getEmail() {
        return _email;
    }

    public String getCC() {
        return _cc;
    }

    public String getC() {
        return _c;
    }

    public String getDateStr() {
        return _dateStr;
    }

    /**
     * Parses the date string through DateUtils on every call; the result is not cached.
     */
    public Date getDate() {
        return DateUtils.parseServerLocalDateString(_dateStr);
    }

    public String getSubject() {
        return _subject;
    }

    public String getMessage() {
        return _message;
    }

    public String getStatus() {
        return _status;
    }

    /**
     * Compares the exact, case-sensitive status text against five known values and returns an ARGB
     * int. A null or unrecognised status keeps the default value set first.
     */
    public int getStatusColor() {
        int color = 0xffaaaaaa;

        if (_status != null) {
            if (_status.compareTo("Open") == 0) {
                color = 0xff779500;
            } else if (_status.compareTo("Answered") == 0) {
                color = 0xff000000;
            } else if (_status.compareTo("In Progress") == 0) {
                color = 0xffff0000;
            } else if (_status.compareTo("On Hold") == 0) {
                color = 0xff224488;
            } else if (_status.compareTo("Customer-Reply") == 0) {
                color = 0xffff6600;
            }
        }
        return color;
    }

    /**
     * Low, Medium and High each pick their own drawable. Any other text falls back to the low
     * flag, the same as Low.
     */
    public int getPriorityResource() {
        int priorityResource = R.drawable.flag_low;
        if (_priority.compareTo("Low") == 0) {
            priorityResource = R.drawable.flag_low;
        } else if (_priority.compareTo("Medium") == 0) {
            priorityResource = R.drawable.flag_medium;
        } else if (_priority.compareTo("High") == 0) {
            priorityResource = R.drawable.flag_high;
        }
        return priorityResource;
    }

    public String getPriority() {
        return _priority;
    }

    public String getAdmin() {
        return _admin;
    }

    public String getAttachment() {
        return _attachment;
    }

    public String getLastreply() {
        return _lastreply;
    }

    public Date getLastReplyDate() {
        return DateUtils.parseServerLocalDateString(_lastreply);
    }

    public String getFlag() {
        return _flag;
    }

    public String getService() {
        return _service;
    }

    @Override
    public String toString() {
        return _tidValue;
    }

    /**
     * Builds one complete ticket for each object entry. Non-objects are logged and skipped, so the
     * list can be shorter than the array.
     */
    public static ArrayList<TicketItem> factoryCreateList(JSONArray jsonArray) {
        ArrayList<TicketItem> typedrows = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                typedrows.add(new TicketItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return typedrows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field, with _incomplete written
     * last as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_idValue);
        parcel.writeString(_tidValue);
        parcel.writeString(_deptid);
        parcel.writeString(_userid);
        parcel.writeString(_name);
        parcel.writeString(_email);
        parcel.writeString(_cc);
        parcel.writeString(_c);
        parcel.writeString(_dateStr);
        parcel.writeString(_subject);
        parcel.writeString(_message);
        parcel.writeString(_status);
        parcel.writeString(_priority);
        parcel.writeString(_admin);
        parcel.writeString(_attachment);
        parcel.writeString(_lastreply);
        parcel.writeString(_flag);
        parcel.writeString(_service);
        parcel.writeInt(_incomplete ? 1 : 0);
    }
}
