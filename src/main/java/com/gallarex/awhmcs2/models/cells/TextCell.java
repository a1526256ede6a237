/*
 * Row with text, an optional tag and an optional resource id.
 */
package com.gallarex.awhmcs2.models.cells;

public class TextCell extends TableCell {

    private String _text = "";
    private int _tag = -1;
    private int _resourceId = -1;

    /**
     * Tag and resource id both stay -1 when not given.
     */
    public TextCell(String text) {
        _text = text;
    }

    public TextCell(String text, int tag) {
        _text = text;
        _tag = tag;
    }

    public TextCell(String text, int tag, int resource) {
        _text = text;
        _tag = tag;
        _resourceId = resource;
    }


    public String getText() {
        return _text;
    }

    public int getTag() {
        return _tag;
    }
    public int getResource() {
        return _resourceId;
    }

}
