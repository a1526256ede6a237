/*
 * Holds one contact read from a JSON row or rebuilt from a Parcel, and gives display strings for
 * its name, company and address. factoryCreateList builds one item for each object in a JSON
 * array. initFromJSONObject, writeToParcel and the Parcel constructor all walk the same sequence
 * of fields in the same order, so a change to one must be copied to the others.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem implements Parcelable {
	
	/**
	 * No field has a default, so any field not read from JSON or a Parcel stays null. Only
	 * getCompanyName turns null into "".
	 */
	private String _idValue;
    private String _firstname;
    private String _lastname;
    private String _companyname;
    private String _email;
    private String _address1;
    private String _address2;
    private String _city;
    private String _state;
    private String _postcode;
    private String _country;
    private String _phonenumber;
    private String _subaccount;
    private String _password;
    private String _permissions;
	
	public ContactItem() {
	
	}
	
	public ContactItem(JSONObject row) {
		initFromJSONObject(row);
	}
	
	private void initFromJSONObject(JSONObject row) {
		
		// Reading stops at the first missing key and the exception is only printed. A row without
		// address1, for example, leaves address1 through permissions null while id through email
		// are set.
		try {
			_idValue = row.getString("id");
			_firstname = row.getString("firstname");
			_lastname = row.getString("lastname");
			_companyname = row.getString("companyname");
			_email = row.getString("email");
			
			_address1 = row.getString("address1");
			_address2 = row.getString("address2");
			_city = row.getString("city");
			_state = row.getString("state");
			_postcode = row.getString("postcode");
			_country = row.getString("country");
			_phonenumber = row.getString("phonenumber");
			_subaccount = row.getString("subaccount");
			_password = row.getString("password");
			_subaccount = row.getString("subaccount");
			_permissions = row.getString("permissions");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    public ContactItem(Parcel in) {
        
		// Must read one string per slot in exactly the order writeToParcel writes, or every later
		// field shifts.
		_idValue = in.readString();
		_firstname = in.readString();
		_lastname = in.readString();
		_companyname = in.readString();
		_email = in.readString();
		_address1 = in.readString();
		_address2 = in.readString();
		_city = in.readString();
		_state = in.readString();
		_postcode = in.readString();
		_country = in.readString();
		_phonenumber = in.readString();
		_subaccount = in.readString();
		_password = in.readString();
		_subaccount = in.readString();
		_permissions = in.readString();
    }
	
	public String getIDValue() {
		return _idValue;
	}
	
	/**
	 * Null parts print as "null": a contact with only a first name gives that name followed by "
	 * null".
	 */
	public String getFullName() {
		return String.format("%s %s", _firstname, _lastname);
	}
	
	public String getFirstName() {
		return _firstname;
	}
	
	public String getLastName() {
		return _lastname;
	}
	
	public String getCompanyName() {
		return _companyname != null ? _companyname : "";
	}
	
	public String getPhone() {
		return _phonenumber;
	}
	
	public String getEmail() {
		return _email;
	}
	
	public String getCountryName() {
		// Returns the country field, since no separate country name is read for contacts.
		return _country;
	}
	

	
	/**
	 * Uses the same layout as the client address: street lines, then "City, State" or whichever is
	 * set, then postcode, one per line, skipping null or empty parts.
	 */
	public String getAddressFormatted() {

        ArrayList<String> list = new ArrayList<String>();
		
		if(_address1 != null && _address1.length() > 0) {
			list.add(_address1);
		}
		
		if(_address2 != null && _address2.length() > 0) {
			list.add(_address2);
		}
		
		if(_city != null && _city.length() > 0 && _state != null && _state.length() > 0) {
			list.add(String.format("%s, %s", _city, _state));
		} else if(_city != null && _city.length() > 0) {
			list.add(_city);
		} else if(_state != null && _state.length() > 0) {
			list.add(_state);
		}
        
        if(_postcode != null && _postcode.length() > 0) {
        	list.add(_postcode);
        }
        
        return TextUtils.join("\n", list);
	}
	
    /**
     * The description and toString both give only the first name, which may be null.
     */
    public String getDescription() {
		return _firstname;
	}
	
	@Override
	public String toString() {
		return _firstname;
	}

    public static ArrayList<ContactItem> factoryCreateList(JSONArray rows) {
    	
    	ArrayList<ContactItem> list = new ArrayList<ContactItem>();
    	
    	for(int i = 0; i < rows.length(); i++) {
    		try {
				JSONObject row = rows.getJSONObject(i);
				ContactItem item = new ContactItem(row);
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

	public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
	
	    public ContactItem createFromParcel(Parcel in) {
	        return new ContactItem(in);
	    }
	
	    public ContactItem[] newArray(int size) {
	        return new ContactItem[size];
	    }
	
	};

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		// The order must mirror the Parcel constructor read for read.
		parcel.writeString(_idValue);
		parcel.writeString(_firstname);
		parcel.writeString(_lastname);
		parcel.writeString(_companyname);
		parcel.writeString(_email);
		parcel.writeString(_address1);
		parcel.writeString(_address2);
		parcel.writeString(_city);
		parcel.writeString(_state);
		parcel.writeString(_postcode);
		parcel.writeString(_country);
		parcel.writeString(_phonenumber);
		parcel.writeString(_subaccount);
		parcel.writeString(_password);
		parcel.writeString(_subaccount);
		parcel.writeString(_permissions);
		
	}
}
