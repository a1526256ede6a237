/*
 * Models one predefined reply as a name plus its reply text, read from a JSON row.
 * factoryCreateList builds a list from a JSON array, and toString returns the name.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreDefReplyItem {
    // PUBLIC:
    public PreDefReplyItem() {
    }

    public PreDefReplyItem(JSONObject row_) {
        initFromJSONObject(row_);
    }

    @Override
    public String toString() {
        return _name;
    }

    public String getName() {
        return _name;
    }

    public String getReply() {
        return _reply;
    }

    /**
     * Non-object entries are skipped after printing the stack trace; rows_ must not be null.
     */
    public static ArrayList<PreDefReplyItem> factoryCreateList(JSONArray rows_) {
        ArrayList<PreDefReplyItem> result = new ArrayList<PreDefReplyItem>();

        for (int i = 0; i < rows_.length(); ++i) {
            JSONObject item;
            try {
                item = rows_.getJSONObject(i);
                result.add(new PreDefReplyItem(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // PRIVATE:
    private void initFromJSONObject(JSONObject row_) {
        // A missing "name" stops reading before "reply", leaving both null.
        try {
            _name = row_.getString("name");
            _reply = row_.getString("reply");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String _name;
    private String _reply;
}
