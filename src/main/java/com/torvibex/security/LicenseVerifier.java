/*
 * Verifies the app's license and stores the outcome in preferences, where isAllowed reads it.
 * checkLicense builds a check strategy on a background thread and starts it on the main thread.
 * The strategy reports to a new LicenseVerifier through the LicenseCheckerCallback methods, which
 * post codes to a Handler. The Handler saves lvl_allow and, on denial, sets notLicensed and opens
 * a not-purchased page on the activity last given to setCurrentActivity. The current activity,
 * pending checks and notLicensed are static and shared by every instance.
 */
package com.torvibex.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.DismissibleActivityBase;
import com.torvibex.DismissibleSnackbar;
import com.torvibex.OpenMarketActivity;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.DictionaryVendors;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LicenseVerifier implements LicenseCheckerCallback {

    /**
     * Held weakly so the verifier does not keep a finished activity in memory.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * Cleared at the start of each check and set only by the Handler on a not-licensed result;
     * openNotPurchasedPage acts only while it is true.
     */
    private static boolean notLicensed = false;

    // Salt for the license response obfuscator (placeholder).
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Keeps the strategies started so far so the next check can call onDestroy on them; weak
     * references let strategies that have been collected simply drop out.
     */
    private static List<WeakReference<LicenseCheckStrategy>> pendingChecks = new ArrayList<>(1);

    private static final int snackbarRequestCode = DismissibleActivityBase.registerToast();

    private LicenseMessageHandler resultHandler = new LicenseMessageHandler();

    /**
     * Names for the LVL application error codes 1 to 6, used only for logging; any other code is
     * logged as unknown.
     */
    private Map<Integer, String> errorMessages = new TreeMap<>();

    {
        errorMessages.put(1, "invalid package name");
        errorMessages.put(2, "non-matching UID");
        errorMessages.put(3, "not market managed");
        errorMessages.put(4, "check in progress");
        errorMessages.put(5, "invalid public key");
        errorMessages.put(6, "missing permission");
    }

    /**
     * Registering an activity also opens the not-purchased page if an earlier check already
     * failed. A denial that arrived while no activity was registered therefore still surfaces.
     * Passing null forgets the activity.
     */
    public static void setCurrentActivity(final Activity activity) {
        if (activity != null) {
            currentActivity = new WeakReference<>(activity);
            openNotPurchasedPage(activity);
        } else {
            currentActivity = null;
        }
    }

    public static void showUnlicensedSnackbar(final Context context) {
        LaunchApplication.getInstance().getEngine().trackEvent("VERIFY_PACKAGE", "SHOW_SNACKBAR");
        DismissibleSnackbar.show(
                context,
                snackbarRequestCode,
                context.getString(R.string.lvl_message_body),
                context.getString(R.string.lvl_message_open_store).toUpperCase(),
                null,
                new DismissibleActivityBase.ToastClickCallback() {
                    @Override
                    public void onToastClicked(int requestCode, Serializable tag) {
                        LaunchApplication.getInstance().getEngine().trackEvent("VERIFY_PACKAGE", "GO_TO_MARKET");
                        AppUtils.openStorePage(context, context.getPackageName());
                    }
                }
        );
    }

    /**
     * Without force, a check runs only while no strategy has been recorded. Strategies are removed
     * only by runCheck, so after the first check has started, later unforced calls do nothing. The
     * list stays empty until the background task has built a strategy.
     */
    public static void checkLicense(final Context context, final boolean force) {
        if (force || pendingChecks.isEmpty()) {
            runCheck(context, getLicenseKey());
        }
    }

    /**
     * Defaults to true when no result has been stored yet.
     */
    public static boolean isAllowed() {
        return PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.ProductState, true).getBoolean("lvl_allow", true);
    }

    /**
     * Returns 0 if a signing certificate matches the catalog fingerprint, 1 if none does, -1 on failure.
     */
    private static int matchSignature(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // Each certificate is hashed with SHA and Base64-encoded with default flags. Both
                // sides are trimmed before comparing, since default Base64 output ends with a line
                // break. Any exception gives -1, which createChecker does not treat as a mismatch.
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                String sig = Base64.encodeToString(digest.digest(), 0);
                if (TextUtils.equals(ProductCatalog.getInstance().getFingerprint().trim(), sig.trim())) {
                    return 0;
                }
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stops earlier strategies and resets notLicensed before starting. The strategy is created off
     * the main thread from the application context, then checkAccess runs in onPostExecute on the
     * main thread. The strategy is recorded only after checkAccess has been called.
     */
    private static void runCheck(final Context context, final String key) {
        cancelPendingChecks();
        notLicensed = false;
        new AsyncTask<Void, Object, LicenseCheckStrategy>() {
            @Override
            protected LicenseCheckStrategy doInBackground(Void... params) {
                return createChecker(context.getApplicationContext(), key);
            }

            @Override
            protected void onPostExecute(final LicenseCheckStrategy checker) {
                super.onPostExecute(checker);
                if (checker != null) {
                    checker.checkAccess(new LicenseVerifier());
                    pendingChecks.add(new WeakReference<>(checker));
                }
            }
        }.execute();
    }

    private static LicenseCheckStrategy createChecker(final Context context, final String key) {
        switch (DictionaryVendors.Store.GOOGLE_STORE) {
            case GOOGLE:
                // A return of 1 means no certificate matched, so the result is a
                // DelayedLicenseCheck that denies after 3000 ms; 0 and -1 both continue to the
                // next step.
                if (matchSignature(context) == 1) {
                    return new DelayedLicenseCheck(3000L);
                }

                if (ProductCatalog.getInstance().isPremium()) {
                    String packageName = context.getPackageName();
                    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    AESObfuscator obfuscator = new AESObfuscator(salt, packageName, deviceId);
                    ServerManagedPolicy policy = new ServerManagedPolicy(context, obfuscator);

                    return new ServerLicenseCheck(context, policy, key);
                }
                break;
            case SAMSUNG:
                if (matchSignature(context) == 1) {
                    return new DelayedLicenseCheck(3000L);
                }
                break;
            default:
                break;
        }

        return new NoOpLicenseCheck();
    }

    private static void openNotPurchasedPage(final Activity activity) {
        if (notLicensed && !(activity instanceof OpenMarketActivity)) {
            // The action is the package name plus ".NOT_PURCHASED_PAGE" and the intent is limited
            // to this package. REORDER_TO_FRONT brings an existing instance forward instead of
            // stacking a new one.
            activity.startActivity(
                    new Intent(activity.getPackageName() + ".NOT_PURCHASED_PAGE")
                            .setPackage(activity.getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            );
        }
    }

    // Stores the last license result.
    private static void updateSecurity(final boolean allow) {
        PreferenceGroup.getPrefsWithMode(LaunchApplication.getInstance(), PreferenceGroup.ProductState, true)
                .edit()
                .putBoolean("lvl_allow", allow)
                .apply();
    }

    private static void cancelPendingChecks() {
        while (pendingChecks.size() > 0) {
            // Drains the list from the front, calling onDestroy on each strategy still alive.
            WeakReference<LicenseCheckStrategy> ref = pendingChecks.remove(0);
            if (ref != null) {
                LicenseCheckStrategy checker = ref.get();
                if (checker != null) {
                    checker.onDestroy();
                }
            }
        }
    }

    // Handler messages: -1 retry, 0 licensed, 1 not licensed, 17 open the not-purchased page.
    @Override
    public void allow(int reason) {
        resultHandler.obtainMessage(0).sendToTarget();
    }

    @Override
    public void dontAllow(final int reason) {
        LaunchApplication.getInstance().getEngine().trackEvent("VERIFY_PACKAGE", "FAIL_" + reason);
        // Only reason 561 is treated as not licensed. Any other reason posts -1, which only logs
        // "retry" and leaves the stored result unchanged.
        resultHandler.obtainMessage(reason == 561 ? 1 : -1).sendToTarget();
    }

    @Override
    public void applicationError(int errorCode) {
        // Every application error is treated as not licensed after logging. For example, code 3
        // from LicenseResultHandler logs "not market managed", tracks ERROR_3 and posts 1.
        String msg = errorMessages.get(errorCode);
        Log.e("error", "code: " + (msg != null ? msg : "unknown"));
        LaunchApplication.getInstance().getEngine().trackEvent("VERIFY_PACKAGE", "ERROR_" + errorCode);
        resultHandler.obtainMessage(1).sendToTarget();
    }

    interface LicenseCheckStrategy {
        void onDestroy();

        void checkAccess(final LicenseCheckerCallback callback);
    }

    /**
     * LicenseChecker already provides checkAccess(LicenseCheckerCallback) and onDestroy(), so the
     * interface needs no further body here.
     */
    private static class ServerLicenseCheck extends LicenseChecker implements LicenseCheckStrategy {
        ServerLicenseCheck(final Context context, final Policy policy, final String key) {
            super(context, policy, key);
        }
    }

    /**
     * Always denies with 561 after sleeping for the given delay; an interrupted sleep only ends
     * the wait early. onDestroy does nothing, so a cancelled instance still reports its denial.
     */
    private static class DelayedLicenseCheck implements LicenseCheckStrategy {

        private final long delayMillis;

        DelayedLicenseCheck(final long delayMillis) {
            this.delayMillis = delayMillis;
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void checkAccess(final LicenseCheckerCallback callback) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (Exception ignore) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    callback.dontAllow(561);
                }
            }.execute(null, null);
        }
    }

    private static class NoOpLicenseCheck implements LicenseCheckStrategy {

        @Override
        public void onDestroy() {
        }

        @Override
        public void checkAccess(final LicenseCheckerCallback callback) {
            // Runs synchronously inside runCheck's onPostExecute, so the allow message is posted
            // before the strategy is even recorded.
            callback.allow(256);
        }
    }

    private static String getLicenseKey() {
        // Reads the key from the first catalog product; an empty product list makes get(0) throw.
        return ProductCatalog.getInstance().getProducts2().get(0).getGenericVars().optString("android_lvl_key");
    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the verifier, here the
     * main thread from onPostExecute. Code 1 saves the denial first, then posts 17 so the page
     * opens in a later message using whichever activity is registered then.
     */
    private static class LicenseMessageHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case -1:
                    Log.d("LVL status", "retry");
                    break;
                case 0:
                    Log.d("LVL status", "ok");
                    updateSecurity(true);
                    break;
                case 1:
                    Log.d("LVL status", "not licensed");
                    updateSecurity(false);
                    notLicensed = true;
                    sendMessage(obtainMessage(17));
                    break;
                case 17:
                    Activity activity = currentActivity != null ? currentActivity.get() : null;
                    if (activity != null) {
                        openNotPurchasedPage(activity);
                    }
                    break;
            }
        }
    }
}
