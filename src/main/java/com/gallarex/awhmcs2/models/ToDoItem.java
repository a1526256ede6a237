/*
 * Holds one to-do entry as raw strings, built from a JSONObject, from a Parcel, or empty, and
 * passable between Android components as a Parcelable. factoryCreateList turns a JSONArray into a
 * list of items, and getDate and getDueDate hand the stored strings to DateUtils. The Parcel
 * constructor and writeToParcel must read and write the seven fields in the same order.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoItem implements Parcelable {

    private String _idValue;
    private String _title;
    private String _description;
    private String _admin;
    private String _status;
    private String _dateStr;
    private String _dueDateStr;
    
    /**
     * Leaves every field null.
     */
    public ToDoItem() {
        
    }
    public ToDoItem(JSONObject jObj) {

        initFromJSONObject(jObj);
    }
    
    /**
     * A missing key throws, is printed and ends parsing, so the fields after it stay null. For
     * example, a row without "title" keeps id and date but has a null title, description, admin,
     * status and due date.
     */
    private void initFromJSONObject(JSONObject jObj) {
        try {
            _idValue = jObj.getString("id");
            _dateStr = jObj.getString("date");
            _title = jObj.getString("title");
            _description = jObj.getString("description");
            _admin = jObj.getString("admin");
            _status = jObj.getString("status");
            _dueDateStr = jObj.getString("duedate");
        } catch (JSONException e) {
            e.printStackTrace();
        } 

    }

    /**
     * The read order is id, date, title, description, admin, status, due date, and it must match
     * writeToParcel. A mismatch silently puts values into the wrong fields.
     */
    public ToDoItem(Parcel in) {
        _idValue = in.readString();
        _dateStr = in.readString();
        _title = in.readString();
        _description = in.readString();
        _admin = in.readString();
        _status = in.readString();
        _dueDateStr = in.readString();
    }

    
    public String getIDValue() {
        return _idValue;
    }
    public String getTitle() {
        return _title;
    }
    public String getDateStr() {
        return _dateStr;
    }
    public Date getDate() {
        return DateUtils.parseServerLocalDateString(_dateStr);
    }

    public String getDescription() {
        return _description;
    }
    public String getDueDateStr() {
        return _dueDateStr;
    }
    public Date getDueDate() {
        return DateUtils.parseServerLocalDateString(_dueDateStr);
    }
    public String getAdmin() {
        return _admin;
    }
    public String getStatus() {
        return _status;
    }

    /**
     * Returns the description, so code that shows the item through toString displays that text,
     * not the title.
     */
    @Override
    public String toString() {
        return _description;
    }
    

    
    /**
     * A row that is not a JSON object throws in getJSONObject and is skipped, so the list can be
     * shorter than the array. A row object with missing keys is still added, with null fields. An
     * empty array gives an empty list.
     */
    public static ArrayList<ToDoItem> factoryCreateList(JSONArray jArr) {

        ArrayList<ToDoItem> toDoItems = new ArrayList<>();
        
        for (int i = 0; i < jArr.length(); i++) {
            try {
                JSONObject row = jArr.getJSONObject(i);
                ToDoItem item = new ToDoItem(row);
                
                toDoItems.add(item);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return toDoItems;
    }
    

    /**
     * Zero because the item carries only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_idValue);
        parcel.writeString(_dateStr);
        parcel.writeString(_title);
        parcel.writeString(_description);
        parcel.writeString(_admin);
        parcel.writeString(_status);
        parcel.writeString(_dueDateStr);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, so the field
     * order lives in one place.
     */
    public static final Parcelable.Creator<ToDoItem> CREATOR
            = new Parcelable.Creator<ToDoItem>() {
        public ToDoItem createFromParcel(Parcel in) {
            return new ToDoItem(in);
        }

        public ToDoItem[] newArray(int size) {
            return new ToDoItem[size];
        }
    };
}
