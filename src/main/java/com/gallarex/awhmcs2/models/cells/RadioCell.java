/*
 * Row with a label, an on/off value and an optional tag, all fixed after construction.
 */
package com.gallarex.awhmcs2.models.cells;

public class RadioCell extends TableCell {

    private String _labelText = "";
    private Boolean _radioValue = false;
    private int _tag = -1;


    /**
     * The tag stays -1 when none is given.
     */
    public RadioCell(String label, Boolean value) {
        _labelText = label;
        _radioValue = value;
        _tag = -1;
    }


    public RadioCell(String label, Boolean value, int tag) {
        _labelText = label;
        _radioValue = value;
        _tag = tag;
    }

    public String getLabel() {
        return _labelText;
    }
    /**
     * Unboxes the stored Boolean, so the value passed to a constructor must not be null.
     */
    public boolean getRadioValue() {
        return _radioValue;
    }

    public int getTag() {
        return _tag;
    }
}
