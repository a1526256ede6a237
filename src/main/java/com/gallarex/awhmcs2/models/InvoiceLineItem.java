/*
 * Holds one invoice line item as strings, built empty for a new entry, from a server JSON row, or
 * from a Parcel so it can be passed between Android components. Rows read from JSON are marked as
 * not new and as coming from the server, while the default constructor leaves an item new and
 * local. Description, amount and tax flag can be edited, and the price can be rendered with
 * optional currency text around it.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceLineItem implements Parcelable {
	
	private boolean _newItem = true;
	private boolean _from_server = false;
	private String  _idValue = null;
	private String  _type = null;
	private String  _relid = null;
	private String  _description = null;
	private String  _amount = null;
	private String  _taxed = null;
	
	public InvoiceLineItem() { 
		_newItem = true;
		_from_server = false;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other shifts every later value.
	 */
	public InvoiceLineItem(Parcel parcel) { 
		_idValue = parcel.readString();
		_type = parcel.readString();
		_relid = parcel.readString();
		_description = parcel.readString();
		_amount = parcel.readString();
		_taxed = parcel.readString();
		// Booleans travel as ints, where 1 means true and any other value false.
		_newItem = parcel.readInt() == 1;
		_from_server = parcel.readInt() == 1;
	}
	
	public InvoiceLineItem(JSONObject row) { 
		_newItem = false;
		initFromJSONObject(row);
	}
	
	/**
	 * getString throws on the first missing key, so fields after it stay null while _from_server
	 * is already true; the exception is only printed.
	 */
	private void initFromJSONObject(JSONObject row) {
		try {
			_from_server = true;
			_idValue = row.getString("id");
			_type = row.getString("type");
			_relid = row.getString("relid");
			_description = row.getString("description");
			_amount = row.getString("amount");
			_taxed = row.getString("taxed");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isFromServer() {
		return _from_server;
	}

	public void setDescription(String value) {
		_description = value;
	}

	public String getDescription() {
		return _description;
	}
	
	public void setAmount(String value) {
		// Null or empty input stores "0", so this setter never leaves the amount blank.
		if (value != null && value.length() > 0) {
			_amount = value;
		} else {
			_amount = "0";
		}
	}

	public String getPriceFormatted(String currencyPrefix, String currencySuffix) {
		
		String result = null;
		// A prefix or suffix equal to the text "null" counts as absent. For amount "12.50", prefix
		// "$" and suffix "USD" the result is "$ 12.50 USD"; with both absent it is "12.50".
		if (currencyPrefix != null && currencyPrefix.compareTo("null") != 0) {
			result = String.format("%s %s", currencyPrefix, getPriceFormatted());
		} else {
			result = String.format("%s", getPriceFormatted());
		}
		if (currencySuffix != null && currencySuffix.compareTo("null") != 0) {
			result = String.format("%s %s", result, currencySuffix);
		}
		return result;
	}
	
	public String getPriceFormatted() {
		
		String result = null;
		// A null amount yields an empty string rather than the text "null".
		if (_amount != null) {
			result = String.format("%s", _amount);
		} else {
			result = "";
		}
		return result;
	}
	
	public String getIDValue() {
		return _idValue;
	}
	
	@Override
	public String toString() {
		return _idValue;
	}
	
	public static ArrayList<InvoiceLineItem> factoryCreateList(JSONArray rows) {
		
		ArrayList<InvoiceLineItem> result = new ArrayList<InvoiceLineItem>();
		
		// Entries that are not JSON objects are skipped, so the list can be shorter than the
		// array.
		for (int i=0; i < rows.length(); i++) {
			try {
				JSONObject item = rows.getJSONObject(i);
				result.add(new InvoiceLineItem(item));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean isNew() {
		return _newItem;
	}
	
	public void setNewItem(boolean value) {
		_newItem = value;
	}
	
	public boolean isTaxed() {
		// Only the exact text "1" counts as taxed; setTaxed writes "1" or "0".
		return (_taxed != null && _taxed.compareTo("1") == 0);
	}

	public void setTaxed(boolean value) {
		_taxed = (value ? "1" : "0");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(_idValue);
		parcel.writeString(_type);
		parcel.writeString(_relid);
		parcel.writeString(_description);
		parcel.writeString(_amount);
		parcel.writeString(_taxed);		
		parcel.writeInt(_newItem ? 1 : 0);
		parcel.writeInt(_from_server ? 1 : 0);
	}
	
	public static final Parcelable.Creator<InvoiceLineItem> CREATOR = new Parcelable.Creator<InvoiceLineItem>() {
		@Override
		public InvoiceLineItem createFromParcel(Parcel in) {
			return new InvoiceLineItem(in);
		}

		@Override
		public InvoiceLineItem[] newArray(int size) {
			return new InvoiceLineItem[size];
		}
	};
}
