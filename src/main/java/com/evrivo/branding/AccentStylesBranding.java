/*
 * Supplies the settings for one brand by overriding BrandSpecs with fixed values: text sizes of 14
 * and 26, the word list turned on, sharing off and a split layout. Its few active methods clear
 * history behind a confirmation dialog, add CSS rules for the combining grave and acute accents to
 * the base class's accent map, and build a new stats provider or drawer controller on each call.
 * The class keeps no state of its own, so its methods can be called in any order.
 */
package com.evrivo.branding;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;

import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.license.LicenseManager;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.InfoExtrasDrawerMenu;
import com.evrivo.core.Dictionary;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.input.SearchType;
import com.evrivo.translation.ArticleHtmlBuilder.DotlessIStyles.DotlessIPair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class AccentStylesBranding extends BrandSpecs {

    @Override
    public float getBaseTextSize() {
        return 14;
    }

    @Override
    public float getLargeTextSize() {
        return 26;
    }

    @Override
    public Boolean isWordListEnabled() {
        return true;
    }

    @Override
    public List<SearchType> getSearchTypes(WordsActivity wordsActivity) {
        // Arrays.asList returns a fixed-size list, so a caller cannot add or remove entries from
        // these three search types.
        return Arrays.asList(SearchType.HEADWORD, SearchType.FULLTEXT, SearchType.WILDCARD);
    }

    @Override
    public void clearHistory(ActionBarActivity activity, final HistoryStore historyStore){
        // Nothing is deleted here: historyStore.clearAll runs only when the dialog invokes the
        // Runnable. The activity is cast to FragmentActivity because the dialog factory takes that
        // type.
        DialogFactory.showDialog((FragmentActivity) activity, ResourceUtils.getStringByName("history_clear_dialog_msg_header"),
                (CharSequence) ResourceUtils.getStringByName("history_clear_dialog_msg_all"),
                new Runnable() {
                    @Override
                    public void run() {
                        historyStore.clearAll();
                    }
                });
    }

    @Override
    public boolean isShareEnabled() {
        return false;
    }

    @Override
    public HashMap<Character, DotlessIPair> getAccentStyles() {
        // Starts from the base class's map so its entries are kept. Each DotlessIPair holds a
        // lowercase and an uppercase pair of CSS class name and rule, and the uppercase glyph sits
        // higher (top -35% against -20%) to clear a capital letter.
        HashMap<Character, DotlessIPair> map = super.getAccentStyles();
        // combining grave and acute accents are drawn as positioned pseudo-elements
        DotlessIPair accent0300 = new DotlessIPair(
                new Pair<>("accent_0300_replace_lc",
                        ".accent_0300_replace_lc:before {content:'`';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}"),
                new Pair<>("accent_0300_replace_uc",
                        ".accent_0300_replace_uc:before {content:'`';position:absolute;text-indent:0;left:0;right:0;top:-35%;text-align:center;}")
        );
        // The acute accent uses :after where the grave uses :before, but both are positioned
        // absolutely and centred across the full width of the letter.
        DotlessIPair accent0301 = new DotlessIPair(
                new Pair<>("accent_0301_replace_lc",
                        ".accent_0301_replace_lc:after {content:'´';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}"),
                new Pair<>("accent_0301_replace_uc",
                        ".accent_0301_replace_uc:after {content:'´';position:absolute;text-indent:0;left:0;right:0;top:-35%;text-align:center;}")
        );
        // The keys are the combining characters U+0300 and U+0301, so put replaces any rule the
        // base class already had for them.
        map.put('\u0300', accent0300);
        map.put('\u0301', accent0301);
        return map;
    }

    @Override
    public String getDotlessOffset() {
        return "-15%";
    }

    @Override
    public String getIsbn() {
        return "9788808268921";
    }

    @Override
    public AccountManager2 createStatsProvider() {
        // Builds a new LicenseManager on every call and returns it as the AccountManager2 stats
        // provider.
        return new LicenseManager();
    }

    @Override
    public String getIvsMyText(Context context) {
        return "MyPublisher";
    }

    @Override
    public NavDrawerController createDrawerController(MainNavDrawerActivity activity, View rootView) {
        // Builds a new drawer controller on each call, tied to the given activity and root view.
        return new InfoExtrasDrawerMenu(activity, rootView);
    }

    @Override
    public String getProductTitle(Context activity, Dictionary dictionary){
        // Ignores both arguments and takes the title from the current product's text, with its
        // parts joined by a single space.
        return LaunchApplication.getCurrentProduct().getText(" ", true);
    }

    @Override
    public boolean isSplitLayout() {
        return true;
    }

}
