/*
 * Holds one domain registration record as raw strings. It is filled from a JSON row through the
 * constructor, from a Parcel, or, for the five nameservers only, from a second JSON object passed
 * to loadJSONObject. Parsing stores values unconverted. Getters later turn flag strings equal to
 * "1" into booleans, and date strings into Date objects or "dd/MM/yyyy" text through DateUtils.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 * Nameservers are not part of that Parcel order, so a rebuilt copy shows them as "(blank)".
 * factoryCreateList builds one item per object in a JSON array.
 */
package com.gallarex.awhmcs2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallarex.awhmcs2.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainItem implements Parcelable {

	/**
	 * Android uses this to rebuild items from a Parcel; it hands each one to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DomainItem> CREATOR = new Parcelable.Creator<DomainItem>() {
		public DomainItem createFromParcel(Parcel in) {
			return new DomainItem(in);
		}

		public DomainItem[] newArray(int size) {
			return new DomainItem[size];
		}
	};
	
	
	private String _idValue;
	private String _orderId;
	private String _userId;
	
	private String _regdateStr;
	private String _domainname;
	private String _regtype;
	private String _registrar;
	private String _regperiod;
	private String _firstpaymentamount;
	private String _recurringamount;
	private String _paymentmethod;
	private String _paymentmethodname;
	private String _expirydateStr;
	private String _nextduedateStr;
	private String _status;
	
	private String _subscriptionid;
	private String _dnsmanagement;

	private String _emailforwarding;
	private String _idprotection;
	private String _donotrenew;
	private String _notes;
	
	private String _ns1;
	private String _ns2;
	private String _ns3;
	private String _ns4;
	private String _ns5;
	


	public DomainItem() {
		super();
	}
	
	public DomainItem(JSONObject rowData) {
		super();
		initFromJSONObject(rowData);
	}
	
	/**
	 * getString throws on the first missing key, and the catch then ends parsing. Fields read
	 * before that key keep their values and all later fields stay null. For example, a row without
	 * "regtype" leaves registrar, amounts, dates, status and flags null.
	 */
	private void initFromJSONObject(JSONObject rowData) {
		try {
			_idValue = rowData.getString("id");
			
			_orderId = rowData.getString("orderid");
			_userId = rowData.getString("userid");
			
			_regdateStr = rowData.getString("regdate");
			_domainname = rowData.getString("domainname");
			_regtype = rowData.getString("regtype");
			_registrar = rowData.getString("registrar");
			_regperiod = rowData.getString("regperiod");
			_firstpaymentamount = rowData.getString("firstpaymentamount");
			_recurringamount = rowData.getString("recurringamount");
			_paymentmethod = rowData.getString("paymentmethod");
			_paymentmethodname = rowData.getString("paymentmethodname");
			_expirydateStr = rowData.getString("expirydate");
			_nextduedateStr = rowData.getString("nextduedate");
			
			_status = rowData.getString("status");

			_subscriptionid = rowData.getString("subscriptionid");
			_dnsmanagement = rowData.getString("dnsmanagement"); 
			
			_emailforwarding = rowData.getString("emailforwarding");
			_idprotection = rowData.getString("idprotection");
			_donotrenew = rowData.getString("donotrenew");
			_notes = rowData.getString("notes");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when the key is absent, when its value is empty, when it is the text "null" (what
	 * getString gives for a JSON null), or when the read fails. Any other value is returned as is.
	 * For example, {"ns1":null} gives "" and {"ns1":"a"} gives "a".
	 */
	private String _getString(JSONObject rowData, String key) {
		String retval = "";
		if (rowData.has(key)) {
			try  {
				String s = rowData.getString(key);
				if (s.length() > 0 && s.compareTo("null") != 0)
					retval = s;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	/**
	 * Sets only the five nameserver fields and leaves all others untouched, so it is called in
	 * addition to the JSON constructor. Each missing or null key becomes "", which the getNS
	 * getters then show as "(blank)".
	 */
	public void loadJSONObject(JSONObject rowData) {
		_ns1 = _getString(rowData, "ns1");
		_ns2 = _getString(rowData, "ns2");
		_ns3 = _getString(rowData, "ns3");
		_ns4 = _getString(rowData, "ns4");
		_ns5 = _getString(rowData, "ns5");
	}

	/**
	 * Reads the same fields in the same order that writeToParcel writes them. A change to either
	 * method must be made in both. Nameservers are not read here, so they stay null.
	 */
	public DomainItem(Parcel in) {
		
		_idValue = in.readString();
		
		_orderId = in.readString();
		_userId = in.readString();
		
		_regdateStr = in.readString();
		_domainname = in.readString();
		_regtype = in.readString();
		_registrar = in.readString();
		_regperiod = in.readString();
		_firstpaymentamount = in.readString();
		_recurringamount = in.readString();
		
		_paymentmethod = in.readString();
		_paymentmethodname = in.readString();
		
		_expirydateStr = in.readString();
		_nextduedateStr = in.readString(); 
		_status = in.readString();
		
		_subscriptionid = in.readString();
		_dnsmanagement = in.readString();

		_emailforwarding = in.readString();
		_idprotection = in.readString();
		_donotrenew = in.readString();
		_notes = in.readString();

	}

	public String getIDValue() {
		return _idValue;
	}

	public String getOrderID() {
		return _orderId;
	}
	
	public String getUserID() {
		return _userId;
	}
	
	public String getRegType() {
		return _regtype;
	}

	public String getRegPeriod() {
		return _regperiod;
	}

	public String getRegistrar() {
		return _registrar;
	}
	
	public String getFirstPaymentAmount() {
		return _firstpaymentamount;
	}

	public String getRecurringAmount() {
		return _recurringamount;
	}
	
	public String getPaymentMethodName() {
		return _paymentmethodname;
	}

	public String getDomain() {
		return _domainname;
	}
	
	public String getStatus() {
		return _status;
	}
	
	
	public String getNS1() {
		// Both null and "" fall back to the text "(blank)", so callers always get something to
		// display.
		return ((_ns1 != null && _ns1.length() > 0) ? _ns1 : "(blank)");
	}

	public String getNS2() {
		return ((_ns2 != null && _ns2.length() > 0) ? _ns2 : "(blank)");
	}

	public String getNS3() {
		return ((_ns3 != null && _ns3.length() > 0) ? _ns3 : "(blank)");
	}

	public String getNS4() {
		return ((_ns4 != null && _ns4.length() > 0) ? _ns4 : "(blank)");
	}

	public String getNS5() {
		return ((_ns5 != null && _ns5.length() > 0) ? _ns5 : "(blank)");
	}
	
	public String getSubscriptionID() {
		return _subscriptionid;
	}

	public String getNotes() {
		return _notes;
	}

	
	
	public boolean hasDNSManagement() {
		// Only the exact string "1" counts as enabled. "0", "", null or "true" all give false, and
		// the next three flag getters follow the same rule.
		return (_dnsmanagement != null && _dnsmanagement.compareTo("1") == 0);
	}
	
	public boolean hasEmailForwarding() {
		return (_emailforwarding != null && _emailforwarding.compareTo("1") == 0);
	}
	
	public boolean hasIDProtection() {
		return (_idprotection != null && _idprotection.compareTo("1") == 0);
	}
	
	public boolean hasDisableAutoRenew() {
		return (_donotrenew != null && _donotrenew.compareTo("1") == 0);
	}
	
	public String getRegDateStr() {
		return _regdateStr;
	}
	
	public Date getRegDate() {
		// Returns whatever DateUtils.parseServerLocalDateString gives. The formatted getters treat
		// a null result as having no date.
		return DateUtils.parseServerLocalDateString(_regdateStr);
	}
	
	public String getRegDateFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_regdateStr);
		
		// The output has a two-digit day, a two-digit month and a four-digit year separated by
		// slashes. An unparsable or null date gives "".
		SimpleDateFormat simpleDateFormat = 
		        new SimpleDateFormat("dd/MM/yyyy");

		    return date != null ? simpleDateFormat.format(date) : "";
	}
	
	// Next due date
	
	public String getNextDueDateStr() {
		return _nextduedateStr;
	}

	public Date getNextDueDate() {
		return DateUtils.parseServerLocalDateString(_nextduedateStr);
	}
	
	public String getNextDueDateFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_nextduedateStr);
		String retval = "";
		if (date != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		    retval = simpleDateFormat.format(date);
		}
	    return retval;
	}

	// Expiry date
	
	public String getExpiryDateStr() {
		return _expirydateStr;
	}

	public Date getExpiryDate() {
		return DateUtils.parseServerLocalDateString(_expirydateStr);
	}

	public String getExpiryDateFormatted() {
		
		String retval = "";
		// The all-zero placeholder "0000-00-00" returns "" without parsing. Any other value, null
		// included, goes to the parser, and a null parse result also gives "".
		if (_expirydateStr == null || _expirydateStr.compareTo("0000-00-00") != 0) {
			Date date = DateUtils.parseServerLocalDateString(_expirydateStr);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
			retval = date != null ? simpleDateFormat.format(date) : "";
		}
		
		return retval;
	}
	
	@Override
	public String toString() {
		// Returns the id, which is null when the JSON row lacked "id" or parsing stopped at it.
		return _idValue;
	}
	
	public static ArrayList<DomainItem> factoryCreateList(JSONArray arrayData) {
		ArrayList<DomainItem> list = new ArrayList<DomainItem>();
		// An element that is not a JSON object is logged and skipped, so the list can be shorter
		// than the array. An object with missing keys is still added, only partly filled.
		for (int i=0 ; i < arrayData.length() ; i++) {
			try {
				JSONObject rowData = arrayData.getJSONObject(i);
				list.add(new DomainItem(rowData));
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
		// This write order is the read order of the Parcel constructor. The nameservers are not
		// written.
		dest.writeString(_idValue);
		
		dest.writeString(_orderId);
		dest.writeString(_userId);
		
		dest.writeString(_regdateStr);
		dest.writeString(_domainname);
		dest.writeString(_regtype);
		dest.writeString(_registrar);
		dest.writeString(_regperiod);
		
		dest.writeString(_firstpaymentamount);
		dest.writeString(_recurringamount);
		
		dest.writeString(_paymentmethod);
		dest.writeString(_paymentmethodname);
		
		dest.writeString(_expirydateStr);
		dest.writeString(_nextduedateStr);
		dest.writeString(_status);

		dest.writeString(_subscriptionid);
		dest.writeString(_dnsmanagement);
		
		dest.writeString(_emailforwarding);
		dest.writeString(_idprotection);
		dest.writeString(_donotrenew);
		dest.writeString(_notes);

	}

}
