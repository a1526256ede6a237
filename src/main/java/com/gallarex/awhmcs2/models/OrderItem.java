/*
 * Models an order read from server JSON, together with its line items, as OrderLineItem objects.
 * Instances come from a JSON row, through the constructor or loadJSONObject, from
 * factoryCreateList for an array of rows, or from a Parcel. Because org.json getString renders a
 * JSON null as the text "null", many getters treat null, empty and "null" alike. In those cases
 * they return "" or a fallback label, and the formatting methods combine amount, currency and
 * payment status. Dates are parsed with DateUtils.parseServerLocalDateString and then formatted
 * for display.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem implements Parcelable {
    // PUBLIC:
    public OrderItem() {
    }

    /**
     * Sets only the id; every other field stays null and the item list stays empty.
     */
    public OrderItem(String idValue_) {
        _idValue = idValue_;
    }

    public OrderItem(JSONObject row_) {
        initFromJSONObject(row_);
    }

    /**
     * Reuses this object for a new row. Fields are overwritten until the first missing key. Line
     * items are replaced only when the row has "lineitems"; otherwise the previous items remain.
     */
    public void loadJSONObject(JSONObject row_) {
        initFromJSONObject(row_);
    }

    /**
     * Must mirror the write order in writeToParcel exactly. _items is created at its declaration
     * before this body runs, so readTypedList fills that existing list with OrderLineItem.CREATOR.
     */
    public OrderItem(Parcel in) {
        _idValue = in.readString();
        _orderNum = in.readString();
        _userId = in.readString();
        _contactId = in.readString();
        _dateStr = in.readString();
        _nameServers = in.readString();
        _transfersecret = in.readString();
        _promocode = in.readString();
        _promotype = in.readString();
        _promovalue = in.readString();
        _amount = in.readString();
        _paymentmethod = in.readString();
        _invoiceid = in.readString();
        _status = in.readString();
        _ipaddress = in.readString();
        _fraudmodule = in.readString();
        _fraudoutput = in.readString();
        _notes = in.readString();
        _paymentmethodname = in.readString();
        _paymentstatus = in.readString();
        _name = in.readString();
        _currencysuffix = in.readString();
        _currencyprefix = in.readString();
        _frauddata = in.readString();
        in.readTypedList(_items, OrderLineItem.CREATOR);
    }

    public String getIDValue() {
        return _idValue;
    }

    public String getIDValueFormatted() {
        return String.format("ID %s", _idValue);
    }

    public String getUserID() {
        return _userId;
    }

    public String getOrderNumber() {
        return _orderNum;
    }

    public String getOrderNumberFormatted() {
        return String.format("Order #%s", _orderNum);
    }

    /**
     * These status checks rely on getStatus never returning null, so they cannot throw on a
     * missing status. Matching is exact and case-sensitive; for example, "pending" is not pending.
     */
    public boolean isStatusPending() {
        return getStatus().compareTo("Pending") == 0;
    }

    public boolean isStatusActive() {
        return getStatus().compareTo("Active") == 0;
    }

    public boolean isStatusFraud() {
        return getStatus().compareTo("Fraud") == 0;
    }

    public boolean isStatusCancelled() {
        return getStatus().compareTo("Cancelled") == 0;
    }

    public String getStatus() {
        // null, empty and the text "null" all map to "".
        return (_status != null && _status.length() > 0 && _status.compareTo("null") != 0)
                ? _status : "";
    }

    public String getStatusUpper() {
        return getStatus().toUpperCase();
    }

    public ArrayList<OrderLineItem> getItems() {
        return _items;
    }

    public String getPromoCode() {
        // Falls back to the label "Not Used" when the promo code is null, empty or "null".
        return (_promocode != null && _promocode.length() > 0 && _promocode.compareTo("null") != 0) ? _promocode : "Not Used";
    }

    public String getPaymentStatus() {
        return _paymentstatus;
    }

    public String getPaymentMethodName() {
        return (_paymentmethodname != null
                && _paymentmethodname.length() > 0
                && _paymentmethodname.compareTo("null") != 0)
                ? _paymentmethodname : "";
    }

    public String getFraudCheck() {
        // Only null or empty counts as no fraud data, so any other text, including "null", gives
        // "Yes".
        return (_frauddata != null && _frauddata.length() > 0) ? "Yes" : "No";
    }

    public String getOrderIP() {
        return _ipaddress;
    }

    public String getClientName() {
        // initFromJSONObject turns a "null" name into null, so a JSON null name also ends up as
        // "Unknown".
        return (_name != null) ? _name : "Unknown";
    }

    /**
     * Currency is added only when both prefix and suffix are present and not "null". For example,
     * prefix "$", amount "10.00" and suffix "USD" give "$10.00 USD"; with either one missing the
     * result is just "10.00".
     */
    public String getAmountFormatted() {
        String result = "";

        if (_currencyprefix != null && _currencyprefix.length() > 0
                && _currencyprefix.compareTo("null") != 0
                && _currencysuffix != null && _currencysuffix.length() > 0
                && _currencysuffix.compareTo("null") != 0) {
            result = String.format("%s%s %s", _currencyprefix, _amount, _currencysuffix);
        } else {
            result = String.format("%s", _amount);
        }

        return result;
    }

    /**
     * The suffix falls back to "" and the prefix decides the branch. A usable prefix plus a
     * payment status gives, for example, "$10.00 USD (Paid)". A prefix without a status gives
     * "$10.00 USD". With no usable prefix the result is only the amount.
     */
    public String getAmountStatusFormatted() {
        String result = "";
        String suffix = (_currencysuffix != null && _currencysuffix.compareTo("null") != 0) ? _currencysuffix : "";

        if (_currencyprefix != null && _currencyprefix.compareTo("null") != 0 && _paymentstatus != null && _paymentstatus.length() > 0
                && _paymentstatus.compareTo("null") != 0) {
            result = String.format("%s%s %s (%s)", _currencyprefix, _amount, suffix, _paymentstatus);
        } else if (_currencyprefix != null && _currencyprefix.length() > 0 && _currencyprefix.compareTo("null") != 0) {
            result = String.format("%s%s %s", _currencyprefix, _amount, suffix);
        } else {
            result = String.format("%s", _amount);
        }

        return result;
    }

    /**
     * Returns "" when DateUtils cannot parse the stored date. The pattern gives day, abbreviated
     * month, year and 24-hour time, with month names from the default locale.
     */
    public String getDateLongFormatted() {
        String result = "";

        Date date = DateUtils.parseServerLocalDateString(_dateStr);
        if (date != null) {
            DateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            result = sdf.format(date);
        }

        return result;
    }

    /**
     * Same parsing as getDateLongFormatted, but formats the date only. A new SimpleDateFormat is
     * built on each call, so no formatter is shared between threads.
     */
    public String getDateFormatted() {
        String result = "";

        Date date = DateUtils.parseServerLocalDateString(_dateStr);
        if (date != null) {
            DateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            result = sdf.format(date);
        }

        return result;
    }

    @Override
    public String toString() {
        return _idValue;
    }

    /**
     * rows_ must not be null. Entries that are not JSON objects are skipped after printing the
     * stack trace, so the result can be shorter than the array while keeping its order.
     */
    public static ArrayList<OrderItem> factoryCreateList(JSONArray rows_) {
        ArrayList<OrderItem> result = new ArrayList<OrderItem>();

        for (int i = 0; i < rows_.length(); ++i) {
            JSONObject item;
            try {
                item = rows_.getJSONObject(i);
                result.add(new OrderItem(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // Parcelable:
    public static final Parcelable.Creator<OrderItem> CREATOR =
            new Parcelable.Creator<OrderItem>() {
                @Override
                public OrderItem createFromParcel(Parcel in) {
                    return new OrderItem(in);
                }

                @Override
                public OrderItem[] newArray(int size) {
                    return new OrderItem[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_idValue);
        dest.writeString(_orderNum);
        dest.writeString(_userId);
        dest.writeString(_contactId);
        dest.writeString(_dateStr);
        dest.writeString(_nameServers);
        dest.writeString(_transfersecret);
        dest.writeString(_promocode);
        dest.writeString(_promotype);
        dest.writeString(_promovalue);
        dest.writeString(_amount);
        dest.writeString(_paymentmethod);
        dest.writeString(_invoiceid);
        dest.writeString(_status);
        dest.writeString(_ipaddress);
        dest.writeString(_fraudmodule);
        dest.writeString(_fraudoutput);
        dest.writeString(_notes);
        dest.writeString(_paymentmethodname);
        dest.writeString(_paymentstatus);
        dest.writeString(_name);
        dest.writeString(_currencysuffix);
        dest.writeString(_currencyprefix);
        dest.writeString(_frauddata);
        dest.writeTypedList(_items);
    }

    // PRIVATE:
    private void initFromJSONObject(JSONObject row_) {
        // A single try covers every read, and getString throws on a missing key, so the first
        // missing key stops the rest. Later fields keep their previous values, which are null on a
        // fresh object.
        try {
            _idValue = row_.getString("id");
            _orderNum = row_.getString("ordernum");
            _userId = row_.getString("userid");
            _contactId = row_.getString("contactid");
            _dateStr = row_.getString("date");
            _nameServers = row_.getString("nameservers");
            _transfersecret = row_.getString("transfersecret");
            _promocode = row_.getString("promocode");
            _promotype = row_.getString("promotype");
            _promovalue = row_.getString("promovalue");
            _amount = row_.getString("amount");
            _paymentmethod = row_.getString("paymentmethod");
            _invoiceid = row_.getString("invoiceid");
            _status = row_.getString("status");
            _ipaddress = row_.getString("ipaddress");
            _fraudmodule = row_.getString("fraudmodule");
            _fraudoutput = row_.getString("fraudoutput");
            _notes = row_.getString("notes");
            _paymentmethodname = row_.getString("paymentmethodname");
            _paymentstatus = row_.getString("paymentstatus");
            _name = row_.getString("name");
            // Normalises a JSON null name to a real null, which getClientName turns into
            // "Unknown".
            if (_name != null && _name.compareTo("null") == 0) {
                _name = null;
            }
            _currencysuffix = row_.getString("currencysuffix");
            _currencyprefix = row_.getString("currencyprefix");
            _frauddata = row_.getString("frauddata");

            // Line items are nested as an object "lineitems" holding an array "lineitem". The list
            // is cleared before adding, so a reload replaces items rather than appending.
            if (row_.has("lineitems")) {
                JSONObject lineItemsJSON_ = row_.getJSONObject("lineitems");
                JSONArray lineItmsJSONArray_ = lineItemsJSON_.getJSONArray("lineitem");
                _items.clear();
                _items.addAll(OrderLineItem.factoryCreateList(lineItmsJSONArray_));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String _idValue;
    private String _orderNum;
    private String _userId;
    private String _dateStr;
    private String _contactId;
    private String _nameServers;
    private String _transfersecret;
    private String _promocode;
    private String _promotype;
    private String _promovalue;
    private String _amount;
    private String _paymentmethod;
    private String _invoiceid;
    private String _status;
    private String _ipaddress;
    private String _fraudmodule;
    private String _fraudoutput;
    private String _notes;
    private String _paymentmethodname;
    private String _paymentstatus;
    private String _name;
    private String _currencysuffix;
    private String _currencyprefix;
    private String _frauddata;

    /**
     * Created at declaration and never reassigned, so getItems never returns null and callers
     * share this same list.
     */
    private ArrayList<OrderLineItem> _items = new ArrayList<OrderLineItem>();
}
