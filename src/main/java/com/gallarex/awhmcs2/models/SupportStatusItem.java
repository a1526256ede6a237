/*
 * Pairs a ticket status title with its ticket count, built either from values or from a JSON row.
 * factoryCreateList maps a JSON array of such rows to a list and skips entries that are not
 * objects.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportStatusItem {

    private String _title          = "";
    private int _count          = 0;

    public SupportStatusItem(String title, int count) {
        _title = title;
        _count = count;
    }

    public SupportStatusItem(JSONObject jsonObject) {
        initFromJSONObject(jsonObject);
    }

    private void initFromJSONObject(JSONObject jsonObject) {
        try {
            _title = jsonObject.getString("title");
            // If "count" is missing or not numeric, the title has already been set and the count
            // stays 0.
            _count = jsonObject.getInt("count");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public int getCount() {
        return _count;
    }

    public String getCountString() {
        return String.valueOf(_count);
    }

    public void setCount(int value) {
        _count = value;
    }

    public String getTitle(){
        return _title;
    }

    public void setTitle(String value) {
        _title = value;
    }

    public static ArrayList<SupportStatusItem> factoryCreateList(JSONArray jsonArray) {
        ArrayList<SupportStatusItem> typedrows = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                typedrows.add(new SupportStatusItem(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return typedrows;
    }

}
