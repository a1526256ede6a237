/*
 * Extends the platform search view so that releasing the back key goes to the same listener type
 * as the edit box, and key presses are swallowed. onKeyPreIme routes the back release, and
 * onKeyDown stops presses from reaching the parent view.
 */
package com.gallarex.awhmcs2.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * This custom class is used to be able to block the back button from being pressed when the search
 * view is visible.
 * */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SearchView extends android.widget.SearchView {
    /**
     * Shares the edit box's listener interface, so one handler can serve both widgets.
     */
    private EditBox.SystemButtonListener listener = null;

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSystemButtonListener(EditBox.SystemButtonListener l) {
        listener = l;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports every key press as consumed, so no key-down event falls through to the default
        // handling.
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key is caught here on release, before the input method could use it to close
        // itself.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {

            if (listener != null) {
                // The listener's result decides whether the back release stops here.
                return listener.buttonPressed(this, keyCode);
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
