/*
 * Row with a fixed label and a switch state. The state can be changed with setSwitchValue, for
 * example to record a toggle, and getSwitchValue then returns it.
 */
package com.gallarex.awhmcs2.models.cells;

public class SwitchInputCell extends TableCell {


    private String _text = "";
    private Boolean _switchValue = false;

    public SwitchInputCell(String text, boolean value) {
        _text = text;
        _switchValue = value;
    }

    public String getText() {
        return _text;
    }

    public boolean getSwitchValue() {
        return _switchValue;
    }

    public void setSwitchValue(boolean value) {
        _switchValue = value;
    }

}
