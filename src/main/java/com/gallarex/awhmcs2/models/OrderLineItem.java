/*
 * Models one line of an order: product, type, related id, product type, amount, status, billing
 * cycle and domain. Values are read from a JSON row or restored from a Parcel and are only read
 * afterwards. factoryCreateList builds one item per object in a JSON array, which OrderItem uses
 * for its nested line items.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderLineItem implements Parcelable {
    // PUBLIC:
    public OrderLineItem() {
    }

    public OrderLineItem(JSONObject row_) {
        initFromJSONObject(row_);
    }

    /**
     * Field order must match writeToParcel; a mismatch shifts every later value.
     */
    public OrderLineItem(Parcel in) {
        _product = in.readString();
        _type = in.readString();
        _relid = in.readString();
        _producttype = in.readString();
        _amount = in.readString();
        _status = in.readString();
        _billingcycle = in.readString();
        _domain = in.readString();
    }


    public String getProduct() {
        return _product;
    }

    public String getProductType() {
        return _producttype;
    }

    /**
     * Only a product type of exactly "Domain" gets the label "Validity". Any other value,
     * including null, gets "Billing Cycle".
     */
    public String getTypeLabel() {
        return (_producttype != null && _producttype.compareTo("Domain") == 0) ? "Validity" : "Billing Cycle";
    }

    public boolean hasDomain() {
        return _domain != null && _domain.length() > 0;
    }

    public String getDomain() {
        return _domain;
    }

    /**
     * Returns the amount text as received, with no currency added.
     */
    public String getAmountFormatted() {
        return _amount;
    }

    @Override
    public String toString() {
        return _product;
    }

    public String getType() {
        return _type;
    }

    public String getStatus() {
        return _status;
    }

    public String getBillingCycle() {
        return _billingcycle;
    }

    /**
     * rows_ must not be null. Entries that are not objects are skipped after printing the stack
     * trace, and the order of the rest is kept.
     */
    public static ArrayList<OrderLineItem> factoryCreateList(JSONArray rows_) {
        ArrayList<OrderLineItem> result = new ArrayList<OrderLineItem>();

        for (int i = 0; i < rows_.length(); ++i) {
            JSONObject item;
            try {
                item = rows_.getJSONObject(i);
                result.add(new OrderLineItem(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    // Parcelable:
    public static final Parcelable.Creator<OrderLineItem> CREATOR =
            new Parcelable.Creator<OrderLineItem>() {
                @Override
                public OrderLineItem createFromParcel(Parcel in) {
                    return new OrderLineItem(in);
                }

                @Override
                public OrderLineItem[] newArray(int size) {
                    return new OrderLineItem[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_product);
        dest.writeString(_type);
        dest.writeString(_relid);
        dest.writeString(_producttype);
        dest.writeString(_amount);
        dest.writeString(_status);
        dest.writeString(_billingcycle);
        dest.writeString(_domain);
    }

    // PRIVATE:
    private void initFromJSONObject(JSONObject row_) {
        // The first missing key ends the reads, leaving that field and all later ones null.
        try {
            _product = row_.getString("product");
            _type = row_.getString("type");
            _relid = row_.getString("relid");
            _producttype = row_.getString("producttype");
            _amount = row_.getString("amount");
            _status = row_.getString("status");
            _billingcycle = row_.getString("billingcycle");
            _domain = row_.getString("domain");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String _product;
    private String _type;
    private String _relid;
    private String _producttype;
    private String _amount;
    private String _status;
    private String _billingcycle;
    private String _domain;
}
