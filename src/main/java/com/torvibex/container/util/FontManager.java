/*
 * Maps font family names and style flags to bundled font files, loads and caches Android
 * typefaces, and builds CSS @font-face rules for web content. A TreeMap registry filled once by
 * the static block is queried by resolveFont, which falls back to other styles of the same family
 * and then to DejaVu Sans. Typefaces are cached per asset file name in loadTypeface and per style
 * slot in getTypeface, whose file paths come from BrandSpecs. FontSpan and applyFont put these
 * typefaces on text, and FontSpan simulates any bold or italic the chosen face lacks. Both static
 * caches only grow, since nothing here removes entries.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.widget.TextView;

import com.torvibex.container.FontHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.SldStyleInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FontManager {

    /**
     * Key for the registry and for rule deduplication. TreeMap and TreeSet treat two keys as equal
     * only when compareKey returns 0, which requires all three fields to match.
     */
    private static class FontKey implements Comparable
    {
        final String family;
        final boolean bold;
        final boolean italic;

        FontKey(String _family, boolean _bold, boolean _italic)
        {
            family = _family;
            bold = _bold;
            italic = _italic;
        }

        /**
         * False sorts before true for each flag, so the bold flag decides first: ("Gentium",
         * false, true) sorts before ("Augean", true, false). The family compare is case-sensitive.
         */
        public int compareKey(FontKey rhv)
        {
            int result;
            if (bold != rhv.bold)
            {
                result = bold ? 1 : -1;
            }
            else if (italic != rhv.italic)
            {
                result = italic ? 1 : -1;
            }
            else
            {
                result = family.compareTo(rhv.family);
            }
            return result;
        }

        public int compareTo(Object object) {
            return compareKey((FontKey)object);
        }
    }

    /**
     * In registry entries, key holds the FontFamily.fontName used for lookup and deduplication,
     * fileName is the file under the fonts asset folder, and familyName becomes the CSS
     * font-family.
     */
    public static class FontInfo
    {
        public final String key;
        public final String fileName;
        public final String familyName;
        public FontInfo(String _key, String _fileName, String _familyName)
        {
            key = _key;
            fileName = _fileName;
            familyName = _familyName;
        }
    }

    /**
     * Filled only by the static block below; a second put with the same name and flags would
     * replace the earlier entry.
     */
    private static Map<FontKey, FontInfo> fontRegistry = new TreeMap<FontKey, FontInfo>();

    static {
        // Each family registers only the style variants it ships, for example a single entry for
        // NOTO_SANS; resolveFont fills missing variants through its fallbacks.
        registerFont(FontFamily.DEJA_VU_SANS, false, false, "DejaVuSans.ttf", "DejaVu Sans");
        registerFont(FontFamily.AUGEAN, false, false, "Augean.ttf", "Augean");
        registerFont(FontFamily.FONT_1234_SANS_REGULAR, false, false, "1234 Sans_regular.ttf", "1234 Sans");
        registerFont(FontFamily.GENTIUM, false, false, "GenR102.ttf", "Gentium");
        registerFont(FontFamily.TRAJECTUM, false, false, "Trajectum.ttf", "Trajectum");
        registerFont(FontFamily.ATLAS_GROTESK_APP, false, false, "AtlasGroteskApp-Regular.ttf", "Atlas Grotesk App Regular");
        registerFont(FontFamily.ATLAS_GROTESK_APP, false, true, "AtlasGroteskApp-Medium.ttf", "Atlas Grotesk App Medium");
        registerFont(FontFamily.LYON_TEXT_APP, false, false, "LyonTextApp-Regular.ttf", "Lyon Text App Regular");
        registerFont(FontFamily.LYON_TEXT_APP, true, false, "LyonTextApp-RegularItalic.ttf", "Lyon Text App Regular");
        registerFont(FontFamily.LYON_TEXT_APP, false, true, "LyonTextApp-Semibold.ttf", "Lyon Text App Semibold");
        registerFont(FontFamily.SOURCE_SANS_PRO, false, false, "SourceSansPro.ttf", "Source Sans Pro");
        registerFont(FontFamily.SOURCE_SANS_PRO, false, true, "SourceSansPro-Bold.ttf", "Source Sans Pro");
        registerFont(FontFamily.SOURCE_SANS_PRO, true, false, "SourceSansPro-It.ttf", "Source Sans Pro");
        registerFont(FontFamily.SOURCE_SANS_PRO, true, true, "SourceSansPro-BoldIt.ttf", "Source Sans Pro");
        registerFont(FontFamily.CHARIS_SIL, false, false, "CharisSILR.ttf", "Charis SIL");
        registerFont(FontFamily.CHARIS_SIL, false, true, "CharisSILB.ttf", "Charis SIL");
        registerFont(FontFamily.CHARIS_SIL, true, false, "CharisSILI.ttf", "Charis SIL");
        registerFont(FontFamily.CHARIS_SIL, true, true, "CharisSILBI.ttf", "Charis SIL");
        registerFont(FontFamily.COMBINUMERALS_LTD, false, false, "Combiedited.otf", "CombiNumerals Ltd");
        registerFont(FontFamily.MERRIWEATHER, false, false, "Merriweather-Regular.ttf", "Merriweather");
        registerFont(FontFamily.MERRIWEATHER, true, false, "Merriweather-Italic.ttf", "Merriweather");
        registerFont(FontFamily.MERRIWEATHER, false, true, "Merriweather-Bold.ttf", "Merriweather");
        registerFont(FontFamily.MERRIWEATHER, true, true, "Merriweather-BoldIt.ttf", "Merriweather");
        registerFont(FontFamily.MERRIWEATHER_SANS, false, false, "MerriweatherSans-Regular.ttf", "Merriweather Sans");
        registerFont(FontFamily.MERRIWEATHER_SANS, true, false, "MerriweatherSans-Italic.ttf", "Merriweather Sans");
        registerFont(FontFamily.MERRIWEATHER_SANS, false, true, "MerriweatherSans-Bold.ttf", "Merriweather Sans");
        registerFont(FontFamily.MERRIWEATHER_SANS, true, true, "MerriweatherSans-BoldItalic.ttf", "Merriweather Sans");
        registerFont(FontFamily.NOTO_SANS, false, true, "NotoSans-Bold.ttf", "Noto Sans");
        registerFont(FontFamily.SCHEHERAZADE, false, false, "Scheherazade-Regular.ttf", "Scheherazade");
        registerFont(FontFamily.SCHEHERAZADE, false, true, "Scheherazade-Bold.ttf", "Scheherazade");
        registerFont(FontFamily.WITTENBERGER, false, false, "Wittenberger.ttf", "Wittenberger");
    }

    /**
     * fontName, not the constant's name, is the registry key, and some values contain spaces, such
     * as "Charis SIL", so callers must pass that exact string.
     */
    public enum FontFamily {
        DEJA_VU_SANS("DejaVuSans"),
        AUGEAN("Augean"),
        ATLAS_GROTESK_APP("AtlasGroteskApp"),
        LYON_TEXT_APP("LyonTextApp"),
        SOURCE_SANS_PRO("SourceSansPro"),
        FONT_1234_SANS_REGULAR("1234SansRegular"),
        GENTIUM("Gentium"),
        TRAJECTUM("Trajectum"),
        CHARIS_SIL("Charis SIL"),
        MERRIWEATHER("Merriweather"),
        MERRIWEATHER_SANS("Merriweather Sans"),
        COMBINUMERALS_LTD("CombiNumerals Ltd"),
        NOTO_SANS("Noto Sans"),
        SCHEHERAZADE("Scheherazade"),
        WITTENBERGER("Wittenberger");

        public String fontName;

        FontFamily(String fontName)
        {
            this.fontName = fontName;
        }
    }

    private static void registerFont(FontFamily key, boolean italic, boolean bold, String fileName, String familyName)
    {
        fontRegistry.put(new FontKey(key.fontName, italic, bold), new FontInfo(key.fontName, fileName, familyName));
    }

    /**
     * One slot per style, indexed italic=1 plus bold=2: 0 regular, 1 italic, 2 bold, 3 bold
     * italic; each slot stays null until getTypeface fills it.
     */
    private static Typeface[] fontCache = new Typeface[]{null, null, null, null};

    public static Typeface getDefaultTypeface(Context context)
    {
        return getTypeface(context, false, false);
    }

    /**
     * Example: bold=true, italic=false gives index 2. On a miss the path comes from BrandSpecs.
     * When that path is null, a styled request reuses the regular typeface and stores it in the
     * styled slot as well. A null regular path leaves slot 0 null, so the BrandSpecs lookup
     * repeats on every call and null is returned.
     */
    public static Typeface getTypeface(Context context, boolean bold, boolean italic)
    {
        int idx = (italic ?  1 : 0) + (bold ?  2 : 0);
        if (fontCache[idx] == null)
        {
            String typeFace = BrandSpecs.getInstance().getFontPath(bold, italic);
            if (typeFace != null)
                fontCache[idx] = FontManager.loadTypeface(context.getApplicationContext().getAssets(), typeFace);
            else
            if (bold | italic)
                fontCache[idx] = getDefaultTypeface(context);
        }
        return fontCache[idx];
    }

    /**
     * Replaces the paint's typeface with a fixed one while keeping the bold or italic the
     * surrounding text asked for.
     */
    public static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        private void applyTypefaceStyle(Paint p)
        {
            Typeface oldStyle = p.getTypeface();
            int oldStyleBits = 0;
            if (oldStyle != null)
                oldStyleBits = oldStyle.getStyle();

            // Style bits the current paint has but the new face lacks: a BOLD_ITALIC paint (3)
            // with an ITALIC face (2) gives 3 & ~2 = 1, so only fake bold is switched on.
            int fakeStyle = oldStyleBits & ~typeface.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0)
                p.setFakeBoldText(true);

            // A -0.25 horizontal skew slants the glyphs as a synthetic italic.
            if ((fakeStyle & Typeface.ITALIC) != 0)
                p.setTextSkewX(-0.25f);

            p.setTypeface(typeface);
        }

        /**
         * The style is applied in both the draw pass and the measure pass, so text is measured
         * with the same fake bold and skew it is drawn with.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypefaceStyle(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypefaceStyle(paint);
        }
    }

    /**
     * Keyed by file name relative to fonts/. A null result is not stored, so a failed load is
     * tried again on the next call.
     */
    private static Map<String, Typeface> assetTypefaceCache = new TreeMap<String, Typeface>();
    public static Typeface loadTypeface(AssetManager am, String fontFileName)
    {
        Typeface typeface = assetTypefaceCache.get(fontFileName);
        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(am, "fonts/" + fontFileName);
            if (typeface != null)
                assetTypefaceCache.put(fontFileName, typeface);
        }
        return typeface;
    }

    private static FontInfo lookupFont(String fontName, boolean bold, boolean italic)
    {
        return fontRegistry.get(new FontKey(fontName, bold, italic));
    }

    /**
     * With resolve false, only the exact style or null is returned. Otherwise a missing
     * bold-italic first tries bold only and then italic only. Any style next tries regular, and a
     * family with no match restarts with DejaVu Sans and the original flags. Example: Noto Sans
     * regular has no entry, so the DejaVu Sans regular entry is returned.
     */
    public static FontInfo resolveFont(String fontName, boolean bold, boolean italic, boolean resolve)
    {
        FontInfo info = lookupFont(fontName, bold, italic);
        if (info == null && resolve)
        {
            // exact bold/italic missing
            if (bold && italic)
            {
                // try only bold
                info = lookupFont(fontName, true, false);
                if (info == null) // try only italic
                    info = lookupFont(fontName, false, true);
            }
            if (info == null) // try regular
            {
                info = lookupFont(fontName, false, false);
            }
            if (info == null) // totally nothing
            {
                // The name check ends the recursion once the search is already on DejaVu Sans; if
                // that search also fails, null is returned.
                if (!fontName.equals(FontFamily.DEJA_VU_SANS.fontName))
                {
                    info = resolveFont(FontFamily.DEJA_VU_SANS.fontName, bold, italic, true);
                }
            }
        }
        return info;
    }

    private static String buildFontFaceRule(String fontName, String fontFileName, boolean bold, boolean italic)
    {
        StringBuilder resultBuilder = new StringBuilder();

        resultBuilder.append("@font-face {");
        resultBuilder.append(String.format("\tfont-family: '%s';", fontName));
        resultBuilder.append(String.format("\tsrc: url('file:///android_asset/fonts/%s');", fontFileName));
        if (!bold)
        {
            resultBuilder.append("\tfont-weight: normal;");
        }
        else
        {
            resultBuilder.append("\tfont-weight: bold;");
        }
        if (!italic)
        {
            resultBuilder.append("\tfont-style: normal;");
        }
        else
        {
            resultBuilder.append("\tfont-style: italic;");
        }
        resultBuilder.append("\tfont-variant: normal;");
        resultBuilder.append("}\n");

        return resultBuilder.toString();
    }

    /**
     * A null array becomes a one-element array holding null, so BrandSpecs.getFontInfo is still
     * asked four times, with a null name.
     */
    public static String buildFontFaceStyles(SldStyleInfo.FontName[] _fonts)
    {
        SldStyleInfo.FontName[] fonts = _fonts != null ? _fonts : new SldStyleInfo.FontName[]{null};

        StringBuilder cssStyles = new StringBuilder();
        Set<FontKey> knownFonts = new TreeSet();

        for (SldStyleInfo.FontName fontName : fonts)
        {
            // i walks all four combinations, bit 1 for bold and bit 0 for italic: 0 regular, 1
            // italic, 2 bold, 3 bold italic.
            for (int i = 0; i < 4; ++i)
            {
                boolean bold = (i & 0x002) != 0;
                boolean italic = (i & 0x001) != 0;

                FontInfo info = BrandSpecs.getInstance().getFontInfo(fontName, italic, bold, false);
                if (info != null)
                {
                    // Deduplication uses the info's key plus the requested flags, so several names
                    // that map to the same font emit only one rule per style.
                    FontKey key = new FontKey(info.key, italic, bold);
                    if (!knownFonts.contains(key))
                    {
                        knownFonts.add(key);
                        cssStyles.append(buildFontFaceRule(info.familyName, info.fileName, bold, italic));
                    }
                }
            }
        }

        return cssStyles.toString();
    }

    /**
     * Uses reflection to replace the Typeface field named strField with a face loaded from
     * fonts/strPath; setting with a null target only reaches static fields. Any failure, such as a
     * missing field or a failed load, is caught and logged instead of thrown, and success is
     * logged at the same error level.
     */
    public static void setSystemTypeface(Context context, String strField, String strPath)
    {
        try {
            Typeface customFont = FontManager.loadTypeface(context.getAssets(), strPath);
            Field field = Typeface.class.getDeclaredField(strField);
            field.setAccessible(true);
            field.set(null, customFont);
            Log.e(FontManager.class.getSimpleName(), "Successfully set custom font " + strPath + " instead of " + strField);
        } catch (Exception e) {
            Log.e(FontManager.class.getSimpleName(), "Can not set custom font " + strPath + " instead of " + strField, e);
        }
    }

    /**
     * Keeps the TextView's current style. A BOLD_ITALIC view asks getTypeface for slot 3, and the
     * original style bits go to FontHelper with the face. A view with no typeface counts as
     * NORMAL.
     */
    public static void applyFont(TextView tv)
    {
        Typeface typeface = tv.getTypeface();
        int style = Typeface.NORMAL;
        if (typeface != null)
            style = typeface.getStyle();
        FontHelper.TypefaceApplier.applyTypefaceStyle(
                tv,
                getTypeface(
                        LaunchApplication.getInstance().getApplicationContext(),
                        style == Typeface.BOLD || style == Typeface.BOLD_ITALIC,
                        style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC),
                style);
    }
}
