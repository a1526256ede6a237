/*
 * Callback run when the user taps the tab that is already selected.
 */
package com.gallarex.awhmcs2.ui;

public interface OnTabReselectListener {
    void onTabReselect();
}
