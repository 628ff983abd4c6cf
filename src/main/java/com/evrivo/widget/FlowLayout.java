/*
 * ViewGroup that lays children out left to right in rows, wrapping to a new row when the next
 * child would pass the right edge. onMeasure computes each child's position and stores it in the
 * child's own LayoutParams, and onLayout then only places children there, so measure must run
 * before layout. Per-child params can replace the horizontal gap (indent) or force the following
 * child onto a new row (hasArrow), and drawChild draws red guide marks for both. A gameOver flag
 * makes the layout take all touch events from its children.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvibex.container.Styleables;

public class FlowLayout extends ViewGroup {

    /**
     * Gaps between children in a row and between rows, read from styleable indices 0 and 1, both
     * defaulting to 0.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Red, anti-aliased, 2 px wide paint used only for the guide marks in drawChild.
     */
    private Paint linePaint;

    /**
     * left and top are written by onMeasure and read by onLayout. An indent of -1 means the
     * layout's horizontalSpacing is used, and hasArrow forces the next child onto a new row.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        int left;
        int top;

        public int indent;
        public boolean hasArrow;

        /**
         * Params created in code get indent -1 and hasArrow false.
         */
        public LayoutParams(int w, int h) {
            super(w, h);
            indent = -1;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray ta = c.obtainStyledAttributes(attrs, Styleables.Attrs.FlowLayout_LayoutParams);
            try {
                // In XML, index 1 is the indent (default -1) and index 0 is the arrow flag.
                indent = ta.getDimensionPixelSize(1, -1);
                hasArrow = ta.getBoolean(0, false);
            } finally {
                ta.recycle();
            }
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FlowLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Attrs.FlowLayout);
        try {
            horizontalSpacing = ta.getDimensionPixelSize(0, 0);
            verticalSpacing = ta.getDimensionPixelSize(1, 0);
        } finally {
            ta.recycle();
        }
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(2);
    }

    protected LayoutParams createDefaultParams() {
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
    }

    public LayoutParams createParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Only width and height are kept, so converted params get indent -1 and no arrow.
     */
    protected LayoutParams copyParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp.width, lp.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are rejected, so they are converted through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The parent must supply MarginLayoutParams or this cast throws; its topMargin is added to
        // the measured height.
        MarginLayoutParams pLp = (MarginLayoutParams) getLayoutParams();
        // With an UNSPECIFIED width nothing wraps, not even after a hasArrow child, and all
        // children sit in one row.
        boolean growHeight = widthMode != MeasureSpec.UNSPECIFIED;

        int width = 0;
        int height = getPaddingTop();

        int currentWidth = getPaddingLeft();
        int currentHeight = 0;

        boolean requireNewLine = false;

        int spacing = 0;
        View currentChild;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            currentChild = getChildAt(i);
            measureChild(currentChild, widthMeasureSpec, heightMeasureSpec);

            LayoutParams lp = (LayoutParams) currentChild.getLayoutParams();
            // This spacing is the gap placed after the current child.
            spacing = lp.indent >= 0 ? lp.indent : horizontalSpacing;

            // Example: widthSize 300, left padding 0, spacing 10, children 120 wide. The first is
            // at 0 and the second at 130, leaving currentWidth at 260; the third would reach 380,
            // so it starts a new row at 0 below the tallest of the first two, and the row width
            // 250 is recorded.
            if (growHeight && (requireNewLine || currentWidth + currentChild.getMeasuredWidth() > widthSize)) {
                height += currentHeight + verticalSpacing;
                currentHeight = 0;
                width = Math.max(width, currentWidth - spacing);
                currentWidth = getPaddingLeft();
            }

            lp.left = currentWidth;
            lp.top = height;

            currentWidth += currentChild.getMeasuredWidth() + spacing;
            currentHeight = Math.max(currentHeight, currentChild.getMeasuredHeight());

            // The flag applies to the next child, so the child carrying the arrow ends its row.
            requireNewLine = lp.hasArrow;
        }

        // The trailing spacing of the last row is removed before the right padding is added.
        width = Math.max(width, currentWidth - spacing) + getPaddingRight();
        height += currentHeight + getPaddingBottom();
        height += pLp.topMargin;

        // resolveSize keeps the result within the spec, for example capping it at the size of an
        // AT_MOST spec.
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean drawn = super.drawChild(canvas, child, drawingTime);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();

        // An indent above 0 draws a line from the child's right edge across the indent gap, with 4
        // px serifs at both ends; an indent of 0 draws nothing.
        if (lp.indent > 0) {
            float lineX = child.getRight();
            float lineY = child.getTop() + child.getHeight() / 2f;
            final float serifSize = 4;
            canvas.drawLine(lineX, lineY - serifSize, lineX, lineY + serifSize, linePaint);
            canvas.drawLine(lineX, lineY, lineX + lp.indent, lineY, linePaint);
            canvas.drawLine(lineX + lp.indent, lineY - serifSize, lineX + lp.indent, lineY + serifSize, linePaint);
        }

        // The arrow is an L-shape drawn from the child's right edge at mid-height, 6 px down and
        // then 6 px right.
        if (lp.hasArrow) {
            float arrowX = child.getRight();
            float childTop = child.getTop();
            float arrowY = childTop + child.getHeight() / 2f;
            final float s = 6f;

            canvas.drawLine(arrowX, arrowY, arrowX, arrowY + s, linePaint);
            canvas.drawLine(arrowX, arrowY + s, arrowX + s, arrowY + s, linePaint);
        }

        return  drawn;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return copyParams(p);
    }

    /**
     * The l, t, r, b arguments are not used; positions come from onMeasure and are relative to
     * this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            child.layout(
                    lp.left,
                    lp.top,
                    lp.left + child.getMeasuredWidth(),
                    lp.top + child.getMeasuredHeight());
        }
    }

    /**
     * While true, onInterceptTouchEvent returns true, so touch events go to this layout and none
     * reach its children.
     */
    public boolean gameOver = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gameOver) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setGameOver(boolean isGameOver) {
        gameOver = isGameOver;
    }
}
