/*
 * Holds one line of a quote (description, quantity, unit price, discount and a taxed flag) and
 * writes it, or a whole list, in PHP's serialize format. Setters take either typed values or
 * typed-in text, and the text setters turn null or empty input into defaults. serializedString
 * builds one indexed array entry from the string getters. listSerialized wraps every item in an
 * outer array keyed 0 to size-1, so the declared count and the indices always agree with the list.
 */
package com.gallarex.awhmcs2.models;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class QuoteItem {

    /**
     * Starts true and changes only through setNewItem; no constructor sets it to false.
     */
    private boolean _newItem = true;

    private String _description      ="";
    private int _quantity        = 1;
    private Double _unitPrice        = 0.0d;
    private Double _discount        = 0.0d;
    private boolean _taxed          = true;

    public QuoteItem() {
        _newItem = true;
    }

    public QuoteItem(String description, Double price) {
        _description = description;
        _unitPrice = price;
    }


    /**
     * Double.valueOf throws on null or non-numeric text, and unlike setUnitPrice it does not
     * accept a comma as the decimal separator.
     */
    public QuoteItem(String description, String price) {
        _description = description;
        _unitPrice = Double.valueOf(price);
    }

    public int getQuantity() {
        return _quantity;
    }

    public String getQuantityString() {
        return String.format(Locale.US, "%d", _quantity);
    }

    public void setQuantity(String quantity) {
        // Null or empty text gives 1, while non-numeric text throws NumberFormatException.
        if (quantity != null && quantity.length() > 0) _quantity = Integer.parseInt(quantity); else _quantity = 1;
    }

    public void setQuantity(int value) {
        _quantity = value;
    }

    public String getDescription() {
        return _description!=null?_description:"";
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getUnitPriceString() {
        String s = "";
        // A zero price gives "", so the serialized "up" field is empty. Otherwise %6.2f pads to
        // width 6 and trim removes the padding, so 10.5 becomes "10.50".
        if (_unitPrice==0) return s;
        String val = String.format(Locale.US, "%6.2f", _unitPrice);
        s = val.trim();
        return s;
    }

    public Double getUnitPrice() {
        return _unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        if (unitPrice != null && unitPrice.length()>0) _unitPrice = Double.parseDouble(unitPrice.replace(",", ".")); else _unitPrice = 0.0d;
    }

    public void setUnitPrice(Double value) {
        _unitPrice = value;
    }

    public String getDiscountString() {
        // This value is not trimmed, unlike getUnitPriceString. A discount of 5.0 gives "  5.00"
        // with two leading spaces, and serializedString records its length as 6.
        return _discount == 0 ? "" : String.format(Locale.US, "%6.2f", _discount);
    }

    public Double getDiscount() {
        return _discount;
    }

    public void setDiscount(String discount) {
        try {
            // The comma is swapped for a dot, as in setUnitPrice. Other unparsable text sets the
            // discount to 0 instead of throwing.
            if (discount != null && discount.length() > 0 ) _discount = Double.parseDouble(discount.replace(",", ".")); else _discount = 0.0d;
        } catch (Exception e) {
            _discount = 0.0d;
        }
    }

    public void setDiscount(Double value) {
        _discount = value;
    }

    public boolean isTaxed() {
        return _taxed;
    }

    public void setTaxed(boolean value) {
        _taxed = value;
    }

    public boolean isNew() {
        return _newItem;
    }

    public void setNewItem(boolean value) {
        _newItem = value;
    }

    private int getLength(String value) {
        // Null and empty both give 0. PHP counts a string's length in UTF-8 bytes.
        return value != null && value.length() > 0 ? value.getBytes(StandardCharsets.UTF_8).length : 0;
    }

    /**
     * Emits one entry of the outer array: the integer key, then a five-element array of desc, qty,
     * up, discount and taxable, with each string preceded by its getLength count. For example,
     * "Web" with qty 2, price 10.5, no discount and taxed gives
     * i:0;a:5:{s:4:"desc";s:3:"Web";s:3:"qty";i:2;s:2:"up";s:5:"10.50";s:8:"discount";s:0:"";s:7:"taxable";b:1;}.
     */
    public String serializedString(int rowNumber)
    {
        StringBuilder serializedRow = new StringBuilder();

        serializedRow.append(String.format(Locale.US, "i:%d;a:5:{", rowNumber));

        serializedRow.append("s:4:\"desc\";");
        serializedRow.append(String.format(Locale.US, "s:%d:\"%s\";", getLength(getDescription()), getDescription()));

        serializedRow.append("s:3:\"qty\";");
        serializedRow.append(String.format(Locale.US,"i:%s;", getQuantityString()));

        serializedRow.append("s:2:\"up\";");
        serializedRow.append(String.format(Locale.US,"s:%d:\"%s\";", getLength(getUnitPriceString()), getUnitPriceString()));

        serializedRow.append("s:8:\"discount\";");
        serializedRow.append(String.format(Locale.US, "s:%d:\"%s\";", getLength(getDiscountString()), getDiscountString()));

        serializedRow.append("s:7:\"taxable\";");
        if (_taxed) serializedRow.append("b:1;"); else serializedRow.append("b:0;");

        serializedRow.append("}");

        return serializedRow.toString();
    }

    /**
     * An empty list gives a:0:{}. Indices restart at 0 on each call and follow the order of
     * itemList.
     */
    public static String listSerialized(ArrayList<QuoteItem> itemList) {
        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.US, "a:%d:{", itemList.size()));

        int rowNumber = 0;
        for (QuoteItem item : itemList) {
            result.append(item.serializedString(rowNumber));
            ++rowNumber;
        }

        result.append("}");

        return result.toString();
    }
}
