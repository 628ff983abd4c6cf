/*
 * Static facade over the font helper supplied by BrandSpecs; each static entry forwards to that
 * instance's abstract methods for setup, style checks, style values and CSS. The yes-or-no checks
 * return false when no helper is set, while the other entry points call it directly. It also
 * builds @font-face CSS that points at bundled asset fonts. FontSpec loads and caches a Typeface
 * from the same assets folder.
 */
package com.torvibex.container;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public abstract class FontHelper {

    public static final FontSpec DEJA_VU_SANS = new FontSpec("DejaVuSans", "DejaVuSans.ttf");
    public static final FontSpec AUGEAN = new FontSpec("Augean", "Augean.ttf");

    public static String buildFontFaces(FontSpec... fontSpec){

        String css = "";
        for (FontSpec spec : fontSpec) {
            css += "\n@font-face{font-family:'" + spec.family + "';" +
                    (spec.weight == null ? "" : "font-weight:" + spec.weight + ";") +
                    (spec.style == null ? "" : "font-style:" + spec.style + ";") +
                    "src:url('file:///android_asset/fonts/" + spec.fileName + "');}";
        }
        return css + "\n";
    }

    public static void init(Context context) {
        BrandSpecs.getInstance().getFontHelper().initialize(context);
    }

    public abstract void initialize(Context context);

    public static void applyStyle(TextStyle style, TextView view, Object... params) {
        BrandSpecs.getInstance().getFontHelper().applyStyleTo(style, view, params);
    }

    public abstract void applyStyleTo(TextStyle style, TextView view, Object... params);

    public static boolean isFontReady() {
        final FontHelper helper = BrandSpecs.getInstance().getFontHelper();
        return helper != null && helper.isFontEnabled();
    }

    /**
     * Support is reported exactly as readiness is.
     */
    public static boolean isFontSupported() {
        return isFontReady();
    }

    public abstract boolean isFontEnabled();

    /**
     * A null style short-circuits to false before the helper is looked up.
     */
    public static boolean hasStyle(TextStyle style, Object... params){
        if (style == null) {
            return false;
        }
        final FontHelper helper = BrandSpecs.getInstance().getFontHelper();
        return helper != null && helper.matchesStyle(style, params);
    }

    public static String getStyleValue(TextStyle style, Object... params){
        return BrandSpecs.getInstance().getFontHelper().resolveStyleValue(style, params);
    }

    public abstract boolean matchesStyle(TextStyle style, Object... params);

    public static boolean isStyleEnabled(){
        final FontHelper helper = BrandSpecs.getInstance().getFontHelper();
        return helper != null && helper.isStyleAvailable();
    }

    public abstract String resolveStyleValue(TextStyle style, Object... params);

    public static String getStyleCss(TextStyle style, Object... params) {
        return BrandSpecs.getInstance().getFontHelper().buildStyleCss(style, params);
    }

    public abstract boolean isStyleAvailable();

    public abstract String buildStyleCss(TextStyle style, Object... params);

    public enum TextStyle {
        ABOUT_BODY,
        NEWS_ITEM,
        NEWS_BODY,
        ARTICLE_BODY,
        ARTICLE_STYLE_INFO,
        ARTICLE_SETTING_PREVIEW,
        FLASHCARDS_FRONT_BODY,
        RESTORE_PURCHASES_FAQ_BODY,
        MANAGE_HOWTO,
        PRODUCT_DESCRIPTION,
        SEARCH_AND_INPUT_DESCRIPTION,
        WORDS_INPUT,
        WORD_ITEM,
        NO_MATCH;

        /**
         * True when this constant appears among the arguments; an empty argument list gives false.
         */
        public boolean matchesAny(TextStyle... styles){
            for (TextStyle style : styles) {
                if (style == this)
                    return true;
            }
            return false;
        }
    }

    public static class TypefaceApplier{

        /**
         * Evaluated once, when the class is first loaded. Typefaces are applied only if fonts were
         * not reported ready at that moment, and later changes to readiness have no effect.
         */
        private static boolean fontsEnabled = !isFontReady();

        public static void applyTypeface(TextView textView, Typeface tf){
            if (fontsEnabled)
                textView.setTypeface(tf);
        }

        public static void applyTypefaceStyle(TextView textView, Typeface tf, int style){
            if (fontsEnabled)
                textView.setTypeface(tf, style);
        }

    }

    public static class FontSpec {
        public final String family, variant, weight, style;
        public final String fileName;

        private Typeface cachedTypeface;

        public FontSpec(String family, String fileName) {
            this(family, null, null, null, fileName);
        }

        public FontSpec(String family, String variant, String weight, String style, String fileName) {
            this.family = family;
            this.variant = variant;
            this.weight = weight;
            this.style = style;
            this.fileName = fileName;
        }

        /**
         * Loads fonts/ plus fileName from the app assets on the first call and returns the same
         * Typeface on later calls.
         */
        public Typeface getTypeface(){
            return cachedTypeface = cachedTypeface != null ? cachedTypeface :
                    Typeface.createFromAsset(LaunchApplication.getAppResources().getAssets(), "fonts/" + fileName);
        }

    }

}
