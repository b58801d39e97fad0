/*
 * Gives any drawable a pressed look by tinting it while the pressed state is set.
 */
package com.bridenor.android.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shows the drawable tinted with pressedColor while pressed.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {

    private final int pressedColor;

    public PressedEffectStateListDrawable(Drawable drawable, int pressedColor) {
        this.pressedColor = pressedColor;
        // The same drawable serves both states, so only the color filter changes the look.
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        addState(new int[]{}, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states) {
            pressed |= state == android.R.attr.state_pressed;
        }
        if (pressed) {
            // SRC_ATOP paints pressedColor over the drawable's visible pixels and leaves
            // transparent areas clear.
            setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes views pass state changes here.
        return true;
    }
}
