/*
 * Holds one promotion code row, with every value kept as the raw server string. The JSON
 * constructor reads all seventeen keys, and the Parcel pair writes and reads the same seventeen
 * strings in one fixed order. Getters either return the raw text or turn it into display text:
 * boolString maps flag values to Yes or No, and the count and cycle getters replace empty or
 * literal "null" text with a placeholder. Two factoryCreateList overloads build lists from a whole
 * JSON array or from a slice of it.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionItem implements Parcelable {
    private String _idValue;
    private String _code;
    private String _type;
    private String _recurring;

    private String _value;

    private String _cycles;
    private String _appliesto;

    private String _requires;
    private String _requiresexisting;

    private String _expirationdate;

    private String _maxuses;
    private String _uses;

    private String _applyonce;

    private String _newsignups;

    private String _existingclient;

    private String _onceperclient;

    private String _recurfor;

    /**
     * Leaves every field null; the null-checked getters then return their placeholders.
     */
    public PromotionItem() {

    }

    public PromotionItem(JSONObject row) {
        initFromJSONObject(row);
    }

    /**
     * Every key is required: the first missing key throws, and the catch stops loading, leaving
     * that field and every later one null.
     */
    private void initFromJSONObject(JSONObject row) {
        try {
            _idValue = row.getString("id");
            _code = row.getString("code");
            _type = row.getString("type");
            _recurring = row.getString("recurring");
            _value = row.getString("value");
            _cycles = row.getString("cycles");
            _appliesto = row.getString("appliesto");
            _requires = row.getString("requires");
            _requiresexisting = row.getString("requiresexisting");
            _expirationdate = row.getString("expirationdate");
            _maxuses = row.getString("maxuses");
            _uses = row.getString("uses");
            _applyonce = row.getString("applyonce");
            _newsignups = row.getString("newsignups");
            _existingclient = row.getString("existingclient");
            _onceperclient = row.getString("onceperclient");
            _recurfor = row.getString("recurfor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the seventeen strings in the same order writeToParcel writes them.
     */
    public PromotionItem(Parcel in) {
        _idValue = in.readString();
        _code = in.readString();
        _type = in.readString();
        _recurring = in.readString();
        _value = in.readString();
        _cycles = in.readString();
        _appliesto = in.readString();
        _requires = in.readString();
        _requiresexisting = in.readString();
        _expirationdate = in.readString();
        _maxuses = in.readString();
        _uses = in.readString();
        _applyonce = in.readString();
        _newsignups = in.readString();
        _existingclient = in.readString();
        _onceperclient = in.readString();
        _recurfor = in.readString();
    }

    public String getIDValue() {
        return _idValue;
    }

    public String getCode() {
        return _code;
    }

    public String getType() {
        return _type;
    }

    public String getRecurring() {
        return _recurring;
    }

    public String getRecurringAsBool() {
        return boolString(_recurring);
    }

    public int getRecurringInt() {
        // Parses the raw text with Integer.valueOf, so null, empty or non-numeric text throws
        // NumberFormatException, with none of the fallbacks that getMaxUsesInt has.
        return Integer.valueOf(_recurring);
    }

    public boolean isPercentage() {
        // Matches the type text exactly and case-sensitively against "Percentage"; any other type
        // counts as a fixed value.
        return _type.compareTo("Percentage") == 0 ? true : false;
    }

    public String getValue() {
        // Example: value "10" with type Percentage gives "10%"; for any other type the value is
        // returned unchanged.
        return isPercentage() ? (_value + "%") : _value;
    }

    public String getCycles() {
        // Gives "N/A" for null, empty or the literal text "null"; both flags are false for null,
        // so the null case is caught by the first condition in the return.
        boolean isEmpty = _cycles != null && _cycles.length() == 0;
        boolean isNull = _cycles != null && _cycles.compareTo("null") == 0;
        return _cycles != null && !(isEmpty | isNull) ? _cycles : "N/A";
    }

    public String getAppliesTo() {
        return _appliesto;
    }

    public String getRequires() {
        return _requires;
    }

    public String getRequiresExisting() {
        return _requiresexisting;
    }

    public String getExpirationDate() {
        return _expirationdate;
    }

    public String getMaxUses() {
        // Treats null, empty and the text "null" as zero, returning "0".
        return (_maxuses != null && _maxuses.length() > 0 && _maxuses.compareTo("null") != 0) ? _maxuses : "0";
    }

    public int getMaxUsesInt() {
        // Applies the same test as getMaxUses before parsing; text that passes it but is not a
        // whole number, such as "5.0", throws NumberFormatException.
        return (_maxuses != null && _maxuses.length() > 0 && _maxuses.compareTo("null") != 0) ? Integer.valueOf(_maxuses) : 0;
    }

    public String getUses() {
        return (_uses != null && _uses.length() > 0 && _uses.compareTo("null") != 0) ? _uses : "0";
    }

    public int getUsesInt() {
        // Follows the getMaxUsesInt rule for the uses count.
        return (_uses != null && _uses.length() > 0 && _uses.compareTo("null") != 0) ? Integer.valueOf(_uses) : 0;
    }

    private String boolString(String value) {
        // Gives "No" for null, empty, the text "null" and "0", and "Yes" for anything else; for
        // example "1", "2" and "false" all give "Yes".
        return value != null && value.length() != 0 && value.compareTo("null") != 0 && value.compareTo("0") != 0 ? "Yes" : "No";
    }

    public String getApplyOnce() {
        return _applyonce;
    }

    public String getApplyOnceAsBool() {
        return boolString(_applyonce);
    }

    public String getNewSignups() {
        return _newsignups;
    }

    public String getNewSignupsAsBool() {
        return boolString(_newsignups);
    }

    public String getExistingClient() {
        return _existingclient;
    }

    public String getExistingClientAsBool() {
        return boolString(_existingclient);
    }

    public String getOncePerClient() {
        return _onceperclient;
    }

    public String getOncePerClientAsBool() {
        return boolString(_onceperclient);
    }

    public String getRecurFor() {
        return _recurfor;
    }

    @Override
    public String toString() {
        // Returns only the promotion code, so any text built from toString shows the code.
        return _code;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Static Constructor
    ////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<PromotionItem> factoryCreateList(JSONArray rows, long rowStart, long rowLen) {
        ArrayList<PromotionItem> result = new ArrayList<PromotionItem>();
        // Reads only indexes rowStart through rowStart + rowLen - 1; for example, rowStart 20 and
        // rowLen 10 read elements 20 to 29. Both longs are cast to int, and the range is not
        // clamped to rows.length(), so the caller chooses bounds that fit the array; an element
        // that getJSONObject rejects is skipped by the catch.
        for (int index = (int) rowStart; index < (int) (rowStart + rowLen); index++) {
            try {
                JSONObject item = rows.getJSONObject(index);
                PromotionItem promotionItem = new PromotionItem(item);
                result.add(promotionItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Static Constructor
    ////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<PromotionItem> factoryCreateList(JSONArray rows) {
        ArrayList<PromotionItem> result = new ArrayList<PromotionItem>();
        // Reads every element from index 0 and skips non-object elements the same way as the
        // ranged overload; an empty array gives an empty list.
        for (int index = 0; index < rows.length(); index++) {
            try {
                JSONObject item = rows.getJSONObject(index);
                PromotionItem promotionItem = new PromotionItem(item);
                result.add(promotionItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor's read order field for field.
        parcel.writeString(_idValue);
        parcel.writeString(_code);
        parcel.writeString(_type);
        parcel.writeString(_recurring);
        parcel.writeString(_value);
        parcel.writeString(_cycles);
        parcel.writeString(_appliesto);
        parcel.writeString(_requires);
        parcel.writeString(_requiresexisting);
        parcel.writeString(_expirationdate);
        parcel.writeString(_maxuses);
        parcel.writeString(_uses);
        parcel.writeString(_applyonce);
        parcel.writeString(_newsignups);
        parcel.writeString(_existingclient);
        parcel.writeString(_onceperclient);
        parcel.writeString(_recurfor);
    }

    /**
     * Android uses this static field to rebuild promotions from a Parcel through the Parcel
     * constructor and to allocate typed arrays.
     */
    public static final Parcelable.Creator<PromotionItem> CREATOR
            = new Parcelable.Creator<PromotionItem>() {
        public PromotionItem createFromParcel(Parcel in) {
            return new PromotionItem(in);
        }

        public PromotionItem[] newArray(int size) {
            return new PromotionItem[size];
        }
    };
}
