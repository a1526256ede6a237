/*
 * Header row with a main text and an optional subtitle.
 */
package com.gallarex.awhmcs2.models.cells;

public class HeaderCell extends TableCell {

    private String _text = "";
    private String _subTitle = "";

    /**
     * The subtitle stays an empty string, not null.
     */
    public HeaderCell(String text) {
        _text = text;
    }

    public HeaderCell(String text, String subTitle) {
        _text = text;
        _subTitle = subTitle;
    }

    public String getText() {
        return _text;
    }

    public String getSubtitle() {
        return _subTitle;
    }
}
