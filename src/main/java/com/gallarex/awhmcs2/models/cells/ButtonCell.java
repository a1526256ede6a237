/*
 * Plain holder for one button's title, resource id, tag and enabled flag. It is not a TableCell
 * and serves as one half of a GridCell.
 */
package com.gallarex.awhmcs2.models.cells;

public class ButtonCell  {
    private String _title = null;
    private int _resource = -1;
    private boolean _enabled = false;
    private int _tag = -1;

    /**
     * Sets all four fields, so the null, -1 and false field defaults are never seen outside.
     */
    public ButtonCell(String title, int resource, int tag, boolean enabled) {
        _title = title;
        _resource = resource;
        _enabled = enabled;
        _tag = tag;
    }

    public int getTag() {
        return _tag;
    }
    public int getResource() {
        return _resource;
    }
    public String getTitle() {
        return _title;
    }
    public boolean isEnabled() {
        return _enabled;
    }

}
