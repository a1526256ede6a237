/*
 * Holds one email template's id, name, subject and custom value as strings. It is built from a
 * JSON row or a Parcel, or in bulk from a JSON array. The Parcel constructor reads the four fields
 * in the same order that writeToParcel writes them.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailTemplateItem implements Parcelable {

	public static final Parcelable.Creator<EmailTemplateItem> CREATOR = new Parcelable.Creator<EmailTemplateItem>() {
		public EmailTemplateItem createFromParcel(Parcel in) {
			return new EmailTemplateItem(in);
		}

		public EmailTemplateItem[] newArray(int size) {
			return new EmailTemplateItem[size];
		}
	};
	
	
	private String _idValue;
	private String _name;
	private String _subject;
	private String _custom;

	
	public EmailTemplateItem() {
		super();
	}
	
	public EmailTemplateItem(JSONObject rowData) {
		super();
		initFromJSONObject(rowData);
	}
	
	/**
	 * All four keys are required. The first missing key throws and is logged, which leaves that
	 * field and every later one null.
	 */
	private void initFromJSONObject(JSONObject rowData) {
		try {
				_idValue = rowData.getString("id");
			_name = rowData.getString("name");
			_subject = rowData.getString("subject");
			_custom = rowData.getString("custom");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public EmailTemplateItem(Parcel in) {
		_idValue = in.readString();
		_name = in.readString();
		_subject = in.readString();
		_custom = in.readString();
	}
		
	public String getIDValue() {
		return _idValue;
	}
	
	public String getName() {
		return _name;
	}

	public String getSubject() {
		return _subject;
	}
	
	public String getCustom() {
		return _custom;
	}
	
	@Override
	public String toString() {
		// Returns the template name rather than the id that DomainItem and InvoiceItem return.
		return _name;
	}
	
	public static ArrayList<EmailTemplateItem> factoryCreateList(JSONArray arrayData) {
		ArrayList<EmailTemplateItem> list = new ArrayList<EmailTemplateItem>();
		// Non-object elements are logged and skipped. Partly parsed objects are still added.
		for (int i=0 ; i < arrayData.length() ; i++) {
			try {
				JSONObject rowData = arrayData.getJSONObject(i);
				list.add(new EmailTemplateItem(rowData));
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

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// Must stay in the same order as the Parcel constructor's reads.
		dest.writeString(_idValue);
		dest.writeString(_name);
		dest.writeString(_subject);
		dest.writeString(_custom);
	}

}
