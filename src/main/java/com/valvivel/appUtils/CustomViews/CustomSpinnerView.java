package com.valvivel.appUtils.CustomViews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Spinner whose closed-state (selected item) text can take its own colour, so the same item
 * layout reads well both on the screen's background and in the drop-down list.
 */
public class CustomSpinnerView extends Spinner {

    /**
     * Until setPromptTextColor runs, the item layout's own text colour is left as it is.
     */
    private boolean hasPromptTextColor = false;
    private int mPromptTextColor;

    public CustomSpinnerView(Context context) {
        super(context);
    }

    public CustomSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param colorRes colour resource id, e.g. R.color.white
     */
    public void setPromptTextColor(int colorRes) {
        // colorRes is a resource id, resolved to a colour int once here.
        mPromptTextColor = ContextCompat.getColor(getContext(), colorRes);
        hasPromptTextColor = true;
        // getSelectedView may be null before the adapter has built a view; onLayout then applies
        // the colour later.
        applyPromptTextColor(getSelectedView());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The selected view is rebuilt by the adapter on every layout, so the colour is applied
        // again each time.
        applyPromptTextColor(getSelectedView());
    }

    private void applyPromptTextColor(View view) {
        if (!hasPromptTextColor || view == null) return;

        if (view instanceof TextView) {
            // This runs on every layout, so a colour that is already set is not set again.
            if (((TextView) view).getCurrentTextColor() != mPromptTextColor) {
                ((TextView) view).setTextColor(mPromptTextColor);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches every TextView in a nested item layout, at any depth.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyPromptTextColor(group.getChildAt(i));
            }
        }
    }
}
