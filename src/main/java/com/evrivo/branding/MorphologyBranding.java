/*
 * Supplies settings for a dictionary brand on top of BrandSpecs, mostly as fixed flags, with
 * history, word list, sound, search and offline use all turned on. A few methods build strings.
 * getDictionaryTitle and getBarSubtitle split one header label at a fixed prefix, so the title and
 * subtitle stay consistent. getMailIntent adds a subject to the base intent, and
 * getTranslationColor builds a CSS outline whose size and colour depend on screen density.
 */
package com.evrivo.branding;

import android.content.Context;
import android.content.Intent;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.wordlist.WordSource;

public class MorphologyBranding extends BrandSpecs {

    public boolean isHeaderEnabled() {
        return true;
    }

    @Override
    public String getTextSizeSpec() {
        return "14pt";
    }

    @Override
    public String getBackgroundColorHex() {
        return "transparent";
    }

    @Override
    public boolean isOfflineAvailable() {
        return true;
    }

    @Override
    public int[] getDefaultBlockIds() {
        // Blocks 0 and 2 are the ones shown by default.
        return new int[] {0, 2};
    }

    @Override
    public boolean isSearchEnabledFlag() {
        return true;
    }

    @Override
    public boolean isSoundEnabled() {
        return true;
    }

    @Override
    public Boolean isHistoryEnabled() {
        return true;
    }

    @Override
    public boolean showsHistory() {
        return true;
    }

    @Override
    public Boolean isWordListEnabled() {
        return true;
    }

    @Override
    public Intent getMailIntent(final Context c, final String supportMail) {
        final Intent mail = super.getMailIntent(c, supportMail);
        // only add a subject when the address does not already carry query parameters
        if(!supportMail.contains("?")) {
            // The subject is built from a resource format filled with the product title (parts
            // joined by a space) and the app's version name.
            final String sSubject = ResourceUtils.getFormattedStringByName("about_title_wahrig", LaunchApplication.getCurrentProduct()
                            .getText(" ", true),
                    LaunchApplication.getVersionName());
            mail.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
        }
        return mail;
    }

    @Override
    public String getMorphTitle(Context activity, final WordSource wordSource) {
        return activity.getString(
                R.string.shdd_translate_morph_title,
                ResourceUtils.getStringByName("wahrig_morpho_title"));
    }

    @Override
    public String getDictionaryTitle(Dictionary dictionary, ActionBarActivity activity) {
        // The header label is read in the activity's language. Any label that starts with the
        // prefix is cut down to the prefix alone, and getBarSubtitle shows the rest of it.
        String label = dictionary.getHeader().getLabel(Language.fromContext(activity), 1);
        if(label.startsWith("WAHRIG")) {
            label = "WAHRIG";
        }
        return label;
    }

    @Override
    public String getBarSubtitle(Dictionary dictionary, ActionBarActivity activity, WordItem wordItem) {
        // This is the counterpart of getDictionaryTitle. For a label of the prefix followed by "
        // Extra ", it returns "Extra". A label with no prefix gives null, so no subtitle is shown,
        // and a label equal to the prefix gives an empty string.
        String label = dictionary.getHeader().getLabel(Language.fromContext(activity), 1);
        if(label.startsWith("WAHRIG")) {
            return label.substring("WAHRIG".length()).trim();
        } else {
            return null;
        }
    }

    @Override
    public String getWordText(final WordItem wordItem) {
        // Stores the headword together with the starred flag, written as "true" or "false".
        return WordListStore.encodePath(wordItem.getHeadword(), String.valueOf(wordItem.isStarred()));
    }

    @Override
    public boolean isAutoScaleImages() {
        return true;
    }

    @Override
    public String getTranslationColor(boolean transliteration){
        // thinner, darker outline on high-density screens
        String value = LaunchApplication.getAppResources().getDisplayMetrics().densityDpi >= 480 ? "0.7px" : "1px";
        // The same density test at 480 dpi picks a darker grey for dense screens, so width and
        // colour always change together.
        String color = LaunchApplication.getAppResources().getDisplayMetrics().densityDpi >= 480 ? "#747474" : "#9f9f9f";
        // Builds eight shadows, four along the axes and four on the diagonals, each offset by plus
        // or minus value. Together they outline the white text. At 480 dpi the first shadow reads
        // "0 0.7px #747474".
        String style = " white; text-shadow: 0 " + value + " " + color +
                ", " + value + " 0 " + color +
                ", -" + value + " 0 " + color +
                ", 0 -" + value + " " + color +
                ", " + value + " " + value + " " + color +
                ", -" + value + " -" + value + " " + color +
                ", -" + value + " " + value + " " + color +
                ", " + value + " -" + value + " " + color;
        return style;
    }
}
