/*
 * Plain holder for dashboard figures. It keeps three income totals and the currency prefix and
 * suffix as display strings, and the tickets awaiting reply, all active tickets and pending orders
 * as ints. Every field starts as an empty string or zero, so an instance made with the no-argument
 * constructor reads as blank rather than null until its setters run.
 */
package com.gallarex.awhmcs2.models;

public class StatsModel {

    private String _incomeToday             = "";
    private String _incomeMonth             = "";
    private String _incomeYear              = "";

    private String _currencyPrefix    = "";
    private String _currencySuffix    = "";

    private int _tickets_awaitingreply  = 0;
    private int _all_active_tickets     = 0;
    private int _orders_pending         = 0;

    public StatsModel() {
    }

    /**
     * Only the income and currency strings are set here, and null arguments are stored as null.
     * The three counts stay 0.
     */
    public StatsModel(String incomeToday, String incomeMonth, String incomeYear, String currencyPrefix, String currencySuffix) {
        _incomeToday = incomeToday;
        _incomeMonth = incomeMonth;
        _incomeYear = incomeYear;
        _currencyPrefix = currencyPrefix;
        _currencySuffix = currencySuffix;
    }

    public String getCurrencyPrefix() {
        return _currencyPrefix;
    }

    public void setCurrencyPrefix(String value) {
        _currencyPrefix = value;
    }

    public String getCurrencySuffix() {
        return _currencySuffix;
    }

    public void setCurrencySuffix(String value) {
        _currencySuffix = value;
    }

    public String getIncomeToday() {
        return _incomeToday;
    }

    public void setIncomeToday(String value) {
        _incomeToday = value;
    }

    public String getIncomeMonth() {
        return _incomeMonth;
    }

    public void setIncomeMonth(String value) {
        _incomeMonth = value;
    }

    public String getIncomeYear() {
        return _incomeYear;
    }

    public void setIncomeYear(String value) {
        _incomeYear = value;
    }

    public int getOrdersPending() {
        return _orders_pending;
    }

    public void setOrdersPending(int value) {
        _orders_pending = value;
    }

    public int getTicketsAwaitingreply() {
        return _tickets_awaitingreply;
    }

    /**
     * Gives the count as decimal text, so a count that was never set returns "0".
     */
    public String getTicketsAwaitingreplyString() {
        return String.valueOf(_tickets_awaitingreply);
    }

    public void setTicketsAwaitingreply(int value) {
        _tickets_awaitingreply = value;
    }

    /**
     * The all-active count is exposed only as text; there is no int getter for it.
     */
    public String getAllActiveTicketsString() {
        return String.valueOf(_all_active_tickets);
    }

    public void setAllActiveTickets(int value) {
        _all_active_tickets = value;
    }
}
