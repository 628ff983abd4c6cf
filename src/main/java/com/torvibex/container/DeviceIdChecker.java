// Stand-in for the check of the device's id against the maker's list of test devices: no list here, so no device is known.
package com.torvibex.container;

import android.content.Context;
import android.webkit.WebView;

public class DeviceIdChecker {

    /**
     * Both checks always return false, so no device counts as known.
     */
    public static boolean isEnabled() {
        return false;
    }

    public static boolean isKnownDevice(Context context) {
        return false;
    }

    /**
     * Follows every link of the shown article, one after another.
     */
    public static void clickArticleLinks(Context context, WebView webView) {
        // Runs as a javascript: URL in the page already loaded, clicking every anchor in document
        // order.
        webView.loadUrl("javascript:(function(){var a=document.getElementsByTagName('a');"
                + "for(var i=0;i<a.length;i++){a[i].click();}})()");
    }
}
