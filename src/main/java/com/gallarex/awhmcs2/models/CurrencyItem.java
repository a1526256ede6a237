/*
 * Holds a currency's id, code, prefix, suffix, format and rate as strings read from a JSON row.
 * factoryCreateList builds one item for each object in a JSON array.
 */
package com.gallarex.awhmcs2.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyItem {
	
	private String _id;
	private String _code;
	private String _prefix;
	private String _suffix;
	private String _format;
	/**
	 * Only the rate has a default, so a row that fails before the rate key leaves it as "" while
	 * the unread fields stay null.
	 */
	private String _rate = "";
	
	public CurrencyItem() {
		
	}
	
	public CurrencyItem(JSONObject row) {
		initFromJSONObject(row);
	}
	
	private void initFromJSONObject(JSONObject row) {
		
		// Reading stops at the first missing key and the exception is only printed.
		try {
			_id = row.getString("id");			
			_code = row.getString("code");
			_prefix = row.getString("prefix");
			_suffix = row.getString("suffix");
			_format = row.getString("format");
			_rate = row.getString("rate");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// toString gives the id, not the code, so widgets that display toString show the id.
		return _id;
	}
	
	public String getIDValue() {
		return _id;
	}
	
	public String getCode() {
		return _code;
	}
	
	public String getPrefix() {
		return _prefix;
	}
	
	public String getSuffix() {
		return _suffix;
	}
	
	public String getFormat() {
		return _format;
	}
	
	public String getRate() {
		return _rate;
	}
	
    public static ArrayList<CurrencyItem> factoryCreateList(JSONArray rows) {
    	
    	ArrayList<CurrencyItem> list = new ArrayList<CurrencyItem>();
    	
    	// An element that is not a JSON object is skipped with a printed trace, so the list can be
    	// shorter than the array.
    	for(int i = 0; i < rows.length(); i++) {
    		
    		try {
				JSONObject row = rows.getJSONObject(i);
				CurrencyItem item = new CurrencyItem(row);
				list.add(item);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return list;
    }
	
}
