/*
 * Row with three display strings for today, month and year. The no-argument constructor leaves all
 * three empty so they can be filled later through the setters. The other constructor sets them at
 * once.
 */
package com.gallarex.awhmcs2.models.cells;

public class StatsCell extends TableCell {


    private String _today = "";
    private String _month = "";
    private String _year = "";

    public StatsCell() {
    }

    public StatsCell(String today, String month, String year) {
        _today = today;
        _month = month;
        _year = year;
    }


    public String getToday() {
        return _today;
    }
    public String getMonth() {
        return _month;
    }
    public String getYear() {
        return _year;
    }

    public void setToday(String value) {
        _today = value;
    }
    public void setMonth(String value) {
        _month = value;
    }
    public void setYear(String value) {
        _year = value;
    }

}
