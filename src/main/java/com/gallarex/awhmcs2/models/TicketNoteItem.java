/*
 * Holds one internal note on a ticket: its id, date, message and the admin who wrote it, read from
 * a JSON row. The message is stored raw, and getDecodedMessage renders it to plain text with its
 * line breaks kept. Instances are Parcelable and write and read their four strings in one fixed
 * order.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketNoteItem implements Parcelable {

    private String                  _id;
    private String                  _date;
    private String                  _message;
    private String                  _admin;

    public TicketNoteItem(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    /**
     * The order is id, admin, date, message. This differs from the field order but matches
     * writeToParcel, so the two must change together.
     */
    public TicketNoteItem(Parcel in) {
        _id = in.readString();
        _admin = in.readString();
        _date = in.readString();
        _message = in.readString();
    }

    public static final Creator<TicketNoteItem> CREATOR = new Creator<TicketNoteItem>() {
        @Override
        public TicketNoteItem createFromParcel(Parcel in) {
            return new TicketNoteItem(in);
        }

        @Override
        public TicketNoteItem[] newArray(int size) {
            return new TicketNoteItem[size];
        }
    };

    /**
     * message is optional and stays null when absent. id, date and admin are required, and a
     * missing one throws, leaving that field and every field read after it null.
     */
    private void initFromJSONObject(JSONObject jsonObject) {
        try {
            _id = jsonObject.getString("id");
            _date = jsonObject.getString("date");

            if (jsonObject.has("message")) {
                _message = jsonObject.getString("message");
            }

            _admin = jsonObject.getString("admin");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getIDStr( ) {
        return _id;
    }

    public String getDateStr() {
        return _date;
    }

    public Date getDate() {
        // Parses the stored date string through DateUtils on every call.
        return DateUtils.parseServerLocalDateString(_date);
    }

    public String getMessage() {
        return _message;
    }

    public String getDecodedMessage() {

        // Newlines are turned into <br /> first because fromHtml treats raw newlines as plain
        // whitespace. A missing message gives "".
        String tmpMessage = _message != null ? _message.replace("\n", "<br />") : "";
        return Html.fromHtml(tmpMessage).toString();
    }

    public String getAdmin() {
        return _admin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, admin, date, message, the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        parcel.writeString(_admin);
        parcel.writeString(_date);
        parcel.writeString(_message);
    }
}
