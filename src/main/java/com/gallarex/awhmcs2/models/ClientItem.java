/*
 * Holds a client record that is filled from JSON in two stages. The JSONObject constructor, used
 * by factoryCreateList, reads the id, names, company and email. loadJSONObject later fills the
 * address, status, phone, currency and notes, and it also rereads the names and email. Every field
 * except the id starts as an empty string, so getters return "" until a value is loaded, and the
 * setters change values in place. Only the id, names, company and email travel through a Parcel.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientItem implements Parcelable {
	
	/**
	 * Unlike the other fields, the id has no default and is null unless a constructor sets it.
	 */
	private String _idValue;
    private String _firstname = "";
    private String _lastname = "";
    private String _companyname = "";
    private String _email = "";
    private String _phone = "";
    private String _phoneformatted = "";
    private String _status = "";
    private String _address1 = "";
    private String _address2 = "";
    private String _city = "";
    private String _state = "";
    private String _postcode = "";
    private String _countrycode = "";
    private String _country = "";
    private String _countryname = "";
    private String _currency = "";
    private String _notes = "";
	
	public ClientItem() {
		
	}

	public ClientItem(Parcel in) {
        
		// Reads in the order writeToParcel writes. All other fields keep their empty-string
		// defaults after unparceling.
		_idValue = in.readString();
		_firstname = in.readString();
		_lastname = in.readString();
		_companyname = in.readString();
		_email = in.readString();
	}
	
	public ClientItem(String idValue) {
		_idValue = idValue;
	}
	
	/**
	 * Builds a partial client from values already known, with address, phone and the other details
	 * left empty.
	 */
	public ClientItem(String idValue, String firstName, String lastName, String companyName) {
		
		_idValue = idValue;
		_firstname = firstName;
		_lastname = lastName;
		_companyname = companyName;
	}

	public ClientItem(JSONObject row) {
		
		initFromJSONObject(row);
	}
	
	private void initFromJSONObject(JSONObject row) {
		
		// getString throws on a missing key, so reading stops there and that field and the later
		// ones keep their "" defaults. A JSON null comes back here as the text "null", unlike in
		// _getString.
		try {
			_idValue = row.getString("id");
			_firstname = row.getString("firstname");
			_lastname = row.getString("lastname");
			_companyname = row.getString("companyname");
			_email = row.getString("email");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Returns the field value, or "" when it is missing, empty or the literal "null"
	private String _getString(JSONObject row, String name) {
		String val = "";
		
		if(row.has(name)) {
			try {
				val = row.getString(name);
				if(val.length() == 0 || val.compareTo("null") == 0) {
					val = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return val;
	}
	
	/**
	 * Each missing, empty or "null" field becomes "" instead of stopping the load. The names and
	 * email set by the constructor are overwritten with this row's values, even when that leaves
	 * them empty.
	 */
	public void loadJSONObject(JSONObject row) {
		
		_status = _getString(row, "status");
		_address1 = _getString(row, "address1");
		_address2 = _getString(row, "address2");
		_city = _getString(row, "city");
		_state = _getString(row, "state");
		_postcode = _getString(row, "postcode");
		_countrycode = _getString(row, "countrycode");
		_country = _getString(row, "country");
		_countryname = _getString(row, "countryname");
		// The currency comes from the currency_code key, not from a key named currency.
		_currency = _getString(row, "currency_code");
		_phone = _getString(row, "phonenumber");
		_phoneformatted = _getString(row, "phonenumberformatted");
		_notes = _getString(row, "notes");
		_firstname = _getString(row, "firstname");
		_lastname = _getString(row, "lastname");
		_companyname = _getString(row, "companyname");
		_email = _getString(row, "email");
	}
	
	public String getNotes() {
		return _notes;
	}
	
	public void setNotes(String val) {
		_notes = val;
	}	
	
	public String getStatus() {
		return _status;
	}
	
	public String getAddress1() {
		return _address1;
	}

	public String getAddress2() {
		return _address2;
	}

	public String getState() {
		return _state;
	}
	
	public String getPostCode() {
		return _postcode;
	}
	
	public String getCity() {
		return _city;
	}
	
	public String getCurrency() {
		return _currency;
	}
	
	public void setCurrency(String val) {
		_currency = val;
	}
	
	/**
	 * Builds up to four lines: the two street lines, then city and state as "City, State" or
	 * whichever of them is set, then the postcode, skipping null or empty parts. For example,
	 * address1 "1 Main St", city "Springfield", an empty state and postcode "12345" give "1 Main
	 * St\nSpringfield\n12345". All parts empty give "".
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
	
	public String getCountryName() {
		return _countryname;
	}
	
	public String getCountry() {
		return _country;
	}
	
	public void setCountry(String val) {
		_country = val;
	}
	
	public void setCountryName(String val) {
		_countryname = val;
	}

	@Override
	public String toString() {
		// Both parts are formatted as they are, so an empty first name leaves a leading space and
		// a null part prints as "null".
		return String.format("%s %s", _firstname, _lastname);
	}
	
	public String getIDValue() {
		return _idValue;
	}
	
	public String getFullName() {
		return  String.format("%s %s", _firstname, _lastname);
	}
	
	public String getFirstName() {
		return _firstname;
	}
	
	public void setFirstName(String val) {
		_firstname = val;
	}
	
	public String getLastName() {
		return _lastname;
	}
	
	public void setLastName(String val) {
		_lastname = val;
	}
	
	public String getPhone() {
		return _phone;
	}
	
	public String getPhoneFormatted() {
		return _phoneformatted;
	}	
	
	public String getEmail() {
		return _email;
	}
	
	public void setEmail(String val) {
		_email = val;
	}
	
	public void setPhone(String val) {
		_phone = val;
	}
	
	public void setAddress1(String val) {
		_address1 = val;
	}
	
	public void setAddress2(String val) {
		_address2 = val;
	}
	
	public void setCity(String val) {
		_city = val;
	}
	
	public void setState(String val) {
		_state = val;
	}
	
	public void setPostCode(String val) {
		_postcode = val;
	}
	
	public String getCompanyName() {
		return _companyname;
	}
	
	public void setCompanyName(String val) {
		_companyname = val;
	}
	
    public static ArrayList<ClientItem> factoryCreateList(JSONArray rows) {
    	
    	ArrayList<ClientItem> list = new ArrayList<ClientItem>();
    	
    	// An element that is not a JSON object is skipped with a printed trace, so the list can be
    	// shorter than the array.
    	for(int i = 0; i < rows.length(); i++) {
    		try {
				JSONObject row = rows.getJSONObject(i);
				ClientItem item = new ClientItem(row);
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

	public static final Parcelable.Creator<ClientItem> CREATOR = new Parcelable.Creator<ClientItem>() {
	
	    public ClientItem createFromParcel(Parcel in) {
	        return new ClientItem(in);
	    }
	
	    public ClientItem[] newArray(int size) {
	        return new ClientItem[size];
	    }
	
	};

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		// Writes only these five fields, in the order the Parcel constructor reads them.
		parcel.writeString(_idValue);
		parcel.writeString(_firstname);
		parcel.writeString(_lastname);
		parcel.writeString(_companyname);
		parcel.writeString(_email);
	}
}
