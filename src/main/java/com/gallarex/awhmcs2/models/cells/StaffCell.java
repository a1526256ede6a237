/*
 * Row with three strings (a label, a detail and a sub-text), set once in the constructor and read
 * through getters.
 */
package com.gallarex.awhmcs2.models.cells;

public class StaffCell extends TableCell {

    private String _labelText = "";
    private String _detailText = "";
    private String _subText = "";


    public StaffCell(String label, String detail, String sub) {
        _labelText = label;
        _detailText = detail;
        _subText = sub;
    }

    public String getLabel() {
        return _labelText;
    }
    public String getDetail() {
        return _detailText;
    }
    public String getSubText() {
        return _subText;
    }

}
