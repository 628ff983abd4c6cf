/*
 * Shows the test-mode dialog built by DialogFactory and reads boolean flags from the private
 * TEST_MODE_PREFS file. showDialog casts the stored context to ActionBarActivity, so the class
 * must be built with such an activity. getTestModeFlag returns defaultValue for a key never
 * written.
 */
package com.torvibex.dictionary;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.DialogFactory;

public class TestModeDialog {

    private Context context;

    public TestModeDialog(Context context) {
        this.context = context;
    }


    public static boolean getTestModeFlag(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("TEST_MODE_PREFS", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }


    public void showDialog() {
        Dialog testModeDialog = new DialogFactory.TestModeDialog((ActionBarActivity) context);
        testModeDialog.setCancelable(true);
        testModeDialog.show();
    }
}
