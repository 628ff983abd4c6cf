package com.torvibex.container.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.langenscheidt.german.phrasebooks.R;

/**
 * Screen class of the device, read once from the application's configuration in init().
 */
public class DeviceUtils2 {

    public enum ScreenSize {
        PHONE, TABLET, LARGE_TABLET
    }

    private static Context appContext;
    private static ScreenSize screenSize = ScreenSize.PHONE;
    private static boolean smallScreen;
    private static boolean largeScreen;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Configuration config = appContext.getResources().getConfiguration();
        int swDp = config.smallestScreenWidthDp;
        screenSize = swDp >= 720 ? ScreenSize.LARGE_TABLET : swDp >= 600 ? ScreenSize.TABLET : ScreenSize.PHONE;
        int layoutSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        smallScreen = layoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL;
        largeScreen = layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static ScreenSize getScreenSize() {
        return screenSize;
    }

    public static boolean isTablet() {
        return screenSize != ScreenSize.PHONE;
    }

    public static boolean isLargeTablet() {
        return screenSize == ScreenSize.LARGE_TABLET;
    }

    public static boolean isSmallScreen() {
        return smallScreen;
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }

    public static boolean isLandscape() {
        return ResourceUtils.isLandscape();
    }

    /** Word list and article side by side: tablets only. */
    public static boolean isTwoPanes() {
        return isTablet();
    }

    /** The selected row stays marked where list and content are shown together. */
    public static boolean isSelectionHighlightEnabled() {
        return isTwoPanes();
    }

    /** Without a hardware menu key the overflow menu is always shown in the action bar. */
    public static boolean isMenuAlwaysVisible() {
        return appContext == null || !ViewConfiguration.get(appContext).hasPermanentMenuKey();
    }

    /** Phones give dialogs one button, tablets have room for two. */
    public static boolean useSingleOkButton() {
        return !isTablet();
    }

    public static int dpToPx(int dp) {
        Resources res = appContext != null ? appContext.getResources() : Resources.getSystem();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    /** Gives the side spacers of the activity's layout the weight stored in weightRes. */
    public static void applySpacerWeight(Activity activity, int weightRes) {
        TypedValue value = new TypedValue();
        activity.getResources().getValue(weightRes, value, true);
        float weight = value.getFloat();
        setWeight(activity.findViewById(R.id.left_spacer), weight);
        setWeight(activity.findViewById(R.id.right_spacer), weight);
    }

    private static void setWeight(View spacer, float weight) {
        if (spacer != null && spacer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
            params.weight = weight;
            spacer.setLayoutParams(params);
        }
    }

    /** Settings rows: label and control side by side on tablets, stacked on phones. */
    public static void applyDeviceLayout(LinearLayout row) {
        if (row != null) {
            row.setOrientation(isTablet() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }

    /** Tablets pad the content on both sides by a tenth of the screen width. */
    public static void applyContentPadding(Resources res, ViewGroup content) {
        if (content != null && isTablet()) {
            int padding = res.getDisplayMetrics().widthPixels / 10;
            content.setPadding(padding, content.getPaddingTop(), padding, content.getPaddingBottom());
        }
    }
}
