/*
 * Square CardView whose height is measured from the width spec, with a translucent tint while
 * selected or pressed; one dimension sets both its elevation and its corner radius.
 */
package com.evrivo.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.ResourceUtils;

public class FitWidthSquareCardViewLayout extends CardView {
    public FitWidthSquareCardViewLayout(Context context) {
        super(context);
        initForeground();
        initCardStyle();
    }

    public FitWidthSquareCardViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initForeground();
        initCardStyle();
    }

    private void initForeground() {
        StateListDrawable drawable = new StateListDrawable();
        // The same color is used for the selected and pressed states; in any other state no entry
        // matches and nothing is drawn. An alpha of 102 out of 255 gives about 40% opacity.
        drawable.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(getResources().getColor(R.color.item_foreground_color)));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.item_foreground_color)));
        drawable.setAlpha(102);
        setForeground(drawable);
    }

    private void initCardStyle() {
        // The dimension is resolved by name at run time through ResourceUtils and used for both
        // elevation and radius.
        int radius = getContext().getResources().getDimensionPixelSize(ResourceUtils.getDimenId("inside_category_pad"));
        setCardElevation(radius);
        setRadius(radius);
        // Compat padding reserves room for the shadow, and the content padding is then zeroed.
        // Duplicating the parent state makes pressed and selected follow the parent, so the
        // foreground tint reacts to taps on the parent.
        setUseCompatPadding(true);
        setPreventCornerOverlap(false);
        setContentPadding(0, 0, 0, 0);
        setDuplicateParentStateEnabled(true);
    }

    /**
     * Measuring with the width spec for both sides gives, for example, an exact width of 300 px
     * and an exact height of 300 px, whatever the height spec was.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the width spec is used for the height as well
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
