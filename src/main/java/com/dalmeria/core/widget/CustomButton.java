/*
 * Builds a plain-coloured button in code. Every setter stores its value and rebuilds the whole
 * pressed and normal background, so the last setter called decides the look and earlier calls only
 * cost a rebuild. Colours stay 0, which is transparent, until they are set.
 */
package com.dalmeria.core.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

/**
 * A TextView button whose background is drawn from a normal and a pressed colour, with the corner
 * radii applied when filleted.
 */
public class CustomButton extends TextView {

    /**
     * Normal and pressed fill colours; both start at 0 until their setters run.
     */
    private int mBackColor, mBackColorSelected;
    private boolean mFillet;
    private float[] mCornerRadii;

    public CustomButton(Context context) {
        super(context);
    }

    public void setTextColori(int color) {
        setTextColor(color);
    }

    public void setFillet(boolean fillet) {
        mFillet = fillet;
        updateBackground();
    }

    public void setCornerRadii(float[] cornerRadii) {
        mCornerRadii = cornerRadii;
        updateBackground();
    }

    public void setBackColor(int color) {
        mBackColor = color;
        updateBackground();
    }

    public void setBackColorSelected(int color) {
        mBackColorSelected = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // The pressed state goes in first because the empty state set added next matches every
        // state; in the other order the pressed colour would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, createShape(mBackColorSelected));
        background.addState(new int[]{}, createShape(mBackColor));
        setBackground(background);
    }

    private GradientDrawable createShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // Corners stay square when fillet is off or no radii were given; the radii array holds an
        // x and a y value for each of the four corners.
        if (mFillet && mCornerRadii != null) {
            shape.setCornerRadii(mCornerRadii);
        }
        return shape;
    }
}
