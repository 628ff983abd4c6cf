/*
 * Fixes an activity's requested orientation to whichever one the screen shows now. It combines the
 * configuration's orientation with the display rotation to tell the normal variant from the
 * reversed one. Nothing changes until lockOrientation is called.
 */
package com.torvibex.container.pons_games;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;

/**
 * Locks the activity to its current orientation, including the reversed ones.
 */
public class OrientationLocker {

    private Activity activity;

    public OrientationLocker(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("InlinedApi")
    public void lockOrientation() {
    	Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        final int rotation = defaultDisplay.getRotation();
        final int orientation = activity.getResources().getConfiguration().orientation;
        
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            // Portrait at rotation 90 or 180 locks the reversed variant; rotation 0 or 270 locks
            // normal portrait.
            if (rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_180) {
                activity.setRequestedOrientation(9); // reverse portrait
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            // Landscape at rotation 0 or 90 locks normal landscape; rotation 180 or 270 locks the
            // reversed variant.
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_90) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(8); // reverse landscape
            }
            break;
        // Other orientation values, such as undefined, leave the requested orientation unchanged.
        default:
            // do nothing
        }


    }
}
