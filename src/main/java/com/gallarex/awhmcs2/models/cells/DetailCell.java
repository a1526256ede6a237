/*
 * Table row with a label and a detail string, plus an optional integer tag.
 */
package com.gallarex.awhmcs2.models.cells;

public class DetailCell extends TableCell {

    private String _labelText = "";
    private String _detailtext = "";
    private int _tag = -1;


    /**
     * The tag stays -1 when none is given. Label and detail are stored as passed, so null replaces
     * the empty-string defaults.
     */
    public DetailCell(String label, String detail) {
        _labelText = label;
        _detailtext = detail;
        _tag = -1;
    }


    public DetailCell(String label, String detail, int tag) {
        _labelText = label;
        _detailtext = detail;
        _tag = tag;
    }

    public String getLabel() {
        return _labelText;
    }
    public String getDetail() {
        return _detailtext;
    }

    public int getTag() {
        return _tag;
    }
}
