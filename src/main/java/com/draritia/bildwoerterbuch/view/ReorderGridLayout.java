/*
 * A ViewGroup that packs its children first-fit into a grid of square cells with a fixed number of
 * columns, adding grid rows as needed. layoutCells walks the children in index order and asks
 * findSpot for the first free block big enough for each one, calling expandGrid to append one grid
 * row whenever nothing fits. onMeasure runs that walk without placing anything, only to learn the
 * row count, and sets the height to rows times cell side. onLayout repeats the walk and measures
 * and places each child. The layoutDirty flag, set by size changes and setColumnCount, decides
 * whether measuring recounts rows.
 */
package com.draritia.bildwoerterbuch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.R;

public class ReorderGridLayout extends ViewGroup {

    private static final String TAG = ReorderGridLayout.class.getSimpleName();
    /**
     * Number of grid rows found by the last packing pass; measureGrid multiplies it by the cell
     * side to get the height.
     */
    private int rowCount;
    private int columnCount = 4;
    /**
     * When true, the next measure pass repacks the children to refresh rowCount; layoutCells
     * clears it.
     */
    private boolean layoutDirty = true;

    public ReorderGridLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet);
    }

    public ReorderGridLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        readAttributes(attributeSet);
    }

    public ReorderGridLayout(Context context) {
        super(context);
    }

    /**
     * Scans for the first free block of row by col cells and claims it with id. The first array
     * index runs across the columnCount columns and is spanned by row; the second runs down the
     * grid rows and is spanned by col. Grid rows are scanned top to bottom and columns left to
     * right within each. Example with 4 columns and one grid row holding ids 0 and 1 in columns 0
     * and 1: a 1 by 1 request skips columns 0 and 1 and returns Point (2, 0).
     */
    private Point findSpot(int[][] boolArray, int row, int col, int id) {

        // Look for contiguous area on the grid (starting in the top-left) that is large enough to hold this view.
        // If found then mark it and return it.  If not then return null so the caller can grow the grid and call again.

        boolean fits;

        // Move through the rows of the grid.
        for (int x = 0; x < boolArray[0].length - (col - 1); ++x) {

            // Move through the columns of each row.
            for (int y = 0; y < boolArray.length - (row - 1); ++y) {

                // Assume the block is free until a cell holding a non-negative id turns up; free
                // cells hold -1, as set by expandGrid.
                fits = true;

                // Look at the grid elements starting at each x, y occupied by the view...
                for (int c = 0; fits && c < col; ++c)
                    for (int r = 0; fits && r < row; ++r)

                        // If it is occupied move on to the next x, y place.
                        if (boolArray[y + r][x + c] >= 0)
                            fits = false;

                // If the view fits then set the occupied values to the id of the view.
                if (fits) {

                    for (int c = 0; c < col; ++c)
                        for (int r = 0; r < row; ++r)
                            boolArray[y + r][x + c] = id;

                    // Point(y, x) puts the column index in Point.x and the grid row in Point.y,
                    // which is how layoutCells turns it into left and top.
                    return new Point(y, x);
                }
            }

        }

        return null; // Did not fit.
    }

    /**
     * Width comes from the spec when it is EXACTLY or AT_MOST and falls back to 100 pixels when
     * UNSPECIFIED; the height is always derived from the width and the row count.
     */
    private void measureGrid(int widthMeasureSpec, int heightMeasureSpec) {

        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY
                && widthMode != MeasureSpec.AT_MOST) {
            width = 100;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Repacks without placing, and only when layoutDirty is set, to refresh rowCount; with
        // zero bounds and layout false, no child is measured or moved.
        layoutCells(layoutDirty, 0, 0, 0, 0, false);

        final int gridRows = rowCount;

        // Cells are square, so the side is width divided by columnCount, rounded down. Example:
        // width 400, 4 columns and 3 grid rows give side 100 and height 300; width 402 still gives
        // side 100. With no children a repack leaves rowCount 0, so the height is 0.
        height = width / columnCount;

        height = gridRows * height;
        setMeasuredDimension(width, height);
    }

    /**
     * After inflation the column count is 4 whatever the XML says; setColumnCount changes it. The
     * TypedArray must be recycled once obtained.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ICGridLayout_Layout);
        columnCount = 4;
        a.recycle();
    }

    /**
     * Packs every child into a fresh grid and, when layout is true, also measures and places each
     * one. The packing runs if filledNewArea or layout is set, so onLayout always repacks while
     * onMeasure repacks only when dirty. Of the bounds, only r minus l is used, to get the cell
     * side. rowCount ends as the number of grid rows the packing needed.
     */
    private void layoutCells(boolean filledNewArea, int l, int t, int r, int b, boolean layout) {

        if (filledNewArea || layout) {

            // Grid of cells holding the index of the occupying view, -1 where free.
            int[][] boolArray = new int[columnCount][0];

            // Side of a square cell, used for both the width and the height of every span.
            int width = (r - l) / columnCount;

            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {

                View child = getChildAt(i);
                // The cast holds because checkLayoutParams accepts only this LayoutParams type, so
                // ViewGroup converts other params through generateLayoutParams when a child is
                // added.
                ReorderGridLayout.LayoutParams layoutParams = (ReorderGridLayout.LayoutParams) child.getLayoutParams();

                // A child whose rowSpan exceeds the number of columns could never fit, so it is
                // left out of packing, measuring and layout; without this check the expand loop
                // below would never end.
                if (layoutParams.rowSpan <= columnCount) {

                    Point xy = findSpot(boolArray, layoutParams.rowSpan, layoutParams.columnSpan, i);

                    // Each failed search appends one free grid row and retries, so a child several
                    // cells tall may need several rounds until enough rows exist below its start.
                    while (null == xy) {

                        boolArray = expandGrid(boolArray);
                        xy = findSpot(boolArray, layoutParams.rowSpan, layoutParams.columnSpan, i);
                    }

                    if (layout) {
                        // Converts cells to pixels: rowSpan sets the width and columnSpan the
                        // height. Example with a 100 pixel cell, Point (2, 1) and spans 1 by 2:
                        // left 200, top 100, width 100, height 200.
                        final int childLeft = xy.x * width;
                        final int childTop = xy.y * width;
                        final int childWidth = layoutParams.rowSpan * width;
                        final int childHeight = layoutParams.columnSpan * width;
                        // Children are forced to the exact span size, overriding their own width
                        // and height params.
                        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                        child.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
                    }
                }
            }
            // columnCount must be at least 1 for this index to exist; the length is the number of
            // grid rows in use.
            rowCount = boolArray[0].length;
        }

        // Cleared even when no repack ran, so later measures reuse rowCount until something sets
        // the flag again.
        layoutDirty = false;
    }

    /**
     * Returns a copy of the grid one grid row longer, with the new cell in each column set to -1
     * (free) and existing ids kept. A new array is always allocated, so callers must use the
     * returned grid.
     */
    private int[][] expandGrid(int[][] old) {

        int[][] expanded = new int[old.length][old[0].length + 1];

        for (int i = 0; i < old.length; ++i) {
            System.arraycopy(old[i], 0, expanded[i], 0, old[i].length);
            expanded[i][old[i].length] = -1;
        }

        return expanded;

    }

    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams layoutparams) {
        return layoutparams instanceof ReorderGridLayout.LayoutParams;
    }

    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ReorderGridLayout.LayoutParams();
    }

    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeset) {
        return new ReorderGridLayout.LayoutParams(getContext(), attributeset);
    }

    /**
     * Copies only the base width and height; spans reset to 1.
     */
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams layoutparams) {
        return new ReorderGridLayout.LayoutParams(layoutparams);
    }

    /**
     * Matches the cell side layoutCells uses, since the layout bounds span the view's width; 0
     * before the first layout.
     */
    public int getCellSize() {
        return getWidth() / columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    protected void onLayout(boolean flag, int i, int j, int k, int l) {
        layoutCells(flag, i, j, k, l, true);
    }

    protected void onMeasure(int i, int j) {
        measureGrid(i, j);
    }

    /**
     * A new size changes the cell side and so the height, so the next measure must repack.
     */
    protected void onSizeChanged(int i, int j, int k, int l) {
        super.onSizeChanged(i, j, k, l);
        layoutDirty = true;
    }

    /**
     * Must be at least 1. Marks the packing dirty and requests a new measure and layout so the
     * rows are recounted for the new column count.
     */
    public void setColumnCount(int i) {
        columnCount = i;
        layoutDirty = true;
        requestLayout();
    }

    /**
     * Clears the selected state on every child, then selects the child at index i only if it
     * exists and DeviceUtils2.isSelectionHighlightEnabled() returns true; an out-of-range index
     * leaves nothing selected.
     */
    public void setSelection(int i) {
        dispatchSetSelected(false);
        View view = getChildAt(i);
        if (view != null && DeviceUtils2.isSelectionHighlightEnabled())
            view.setSelected(true);
    }

    /**
     * Lets a caller force (true) or skip (false) the row recount in the next measure pass without
     * requesting layout.
     */
    public void setSizeChanged(boolean flag) {
        layoutDirty = flag;
    }

    /**
     * Per-child spans in cells: rowSpan is the horizontal extent and columnSpan the vertical one,
     * as layoutCells uses them. Placement comes from the first-fit search in child order.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int column;
        public int columnSpan;
        public int row;
        public int rowSpan;

        public LayoutParams() {
            // -1 is MATCH_PARENT for both dimensions, though layoutCells replaces the size with
            // the span size.
            super(-1, -1);
            row = -1;
            column = -1;
            columnSpan = 1;
            rowSpan = 1;
        }

        /**
         * Spans start at 1 whatever the XML holds.
         */
        public LayoutParams(Context context, AttributeSet attributeset) {
            super(context, attributeset);
            row = -1;
            column = -1;
            columnSpan = 1;
            rowSpan = 1;
            TypedArray a = context.obtainStyledAttributes(attributeset, R.styleable.ICGridLayout_Layout);

            a.recycle();

        }

        public LayoutParams(android.view.ViewGroup.LayoutParams layoutparams) {
            super(layoutparams);
            row = -1;
            column = -1;
            columnSpan = 1;
            rowSpan = 1;
        }

    }


}
