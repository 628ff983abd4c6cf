/*
 * Exposes a small Java bridge to page scripts in a WebView; set turns JavaScript on and registers
 * it under the name "_shdd_js_engine". Script calls arrive on a WebView background thread, so each
 * action that opens another screen is posted to the activity's main looper. The actions open a
 * store page, send a support mail, or launch an app and fall back to its store page.
 */
package com.evrivo.translation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.SupportMailHelper;

public class ShddJSEngine {
    private final Activity activity;

    public ShddJSEngine(Activity activity) {
        this.activity = activity;
    }

    private void post(Runnable action) {
        // A new Handler on the main looper is made per call, so the runnable runs on the UI thread
        // in posting order.
        new Handler(activity.getMainLooper()).post(action);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public static void set(Activity activity, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ShddJSEngine(activity), "_shdd_js_engine");
    }

    @JavascriptInterface
    public void goMarket() {
        // Delegates to openStore with this app's own package, so it is posted as well.
        openStore(activity.getPackageName());
    }

    @JavascriptInterface
    public void mailTo(final String subject, final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // "<br>" markers are removed from the body before the mail is built along with
                    // device support info.
                    SupportMailHelper.sendSupportMail(activity, subject, text.replaceAll("<br>", ""), SupportMailHelper.buildSupportInfo(activity));
                } catch (ActivityNotFoundException e) {
                    // no activity can handle the mail intent
                }
            }
        });
    }

    @JavascriptInterface
    public void openApp(final String packageName) {
        post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    // NEW_TASK starts the target app in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    // Packages with no launch intent get their store page instead.
                    AppUtils.openStorePage(activity, packageName);
                }
            }
        });
    }

    @JavascriptInterface
    public void openStore(final String packageName) {
        post(new Runnable() {
            @Override
            public void run() {
                AppUtils.openStorePage(activity, packageName);
            }
        });
    }
}
