/*
 * Turns order-status JSON into title and count pairs: factoryCreateList makes one OrderStatus for
 * each object in an array, and each constructor reads its own two fields.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order status with the number of orders in it.
 */
public class OrderStatus {

    private String _title = "";
    private int _count = 0;

    public OrderStatus(JSONObject jsonObject) {
        // A missing or mistyped field only prints the error, and any field not yet read keeps ""
        // or 0, so a bad "count" still leaves the title set.
        try {
            _title = jsonObject.getString("title");
            _count = jsonObject.getInt("count");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public String getTitle() {
        return _title;
    }

    public int getCount() {
        return _count;
    }

    public String getCountString() {
        return String.valueOf(_count);
    }

    public static ArrayList<OrderStatus> factoryCreateList(JSONArray jsonArray) {
        ArrayList<OrderStatus> typedrows = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Only an element that is not a JSON object is skipped, and an empty array gives
                // an empty list.
                typedrows.add(new OrderStatus(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return typedrows;
    }
}
