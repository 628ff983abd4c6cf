/*
 * Applies the Source Sans Pro family to every font request and adds a 10 dp top padding to the
 * text views of card, word, list, and small or large text items. Each bind override delegates to
 * the base binding first, then calls applyPadding on the same holder.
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

/**
 * Class for Padded Branding
 */
public class PaddedBranding extends BrandSpecs {

    /**
     * The requested font name f is ignored; only the bold, italic and underline flags reach the
     * resolver.
     */
    @Override
    public FontManager.FontInfo getFontInfo(SldStyleInfo.FontName f, boolean bold, boolean italic, boolean underline) {
        return FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, bold, italic, underline);
    }

    @Override
    public String getFontPath(boolean bold, boolean italic) {
        // Underline is always false here, and a missing FontInfo gives a null path.
        FontManager.FontInfo font = FontManager.resolveFont(FontManager.FontFamily.SOURCE_SANS_PRO.fontName, bold, italic, false);
        return font != null ? font.fileName : null;
    }

    @Override
    public void bindCardItem(Context context, CardSettingsAdapter.CardItemHolder holder, CardBox cardBox, Dictionary dictionary, FCSettingsFragment.SelectionMode selectionMode, int position, View.OnClickListener onClickListener) {
        // Padding is applied after the base binding, so this override's value is the one left on
        // the views.
        super.bindCardItem(context, holder, cardBox, dictionary, selectionMode, position, onClickListener);
        applyPadding(holder);
    }

    @Override
    public void bindWordViewHolder(ItemViewHolder holder, WordItem word, Context context, CoreController core, ResultListener listener, CharSequence directionArg, CharSequence arg1) {
        super.bindWordViewHolder(holder, word, context, core, listener, directionArg, arg1);
        applyPadding(holder);
    }

    @Override
    public void bindListItem(ItemViewHolder holder, WordItem item, CursorWordListAdapter cursorWordListAdapter) {
        super.bindListItem(holder, item, cursorWordListAdapter);
        applyPadding(holder);
    }

    @Override
    public void bindSmallText(ItemViewHolder holder, WordItem item, ResultListener sldViewCallback, Dictionary dict) {
        super.bindSmallText(holder, item, sldViewCallback, dict);
        applyPadding(holder);
    }

    @Override
    public void bindLargeText(ItemViewHolder holder, WordItem item, ResultListener sldViewCallback, Dictionary dict) {
        super.bindLargeText(holder, item, sldViewCallback, dict);
        applyPadding(holder);
    }

    private void applyPadding(ItemViewHolder holder) {
        // Converts 10 dp to pixels, rounding by adding 0.5 and then truncating: density 3 gives
        // 30.5, so 30 px. setPadding sets all four sides, zeroing left, right and bottom.
        int padding = (int)(10 * LaunchApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
        // Each view is optional in a holder, so a missing one is skipped rather than causing a
        // failure.
        if (holder.textView != null) {
            holder.textView.setPadding(0, padding, 0, 0);
        }

        if (holder.text1View != null) {
            holder.text1View.setPadding(0, padding, 0, 0);
        }

        if (holder.text2View != null) {
            holder.text2View.setPadding(0, padding, 0, 0);
        }

        if (holder.text3View != null) {
            holder.text3View.setPadding(0, padding, 0, 0);
        }
    }
}
