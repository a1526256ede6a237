/*
 * Models a category of predefined replies, read from a JSON row: id, parent id, name and reply
 * count. factoryCreateList turns a JSON array into a list of these. toString returns the id rather
 * than the name.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreDefReplyCategoryItem {
    // PUBLIC:
    public PreDefReplyCategoryItem() {
    }

    public PreDefReplyCategoryItem(JSONObject row_) {
        initFromJSONObject(row_);
    }

    @Override
    public String toString() {
        return _id;
    }

    public String getIDValue() {
        return _id;
    }

    public String getParentId() {
        return _parent_id;
    }

    public String getName() {
        return _name;
    }

    public int getReplyCount() {
        return _reply_count;
    }

    /**
     * Entries that are not objects are skipped after printing the stack trace, and order is kept.
     */
    public static ArrayList<PreDefReplyCategoryItem> factoryCreateList(JSONArray rows_) {
        ArrayList<PreDefReplyCategoryItem> result = new ArrayList<PreDefReplyCategoryItem>();

        for (int i = 0; i < rows_.length(); ++i) {
            JSONObject item;
            try {
                item = rows_.getJSONObject(i);
                result.add(new PreDefReplyCategoryItem(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // PRIVATE:
    private void initFromJSONObject(JSONObject row_) {
        try {
            _id = row_.getString("id");
            _parent_id = row_.getString("parentid");
            _name = row_.getString("name");
            // getInt accepts a number or numeric text. If this or an earlier read fails, the count
            // stays 0 and the remaining fields stay null.
            _reply_count = row_.getInt("replycount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String _id;
    private String _parent_id;
    private String _name;
    private int _reply_count;
}
