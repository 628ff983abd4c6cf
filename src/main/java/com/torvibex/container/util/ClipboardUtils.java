package com.torvibex.container.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Small helpers for the input field and the views around it.
 */
public class ClipboardUtils {

    /** Replaces the field's text and puts the cursor at its end. */
    public static void setText(EditText field, String text) {
        field.setText(text);
        field.setSelection(field.getText().length());
    }

    public static void hideView(int id, View root) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void performClick(View view) {
        view.performClick();
    }

    /** Sets the visibility of every view under root whose tag equals the given tag. */
    public static void setTaggedVisibility(View root, Object tag, int visibility) {
        if (root == null) {
            return;
        }
        if (tag.equals(root.getTag())) {
            root.setVisibility(visibility);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTaggedVisibility(group.getChildAt(i), tag, visibility);
            }
        }
    }

    public static void setupListView(ListView list, AdapterView.OnItemSelectedListener listener) {
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemSelectedListener(listener);
    }
}
