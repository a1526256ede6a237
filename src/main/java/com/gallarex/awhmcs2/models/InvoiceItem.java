/*
 * Holds an invoice as strings: client name, currency prefix and suffix, amounts and dates, plus a
 * list of line items. It is created from a JSON row, from a Parcel, or from a ClientItem as a new
 * "Unpaid" invoice dated today. Afterwards, refreshFromJSONObject overwrites status, paid date,
 * total and subtotal, and loadItems replaces the line items. Getters join currency prefix and
 * suffix around amounts and send date strings through DateUtils to get a Date, "dd MMM yyyy"
 * display text or "yyyyMMdd" text. The card-gateway flag lives only in memory: it is neither read
 * from JSON nor parcelled, so a rebuilt copy reports false.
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

public class InvoiceItem implements Parcelable {

	public static final Parcelable.Creator<InvoiceItem> CREATOR = new Parcelable.Creator<InvoiceItem>() {
		public InvoiceItem createFromParcel(Parcel in) {
			return new InvoiceItem(in);
		}

		public InvoiceItem[] newArray(int size) {
			return new InvoiceItem[size];
		}
	};
	
	
	private String _idValue;
	private String _userId;
	private String _dateStr;
	private String _status;
	private String _lastname;
	private String _firstname;
	private String _currencyprefix;
	private String _currencysuffix;
	private String _currencycode;
	private String _paymentmethod;
	private String _companyname;
	private String _notes;
	private String _invoicenum;
	private String _total;
	private String _tax2;
	private String _subtotal;
	private String _taxrate;
	private String _taxrate2;
	private String _tax;
	private String _datepaidStr;
	private String _duedateStr;
	private String _credit;
	/**
	 * Every constructor creates this list, so it is never null. getItems returns the live list, so
	 * a caller's changes alter this invoice.
	 */
	private ArrayList<InvoiceLineItem> _items;
	private boolean _ccgateway;

	
	public InvoiceItem() {
		super();
		_items = new ArrayList<InvoiceLineItem>();
		_ccgateway = false;
	}
	
	/**
	 * Reads the string fields in writeToParcel order, then the line items last through
	 * InvoiceLineItem.CREATOR. _ccgateway is not in the Parcel and starts false.
	 */
	public InvoiceItem(Parcel in) {
		_items = new ArrayList<InvoiceLineItem>();
		_ccgateway = false;
		_idValue = in.readString();
		_userId = in.readString();
		_dateStr = in.readString();
		_status = in.readString();
		_lastname = in.readString();
		_firstname = in.readString();
		_currencyprefix = in.readString();
		_currencysuffix = in.readString();
		_currencycode = in.readString();
		_paymentmethod = in.readString();
		_companyname = in.readString();
		_notes = in.readString();
		_invoicenum = in.readString();
		_total = in.readString();
		_tax2 = in.readString();
		_subtotal = in.readString();
		_taxrate = in.readString();
		_taxrate2 = in.readString();
		_tax = in.readString();
		_datepaidStr = in.readString();
		_duedateStr = in.readString();
		_credit = in.readString();
		_items.clear();
		in.readTypedList(_items, InvoiceLineItem.CREATOR);
		
	}
	
	public InvoiceItem(JSONObject rowData) {
		super();
		_items = new ArrayList<InvoiceLineItem>();
		_ccgateway = false;
		initFromJSONObject(rowData);
	}
	
	/**
	 * Copies the client's id and names. It sets both invoice date and due date to the current day
	 * through DateUtils.localDateToString and marks the invoice "Unpaid". The id, currency,
	 * amounts and paid date stay null.
	 */
	public InvoiceItem(ClientItem client) {
		super();
		_items = new ArrayList<InvoiceLineItem>();
		_ccgateway = false;
		
		_userId = client.getIDValue();
		
		_lastname = client.getLastName();
		_firstname = client.getFirstName();
		
		_companyname = client.getCompanyName();
		
		_dateStr = DateUtils.localDateToString(new Date());
		_duedateStr = DateUtils.localDateToString(new Date());
		
		_status = "Unpaid";
	}
	
	/**
	 * Replaces the current line items rather than adding to them. An empty array leaves the list
	 * empty.
	 */
	public void loadItems(JSONArray items) {
		_items.clear();
		_items.addAll(InvoiceLineItem.factoryCreateList(items));
	}

	
	/**
	 * The catch is empty, so a missing key silently stops the update at that key. For example, a
	 * row with "status" and "datepaid" but no "total" updates those two fields and keeps the old
	 * total and subtotal.
	 */
	public void refreshFromJSONObject(JSONObject rowData) {
		try {
			_status = rowData.getString("status");
			_datepaidStr = rowData.getString("datepaid");
			_total = rowData.getString("total");
			_subtotal = rowData.getString("subtotal");
		} catch (JSONException e) {
		}
	}
	
	/**
	 * "id" is optional, so a row without it still parses, and the id keeps its earlier value (null
	 * for a new object). Every other key is required, and the first missing one ends parsing with
	 * later fields left null.
	 */
	private void initFromJSONObject(JSONObject rowData) {
		try {
			if (rowData.has("id")) {
				_idValue = rowData.getString("id");
			}
			_userId = rowData.getString("userid");
			_dateStr = rowData.getString("date");
			_status = rowData.getString("status");

			_lastname = rowData.getString("lastname");
			_firstname = rowData.getString("firstname");
			
			_currencyprefix = rowData.getString("currencyprefix");
			_currencysuffix = rowData.getString("currencysuffix");
			_currencycode = rowData.getString("currencycode");
			_paymentmethod = rowData.getString("paymentmethod");
			
			_companyname = rowData.getString("companyname");
			_notes = rowData.getString("notes");
			
			_invoicenum = rowData.getString("invoicenum");
			_total = rowData.getString("total");
			_tax2 = rowData.getString("tax2");
			_subtotal = rowData.getString("subtotal");
			_taxrate = rowData.getString("taxrate");
			_taxrate2 = rowData.getString("taxrate2");
			_tax = rowData.getString("tax");
			_datepaidStr = rowData.getString("datepaid");
			_duedateStr = rowData.getString("duedate");
			_credit = rowData.getString("credit");
			
			// Line items are nested as {"items": {"item": [...]}}. Any existing items are replaced
			// only when "items" is present; an "items" that is not an object (such as "" or [] for
			// an invoice without lines) leaves the list empty.
			if (rowData.has("items")) {
				_items.clear();
				JSONObject itemsData = rowData.optJSONObject("items");
				if (itemsData != null) {
					// getJSONArray throws when "item" is absent or not an array. The catch logs
					// it, and the list stays empty because it was already cleared.
					JSONArray items = itemsData.getJSONArray("item");
					_items.addAll(InvoiceLineItem.factoryCreateList(items));
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayList<InvoiceLineItem> getItems() {
		return _items;
	}
	
	public String getIDValue() {
		return _idValue;
	}

	public String getUserID() {
		return _userId;
	}

	
	
	/**
	 * Without a company name the result is "first last"; with one it is "first last company", e.g.
	 * "Ann Lee Acme". A null name part prints as "null".
	 */
	public String getCompanyNameFormatted() {
		String retval;
		if (_companyname == null || _companyname.length() <= 0)
			retval = String.format("%s %s", _firstname, _lastname);	
		else
			retval = String.format("%s %s %s", _firstname, _lastname, _companyname);	
		return retval;
	}

	public String getInvoiceNumberFormatted() {
		return String.format("Invoice #%s", _idValue);
	}

	public String getClientName() {
		return String.format("%s %s", _firstname, _lastname);
	}
	
	public void setStatus(String status) {
		_status = status;
	}
	
	public String getStatus() {
		return _status;
	}
	
	public String getStatusUpper() {
		return _status != null ? _status.toUpperCase() : "";
	}
	
	public void setPaymentMethod(String method) {
		_paymentmethod = method;
	}

	public String getPaymentMethod() {
		return _paymentmethod;
	}
	
	/**
	 * Returns "" when no method is set. Otherwise it returns the display name of the first lookup
	 * entry whose module exactly matches (case-sensitive), or the raw method code when nothing
	 * matches. For example, "banktransfer" with a matching entry shown as "Bank Transfer" gives
	 * "Bank Transfer".
	 */
	public String getPaymentMethodDisplayName(ArrayList<PaymentMethodItem> lookup) {
		String retval = "";
		if (_paymentmethod != null) {
			retval = _paymentmethod;
			if (lookup != null && lookup.size() > 0) {
				for (PaymentMethodItem item : lookup) {
					if (item.getModule().compareTo(_paymentmethod) == 0) {
						retval = item.getDisplayName();
						break;
					}
				}
			}
		}
		return retval;
	}

	
	public String getCurrencyPrefix() {
		return _currencyprefix;
	}

	public String getCurrencySuffix() {
		return _currencysuffix;
	}

	public String getSubTotalFormatted() {
		// Prefix, amount and suffix are joined by single spaces, e.g. "$", "10.00", "" gives "$
		// 10.00 ". A null part prints as "null".
		return String.format("%s %s %s", _currencyprefix, _subtotal, _currencysuffix);
	}

	public Boolean hasPaid() {
		// The match ignores case, so "Paid" and "PAID" are true. A null status or any other value
		// gives false.
		return (_status != null && _status.toLowerCase().compareTo("paid") == 0);
	}
	
	public Boolean hasCCGateway() {
		return _ccgateway;
	}
	
	public void setCCGateway(boolean flag) {
		_ccgateway = flag;
	}
	
	public String getCreditFormatted() {
		return String.format("%s %s %s", _currencyprefix, _credit, _currencysuffix);
	}

	public String getTotal() {
		// String.format turns a null total into the text "null" instead of returning null.
		return String.format("%s", _total);
	}

	public String getTotalFormatted() {
		return String.format("%s %s %s", _currencyprefix, _total, _currencysuffix);
	}

	public String getDateStr() {
		return _dateStr;
	}

	public String getDueDateStr() {
		return _duedateStr;
	}

	public Date getDueDate() {
		return DateUtils.parseServerLocalDateString(_duedateStr);
	}
	
	public void setDueDate(Date date) {
		_duedateStr = DateUtils.localDateToString(date);
	}

	public void setDate(Date date) {
		_dateStr = DateUtils.localDateToString(date);
	}

	public Date getDate() {
		return DateUtils.parseServerLocalDateString(_dateStr);
	}

	public String getDateFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_dateStr);
		String retval = "";
		if (date != null) {
			// "dd MMM yyyy" is display text with an abbreviated month name. The APIFormatted
			// variants use "yyyyMMdd" instead.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
		    retval = simpleDateFormat.format(date);
		}
	    return retval;
    }
	
	public String getDateAPIFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_dateStr);
		String retval = "";
		if (date != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		    retval = simpleDateFormat.format(date);
		}
	    return retval;
	}
	
	public void setPaidDate(Date date) {
		_datepaidStr = DateUtils.localDateToString(date);
	}

	public Date getPaidDate() {
		Date retval;
		// The all-zero timestamp marks an unpaid invoice. Here it yields the current time,
		// getPaidDateFormatted shows "N/A" for it, and getPaidDateAPIFormatted returns "".
		if (_datepaidStr != null && _datepaidStr.compareTo("0000-00-00 00:00:00") == 0) {
			retval = new Date();
		} else {
			retval = DateUtils.parseServerLocalDateString(_datepaidStr);
		}
		return retval;
	}

	public String getPaidDateFormatted() {
		String retval = "";
		if (_datepaidStr != null && _datepaidStr.compareTo("0000-00-00 00:00:00") == 0) {
			retval = "N/A";
		} else {
			Date date = DateUtils.parseServerLocalDateString(_datepaidStr);
			if (date != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
				retval = simpleDateFormat.format(date);
			}
		}
	    return retval;
    }
	
	public String getPaidDateAPIFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_datepaidStr);
		String retval = "";
		// Even when the all-zero timestamp parses to some date, this comparison still forces "".
		if (date != null && _datepaidStr.compareTo("0000-00-00 00:00:00") != 0) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		    retval = simpleDateFormat.format(date);
		}
	    return retval;
	}
	
	public String getDueDateFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_duedateStr);
		String retval = "";
		if (date != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
		    retval = simpleDateFormat.format(date);
		}
	    return retval;
    }

	public String getDueDateAPIFormatted() {
		Date date = DateUtils.parseServerLocalDateString(_duedateStr);
		String retval = "";
		if (date != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		    retval = simpleDateFormat.format(date);
		}
	    return retval;
	}
	
	@Override
	public String toString() {
		return _idValue;
	}
	
	
	
	public static ArrayList<InvoiceItem> factoryCreateList(JSONArray arrayData) {
		ArrayList<InvoiceItem> list = new ArrayList<InvoiceItem>();
		for (int i=0 ; i < arrayData.length() ; i++) {
			try {
				JSONObject rowData = arrayData.getJSONObject(i);
				InvoiceItem invoiceItem = new InvoiceItem(rowData);
				list.add(invoiceItem);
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
		// Written in the same order the Parcel constructor reads. _ccgateway is not written.
		dest.writeString(_idValue);
		dest.writeString(_userId);
		dest.writeString(_dateStr);
		dest.writeString(_status);
		dest.writeString(_lastname);
		dest.writeString(_firstname);
		dest.writeString(_currencyprefix);
		dest.writeString(_currencysuffix);
		dest.writeString(_currencycode);
		dest.writeString(_paymentmethod);
		dest.writeString(_companyname);
		dest.writeString(_notes);
		dest.writeString(_invoicenum);
		dest.writeString(_total);
		dest.writeString(_tax2);
		dest.writeString(_subtotal);
		dest.writeString(_taxrate);
		dest.writeString(_taxrate2);
		dest.writeString(_tax);
		dest.writeString(_datepaidStr);
		dest.writeString(_duedateStr);
		dest.writeString(_credit);
		// Line items go last, matching the readTypedList call at the end of the Parcel
		// constructor.
		dest.writeTypedList(_items);
	}

}
