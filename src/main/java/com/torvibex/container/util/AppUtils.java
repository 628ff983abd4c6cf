/*
 * Static helpers used across the app. They open store pages, URLs and translation screens, pin
 * home-screen shortcuts, and check network, memory, storage space and download state before work
 * starts. They also derive a device UUID and a highlight color, which are cached in static fields
 * after the first call. Most methods take a Context or Activity and stand alone; a few read
 * app-wide state through LaunchApplication, BaseDownloadManager and SearchSettings.
 * Store-dependent methods branch on Store.GOOGLE_STORE, and getGoogleAccounts, which
 * restorePurchases calls, throws for any store other than GOOGLE.
 */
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
import com.torvibex.container.SettingsFontFragment;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.launch.LaunchRouter;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.HexCodec;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.core.DictionaryVendors.Store;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.BuildMode;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.catalog.Component;
import com.torvibex.dictionary.TranslationActivity;
import com.evrivo.core.SearchSettings;
import com.evrivo.core.WordItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class AppUtils {
    /**
     * Zero means the color has not been read yet, so getHighlightColor fills it on the first call;
     * a color whose value really is 0 would be read again on every call.
     */
    private static int cachedHighlightColor = 0;
    /**
     * Set once by getDeviceUuid and returned by every later call for the life of the process.
     */
    private static UUID deviceUuid = null;

    /** @return path of the installed APK or null if it can't be found. */
    public static String getApkPath(Context context){
        PackageManager manager = context.getPackageManager();
        String sourcePath;
        try {
            // Flags 0 asks for no extra data, and sourceDir is the path of the base APK. If the
            // lookup of the app's own package fails, the exception is logged and null is returned.
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            sourcePath = appInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sourcePath = null;
        }
        return sourcePath;
    }

    public static void openStorePage(Context context, String packageName) {
        // Cases are matched against Store.GOOGLE_STORE. In the GOOGLE case, when
        // isPlayStoreInstalled is false there is no break, so control falls through to default,
        // which opens the web store URL through openUrl instead of the market: scheme.
        switch (Store.GOOGLE_STORE) {
            case SAMSUNG:
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
                // Activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case GOOGLE:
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
            // The view's window token identifies the window whose soft keyboard is hidden; a null
            // view does nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void addHomeShortcut(ActionBarActivity actionBarActivity, Product2 homeScreenProduct) {
        // launch the product
        Bundle bundle = WordsActivity.createLaunchBundle(homeScreenProduct, -1, null);
        // The app's own launcher intent carries the product launch bundle. Tapping the shortcut
        // therefore starts the app in a cleared task, and LaunchRouter can read fromShortcutExtra.
        Intent launcherIntent = actionBarActivity.getPackageManager()
                .getLaunchIntentForPackage(actionBarActivity.getPackageName());
        launcherIntent.putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launcherIntent.putExtra(LaunchRouter.fromShortcutExtra, true);
        // The brand title is both the visible label and, on Oreo and later, the shortcut id, so
        // two products with the same title map to one shortcut id.
        String label = BrandSpecs.getInstance().getRemoteTitle(actionBarActivity, homeScreenProduct);
        if(isOreoOrNewer()){
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(actionBarActivity, label);
            builder.setShortLabel(label);
            builder.setIcon(Icon.createWithResource(LaunchApplication.getInstance(), homeScreenProduct.getIconResId()));
            builder.setIntent(launcherIntent);
            ShortcutManager shortcutManager = actionBarActivity.getSystemService(ShortcutManager.class);
            ShortcutInfo shortcutInfo = builder.build();
            // This asks the launcher to pin the shortcut, and the null callback means no result is
            // delivered. canPinShortcut returns false when the launcher reports no pin support.
            shortcutManager.requestPinShortcut(shortcutInfo, null);
            return;
        }

        // make shortcut
        Intent shortcutIntent = new Intent();
        // Before Oreo the shortcut is requested through a launcher broadcast that carries the
        // launch intent, the name and the icon resource.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,  Intent.ShortcutIconResource.fromContext(LaunchApplication.getInstance(), homeScreenProduct.getIconResId()));
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        actionBarActivity.sendBroadcast(shortcutIntent);
    }

    public static void openPublisherApps(String developer, Activity activity) {
        // Only GOOGLE gets a publisher search; every other store logs an error and opens nothing.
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
        final String runningAppVersion = LaunchApplication.getVersionName();
        // On the first run nothing is saved yet, so the empty default never equals the running
        // version and the result is true. Once the new version is saved, later calls return false
        // until the version changes again, so only the first caller after an update sees true.
        boolean hasChanged = !runningAppVersion.equals(lastKnownAppVersion);
        if(hasChanged){
            sharedPrefs.edit().putString("last_known_app_version", LaunchApplication.getVersionName()).apply();
        }
        return hasChanged;
    }

    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no app can handle the URL, a short toast with the app_not_find_error string is
            // shown and the exception does not reach the caller.
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, ResourceUtils.getStringByName("app_not_find_error"), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showKeyboard(View view) {
        if (null != view) {
            // The keyboard is requested only if the view actually took focus; SHOW_FORCED asks for
            // it even without an explicit user request.
            if (view.requestFocus()) {
                Context context = view.getContext();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    private static void openPublisherSearch(String developer, Activity context) {
        try {
            // The market: scheme is tried first, and the Play web search is the fallback. An
            // ActivityNotFoundException from the fallback reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developer)));
        } catch (android.content.ActivityNotFoundException anfe) {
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
            // This throws NameNotFoundException when the Play Store package is absent, and the
            // catch turns that into false.
            manager.getApplicationInfo("com.android.vending", 0);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
            // Being installed is not enough: the store must also be the first activity that
            // resolves a market: link for this app. A null or empty resolve list keeps the result
            // false.
            if (list != null && list.size() != 0)
                result = "com.android.vending".equals(list.get(0).activityInfo.packageName);

        } catch (Exception e) {
            /* Ignore */
        }
        return result;
    }

    public static boolean isOnline() {
        // Uses the application instance, so callers need no Context.
        return isNetworkConnected(LaunchApplication.getInstance());
    }

    public static class AccountsInfo {
        public final Account[] accounts;
        public final boolean permissionGranted;

        public AccountsInfo(Account[] accounts, boolean permissionGranted) {
            // A null array becomes an empty one, so callers can iterate accounts without a null
            // check.
            this.accounts = null == accounts ? new Account[0] : accounts;
            this.permissionGranted = permissionGranted;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean canPinShortcut(Context context){
        if(!isOreoOrNewer()){
            // Before Oreo, addHomeShortcut uses the install-shortcut broadcast, so pinning is
            // reported as possible without asking the launcher.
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
                // Accounts are read only when promo is enabled and the permission that
                // GetAccountsPermission checks is granted; otherwise the array is empty.
                // permissionGranted still reports the real permission state in every case.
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
                // Any store other than GOOGLE throws, and that includes calls made through
                // restorePurchases.
                throw new IllegalArgumentException();
        }
    }

    public static boolean isLowMemory() {
        ActivityManager activityManager = (ActivityManager) LaunchApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the MemoryInfo passed in, and lowMemory is the system's own
        // low-memory flag.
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
        // No active network gives null, which counts as not connected; this says nothing about
        // whether the internet is reachable.
        return (activeNetInfo != null && activeNetInfo.isConnected());
    }

    public static int getHighlightColor(Context context) {
        if (0 == cachedHighlightColor) {
            try {
                TextView textView = new TextView(context);
                // The private TextView field is read by reflection from a fresh view built on this
                // context, giving that context's default highlight color. Any failure, such as the
                // field being absent, is logged and replaced by a fixed fallback color, which is
                // cached just like a value that was read.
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
        if (deviceUuid == null) {
            String identifier = null;
            // The identifier is chosen in this order: the telephony device id when
            // READ_PHONE_STATE is granted, then the Wi-Fi MAC address, then the Android ID through
            // getAndroidIdUuid.
            int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                identifier = tm.getDeviceId();
            }

            try {
                // A null, empty or one fixed device id value moves on to the Wi-Fi step.
                // nameUUIDFromBytes gives the same name-based UUID for the same bytes, so a stable
                // identifier yields the same UUID on every run.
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
                // An exception in the Wi-Fi or encoding steps leaves a random UUID, which is
                // cached and so stays the same only while this process lives.
                deviceUuid = UUID.randomUUID();
            }
        }
        return deviceUuid.toString();
    }

    public static UUID getAndroidIdUuid(Context context) {
        UUID uuid;
        try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ID or one fixed ID value gives a random UUID. The result is not cached here,
            // so each such call returns a different UUID.
            if (androidId != null && !"9774d56d682e549c".equals(androidId))
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            else
                uuid = UUID.randomUUID();
        } catch (final Exception e) {
            uuid = UUID.randomUUID();
        }
        return uuid;
    }

    public interface Converter<F, T> {
        T apply(F input);
    }

    public interface Condition {
        boolean check();
    }

    public static class ObjectUtils {
        public static boolean equal(Object a, Object b) {
            // Two nulls are equal and a null never equals a non-null; otherwise a's equals method
            // decides.
            return a == null ? b == null : a.equals(b);
        }
    }

    public static class Md5Hasher {
        public static String md5(String text) {
            try {
                // The text is hashed as UTF-8 and the digest is hex-encoded by HexCodec. A null
                // text or any checked exception comes out as IllegalStateException.
                return HexCodec.encode(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class ScoreColors {
        /** Red below half, orange below 80 percent, green above. */
        public static int getScoreColor(Context context, int percentage) {
            // Boundaries: 49 gives the first color, 50 through 79 the second, and 80 or more the
            // third. The context argument is not read.
            if (percentage < 50) {
                return Color.rgb(0xd3, 0x2f, 0x2f);
            }
            return percentage < 80 ? Color.rgb(0xf5, 0x7c, 0x00) : Color.rgb(0x38, 0x8e, 0x3c);
        }
    }

    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        // The task runs on the shared thread pool, concurrently with other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
        // The task queues behind other serial tasks and runs one at a time, in submission order.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    public static void closeCursor(Cursor cursor) {
        // A null cursor or one already closed is skipped, so a second call does nothing.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeInput(InputStream input) {
        // Null is accepted, and an IOException on close is logged rather than thrown.
        IoUtils.closeQuietly(input);
    }

    public static void closeOutput(OutputStream output) {
        IoUtils.closeQuietly(output);
    }

    public static void closeReader(Reader reader) {
        IoUtils.closeQuietly(reader);
    }

    /** Values of the static int constants that the class declares. */
    public static LinkedList<Integer> getIntConstants(Class<?> type) {
        LinkedList<Integer> result = new LinkedList<>();
        // getDeclaredFields covers fields of any visibility declared in this class itself, not
        // inherited ones. Only primitive static int fields count; Integer fields and instance
        // fields are skipped.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    field.setAccessible(true);
                    // setAccessible lets private constants be read, and getInt(null) works because
                    // the field is static.
                    result.add(field.getInt(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /** True for image data that is markup (SVG/XML) rather than a bitmap. */
    public static boolean hasMarkupHeader(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        // Only the first 256 bytes, or fewer for short input, are decoded with the platform
        // default charset. trim drops leading whitespace, so data that starts with a newline and
        // then <svg still matches. An empty array decodes to an empty string and gives false.
        String head = new String(bytes, 0, Math.min(bytes.length, 256)).trim();
        return head.startsWith("<?xml") || head.startsWith("<svg") || head.startsWith("<!DOCTYPE svg");
    }

    public static float getBrandScale(boolean list) {
        // For lists the block size is read as a percentage, so 150 gives 1.5; otherwise the scale
        // is taken relative to the default font size.
        return list ? SearchSettings.getBlockSize() / 100f : SearchSettings.getScale() / SettingsFontFragment.DEFAULT_FONT_SIZE;
    }

    public static float getDefaultBrandScale() {
        return getBrandScale(false);
    }

    public static boolean isDictionaryLoaded() {
        return LaunchApplication.getInstance().isSessionActive();
    }

    public static boolean isActiveDictionaryReady() {
        Product2 product = LaunchApplication.getCurrentProduct();
        // Ready means the current product's default item is either in ASSETS or DOWNLOADED state;
        // having no current product means not ready.
        return product != null && BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem())
                .isAnyOf(BaseDownloadManager.DownloadState.ASSETS, BaseDownloadManager.DownloadState.DOWNLOADED);
    }

    public static boolean isActiveDictionaryDownloaded() {
        Product2 product = LaunchApplication.getCurrentProduct();
        // Unlike isActiveDictionaryReady, this ignores ASSETS and accepts only DOWNLOADED.
        return product != null && BaseDownloadManager.DownloadState.DOWNLOADED
                == BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem());
    }

    public static boolean canOpenDictionary() {
        // Short-circuits: the download status is queried only while a session is active.
        return isDictionaryLoaded() && isActiveDictionaryReady();
    }

    public static Bundle buildItemBundle(WordItem item) {
        return buildItemBundleWith(item, new Bundle());
    }

    public static Bundle buildItemBundleWith(WordItem item, Bundle arguments) {
        // new Bundle(arguments) copies the mappings into a fresh Bundle, so the caller's bundle is
        // not changed by the put below.
        Bundle result = new Bundle(arguments);
        result.putSerializable("item", item);
        return result;
    }

    public static void startTranslation(Activity activity, Bundle itemBundle) {
        activity.startActivity(new Intent(activity, TranslationActivity.class).putExtras(itemBundle));
    }

    public static void openTranslation(Activity activity, WordItem item) {
        startTranslation(activity, buildItemBundle(item));
    }

    public static void openFlaggedTranslation(Activity activity, WordItem item, String dictionaryKey) {
        Bundle bundle = buildItemBundle(item);
        // dictionary_key travels in the same bundle as the item.
        bundle.putString("dictionary_key", dictionaryKey);
        startTranslation(activity, bundle);
    }

    public static void startPurchase(ActionBarActivity activity, Product2 product) {
        PurchaseManager.getInstance().startPurchase(activity, product);
    }

    public static void openProduct(ActionBarActivity activity, Product2 product) {
        ProductLauncher.openProduct(activity, product);
    }

    public static void restorePurchases(ActionBarActivity activity, boolean forRestore, RestoreManager.RestoreListener listener) {
        // Accounts come from getGoogleAccounts, so this throws for stores other than GOOGLE.
        RestoreManager.getInstance().restoreFromActivity(activity, getGoogleAccounts(activity).accounts, forRestore, listener);
    }

    public static String getRestorePurchasesLabel(Context context) {
        // BuildMode picks one of the two string ids.
        return context.getString(BuildMode.getInstance().selectByMode(R.string.drawer_restore_purchases,
                R.string.drawer_restore_one_purchase));
    }

    public static boolean checkNetworkAvailable(Activity activity) {
        boolean connected = isNetworkConnected(activity);
        if (!connected) {
            // The toast tells the user why nothing started, and the same flag is returned.
            Toast.makeText(activity, R.string.cant_start_download_network_unavailable, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public static boolean hasSpaceFor(Activity activity, StorageVolumes.StorageVolume volume, Component component) {
        // Compares the usable bytes on the volume's file system with the bytes the component still
        // needs there. Java's File reports 0 usable space for a path that does not exist, which
        // makes the check fail.
        boolean enough = new File(volume.path).getUsableSpace() >= component.getRemainingBytes(volume);
        if (!enough) {
            showInsufficientSpaceToast(activity);
        }
        return enough;
    }

    public static void showInsufficientSpaceToast(Activity activity) {
        Toast.makeText(activity, R.string.cant_download_base_ext_storage_insufficient_space, Toast.LENGTH_LONG).show();
    }

    /** False while one of the components is still downloading. */
    public static boolean checkNoActiveDownloads(ActionBarActivity activity, List<Component> components) {
        // Delegates to BaseDownloadManager and shows nothing; the result is true only when none of
        // the components is downloading.
        return !BaseDownloadManager.hasActiveDownload(components);
    }

    /**
     * True when the base file at the location is complete. A missing file runs onMissing, a file of
     * the wrong size runs onBroken; either may be null.
     */
    public static boolean checkBaseAvailable(Component base, BaseDownloadManager.StorageInfo.StorageLocation location,
                                             Runnable onMissing, Runnable onBroken) {
        // A null location or null path counts as a missing file.
        File file = location == null || location.path == null ? null : new File(location.path);
        if (file == null || !file.exists()) {
            if (onMissing != null) onMissing.run();
            return false;
        }
        // The size check is skipped when the expected size is 0 or less, or when the path is a
        // directory. Example: an expected size of 1000 bytes with a 900-byte file runs onBroken
        // and returns false.
        if (base.getSize() > 0 && file.isFile() && file.length() != base.getSize()) {
            if (onBroken != null) onBroken.run();
            return false;
        }
        return true;
    }

    public static void verifyItem(Component item, BaseDownloadManager.StorageInfo.StorageLocation location,
                                  Runnable onValid, Runnable onInvalid) {
        // Missing and broken files both run onInvalid; onValid runs only when the base passes both
        // checks.
        if (checkBaseAvailable(item, location, onInvalid, onInvalid) && onValid != null) {
            onValid.run();
        }
    }

    /** Moves the home view clear of the screen edge by the action bar's content inset. */
    public static void applyHomeMargin(View homeView, ActionBarActivity activity) {
        // Views whose layout params carry no margins are left unchanged.
        if (homeView != null && homeView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) homeView.getLayoutParams();
            params.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.home_margin);
            // setLayoutParams is needed so that the view lays out again with the new margin.
            homeView.setLayoutParams(params);
        }
    }

    /** Joins the parts with '/', each part URL-encoded. */
    public static String encodePath(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // A separator is added only once something has been appended, so an empty first part
            // adds no slash: {"", "x"} gives "x". An empty array gives "".
            if (sb.length() > 0) {
                sb.append('/');
            }
            // Uri.encode also escapes '/' and spaces inside a part, so {"a b", "c/d"} gives
            // "a%20b/c%2Fd" and the only real slashes are the separators.
            sb.append(Uri.encode(part));
        }
        return sb.toString();
    }
}
