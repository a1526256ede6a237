/*
 * Describes a support department with its id, name, and counts of tickets awaiting reply and open
 * tickets. Instances come either from explicit values or from a JSON row. factoryCreateList maps a
 * JSON array to a list of departments. toString returns the name.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportDepartmentItem
{
    /**
     * Only the JSON constructor sets this; the three-argument constructor leaves it null.
     */
    private String _idValue;
    private String _name                  = "";
    private int _awaitingreply        = 0;
    private int _opentickets          = 0;

    public SupportDepartmentItem(String name, int awaitingreply, int opentickets) {
        _name = name;
        _awaitingreply = awaitingreply;
        _opentickets = opentickets;
    }

    public SupportDepartmentItem(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    private void initFromJSONObject(JSONObject jsonObject) {
        try {
            _idValue = jsonObject.getString("id");
            _name = jsonObject.getString("name");
            // JSONObject.getInt also accepts numeric strings such as "3". A missing or non-numeric
            // value throws, which leaves this count and the open-ticket count at 0.
            _awaitingreply = jsonObject.getInt("awaitingreply");
            _opentickets = jsonObject.getInt("opentickets");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return _name;
    }

    public String getIDValue() {
        return _idValue;
    }

    public int getAwaitingReply() {
        return _awaitingreply;
    }

    public String getAwaitingReplyString() {
        return String.valueOf(_awaitingreply);
    }

    public void setAwaitingReply(int value) {
        _awaitingreply = value;
    }

    public int getOpenTickets() {
        return _opentickets;
    }

    public String getOpenTicketsString() {
        return String.valueOf(_opentickets);
    }

    public void setOpenTickets(int value) {
        _opentickets = value;
    }

    public String getName(){
       return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    /**
     * Entries that are not objects are logged and skipped, so positions in the result can differ
     * from positions in the array.
     */
    public static ArrayList<SupportDepartmentItem> factoryCreateList(JSONArray jsonArray) {
        ArrayList<SupportDepartmentItem> typedrows = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                typedrows.add(new SupportDepartmentItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return typedrows;
    }

}
