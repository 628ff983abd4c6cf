/*
 * LinearLayout that adds a custom half-selected drawable state, so state-list drawables on it and
 * on children that duplicate its state can show a third look; setHalfSelection stores the flag and
 * refreshes the drawable state.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.core.adapter.SelectionHost;

public class HalfSelectionAwareLinearLayout extends LinearLayout implements SelectionHost.HalfSelectable {
    /**
     * Merged into the drawable state while half-selected.
     */
    private static final int[] HALF_SELECTED_STATE_SET = { R.attr.state_half_selection };

    private boolean halfSelected;

    public HalfSelectionAwareLinearLayout(Context context) {
        super(context);
    }

    public HalfSelectionAwareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHalfSelected() {
        return halfSelected;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (isHalfSelected()) {
            // One extra slot is reserved for the merged state; without it the array would have no
            // room for it.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, HALF_SELECTED_STATE_SET);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    public void setHalfSelection(boolean halfSelected) {
        // Drawable state is refreshed only when the flag actually changes.
        if (this.halfSelected != halfSelected) {
            this.halfSelected = halfSelected;
            refreshDrawableState();
        }
    }
}
