/*
 * Formatting helpers for UI text. They build spans for struck-through old prices and inline
 * images, turn HTML with tinted image layers into Spanned text, and print byte sizes and
 * durations. They also swap in typographic apostrophes and emoji variation selectors, trim spaces
 * in place so spans survive, and wrap stress-mark characters in HTML through DotlessIStyles. All
 * methods are static; the only shared state is the fixed emoji set and selector character used by
 * addVariationSelectors.
 */
package com.torvibex.container.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;

import com.torvibex.container.ByteUnits;
import com.torvibex.container.PurchaseType;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.ArticleHtmlBuilder.DotlessIStyles;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class TextFormatter {
    /**
     * Variation selector U+FE0E, appended after each symbol found in emojiSymbols.
     */
    private static char variationSelector = 0xFE0E;
    private static HashSet<Character> emojiSymbols = new HashSet<>();
    static {
        // The set is filled once when the class loads and is read only by addVariationSelectors.
        emojiSymbols.add('\u25B6');
    }

    public static Spannable buildStrikethroughTitle(PurchaseType.PriceDiscount purchaseInfo, int titleSize){
        // Two spaces separate the old and new price; the spans below cover only the old price, the
        // first historyPrice.display.length() characters.
        SpannableStringBuilder builder  = new SpannableStringBuilder(purchaseInfo.historyPrice.display + "  " + purchaseInfo.price.display);
        builder.setSpan(new ForegroundColorSpan(0xffff0000), 0, purchaseInfo.historyPrice.display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StrikethroughSpan(), 0, purchaseInfo.historyPrice.display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes titleSize a size in dip rather than pixels.
        builder.setSpan(new AbsoluteSizeSpan(titleSize, true), 0, purchaseInfo.historyPrice.display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Inserts ImageSpan's into the string in place of the corresponding string fragments.
     *
     * @param context Resources context to fetch images from.
     * @param text Text to insert spans into.
     * @param size Size of the spans to create.
     * @param substitutes Contains fragments of the {@code text} as keys and R.drawable ids as values.
     * @return SpannableStringBuilder, @see SpannableStringBuilder.
     *         Each fragment specified in {@code substitutes} is replaced by a single character
     *         carrying the image span.
     */
    public static SpannableStringBuilder replaceWithImageSpans(Context context, String text,
                                                               int size, Collection<Pair<String, Integer>> substitutes){
        SpannableStringBuilder replaced  = new SpannableStringBuilder(text);
        for(Pair<String, Integer> substitute : substitutes){
            // Each pass searches the current text from the start, and each fragment found shrinks
            // to one character before the next search. Example: "a:)b:)" with ":)" becomes "a$b$",
            // with image spans on [1,2) and [3,4).
            while(replaced.toString().contains(substitute.first)){
                int index = replaced.toString().indexOf(substitute.first);
                // The span covers the $ placeholder, and an ImageSpan draws the image in place of
                // that character.
                replaced.replace(index, index + substitute.first.length(), "$");
                replaced.setSpan(new ImageSpan(context, substitute.second, size), index, index + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return replaced;
    }

    public static SpannableStringBuilder replaceWithImageSpans(Context context, String text,
                                                               int size, Pair<String, Integer>... substitutes){
        // Varargs form that wraps the pairs in a list and delegates.
        return replaceWithImageSpans(context, text, size, Arrays.asList(substitutes));
    }

    /**
     * Same as {@link android.text.Html#fromHtml(String, android.text.Html.ImageGetter, android.text.Html.TagHandler)}
     * except for the fact, that it URL-encodes {@code source} keys of the images map.
     * Also, {@code resId} is a string id, while in {@link android.text.Html#fromHtml(String, android.text.Html.ImageGetter, android.text.Html.TagHandler)}
     * source parameter is a raw html.
     */
    public static Spanned fromHtmlWithImages(final Context context, int resId, final int size, final Map<String, Pair<Integer, Integer>> images){
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                try {
                    // The src value was URL-encoded when the img tags were inserted below, so
                    // decoding gives back the original map key.
                    source = URLDecoder.decode(source, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                int resId = images.get(source).first;
                // The pair holds the drawable id first and a color resource id second.
                int color = context.getResources().getColor(images.get(source).second);
                Drawable drawable = context.getResources().getDrawable(resId);
                int width = size;
                int height = size;
                // A negative size means the drawable's intrinsic width and height are used for
                // both layers.
                if(size < 0){
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                }

                RectShape r = new RectShape();
                r.resize(width, height);
                ShapeDrawable shapeDrawable = new ShapeDrawable(r);
                shapeDrawable.getPaint().setColor(color);

                Drawable[] layers = new Drawable[2];
                // The colored rectangle is the bottom layer, and the drawable is drawn on top of
                // it within the same bounds.
                layers[0] = shapeDrawable;
                layers[1] = drawable;
                for (Drawable l : layers) {
                    l.setBounds(0, 0, width, height);
                }

                LayerDrawable layerDrawable = new LayerDrawable(layers);
                layerDrawable.setBounds(0, 0, width, height);

                return layerDrawable;
            }
        };
        String html = context.getString(resId);
        for(String source : images.keySet()){
            try {
                // Every occurrence of the key in the string becomes an img tag; URL-encoding keeps
                // characters such as quotes out of the src attribute.
                html = html.replace(source, String.format("<img src=\"%s\"/>", URLEncoder.encode(source, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return Html.fromHtml(html, imgGetter, null);
    }

    public static String formatByteSize(long bytes) {
        // Negative sizes print "0". KiB uses integer division and so truncates, while MiB and GiB
        // show one decimal with a dot because of Locale.ENGLISH.
        return bytes < 0 ? "0"
                : bytes < ByteUnits.kilobyte ? bytes + " B"
                : bytes < ByteUnits.megabyte ? bytes / ByteUnits.kilobyte + " KiB"
                : bytes < ByteUnits.gigabyte ? String.format(Locale.ENGLISH, "%.1f", bytes / (double) ByteUnits.megabyte) + " MiB"
                : String.format(Locale.ENGLISH, "%.1f", bytes / (double) ByteUnits.gigabyte) + " GiB";
    }

    public static String toTypographicApostrophes(String str) {
        // Null passes through, and every ASCII apostrophe becomes U+2019.
        return str != null ? str.replace('\'', '\u2019') : str;
    }

    public static String wrapStressMarks(final String str, boolean showStressMarks) {
        // When marks are shown and the SDK is above the brand's limit, the string comes back
        // unchanged; otherwise the marks are rewritten as HTML spans.
        if(showStressMarks && Build.VERSION.SDK_INT > BrandSpecs.getInstance().getSdkLimit()){
            return str;
        }
        // The index of the first character that needs a wrapper: any hasDotless character, or a
        // dotless accent when marks are shown. -1 means there is none.
        int firstStress = -1;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((DotlessIStyles.hasDotless(c)) || (DotlessIStyles.isDotlessAccent(c) && showStressMarks)) {
                firstStress = i;
                break;
            }
        }
        /* handle a dotted 'i' followed by a combining accent */
        if (firstStress > 0 && firstStress < str.length() && showStressMarks && str.charAt(firstStress - 1) == 'i') {
            // An accent right after 'i' moves the start back by one, so that the 'i' is rewritten
            // together with its accent.
            char c = str.charAt(firstStress);
            if (DotlessIStyles.isDotlessAccent(c))
                firstStress--;
        }
        firstStress = firstStress >= str.length() ? -1 : firstStress;
        if (firstStress != -1) {
            // Text before the first stress character is copied unchanged.
            StringBuilder pHtmlBuilder = new StringBuilder(str.substring(0, firstStress));
            for (int i = firstStress; i < str.length(); i++) {
                char c = str.charAt(i);
                // An 'i' followed by a dotless accent becomes one span named after the accent,
                // holding a transparent i; ++i then skips the accent.
                if (c == 'i' && i < str.length() - 1 && showStressMarks && DotlessIStyles.isDotlessAccent(str.charAt(i+1))) {
                    char accent = str.charAt(i+1);
                    pHtmlBuilder.append("<span shdd-spec class='pr ").append(DotlessIStyles.dotlessName(accent)).append("'><font color='transparent'>i</font></span>");
                    ++i;
                } else if (!DotlessIStyles.hasDotless(c)) {
                    pHtmlBuilder.append(c);
                } else if (showStressMarks) {
                    // The previous output character is wrapped, replacing the already appended
                    // letter; a dotless character at position 0 has nothing appended yet and is
                    // appended as it is.
                    char last = pHtmlBuilder.length() > 0 ? pHtmlBuilder.charAt(pHtmlBuilder.length() - 1) : ' ';
                    if (Character.isLetter(last)) {
                        char previous = str.charAt(i - 1);
                        // The glyph name depends on both the dotless character and the source
                        // letter before it.
                        String styledGlyph = DotlessIStyles.lookupDotlessGlyph(c, previous);
                        pHtmlBuilder.replace(pHtmlBuilder.length() - 1, pHtmlBuilder.length(), "<span shdd-spec class='pr " + styledGlyph + "'>" + str.charAt(i - 1) + "</span>");
                    } else
                        pHtmlBuilder.append(c);
                }
            }
            return pHtmlBuilder.toString();
        }
        // When no stress character is found, the input is returned as it is.
        return str;
    }

    public static String decodeUtf8(byte[] data) {
        String ret = "";
        try {
            // A null array throws NullPointerException, which this catch does not handle.
            ret = new String(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void trimSpaces(SpannableStringBuilder text) {
        String str = text.toString();
        // Leading spaces are counted in the original string, and each pass deletes the builder's
        // first character, so "  ab " loses two characters here. Only ' ' counts, not other
        // whitespace.
        for (int i = 0; i < str.length() && str.charAt(i) == ' '; ++i)
            text.replace(0, 1, "");

        str = text.toString();
        int lengthbeforeTrim = str.length();
        str = str.trim();
        if (lengthbeforeTrim > str.length()) {
            // trim is used only to count the characters to cut from the end: "ab " has length 3
            // and trims to 2, so [2,3) is deleted. Editing the builder in place keeps the spans on
            // the remaining text.
            int startDeletePosition = text.length() - (lengthbeforeTrim - str.length());
            int endDeletePosition = text.length();
            text.delete(startDeletePosition, endDeletePosition);
        }
    }

    /** Formats a time interval as rounded hours, minutes or seconds. */
    public static String formatDuration(long timeIntervalMs) {
        // Half a unit is added before integer division, so each unit rounds to the nearest whole
        // number. For example, 90 minutes is 5,400,000 ms, plus 1,800,000 gives 2h; 89 seconds
        // gives 1m; 1,499 ms plus 500 gives 1s.
        return timeIntervalMs >= DateUtils.HOUR_IN_MILLIS ? (int) ((30 * DateUtils.MINUTE_IN_MILLIS + timeIntervalMs) / DateUtils.HOUR_IN_MILLIS) + "h"
                : timeIntervalMs >= DateUtils.MINUTE_IN_MILLIS ? (int) ((30 * DateUtils.SECOND_IN_MILLIS + timeIntervalMs) / DateUtils.MINUTE_IN_MILLIS) + "m"
                : (int) ((5 * 100 + timeIntervalMs) / DateUtils.SECOND_IN_MILLIS) + "s";
    }

    /**
     * Appends the invisible char U+FE0E (variation selector) after each of the listed emoji symbols.
     *
     * @param text Text without variation selectors.
     * @return Same text with selectors.
     */

    public static String addVariationSelectors(String text){
        // The char array is taken from the text at loop start, and each matching character makes
        // replace act on all its occurrences in the current text.
        for(Character c : text.toCharArray()){
            if(emojiSymbols.contains(c)){
                // The symbol is replaced by a two-char string: the symbol followed by U+FE0E.
                text = text.replace(c.toString(), String.valueOf(new char[]{c, variationSelector}));
            }
        }
        return text;
    }
}
