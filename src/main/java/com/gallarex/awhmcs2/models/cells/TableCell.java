package com.gallarex.awhmcs2.models.cells;

/**
 * Base class of the row models in this package except ButtonCell, and holder of integer row-kind
 * codes. It has no instance state.
 */
public class TableCell {

    /**
     * Codes run from 0 to 11 in sequence, with ROW_HOME set apart at 99. None of the shown cell
     * classes stores or returns them.
     */
    final static public int ROW_EMPTY_ROW = 0;
    final static public int ROW_LIST = 1;
    final static public int ROW_STATS = 2;
    final static public int ROW_DETAIL = 3;
    final static public int ROW_TWITTER = 4;
    final static public int ROW_TEXT = 5;
    final static public int ROW_HEADER_TEXT = 6;
    final static public int ROW_INPUT_SWITCH = 7;
    final static public int ROW_INPUT_PICKER = 8;
    final static public int ROW_INPUT_TEXT = 9;
    final static public int ROW_STAFF = 10;
    final static public int ROW_GRID = 11;
    final static public int ROW_HOME = 99;
}
