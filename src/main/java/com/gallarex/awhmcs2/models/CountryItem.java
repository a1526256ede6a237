/*
 * Pairs a country code, upper-cased on construction ("us" becomes "US"), with the display name
 * that toString returns.
 */
package com.gallarex.awhmcs2.models;

public class CountryItem {
	
	private String _code;
    private String _name;
	
	public CountryItem(String code, String name) {

		_code =  code.toUpperCase();
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	public String getCode() {
		return _code;
	}
	
	public String getName() {
		return _name;
	}
	
}
