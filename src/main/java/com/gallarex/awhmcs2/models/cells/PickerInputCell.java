package com.gallarex.awhmcs2.models.cells;

/**
 * Labelled row that shows the value chosen from a picker.
 */
public class PickerInputCell extends TableCell {

    private String _text = "";
    private String _value = "";

    public PickerInputCell(String text, String value) {
        _text = text;
        _value = value;
    }

    public String getText() {
        return _text;
    }

    public String getValue() {
        return _value;
    }
}
