/*
 * Holds one activity log entry as six strings read from a JSON row and passes it between
 * components as a Parcelable. factoryCreateList turns a JSON array into entries. The date stays a
 * raw string and is parsed through DateUtils each time getDate or getDateFormatted is called.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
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

public class ActivityLog implements Parcelable {
	
	private String _idValue;
	private String _userId;
	private String _dateStr;
	private String _description;
	private String _username;
	private String _ipAddress;
	
	public ActivityLog() {
		
	}
	
	public ActivityLog(JSONObject row) {
		initFromJSONObject(row);
	}
	
	private void initFromJSONObject(JSONObject row) {
		// getString throws on a missing key, so reading stops at the first absent field. That
		// field and all later ones stay null, and the exception is only printed.
		try {
			_idValue = row.getString("id");
			_userId = row.getString("userid");
			_dateStr = row.getString("date");
			_description = row.getString("description");
			_username = row.getString("username");
			_ipAddress = row.getString("ipaddress");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the strings in the exact order writeToParcel writes them, because Parcel values come
	 * back by position.
	 */
	public ActivityLog(Parcel in) {
    	
    	_idValue = in.readString();
    	_userId = in.readString();
    	_dateStr = in.readString();
    	_description = in.readString();
    	_username = in.readString();
    	_ipAddress = in.readString();
    }

	public String getIDValue() {
		return _idValue;
	}
	
	public String getUserID() {
		return _userId;
	}
	
	public String getDateStr() {
		return _dateStr;
	}
	
	public Date getDate() {
		return DateUtils.parseServerLocalDateString(_dateStr);
	}
	
	public String getDateFormatted() {

		// When the stored string does not parse to a date (null), the result is an empty string
		// rather than null.
		Date date = DateUtils.parseServerLocalDateString(_dateStr);
		
		String dateStr = "";
		if(date != null) {
			
			// Short date and short time in the device's default locale.
			DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			dateStr = df.format(date);
		}

		return dateStr;
	}

	public String getDescription() {
		return _description;
	}
	
	public String getUsername() {
		return _username;
	}
	
	public String getIPAddress() {
		return _ipAddress;
	}
	
	@Override
	public String toString() {
		// List widgets that display toString show the description.
		return _description;
	}

	public static ArrayList<ActivityLog> factoryCreateList(JSONArray rows) {
    	
		ArrayList<ActivityLog> list = new ArrayList<ActivityLog>();
    	
    	// An element that is not a JSON object is skipped with a printed trace, so the result can
    	// be shorter than the input array.
    	for(int i = 0; i < rows.length(); i++) {
    		try {
				JSONObject row = rows.getJSONObject(i);
				ActivityLog item = new ActivityLog(row);
				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return list;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ActivityLog> CREATOR = new Parcelable.Creator<ActivityLog>() {
	
	    public ActivityLog createFromParcel(Parcel in) {
	        return new ActivityLog(in);
	    }
	
	    public ActivityLog[] newArray(int size) {
	        return new ActivityLog[size];
	    }
	
	};

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		// The order here must match the Parcel constructor exactly, or every later field shifts.
		parcel.writeString(_idValue);
		parcel.writeString(_userId);
		parcel.writeString(_dateStr);
		parcel.writeString(_description);
		parcel.writeString(_username);
		parcel.writeString(_ipAddress);
	}
	
}
