/*
 * Table row type with no state; its class alone marks an empty row.
 */
package com.gallarex.awhmcs2.models.cells;

public class EmptyCell extends TableCell {
}
