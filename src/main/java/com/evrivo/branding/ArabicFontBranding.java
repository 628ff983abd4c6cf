/*
 * Makes list, card and text bindings use the Source Sans Pro family with a 10 dp top padding, and
 * rewrites article HTML so three combining marks are drawn in a bundled DejaVu Sans font. Each
 * bind override first runs the base binding, then calls applyArabicPadding on the same holder.
 * postProcessHtml works only on the string it is given and returns the rewritten copy.
 */
package com.evrivo.branding;

import android.content.Context;
import android.view.View;

import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;
import com.torvibex.container.flashcard.ui.adapter.CardSettingsAdapter;
import com.torvibex.container.util.FontManager;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.ResultListener;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CursorWordListAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.translation.SldStyleInfo;

import java.util.HashSet;

public class ArabicFontBranding extends BrandSpecs {

    /**
     * Ignores the requested font name f and resolves the style flags within the Source Sans Pro
     * family.
     */
    @Override
    public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName f, boolean bold, boolean underline, boolean italic) {
        return FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName,  bold, underline, italic);
    }

    @Override
    public String getFontPath(boolean bold, boolean italic) {
        // Underline is passed as false, and a null FontInfo yields a null path rather than an
        // exception.
        FontManager.FontInfo font = FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName,  bold, italic, false);
        return font != null ? font.fileName : null;
    }

    @Override
    public void bindCardItem(Context context, CardSettingsAdapter.CardItemHolder holder, CardBox cardBox, Dictionary dictionary, FCSettingsFragment.SelectionMode mode, int position, View.OnClickListener onClick) {
        // The base binding runs first, so the top padding set afterwards is the last value this
        // override writes to the holder's text views.
        super.bindCardItem(context, holder, cardBox, dictionary, mode, position, onClick);
        applyArabicPadding(holder);
    }

    @Override
    public void bindWordViewHolder(ItemViewHolder holder, WordItem item, Context context, CoreController core, ResultListener listener, CharSequence keyWord, CharSequence typeName) {
        super.bindWordViewHolder(holder, item, context, core, listener, keyWord, typeName);
        applyArabicPadding(holder);
    }

    @Override
    public void bindListItem(ItemViewHolder holder, WordItem item, CursorWordListAdapter cursorWordListAdapter) {
        super.bindListItem(holder, item, cursorWordListAdapter);
        applyArabicPadding(holder);
    }

    @Override
    public void bindSmallText(ItemViewHolder holder, WordItem item, ResultListener sldViewCallback, Dictionary dictionary) {
        super.bindSmallText(holder, item, sldViewCallback, dictionary);
        applyArabicPadding(holder);
    }

    @Override
    public void bindLargeText(ItemViewHolder holder, WordItem item, ResultListener sldViewCallback, Dictionary dictionary) {
        super.bindLargeText(holder, item, sldViewCallback, dictionary);
        applyArabicPadding(holder);
    }

    private void applyArabicPadding(ItemViewHolder holder) {
        // Converts 10 dp to pixels, rounding by adding 0.5 before the int cast: density 2.625
        // gives 26.25 + 0.5 = 26.75, so 26 px. setPadding replaces all four sides, so any left,
        // right or bottom padding on these views becomes zero.
        int padding = (int)(10 * LaunchApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
        // Each text view is checked separately because a holder may not have every one of them.
        if(holder.textView != null){
            holder.textView.setPadding(0,padding,0,0);
        }
        if(holder.text1View != null){
            holder.text1View.setPadding(0,padding,0,0);
        }
        if(holder.text2View != null){
            holder.text2View.setPadding(0,padding,0,0);
        }
        if(holder.text3View != null){
            holder.text3View.setPadding(0,padding,0,0);
        }
    }

    @Override
    public String postProcessHtml(String sUnit) {
        HashSet<String> marks = new HashSet<>();
        //KASRA
        marks.add("\u0650");
        //TANWIN
        marks.add("\u064d");
        //FATHATAN
        marks.add("\u064b");

        String unit = sUnit;
        // Every closing style tag gets the @font-face rule inserted before it. If the HTML has no
        // style block, no rule is added, but the marks below are still wrapped.
        unit = unit.replace("</style>", "@font-face {" +
                "\tfont-family: 'DejaVu Sans';" +
                "\tsrc: url('file:///android_asset/fonts/DejaVuSans.ttf');" +
                "\tfont-weight: normal;" +
                "\tfont-style: normal;" +
                "\tfont-variant: normal;}" +
                "</style>");
        // Each occurrence of a mark is wrapped in its own span that uses that font. For example, a
        // kasra after a letter becomes the letter followed by a span holding only the kasra. The
        // marks are distinct single characters, so the set's iteration order does not change the
        // result.
        for (String sWrap : marks) {
            unit = unit.replace(sWrap, "<span style=\"font-family:'DejaVu Sans'\">" + sWrap + "</span>");
        }
        return unit;
    }
}
