/*
 * Wraps a text field so that releasing the back key can be passed to a caller-supplied listener
 * before the input method sees it. The listener is optional, and while it is unset the field
 * behaves like a normal text field.
 */
package com.gallarex.awhmcs2.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * This custom widget must be used to detect system button (back button) event from user
 * */
public class EditBox extends EditText {
    /**
     * Null until setSystemButtonListener is called; it is checked on each back-key release.
     */
    private SystemButtonListener listener = null;

    /**
     * Implementations return whether they consumed the back key; the returned Boolean is unboxed
     * by onKeyPreIme.
     */
    public interface SystemButtonListener {
        Boolean buttonPressed(View widget, int key);
    }

    public EditBox(Context context) {
        super(context);
    }

    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSystemButtonListener(SystemButtonListener l) {
        listener = l;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Only the release of the back key is intercepted, so the press and all other keys reach
        // the field unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {


            if (listener != null) {
                return listener.buttonPressed(this, keyCode);
            } else {
                // With no listener, the release goes through the field's regular key dispatch.
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
