package com.torvibex.container.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torvibex.ActionBarActivity;
import com.torvibex.permissions.GetAccountsPermission;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.core.DictionaryVendors.Store;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class AppUtils {
    private static int cachedHighlightColor = 0;
    private static UUID deviceUuid = null;

    /** @return path of the installed APK or null if it can't be found. */
    public static String getApkPath(Context context){
        PackageManager manager = context.getPackageManager();
        String sourcePath;
        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            sourcePath = appInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sourcePath = null;
        }
        return sourcePath;
    }

    public static void openStorePage(Context context, String packageName) {
        // Switches on a fixed constant, so only the GOOGLE branch runs.
        switch (Store.GOOGLE_STORE) {
            case SAMSUNG:
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case GOOGLE:
                // Without the Play Store this falls through to the web URL in default.
                if (isPlayStoreInstalled(context)) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                }
            default:
                openUrl(context, "http://market.android.com/details?id=" + packageName);
                break;
        }
    }


    public static void hideKeyboard(View view) {
        if (null != view) {
            Context context = view.getContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Pins through ShortcutManager on Android O and later, else broadcasts the launcher's
     * install-shortcut intent.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void addHomeShortcut(ActionBarActivity actionBarActivity, Product2 homeScreenProduct) {
        // launch the product
        Bundle bundle = WordsActivity.createLaunchBundle(homeScreenProduct, -1, null);
        // Null if the package has no launcher activity, which makes the next line throw.
        Intent launcherIntent = actionBarActivity.getPackageManager()
                .getLaunchIntentForPackage(actionBarActivity.getPackageName());
        launcherIntent.putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launcherIntent.putExtra(LaunchRouter.fromShortcutExtra, true);
        String label = BrandSpecs.getInstance().getShortcutLabel(actionBarActivity, homeScreenProduct);
        if(isOreoOrNewer()){
            // The label doubles as the shortcut id, so products with the same label share one
            // shortcut.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(actionBarActivity, label);
            builder.setShortLabel(label);
            builder.setIcon(Icon.createWithResource(LaunchApplication.getInstance(), homeScreenProduct.getIconResId()));
            builder.setIntent(launcherIntent);
            ShortcutManager shortcutManager = actionBarActivity.getSystemService(ShortcutManager.class);
            ShortcutInfo shortcutInfo = builder.build();
            shortcutManager.requestPinShortcut(shortcutInfo, null);
            return;
        }

        // make shortcut
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,  Intent.ShortcutIconResource.fromContext(LaunchApplication.getInstance(), homeScreenProduct.getIconResId()));
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        actionBarActivity.sendBroadcast(shortcutIntent);
    }

    public static void openPublisherApps(String developer, Activity activity) {
        if (Store.GOOGLE_STORE.equals(DictionaryVendors.Store.GOOGLE)) {
            openPublisherSearch(developer, activity);
        } else
            Log.e("shdd", "Utils.moreApps implementation not available for market " + Store.GOOGLE_STORE);
    }

    /**
     * @return True if the current app version differs from the previously saved one; the current
     *         version is saved in that case. False otherwise.
     */
    public static boolean hasAppVersionChanged() {
        final SharedPreferences sharedPrefs = PreferenceGroup.Flashcards.getPreferences();
        String lastKnownAppVersion = sharedPrefs.getString("last_known_app_version", "");
        final String runningAppVersion = LaunchApplication.getCurrentProcessName();
        boolean hasChanged = !runningAppVersion.equals(lastKnownAppVersion);
        if(hasChanged){
            sharedPrefs.edit().putString("last_known_app_version", LaunchApplication.getCurrentProcessName()).apply();
        }
        return hasChanged;
    }

    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, ResourceUtils.getStringByName("app_not_find_error"), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showKeyboard(View view) {
        if (null != view) {
            if (view.requestFocus()) {
                Context context = view.getContext();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Only shown when focus was actually obtained.
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    private static void openPublisherSearch(String developer, Activity context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developer)));
        } catch (android.content.ActivityNotFoundException anfe) {
            // The web fallback is not guarded; with no browser it throws.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + developer)));
        }
    }

    public static boolean isOreoOrNewer(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPlayStoreInstalled(Context context) {
        boolean result = false;
        try {
            PackageManager manager = context.getPackageManager();
            // Throws NameNotFoundException when the Play Store is absent, leaving result false.
            manager.getApplicationInfo("com.android.vending", 0);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
            if (list != null && list.size() != 0)
                result = "com.android.vending".equals(list.get(0).activityInfo.packageName);

        } catch (Exception e) {
            /* Ignore */
        }
        return result;
    }

    public static boolean isOnline() {
        return isNetworkConnected(LaunchApplication.getInstance());
    }

    public static class AccountsInfo {
        public final Account[] accounts;
        public final boolean permissionGranted;

        public AccountsInfo(Account[] accounts, boolean permissionGranted) {
            // Never null, so callers can iterate without checks.
            this.accounts = null == accounts ? new Account[0] : accounts;
            this.permissionGranted = permissionGranted;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean canPinShortcut(Context context){
        if(!isOreoOrNewer()){
            // Before O the broadcast path is used, which is assumed available.
            return true;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        return shortcutManager.isRequestPinShortcutSupported();
    }

    public static AccountsInfo getGoogleAccounts(Context context) {
        switch (Store.GOOGLE_STORE) {
            case GOOGLE:
                boolean permissionGranted = GetAccountsPermission.hasPermission(context);
                AccountsInfo accountsInfo;
                if (BrandSpecs.getInstance().isPromoEnabled()) {
                    Account[] accounts = permissionGranted
                            ? ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google")
                            : new Account[0];
                    accountsInfo = new AccountsInfo(accounts, permissionGranted);
                } else {
                    accountsInfo = new AccountsInfo(new Account[0], permissionGranted);
                }
                return accountsInfo;
            default:
                // Only the GOOGLE store is supported.
                throw new IllegalArgumentException();
        }
    }

    public static boolean isLowMemory() {
        ActivityManager activityManager = (ActivityManager) LaunchApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * Method checks if wifi and mobile networks are available. It used only for connectivity status, not for actual
     * internet connection.
     *
     * @param context used for service instance
     * @return if networks is up.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.isConnected());
    }

    public static int getHighlightColor(Context context) {
        // Zero marks an unread cache; a field value of 0 is read again on every call.
        if (0 == cachedHighlightColor) {
            try {
                TextView textView = new TextView(context);
                // Reads a private TextView field by reflection; on failure a fixed yellow fallback
                // is cached.
                Field field = TextView.class.getDeclaredField("mHighlightColor");
                field.setAccessible(true);
                cachedHighlightColor = (Integer) field.get(textView);
            } catch (Exception e) {
                e.printStackTrace();
                cachedHighlightColor = 0xffffff66;
            }
        }
        return cachedHighlightColor;
    }

    public static String getDeviceUuid(Context context) {
        // Computed once per process and cached; order of preference is device id, Wi-Fi MAC,
        // Android ID, then random.
        if (deviceUuid == null) {
            String identifier = null;
            int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                identifier = tm.getDeviceId();
            }

            try {
                // An all-zero device id is rejected as unusable.
                if (identifier != null && !identifier.equals("0000000000000") && !TextUtils.isEmpty(identifier))
                    deviceUuid = UUID.nameUUIDFromBytes(identifier.getBytes("utf8"));
                else {
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                        final String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                        if (macAddress != null) {
                            deviceUuid = UUID.nameUUIDFromBytes(macAddress.getBytes("utf8"));
                        } else {
                            deviceUuid = getAndroidIdUuid(context);
                        }
                    } else {
                        deviceUuid = getAndroidIdUuid(context);
                    }
                }
            } catch (Exception e) {
                // A random id here is not persisted, so it changes after a restart.
                deviceUuid = UUID.randomUUID();
            }
        }
        return deviceUuid.toString();
    }

    public static UUID getAndroidIdUuid(Context context) {
        UUID uuid;
        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This particular Android ID value is rejected and replaced by a random UUID.
            if (androidId != null && !"9774d56d682e549c".equals(androidId))
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            else
                uuid = UUID.randomUUID();
        } catch (final Exception e) {
            uuid = UUID.randomUUID();
        }
        return uuid;
    }
}
