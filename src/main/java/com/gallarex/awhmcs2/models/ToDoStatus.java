/*
 * Holds a to-do summary for one type: the type name, how many items there are and how many are
 * overdue. It is built from JSON or from a Parcel. factoryCreateList builds one per array row, and
 * the Parcel constructor mirrors writeToParcel field by field.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoStatus implements Parcelable {

    private String _type;
    private Integer _count;
    private Integer _overdue;
    
    public ToDoStatus() {
        
    }
    public ToDoStatus(JSONObject jObj) {

        initFromJSONObject(jObj);
    }
    
    /**
     * Count and overdue are read with getInt. A missing or non-numeric value throws, is printed
     * and leaves that field and any later ones null.
     */
    private void initFromJSONObject(JSONObject jObj) {
        try {
            _type = jObj.getString("type");
            _count = jObj.getInt("count");
            _overdue = jObj.getInt("overdue");
        } catch (JSONException e) {
            e.printStackTrace();
        } 

    }

    /**
     * The order type, count, overdue must match writeToParcel.
     */
    public ToDoStatus(Parcel in) {
        _type = in.readString();
        _count = in.readInt();
        _overdue = in.readInt();
    }
    
    public String getTypeValue() {
        return _type;
    }
    public Integer getCount() {
        return _count;
    }

    public Integer getOverdue() {
        return _overdue;
    }

    /**
     * Locale.US keeps ASCII digits whatever the device locale, so a count of 12 always becomes
     * "12".
     */
    public String getCountString() {
        return String.format(Locale.US, "%d", _count);
    }

    @Override
    public String toString() {
        return _type;
    }

    /**
     * Rows that are not JSON objects are skipped. Other rows are added even if parsing left some
     * of their fields null.
     */
    public static ArrayList<ToDoStatus> factoryCreateList(JSONArray jArr) {

        ArrayList<ToDoStatus> statuses = new ArrayList<>();
        
        for (int i = 0; i < jArr.length(); i++) {
            try {
                JSONObject row = jArr.getJSONObject(i);
                ToDoStatus status = new ToDoStatus(row);
                
                statuses.add(status);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return statuses;
    }
    

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Writes in the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_type);
        parcel.writeInt(_count);
        parcel.writeInt(_overdue);
    }

    public static final Parcelable.Creator<ToDoStatus> CREATOR
            = new Parcelable.Creator<ToDoStatus>() {
        public ToDoStatus createFromParcel(Parcel in) {
            return new ToDoStatus(in);
        }

        public ToDoStatus[] newArray(int size) {
            return new ToDoStatus[size];
        }
    };
}
