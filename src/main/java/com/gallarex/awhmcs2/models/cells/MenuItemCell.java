/*
 * Menu row pairing a title with an integer index. The constructor sets both once, so the -1
 * default is never seen.
 */
package com.gallarex.awhmcs2.models.cells;

public class MenuItemCell extends TableCell {

    private String _menuTitle = "";
    private int _index = -1;

    public MenuItemCell(int index, String value) {
        _index = index;
        _menuTitle = value;
    }
    public String getTitle() {
        return _menuTitle;
    }
    public int getIndex() {
        return _index;
    }
}
