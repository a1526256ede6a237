/*
 * Row holding a left and a right ButtonCell, stored as given and returned unchanged.
 */
package com.gallarex.awhmcs2.models.cells;

public class GridCell extends TableCell {


    private ButtonCell _left = null;
    private ButtonCell _right = null;
    
    public GridCell(ButtonCell left, ButtonCell right) {
        
        _left = left;
        _right = right;
    }

    public ButtonCell getLeftButton() {
        return _left;
    }
    public ButtonCell getRightButton() {
        return _right;
    }
}
