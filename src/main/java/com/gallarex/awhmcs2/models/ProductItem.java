/*
 * Holds one product or service row as strings, filled either from a JSON object through the JSON
 * constructor or from a Parcel through CREATOR. Every field keeps the raw text from the server.
 * The getters ending in Formatted turn that text into display strings. The date getters parse the
 * stored date text through DateUtils on every call instead of keeping a Date. factoryCreateList
 * builds one item per JSON array element, while writeToParcel and the Parcel constructor let an
 * item pass between Android components, so both must list the fields in the same order.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem implements Parcelable {
    ////////////////////////////////////////////////////////////////////////////////
    // Privates
    ////////////////////////////////////////////////////////////////////////////////
    private String _idValue;
    private String _pidValue;
    private String _gidValue;

    /**
     * Most text fields start as empty strings, so their getters return "" rather than null when
     * the JSON lacks the key; the three id fields above and _nextduedateStr have no default and
     * stay null in that case.
     */
    private String _type = "";
    private String _name = "";
    private String _description = "";
    private String _module = "";
    private String _paytype = "";
    private String _order_id = "";
    private String _domain = "";
    private String _status = "";
    private String _regdateStr = "";
    private String _nextduedateStr;
    private String _first_payment_amount = "";
    private String _recurring_amount = "";
    private String _groupname = "";
    private String _billing_cycle = "";
    private String _payment_method = "";
    private String _payment_methodDisplay = "";
    private String _subscription_id = "";
    private String _username = "";
    private String _password = "";

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or moving
     * a field in one place without the other shifts every later value into the wrong field.
     */
    public ProductItem(Parcel in) {
        _idValue = in.readString();
        _pidValue = in.readString();
        _gidValue = in.readString();
        _type = in.readString();
        _name = in.readString();
        _description = in.readString();
        _module = in.readString();
        _paytype = in.readString();
        _order_id = in.readString();
        _domain = in.readString();
        _status = in.readString();
        _regdateStr = in.readString();
        _nextduedateStr = in.readString();
        _first_payment_amount = in.readString();
        _recurring_amount = in.readString();
        _groupname = in.readString();
        _billing_cycle = in.readString();
        _payment_method = in.readString();
        _payment_methodDisplay = in.readString();
        _subscription_id = in.readString();
        _username = in.readString();
        _password = in.readString();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////
    public ProductItem(JSONObject row) {
        // Fields whose keys are absent keep their declared defaults, because initFromJSONObject
        // assigns a field only after a has check, except for the name.
        initFromJSONObject(row);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////////
    public void loadJSONObject(JSONObject row) {
        // Refreshes only the status of an existing item from a newer row; every other field stays
        // as it was, and a row without "status" leaves the old status in place.
        try {
            if (row.has("status")) {
                _status = row.getString("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each known key into its field when present. "name" is the one key read without a has
     * check: if it is missing, getString throws, and the catch logs the error and ends the method,
     * so id, pid, gid and type are set but every field after name keeps its default.
     */
    private void initFromJSONObject(JSONObject row) {
        try {
            if (row.has("id")) {
                _idValue = row.getString("id");
            }
            if (row.has("pid")) {
                _pidValue = row.getString("pid");
            }
            if (row.has("gid")) {
                _gidValue = row.getString("gid");
            }
            if (row.has("type")) {
                _type = row.getString("type");
            }
            _name = row.getString("name");
            if (row.has("description")) {
                _description = row.getString("description");
            }
            if (row.has("module")) {
                _module = row.getString("module");
            }
            if (row.has("paytype")) {
                _paytype = row.getString("paytype");
            }
            if (row.has("domain")) {
                _domain = row.getString("domain");
            }
            if (row.has("orderid")) {
                _order_id = row.getString("orderid");
            }
            if (row.has("status")) {
                _status = row.getString("status");
            }
            if (row.has("nextduedate")) {
                _nextduedateStr = row.getString("nextduedate");
            }
            if (row.has("regdate")) {
                _regdateStr = row.getString("regdate");
            }
            if (row.has("firstpaymentamount")) {
                _first_payment_amount = row.getString("firstpaymentamount");
            }
            if (row.has("recurringamount")) {
                _recurring_amount = row.getString("recurringamount");
            }
            if (row.has("groupname")) {
                _groupname = row.getString("groupname");
            }
            if (row.has("billingcycle")) {
                _billing_cycle = row.getString("billingcycle");
            }
            if (row.has("paymentmethod")) {
                _payment_method = row.getString("paymentmethod");
            }
            if (row.has("paymentmethodname")) {
                _payment_methodDisplay = row.getString("paymentmethodname");
            }
            if (row.has("subscriptionid")) {
                _subscription_id = row.getString("subscriptionid");
            }
            if (row.has("username")) {
                _username = row.getString("username");
            }
            if (row.has("password")) {
                _password = row.getString("password");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the username, or "-" when it is null or empty, so a display field is never blank;
     * the password and subscription id getters below follow the same rule.
     */
    public String getUsernameFormatted() {
        return (_username != null && _username.length() > 0) ? _username : "-";
    }

    public String getPasswordFormatted() {
        return (_password != null && _password.length() > 0) ? _password : "-";
    }

    public String getSubscriptionIDFormatted() {
        return (_subscription_id != null && _subscription_id.length() > 0) ? _subscription_id : "-";
    }

    public String getIDValue() {
        return _idValue;
    }

    public String getPaymentMethod() {
        return _payment_method;
    }

    public String getPaymentMethodDisplay() {
        return _payment_methodDisplay;
    }

    public String getGroupName() {
        return _groupname;
    }

    public String getProductName() {
        return _name;
    }

    public String getOrderId() {
        return _order_id;
    }

    /**
     * Example: an order id of 42 gives "Order ID: 42"; an empty id still gives the label, with
     * nothing after it.
     */
    public String getOrderIdFormatted() {
        return String.format("Order ID: %s", _order_id);
    }

    public String getDomain() {
        return _domain;
    }

    /**
     * Unlike the order and status labels, a null or empty domain gets the fixed text "Domain:
     * none" instead of a bare label.
     */
    public String getDomainFormatted() {
        return (_domain != null && _domain.length() > 0) ? String.format("Domain: %s", _domain) : "Domain: none";
    }

    public String getStatus() {
        return _status;
    }

    public String getStatusFormatted() {
        return String.format("Status: %s", _status);
    }

    /**
     * Parses the stored text again on every call; the resulting Date depends on DateUtils and is
     * not kept on the item.
     */
    public Date getRegDate() {
        return DateUtils.parseServerLocalDateString(_regdateStr);
    }

    /**
     * Formats the registration date as two-digit day, two-digit month and four-digit year
     * separated by slashes, or returns an empty string when DateUtils gives null. A new
     * SimpleDateFormat is built on each call and uses the default locale and time zone.
     */
    public String getRegDateFormatted() {
        Date date = DateUtils.parseServerLocalDateString(_regdateStr);
        String dateString = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dateString = sdf.format(date);
        }

        return dateString;
    }

    public Date getNextDueDate() {
        return DateUtils.parseServerLocalDateString(_nextduedateStr);
    }

    /**
     * Applies the same conversion as getRegDateFormatted to the next due date; because
     * _nextduedateStr has no default, an item whose JSON lacked "nextduedate" passes null to
     * DateUtils.
     */
    public String getNextDueDateFormatted() {
        Date date = DateUtils.parseServerLocalDateString(_nextduedateStr);
        String dateString = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dateString = sdf.format(date);
        }

        return dateString;
    }

    /**
     * The amounts stay as server text; no number parsing or currency formatting is done here.
     */
    public String getFirstPaymentAmount() {
        return _first_payment_amount;
    }

    public String getRecurringAmount() {
        return _recurring_amount;
    }

    public String getBillingCycle() {
        return _billing_cycle;
    }

    @Override
    public String toString() {
        // Returns only the product name, so any text built from toString shows the name and
        // nothing else.
        return _name;
    }

    public String getPIDValue() {
        return _pidValue;
    }

    public String getGIDValue() {
        return _gidValue;
    }

    /**
     * Returns the same field as getProductName; setName changes what both of them and toString
     * return.
     */
    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public String getDescription() {
        return _description;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Static Constructor
    ////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<ProductItem> factoryCreateList(JSONArray rows) {
        // An element that is not a JSON object makes getJSONObject throw, and the catch skips just
        // that element, so the list can be shorter than the array. An object element is always
        // added, even if some of its fields failed to load. An empty array gives an empty list.
        ArrayList<ProductItem> result = new ArrayList<ProductItem>();
        for (int index = 0; index < rows.length(); index++) {
            try {
                JSONObject item = rows.getJSONObject(index);
                ProductItem productItem = new ProductItem(item);
                result.add(productItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Every field, including _password, is written as a string in this fixed sequence, which
        // the Parcel constructor reads back in the same order.
        parcel.writeString(_idValue);
        parcel.writeString(_pidValue);
        parcel.writeString(_gidValue);
        parcel.writeString(_type);
        parcel.writeString(_name);
        parcel.writeString(_description);
        parcel.writeString(_module);
        parcel.writeString(_paytype);
        parcel.writeString(_order_id);
        parcel.writeString(_domain);
        parcel.writeString(_status);
        parcel.writeString(_regdateStr);
        parcel.writeString(_nextduedateStr);
        parcel.writeString(_first_payment_amount);
        parcel.writeString(_recurring_amount);
        parcel.writeString(_groupname);
        parcel.writeString(_billing_cycle);
        parcel.writeString(_payment_method);
        parcel.writeString(_payment_methodDisplay);
        parcel.writeString(_subscription_id);
        parcel.writeString(_username);
        parcel.writeString(_password);
    }

    /**
     * Android uses this static field to rebuild items from a Parcel; createFromParcel delegates to
     * the Parcel constructor and newArray allocates typed arrays for bulk reads.
     */
    public static final Parcelable.Creator<ProductItem> CREATOR
            = new Parcelable.Creator<ProductItem>() {
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };
}
