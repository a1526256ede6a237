/*
 * Builds toolbar and header views in code with fixed layout settings: a transparent background,
 * centred 14sp text and optional RelativeLayout rules. It also scales a size by the display
 * density.
 */
package com.gallarex.awhmcs2.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This is used mostly to build the GUI toolbar.
 * */

public class UIUtils {
    /**
     * rule is a RelativeLayout verb such as ALIGN_PARENT_LEFT, and -1 means no rule, so the button
     * keeps its default position.
     */
    public static ImageButton createToolbarButton(
            Context context,
            int imageResID,
            int rule) {

        // The width wraps the image, and the height fills the parent so the button spans the
        // toolbar's full height.
        RelativeLayout.LayoutParams
                params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (rule != -1)
            params.addRule(rule);

        ImageButton retval = new ImageButton(context);
        retval.setLayoutParams(params);
        retval.setImageResource(imageResID);
        retval.setBackgroundColor(Color.TRANSPARENT);
        return retval;
    }

    /**
     * Uses the same parameters and -1 convention as the toolbar button, for text placed in a
     * RelativeLayout toolbar.
     */
    public static TextView createTextView(Context context, int rule) {
        TextView retval = new TextView(context);
        RelativeLayout.LayoutParams
                params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (rule != -1)
            params.addRule(rule);

        retval.setLayoutParams(params);
        retval.setGravity(Gravity.CENTER);
        retval.setBackgroundColor(Color.TRANSPARENT);
        // The size is in sp, so it follows the user's font-scale setting as well as screen
        // density.
        retval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return retval;
    }

    /**
     * Meant for a LinearLayout parent; the label fills the row's width and wraps its height.
     */
    public static TextView createHeaderTextView(Context context) {
        TextView retval = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        retval.setLayoutParams(params);
        retval.setGravity(Gravity.CENTER);
        retval.setBackgroundColor(Color.TRANSPARENT);
        retval.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return retval;
    }

    /**
     * Multiplies the value by the display density, which turns dp into pixels despite the method's
     * name.
     */
    public static int convertToDip(Context context, int pixels) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds non-negative results to the nearest whole number. For
        // example, 15 at density 1.5 gives 22.5 plus 0.5, which is 23.
        return (int) (pixels * scale + 0.5f);
    }
}
