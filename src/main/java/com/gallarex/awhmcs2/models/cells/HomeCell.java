/*
 * Stateless row type; only its class tells it apart, and the constructor does nothing.
 */
package com.gallarex.awhmcs2.models.cells;

public class HomeCell extends TableCell {

    public HomeCell() {
    }

}
