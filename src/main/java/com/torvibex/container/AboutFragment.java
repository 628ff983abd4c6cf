package com.torvibex.container;

import android.content.Context;

/**
 * Builds the page of the about screens.
 */
public class AboutFragment {

    /** Wraps the about text in a page, in the bundled font when withFont is set. */
    public static String render(Context context, String about, boolean withFont) {
        // The font faces come first so the body rule can name the family.
        String style = withFont ? "<style>" + FontHelper.buildFontFaces(FontHelper.DEJA_VU_SANS)
                + "body{font-family:'" + FontHelper.DEJA_VU_SANS.family + "';}</style>" : "";
        // The about text is inserted as HTML as it stands; the charset meta keeps non-ASCII text
        // readable.
        return "<html><head><meta charset=\"utf-8\"/>" + style + "</head><body>" + about + "</body></html>";
    }
}
