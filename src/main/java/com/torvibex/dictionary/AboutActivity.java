/*
 * Shows an about page in a WebView, built by filling placeholders in a brand-supplied HTML
 * template with values from the current dictionary. onCreate inflates the drawer layout, sends
 * tapped links to AppUtils.openUrl, selects the active word list on the session dictionary and
 * loads the rendered HTML. buildInfoSection switches the dictionary to a dictionary-type word list
 * to read source and engine details, then restores the captured snapshot so the dictionary returns
 * to its earlier list.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.AboutFragment;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.SupportMailHelper;
import com.torvibex.container.util.TextFormatter;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.Language;
import com.evrivo.core.SearchSettings;
import com.evrivo.search.LookupEngine;
import com.evrivo.translation.ShddJSEngine;
import com.evrivo.wordlist.WordSource;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class AboutActivity extends ChildDrawerActivity implements NavDrawerController.DrawerHost {
    private WebView webView;
    private CoreController dictionaryProvider;

    /**
     * This changes the list on the shared session dictionary; an index of -1 leaves whichever list
     * is already current.
     */
    private Dictionary getDictionaryWithActiveList() {
        Dictionary dic = dictionaryProvider.getCurrentDictionary();
        int selectedList = SearchSettings.getActiveListIndex();
        if (selectedList > -1) {
            dic.selectList(selectedList);
        }
        return dic;
    }

    /**
     * Uses the product's about text name, falling back to the app-wide one when it is null, and
     * replaces each ${...} token in that template.
     */
    public static String buildAboutHtml(Context context, Dictionary dic) {
        String aboutName = ProductCatalog.getInstance().getAboutText(LaunchApplication.getCurrentProduct());
        if (aboutName == null) {
            aboutName = ProductCatalog.getInstance().getAppAboutText();
        }
        // Each value passes through Matcher.quoteReplacement because replaceAll treats $ and
        // backslash in the replacement specially; a title containing "$1" would otherwise be read
        // as a group reference. The ${about_name} token receives the web font CSS.
        String about = BrandSpecs.getInstance().getAboutTemplate(aboutName)
                .replaceAll("\\$\\{about_name\\}", Matcher.quoteReplacement(BrandSpecs.getInstance().getWebFontCss()))
                .replaceAll("\\$\\{word_number\\}", Matcher.quoteReplacement(String.valueOf(dic.getWordCount())))
                .replaceAll("\\$\\{product_name\\}", Matcher.quoteReplacement(BrandSpecs.getInstance().getProductTitle(context, dic)))
                .replaceAll("\\$\\{database_version\\}", Matcher.quoteReplacement(ResourceUtils.getString(R.string.database_version)))
                .replaceAll("\\$\\{base_version\\}", Matcher.quoteReplacement(String.valueOf(dic.buildEngineId())))
                .replaceAll("\\$\\{dict_info\\}", Matcher.quoteReplacement(TextFormatter.toTypographicApostrophes(buildInfoSection(dic))))
                .replaceAll("\\$\\{product_report_subject\\}", Matcher.quoteReplacement(SupportMailHelper.getDictionaryTitle(context, LaunchApplication.getCurrentProduct())))
                .replaceAll("\\$\\{provided_base_brand\\}", Matcher.quoteReplacement(TextFormatter.toTypographicApostrophes(dic.getHeader().getHeaderString(Language.getCode(context), 12))));

        return AboutFragment.render(context, about, true);
    }

    /**
     * A missing source adds nothing; otherwise its HTML is followed by two line breaks that
     * separate it from the next block.
     */
    private static String buildSourceInfo(WordSource wordSource) {
        if (wordSource == null) {
            return "";
        }
        return BrandSpecs.getInstance().getAboutHtml(wordSource) + "<br/><br/>";
    }

    /**
     * Entries are joined in list order: source, then engine when the brand shows engine info. For
     * a reverse-capable dictionary with several bases, a second source is inserted at index 1 and
     * a second engine appended, giving source, source, engine, engine.
     */
    private static String buildInfoSection(Dictionary dic) {
        ArrayList<String> infoList = new ArrayList<>();
        DictionarySnapshot snapshot = prepareWordList(dic);

        infoList.add(buildSourceInfo(dic.getWordSource()));
        if (BrandSpecs.getInstance().isEngineInfoShown()) {
            infoList.add(buildEngineInfo(dic.getLookupEngine()));
        }
        if (dic.hasReverseDirection() && dic.hasMultipleBases()) {
            // if dic has multiple bases - show all
            infoList.add(1, buildSourceInfo(dic.getWordSource()));
            if (BrandSpecs.getInstance().isEngineInfoShown()) {
                infoList.add(buildEngineInfo(dic.getLookupEngine()));
            }
            dic.hasMultipleBases();
        }
        // Restoring after all reads returns the dictionary to the list it had before
        // prepareWordList switched it.
        snapshot.restore();

        StringBuilder sb = new StringBuilder();
        for (String s : infoList) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * A null engine adds nothing; otherwise the brand's description is followed by two line
     * breaks.
     */
    private static String buildEngineInfo(LookupEngine engine) {
        if (engine == null) {
            return "";
        } else {
            return BrandSpecs.getInstance().describeEngine(engine) + "<br/><br/>";
        }
    }

    /**
     * The snapshot is captured before any switch, so restoring it undoes the change. If the
     * current list is already a dictionary list, or the session has no dictionary lists, the
     * selection is left as it is.
     */
    private static DictionarySnapshot prepareWordList(Dictionary dic) {
        DictionarySnapshot snapshot = DictionarySnapshot.capture(dic);
        if (!JNIEngine.eWordListType.DICTIONARY.equals(dic.getHeader().getListType())) {
            // another list type is active: switch to the first dictionary wordlist
            List<Integer> dicLists = LaunchApplication.getInstance().getOrCreateSession().getDictionaries()
                    .getLists(JNIEngine.eWordListType.DICTIONARY);
            if (!dicLists.isEmpty()) {
                //setting main dictionary wordlist
                dic.selectList(dicLists.get(0));
            }
        }
        return snapshot;
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.INFO_SOFTWARE;
    }

    @Override
    protected void updateDrawerLock(View navigationDrawer) {
        super.updateDrawerLock(navigationDrawer);
        // The product icon is set only when the brand does not supply its own action bar icon.
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this))
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconResId());
    }

    @Override
    public ActionBarActivity.ActivityMode getMode() {
        return ActivityMode.PRODUCT;
    }

    @Override
    protected void applyBranding() {
        super.applyBranding();
        // webView stays null until onCreate assigns it, so any call before that skips the WebView
        // styling.
        if (BrandSpecs.getInstance().getThemeHelper() != null && webView != null) {
            BrandSpecs.getInstance().getThemeHelper().applyStyle(true, webView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the side spacer weight after a configuration change such as rotation.
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictionaryProvider = ((LaunchApplication) getApplication()).getSession(this);
        View modernLayout = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        getLayoutInflater().inflate(R.layout.about_activity, (ViewGroup) modernLayout.findViewById(R.id.content_frame), true);
        setContentView(modernLayout);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        webView = (WebView) findViewById(R.id.translate_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are handed to the app instead of being loaded in the WebView
                AppUtils.openUrl(AboutActivity.this, url);
                return true;
            }
        });

        ShddJSEngine.set(this, webView);
        Dictionary dic = getDictionaryWithActiveList();
        webView.loadDataWithBaseURL("about:///", buildAboutHtml(this, dic), "text/html", "UTF-8", null);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        // Drawer setup and branding run last, once webView exists, so applyBranding can style it.
        updateDrawerLock(modernLayout);
        applyBranding();
    }

}
