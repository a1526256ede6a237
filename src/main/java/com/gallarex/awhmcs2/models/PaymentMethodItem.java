/*
 * Pairs a payment module with its display name, built directly or from a JSON row.
 * factoryCreateList builds the list of available methods, and toString returns the display name so
 * string conversion shows it. NewOrderItem.setPaymentMethod copies both values from one of these
 * items.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodItem {
    // PUBLIC:
    public PaymentMethodItem( String module_, String displayname_ ) {
        _module = module_;
        _displayname = displayname_;
    }

    public PaymentMethodItem(JSONObject row_) {
        initFromJSONObject(row_);
    }

    @Override
    public String toString() {
        return _displayname;
    }

    public String getDisplayName() {
        return _displayname;
    }

    public String getModule() {
        return _module;
    }

    /**
     * Non-object entries are skipped after printing the stack trace; rows_ must not be null.
     */
    public static ArrayList<PaymentMethodItem> factoryCreateList(JSONArray rows_) {
        ArrayList<PaymentMethodItem> result = new ArrayList<PaymentMethodItem>();

        for (int i = 0; i < rows_.length(); ++i) {
            JSONObject item;
            try {
                item = rows_.getJSONObject(i);
                result.add(new PaymentMethodItem(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    // PRIVATE:
    private void initFromJSONObject(JSONObject row_) {
        try {
            _module = row_.getString("module");
            _displayname = row_.getString("displayname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String _module;
    /**
     * Defaults to "" so toString stays non-null even when the JSON lacks a display name or reading
     * stops at a missing module.
     */
    private String _displayname = "";
}
