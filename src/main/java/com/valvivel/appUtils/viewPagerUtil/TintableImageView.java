/*
 * Recolours an ImageView's image, and its background when it has one, from a fixed state list
 * whenever its drawable state, image or background changes. updateTint looks up the colour for the
 * current drawable state and applies it with SRC_IN, which keeps the drawable's shape and replaces
 * its colour.
 */
package com.valvivel.appUtils.viewPagerUtil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tab icon tinted by its state: white while its tab is selected or pressed, grey otherwise.
 */
public class TintableImageView extends ImageView {

    /**
     * The states are checked in order and the first match wins: selected, then pressed, then the
     * empty set, which matches any state.
     */
    private static final ColorStateList TINT = new ColorStateList(
            new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            },
            new int[]{Color.WHITE, Color.WHITE, Color.LTGRAY});

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTint();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateTint();
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        updateTint();
    }

    /**
     * Tints the image and, for tabs whose icon is set as the background, the background too.
     */
    private void updateTint() {
        // Example: a selected, unpressed tab matches the first entry and gets white.
        int color = TINT.getColorForState(getDrawableState(), TINT.getDefaultColor());
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (getBackground() != null) {
            // mutate gives this view its own drawable, so the filter does not spread to other
            // views that share the same background resource.
            getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
