/*
 * Builds styled text from dictionary markup, using the style list of the session's current
 * dictionary. Each appended fragment gets italic and bold styling through
 * DictionaryAdapter.styleText, plus a foreground colour from its SldStyleInfo. The currentStyle
 * field carries the style between calls: renderItem and renderWithStyle set it, and render reuses
 * whichever style was set last.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.WordItem;
import com.evrivo.translation.SldStyleInfo;

import java.util.List;

public class WordSpanRenderer {

    /**
     * Read once when the renderer is created, so a later dictionary switch does not reach this
     * instance.
     */
    private List<SldStyleInfo> styles = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getStyles();
    private final Context context = LaunchApplication.getInstance().getApplicationContext();

    private SldStyleInfo currentStyle;

    private SpannableStringBuilder appendStyled(String text, SpannableStringBuilder spannableText) {

        SpannableString styledText = new SpannableString(text);

        // The styling and the colour span both cover the whole fragment, from 0 to its length.
        DictionaryAdapter.styleText(styledText, context, currentStyle.isItalic(), currentStyle.isBold());

        int color = currentStyle.getColorArgb();
        styledText.setSpan(new ForegroundColorSpan(color), 0, styledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableText.append(styledText);

        return spannableText;

    }

    public SpannableStringBuilder renderItem(WordItem item, int index) {

        SpannableStringBuilder spd = new SpannableStringBuilder();
        String partialWord;

        // Walks markup pieces 0 to markupCount-1 of entry index. A piece with null text is skipped
        // and leaves the style unchanged. Each markup value indexes into styles, so a value of 2
        // picks styles.get(2).
        int markupCount = item.getMarkupCount(index);
        int markupIndex = 0;

        while (markupIndex < markupCount) {
            partialWord = item.getMarkupText(index, markupIndex);
            if (partialWord != null) {
                int markupActual = item.getMarkupValue(index, markupIndex);
                currentStyle = styles.get(markupActual);
                spd = appendStyled(partialWord, spd);
            }
            markupIndex++;
        }

        return spd;

    }

    public SpannableStringBuilder renderWithStyle(SldStyleInfo style, String text) {

        SpannableStringBuilder spd = new SpannableStringBuilder();

        // A null style or empty text returns an empty builder and leaves currentStyle unchanged.
        if (style != null && !TextUtils.isEmpty(text)) {
            currentStyle = style;
            spd = appendStyled(text, spd);
        }

        return spd;

    }

    public SpannableStringBuilder render(String text) {

        SpannableStringBuilder spd = new SpannableStringBuilder();

        // If no style has been set yet, the text is dropped and an empty builder is returned.
        if (currentStyle != null) {
            appendStyled(text, spd);
        }

        return spd;

    }

}
