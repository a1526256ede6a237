/*
 * Describes a text input row: its label text, current value, placeholder, keyboard action and
 * action label, and whether it asks for focus. The value is the only field that changes after
 * construction, through setTextValue, so the cell can carry what the user typed.
 */
package com.gallarex.awhmcs2.models.cells;

import android.view.inputmethod.EditorInfo;

public class EditTextInputCell extends TableCell {

    private String _Text = "";
    private String _Value = "";
    private String _placeHolder = "";
    private String _imeActionlabel = null;
    private int _imeAction = EditorInfo.IME_ACTION_DONE;
    private boolean _requestFocus = false;
    
    
    /**
     * Leaves the keyboard action at IME_ACTION_DONE, its label null and focus off.
     */
    public EditTextInputCell(String text, String value, String placeHolder) {
        _Text = text;
        _Value = value;
        _placeHolder = placeHolder;
    }

    /**
     * Same as the full constructor, with focus left off.
     */
    public EditTextInputCell(String text, String value, String placeHolder, String imeActionLabel, int imeAction) {
        _Text = text;
        _Value = value;
        _placeHolder = placeHolder;
        _imeActionlabel = imeActionLabel;
        _imeAction = imeAction;
    }


    public EditTextInputCell(String text, String value, String placeHolder, String imeActionLabel, int imeAction, boolean focus) {
        _Text = text;
        _Value = value;
        _placeHolder = placeHolder;
        _imeActionlabel = imeActionLabel;
        _imeAction = imeAction;
        _requestFocus = focus;
    }
    
    public String getText() {
        return _Text;
    }
    public String getTextValue() {
        return _Value;
    }
    public String getPlaceHolder() {
        return _placeHolder;
    }
    /**
     * Replaces the stored value, which getTextValue then returns. The constructors assign the
     * value as given, so it is null if null was passed.
     */
    public void setTextValue(String value) {
        _Value = value;
    }

    public String getImeActionLabel() {
        return _imeActionlabel;
    }

    public int getImeAction() {
        return _imeAction;
    }
    public boolean requiresFocus() {
        return _requestFocus;
    }

}
