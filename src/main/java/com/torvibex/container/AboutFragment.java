package com.torvibex.container;

import android.content.Context;

import com.evrivo.branding.BrandSpecs;

/**
 * Builds the page of the about screens.
 */
public class AboutFragment {

    /** Wraps the about text in a page, with the brand's web font when withFont is set. */
    public static String render(Context context, String about, boolean withFont) {
        String style = withFont ? "<style>" + BrandSpecs.getInstance().getWebFontCss() + "</style>" : "";
        return "<html><head><meta charset=\"utf-8\"/>" + style + "</head><body>" + about + "</body></html>";
    }
}
