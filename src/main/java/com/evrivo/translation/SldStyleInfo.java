/*
 * Holds one article text style as integer codes and size strings, and toString renders it as a CSS
 * declaration block. Colors go through appendColor, and the font through FontHelper or brand font
 * info. Sizes go through two parsers: text size uses computeSizeWithScale with the brand scale,
 * and line height uses computePixelSize with a fixed default table. Each parser takes a "number
 * unit" string when one is present, otherwise falls back on an integer level, and yields a value
 * and unit pair, or null, that formatSize prints.
 */
package com.evrivo.translation;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.FontHelper;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.FontManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.SearchSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SldStyleInfo {

    /**
     * Weight code: 0 to 3 are keywords, and 100 to 900 in steps of 100 are numeric weights; see
     * getFontWeight and isBold.
     */
    private int weight;
    private int language;
    private int italic;
    private int underline;
    private int level;
    private String textSizeStr;
    private int textSizeInt;
    private int styleMetaType;
    private int styleUsage;
    private int color;
    private int colorAlpha;
    private int backgroundColor;
    private int backgroundAlpha;
    private int fontFamily;
    private int fontName;
    private int strikethrough;
    private String lineHeightStr;
    private int lineHeightInt;
    private String extraCss;

    private boolean visible;

    /**
     * 1 is the bold keyword code; 600 and above are numeric weights counted as bold.
     */
    private static final Set<Integer> boldWeights = new HashSet<Integer>(Arrays.asList(1, 600, 700, 800, 900));

    /**
     * Line-height sizing. A string must match lengthPattern or the result is null. With no string,
     * levels 1, 0 and 2 map to 110%, 150% and 200% unscaled, and negative levels count as 0. Any
     * other level becomes that many px times the brand scale. Example: null with level 5 gives 5
     * times the brand scale in px; "1.5em" gives 1.5 times the brand scale in em.
     */
    private static Pair<Float, String> computePixelSize(String originalValue, int tagLevel) {
        float defaultScale = Float.NaN;
        float[] defaultSizes = SldStyleInfo.defaultSizes;
        String cssUnit = "";
        float cssValue;
        if (originalValue != null) {
            final Matcher lengthMatcher = lengthPattern.matcher(originalValue);
            if (lengthMatcher.matches()) {
                cssValue = Float.parseFloat(lengthMatcher.group(1));
                cssUnit = lengthMatcher.group(2);
            } else {
                cssValue = Float.NaN;
            }
        } else {

            if (tagLevel < 0)
                tagLevel = 0;

            if (tagLevel == 1) {
                cssValue = defaultSizes[0];
            } else if (tagLevel == 0) {
                cssValue = defaultSizes[1];
            } else if (tagLevel == 2) {
                cssValue = defaultSizes[2];
            }
            else {
                cssValue = Float.NaN;
            }

            if (!Float.isNaN(cssValue)) {
                defaultScale = 1f;
                cssUnit = "%";
            } else {
                cssValue = tagLevel;
                cssUnit = "px";
            }
        }
        final Pair<Float, String> sizeAndUnits;
        if (!Float.isNaN(cssValue)) {
            float blockScale = Float.isNaN(defaultScale) ? AppUtils.getDefaultBrandScale() : defaultScale;
            // Percent values stay unscaled; % only comes from the default table, because
            // lengthPattern units are letters only.
            if (!"%".equals(cssUnit)) {
                cssValue *= blockScale;
            }
            sizeAndUnits = new Pair<Float, String>(cssValue, cssUnit);
        } else {
            sizeAndUnits = null;
        }
        return sizeAndUnits;
    }

    /**
     * Passes its flag on as inPoints: true scales explicit values by the brand scale, false leaves
     * them at 1x.
     */
    public static Pair<Float, String> resolveSize(String valueString, int level, boolean relative) {
        return computeSizeWithScale(valueString, level, relative);
    }

    /**
     * Prints at most two decimals with a dot in any locale; for example (130.0, "%") gives "130%"
     * and (1.5, "em") gives "1.5em".
     */
    public static String formatSize(Pair<Float, String> size) {
        return decimalFormat.format(size.first) + size.second;
    }

    /**
     * Text sizing. inPoints true scales explicit values and unknown levels by the brand scale, and
     * false leaves them at 1x. With no string, a level found in levelScales becomes that factor in
     * %, scaled by the search block size whatever inPoints is; any other level becomes that many
     * pt.
     */
    private static Pair<Float, String> computeSizeWithScale(String originalValue, int tagLevel, boolean inPoints) {
        float scale = inPoints ? Float.NaN : 1f;
        float res;
        String unit;

        if (originalValue != null) {
            final Matcher lengthMatcher = lengthPattern.matcher(originalValue);
            if (lengthMatcher.matches()) {
                res = Float.parseFloat(lengthMatcher.group(1));
                unit = lengthMatcher.group(2);
            } else {
                res = Float.NaN;
                unit = "";
            }
        } else {
            if (tagLevel < 0) tagLevel = 0;
            // A level without an entry reads as NaN, which selects the pt fallback.
            res = levelScales.get(tagLevel, Float.NaN);
            if (!Float.isNaN(res)) {
                unit = "%";
                scale = SearchSettings.getBlockSize();
            } else {
                res = tagLevel;
                unit = "pt";
            }
        }
        final Pair<Float, String> sizeAndUnits;
        if (!Float.isNaN(res)) {
            float blockScale = Float.isNaN(scale) ? AppUtils.getDefaultBrandScale() : scale;
            res *= blockScale;
            // Example: "0.5px" with inPoints false stays 0.5 after scaling and becomes 1px, while
            // "0px" stays 0.
            if ("px".equals(unit) && res < 1 && res > 0) {
                res = 1; // pixel sizes between 0 and 1 are raised to 1
            }
            sizeAndUnits = new Pair<Float, String>(res, unit);
        } else {
            sizeAndUnits = null;
        }
        return sizeAndUnits;
    }

    private Pair<Float, String> getScaledTextSize() {
        // Explicit text sizes are scaled by the brand scale because inPoints is true.
        return computeSizeWithScale(getTextSizeStr(), getTextSizeInt(), true);
    }

    private Pair<Float, String> getScaledLineHeight() {
        return computePixelSize(getLineHeightStr(), getLineHeightInt());
    }

    /**
     * Returns the builder for chaining. Color -1 or alpha 0 gives transparent; alpha 255 prints
     * the low 24 bits as #RRGGBB; any other alpha prints rgba with alpha/255. Example: color
     * 0x336699 gives "#336699" at alpha 255 and "rgba(51,102,153,0.2)" at alpha 51.
     */
    public StringBuilder appendColor(StringBuilder builder, int color, int alpha) {
        if (color == -1 || alpha == 0) {
            builder.append("transparent");
        } else if (alpha == 255) {
            builder.append('#');
            final String hex = String.format("%06X", 0xFFFFFF & color);
            builder.append(hex);
        } else {
            //rgba(r,g,b,a)
            builder.append("rgba(");
            builder.append((color >> 16) & 0x000000FF);
            builder.append(',');
            builder.append((color >> 8) & 0x000000FF);
            builder.append(',');
            builder.append(color & 0x000000FF);
            builder.append(',');
            builder.append((alpha & 0xff) / 255f);
            builder.append(')');
        }
        return builder;
    }

    public enum TextDirection {
        eTextDirection_LTR,   // Text direction is left to right
        eTextDirection_RTL,   // Text direction is right to left
        eTextDirection_Unknown
        ;

        /**
         * 0 and 1 map to LTR and RTL; any other index, negatives included, gives Unknown.
         */
        public static TextDirection fromIndex(int index) {
            final TextDirection result;
            switch (index) {
                case 0:
                    result = eTextDirection_LTR;
                    break;
                case 1:
                    result = eTextDirection_RTL;
                    break;
                default:
                    result = eTextDirection_Unknown;
            }
            return result;
        }
    }

    /**
     * getFontEnum indexes this enum by the stored font number, so declaration order is the
     * numbering, and reordering or inserting entries shifts every mapping.
     */
    public enum FontName {
        eFontName_DejaVu_Sans(),
        eFontName_Lucida_Sans(),
        eFontName_Verdana(),
        eFontName_Georgia(),
        eFontName_HelveticaNeueLT_Std(),
        eFontName_DejaVu_Serif(),
        eFontName_Helvetica(),
        eFontName_Source_Sans_Pro(),
        eFontName_Gentium(),
        eFontName_Merriweather(),
        eFontName_Merriweather_Sans(),
        eFontName_Noto_Sans(),
        eFontName_Noto_Serif(),
        eFontName_Trajectum(),
        eFontName_Combi_Numerals(),
        eFontName_Charis_SIL(),
        eFontName_HelveticaNeue(),
        eFontName_TimesNewRoman(),
        eFontName_Lyon_Text(),
        eFontName_Atlas_Grotesk(),
        eFontName_1234_Sans(),
        eFontName_Augean(),
        eFontName_Courier_New(),
        eFontName_Wittenberger()
    }

    /**
     * An unsigned decimal, then a run of letters, with spaces allowed around both; "12px" and "
     * 1.5 em " match, while "12", "-3px" and "50%" do not.
     */
    private static Pattern lengthPattern = Pattern.compile("\\s*(\\d*\\.?\\d+)\\s*([a-zA-Z]+)\\s*");

    /**
     * English symbols keep the decimal separator a dot whatever the device locale.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Keys are text levels and values are the percent factors used by computeSizeWithScale.
     */
    private static SparseArray<Float> levelScales = new SparseArray<Float>();

    static {
        levelScales.put(4, 0.57f);
        levelScales.put(1, 0.75f);
        levelScales.put(3, 0.90f);
        levelScales.put(0, 1f);
        levelScales.put(2, 1.3f);
    }

    /**
     * Line-height percents by level: index 0 serves level 1, index 1 serves level 0 and index 2
     * serves level 2.
     */
    private static float[] defaultSizes = new float[]{110, 150, 200};

    @Override
    public String toString() {

        // Properties come out in a fixed order: colors, font, sizes, vertical-align, decoration,
        // extra CSS, then direction.
        final StringBuilder cssStyle = new StringBuilder();


        cssStyle.append("{\n").append("\tcolor: ");
        appendColor(cssStyle, getColor(), getColorAlpha()).append(";\n");

        cssStyle.append("\tbackground-color: ");
        appendColor(cssStyle, getBackgroundColor(), getBackgroundAlpha()).append(";\n");

        // A FontHelper style for this info replaces the weight, italic and family properties
        // entirely.
        if (FontHelper.hasStyle(FontHelper.TextStyle.ARTICLE_STYLE_INFO, this)) {
            cssStyle.append("\t").append(FontHelper.getStyleCss(FontHelper.TextStyle.ARTICLE_STYLE_INFO, this));
        } else {
            cssStyle.append("\tfont-weight:").append(getFontWeight()).append(";\n");

            boolean italic = isItalic();
            if (italic) {
                cssStyle.append("\tfont-style: italic;\n");
            }

            FontName fontEnum = getFontEnum();
            FontManager.FontInfo fontInfo = BrandSpecs.getInstance().getFontInfo(fontEnum, italic, isBold(), true);
            if (null != fontInfo) {
                // The family name is quoted; without font info no font-family line is written.
                final String tmplt = "\tfont-family: \"ttf\";\n";
                String css = tmplt.replace("ttf", fontInfo.familyName);
                cssStyle.append(css);
            }
        }

        final Pair<Float, String> fontSize = getScaledTextSize();
        if (fontSize != null) {
            cssStyle.append("\tfont-size: ").append(formatSize(fontSize)).append(";\n");
        }

        final Pair<Float, String> lineSize = getScaledLineHeight();
        if (lineSize != null) {
            cssStyle.append("\tline-height: ").append(formatSize(lineSize)).append(";\n");
        }

        // Levels other than 0, 1 and 2 add no vertical-align.
        switch (getLevel()) {
            case 0:
                cssStyle.append("\tvertical-align: baseline;\n");
                break;
            case 1:
                cssStyle.append("\tvertical-align: sub;\n");
                break;
            case 2:
                cssStyle.append(BrandSpecs.getInstance().getImageCss());
                break;
        }

        // Strikethrough takes precedence over underline, so at most one text-decoration is
        // written.
        if (isStrikethrough()) {
            cssStyle.append("\ttext-decoration:line-through;\n");
        } else if (isUnderline()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                cssStyle.append("\ttext-decoration:underline;\n");
            } else {
                // Before KitKat, underline is drawn as a thin bottom border instead.
                cssStyle.append("\tborder-bottom:thin solid;\n");
            }
        }

        // extraCss is appended as is, so it must carry its own tabs, semicolons and newlines.
        if (!TextUtils.isEmpty(extraCss))
            cssStyle.append(extraCss);

        // The language code is byte-swapped before lookup. The listed right-to-left languages get
        // no direction rule, and every other language is forced to ltr with embedded bidi.
        switch (com.evrivo.core.Language.fromCode(DictionaryUtils.swapBytes(getLanguage()))) {
            case Arabic:
            case Hebrew:
            case Urdu:
            case Persian:
            case Persian2:
                break;
            default:
                cssStyle.append("\tdirection: ltr;\n\tunicode-bidi: embed\n");
        }

        cssStyle.append("}\n");
        return cssStyle.toString();
    }

    public String getLineHeightStr() {
        return lineHeightStr;
    }

    public void setExtraCss(String extraCss) {
        this.extraCss = extraCss;
    }

    public int getLineHeightInt() {
        return lineHeightInt;
    }

    public int getLanguage() {
        return language;
    }

    public boolean isBold() {
        return boldWeights.contains(weight);
    }

    public String getFontWeight() {
        String weightStr;
        switch (weight) {
            case 0:
                weightStr = "normal";
                break;
            case 1:
                weightStr = "bold";
                break;
            case 2:
                weightStr = "bolder";
                break;
            case 3:
                weightStr = "lighter";
                break;
            default:
                // Other values print as numbers only when they are multiples of 100 from 100 to
                // 900; for example 700 gives "700", while 450 and 1000 give "normal".
                weightStr = (weight < 100 || weight > 900 || weight % 100 != 0) ? "normal" : String.valueOf(weight);
        }
        return weightStr;
    }

    public boolean isItalic() {
        return italic == 1;
    }

    public boolean isUnderline() {
        return underline == 1;
    }

    public int getLevel() {
        return level;
    }

    public String getTextSizeStr() {
        return textSizeStr;
    }

    public int getTextSizeInt() {
        return textSizeInt;
    }

    public int getStyleUsage() {
        return styleUsage;
    }

    public int getColor() {
        return color;
    }

    public int getColorArgb() {
        // Puts alpha in the top byte; for example color 0x336699 with alpha 0xFF gives 0xFF336699.
        // The color's top byte must be clear for the OR to give this.
        return getColor() | (getColorAlpha() << 24);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    public boolean isStrikethrough() {
        return strikethrough == 1;
    }

    public int getFontName() {
        return fontName;
    }

    public FontName getFontEnum() {
        final int fontNum = getFontName();
        // Numbers at or beyond the enum count give null, which toString passes on to the brand
        // font lookup.
        return fontNum < FontName.values().length ? FontName.values()[fontNum] : null;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundColorAlpha(int backgroundColorAlpha) {
        this.backgroundAlpha = backgroundColorAlpha;
    }

    public void setBold(int bold) {
        // Stores a weight code as read by getFontWeight and isBold, not a boolean.
        weight = bold;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorAlpha(int colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public void setFontFamely(int fontFamely) {
        fontFamily = fontFamely;
    }

    public void setFontName(int fontName) {
        this.fontName = fontName;
    }

    public void setItalic(int italic) {
        this.italic = italic;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLineHeightInt(int lineHeightInt) {
        this.lineHeightInt = lineHeightInt;
    }

    public void setLineHeightStr(String lineHeightStr) {
        this.lineHeightStr = lineHeightStr;
    }

    public void setStrikethrough(int strikethrough) {
        this.strikethrough = strikethrough;
    }

    public void setStyleMetaType(int styleMetaType) {
        this.styleMetaType = styleMetaType;
    }

    public void setStyleUsage(int styleUsage) {
        this.styleUsage = styleUsage;
    }

    public void setTextSizeInt(int textSizeInt) {
        this.textSizeInt = textSizeInt;
    }

    public void setTextSizeStr(String textSizeStr) {
        this.textSizeStr = textSizeStr;
    }

    public void setUnderline(int underline) {
        this.underline = underline;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
