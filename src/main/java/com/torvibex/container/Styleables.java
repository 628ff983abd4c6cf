package com.torvibex.container;

import com.langenscheidt.german.phrasebooks.R;

/**
 * Attribute sets of the custom widgets, in ascending id order as obtainStyledAttributes needs them.
 */
public class Styleables {

    /**
     * The position in each array is the index into the TypedArray, so reordering an array shifts
     * the indices noted below.
     */
    public static class Attrs {
        /** 0: icon, 1: text */
        public static final int[] DownloadButton = {android.R.attr.icon, android.R.attr.text};
        /** 0: horizontal spacing, 1: vertical spacing */
        public static final int[] FlowLayout = {android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing};
        /** 0: hasArrow, 1: indent */
        public static final int[] FlowLayout_LayoutParams = {R.attr.layout_hasArrow, R.attr.layout_indent};
    }
}
