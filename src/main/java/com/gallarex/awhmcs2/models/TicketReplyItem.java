/*
 * Wraps one ticket reply parsed from a JSONObject and exposes its fields as strings. Two helpers
 * go further: one turns the date string into a Date through DateUtils, and one turns the message
 * body into plain text. Parsing happens once, in the constructor, and nothing changes the fields
 * afterwards.
 */
package com.gallarex.awhmcs2.models;

import android.text.Html;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketReplyItem {

    private String _name;
    private String _date;
    private String _email;
    private String _userid;
    private String _message;
    private String _admin;
    private String _attachment;


    public TicketReplyItem(JSONObject jObj) {

        initFromJSONObject(jObj);
    }

    /**
     * Keys are read in order, and a missing key throws, is printed and stops the rest. So an
     * absent "name" leaves name, email, date, admin and attachment null while userid is kept. Only
     * "message" is checked before reading, so it may be absent without cutting parsing short.
     */
    private void initFromJSONObject(JSONObject jObj) {
        try {
            _userid = jObj.getString("userid");
            _name = jObj.getString("name");
            _email = jObj.getString("email");
            _date = jObj.getString("date");
            if (jObj.has("message"))
                _message = jObj.getString("message");
            _admin = jObj.getString("admin");
            _attachment = jObj.getString("attachment");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getName() {
        return _name;
    }
    public String getDateStr() {
        return _date;
    }
    public Date getDate() {
        return DateUtils.parseServerLocalDateString(_date);
    }
    public String getEmail() {
        return _email;
    }
    public String getUserid() {
        return _userid;
    }
    public String getMessage() {
        return _message;
    }
    /**
     * Newlines become <br /> before Html.fromHtml, because HTML parsing would otherwise fold them
     * into spaces. For example, "a\nb" comes back with "a" and "b" on separate lines. A null
     * message yields an empty string.
     */
    public String getDecodedMessage() {
        String tmpMessage = _message != null ? _message.replace("\n", "<br />") : "";
        return Html.fromHtml(tmpMessage).toString();
    }
    public String getAttachment() {
        return _attachment;
    }
    public String getAdmin() {
        return _admin;
    }
}
