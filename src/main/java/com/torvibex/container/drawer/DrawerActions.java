package com.torvibex.container.drawer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.NewsActivity;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.WebViewInfoActivity;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.games.HangManActivity;
import com.torvibex.container.spell_game.SpellGameStartActivityCat;
import com.torvibex.container.games.PreviewActivity;
import com.torvibex.container.irr_verbs.IrregularVerbsHtmlActivity;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.SupportMailHelper;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.NotesActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;

/**
 * What each drawer item opens. Screens open as a child of the current one or replace it, as the
 * brand's open mode says.
 */
public class DrawerActions {

    /**
     * Same as passing no value.
     */
    public static void navigate(NavDrawerController drawer, Activity activity, DrawerMenuItem item) {
        navigate(drawer, activity, item, null);
    }

    public static void navigate(NavDrawerController drawer, Activity activity, DrawerMenuItem item, Object value) {
        Intent intent;
        switch (item) {
            case MY_DICTIONARIES_PRODUCT: {
                // A product passed as value wins, otherwise the current product is used. With
                // neither, nothing opens.
                Product2 product = value instanceof Product2 ? (Product2) value : LaunchApplication.getCurrentProduct();
                if (product == null) {
                    return;
                }
                // An ActionBarActivity launches the product itself, bypassing the brand's open
                // mode.
                if (activity instanceof ActionBarActivity) {
                    ProductLauncher.launchProduct((ActionBarActivity) activity, product,
                            BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem()));
                    return;
                }
                // Other activities open the product's word list through the usual open path
                // instead.
                intent = new Intent(activity, WordsActivity.class).putExtras(WordsActivity.createLaunchBundle(product, -1, null));
                break;
            }
            case MY_DICTIONARIES_MANAGE:
            case MY_DICTIONARY_MANAGE:
                intent = catalog(activity, CatalogoFragment.Mode.MANAGE);
                // Queued for CatalogoActivity.onPostResume, which scrolls to the product.
                if (value instanceof Product2) {
                    NavDrawerController.PendingAction.setPending(NavDrawerController.PendingAction.SELECT_PRODUCT, value);
                }
                break;
            case FIND_DICTIONARY:
            case FIND_DICTIONARY_STATE:
                // The filter is set only when a different one is passed.
                if (value instanceof FilterManager.FilterKind && FilterManager.getInstance().getFilter() != value) {
                    FilterManager.getInstance().setFilter((FilterManager.FilterKind) value);
                }
                intent = catalog(activity, CatalogoFragment.Mode.NORMAL);
                break;
            case FIND_DICTIONARY_DESCRIPTION:
                // Value must be a Product2 here, or the cast throws.
                ProductLauncher.openProduct(activity, (Product2) value);
                return;
            case FAVORITES:
                intent = new Intent(activity, FavoritesActivity.class);
                break;
            case HISTORY:
                intent = new Intent(activity, HistoryActivity.class);
                break;
            case NOTES:
                intent = new Intent(activity, NotesActivity.class);
                break;
            case IRREGULAR_VERBS:
                intent = new Intent(activity, IrregularVerbsHtmlActivity.class)
                        .putExtra(WebViewInfoActivity.EXTRA_TITLE, item.getTitle())
                        .putExtra(WebViewInfoActivity.EXTRA_ASSETS_PATH, "irr_verbs.html");
                break;
            case GAMES_HUNGMAN:
                intent = new Intent(activity, PreviewActivity.class).putExtra("gamename", "HANGMAN");
                break;
            case GAMES_WORDQUIZ:
                intent = new Intent(activity, PreviewActivity.class).putExtra("gamename", "WORDQUIZ");
                break;
            case GAMES_PICTUREQUIZ:
                intent = new Intent(activity, PreviewActivity.class).putExtra("gamename", "PICTUREQUIZ");
                break;
            case HANGMAN:
                intent = new Intent(activity, HangManActivity.class);
                break;
            case SPELLING_GAME:
            case SPELLING_GAME_AS_PRODUCT:
                intent = new Intent(activity, SpellGameStartActivityCat.class);
                break;
            case FLASHCARD:
                intent = new Intent(activity, FCMainActivity.class);
                break;
            case PONS_GAMES:
                intent = new Intent(activity, SettingsGamesActivity.class);
                break;
            case SETTINGS:
                intent = new Intent(activity, SettingsActivity.class);
                break;
            case WISSENSWERTES:
                intent = new Intent(activity, WissenwertesActivity.class)
                        .putExtra(WissenwertesActivity.EXTRA_INDEX, value instanceof Integer ? (Integer) value : 0);
                break;
            case INFO_SOFTWARE:
            case IMPRESSUM:
                intent = BrandSpecs.getInstance().getAboutIntent(activity, 0);
                break;
            case INFO_HELP:
                intent = new Intent(activity, BrandSpecs.getInstance().getHelpClass());
                break;
            case INFO_NEWS:
                intent = new Intent(activity, NewsActivity.class);
                break;
            case INFO_EULA:
                intent = new Intent(activity, WebViewInfoActivity.class)
                        .putExtra(WebViewInfoActivity.EXTRA_TITLE, item.getTitle())
                        .putExtra(WebViewInfoActivity.EXTRA_ASSETS_PATH, BrandSpecs.getInstance().getEulaFiles()[0]);
                break;
            case INFO_ACKNOWLEDGEMENTS:
                intent = new Intent(activity, WebViewInfoActivity.class)
                        .putExtra(WebViewInfoActivity.EXTRA_TITLE, item.getTitle())
                        .putExtra(WebViewInfoActivity.EXTRA_HTML, ProductCatalog.getInstance().getDeveloperWeb());
                break;
            case INFO_PRIVACY_POLICY:
                AppUtils.openUrl(activity, "https://policies.example/privacy_policy_apps_c");
                return;
            case INFO_REPORT_PROBLEM:
                SupportMailHelper.sendSupportMail(activity, ProductCatalog.getInstance().getSupport(),
                        ProductCatalog.getInstance().getAppName(), SupportMailHelper.buildSupportInfo(activity));
                return;
            case INFO_RATE_APP:
                AppUtils.openStorePage(activity, activity.getPackageName());
                return;
            case INFO_ADDITIONAL_BRAND_WEB:
                AppUtils.openUrl(activity, ProductCatalog.getInstance().getHelpUrl());
                return;
            case MORE_APPS:
                AppUtils.openPublisherApps(ProductCatalog.getInstance().getBrand(), activity);
                return;
            default:
                // Items without a screen are logged, and nothing opens.
                Log.w("shdd", "DrawerActions.navigate: no screen for " + item);
                return;
        }
        // Only cases that break out of the switch reach here, each with an intent set.
        open(activity, item, intent);
    }

    private static Intent catalog(Activity activity, CatalogoFragment.Mode mode) {
        // The mode travels as its name string.
        return BrandSpecs.getInstance().getCatalogIntent(activity).putExtra(CatalogoFragment.MODE_EXTRA_KEY, mode.name());
    }

    private static void open(Activity activity, DrawerMenuItem item, Intent intent) {
        Class<?> target;
        try {
            // A missing component throws a NullPointerException and an unknown class throws
            // ClassNotFoundException. Both are caught and fall back to Activity.class.
            target = Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            target = Activity.class;
        }
        BrandSpecs.OpenMode mode = BrandSpecs.getInstance().getOpenMode(item, activity, false, target);
        // The chosen mode goes to the new screen as well.
        intent.putExtra("drawer_navigation_method", mode);
        // the catalogue is a top screen: it takes the place of the current one
        if (mode == BrandSpecs.OpenMode.REPLACE_CURRENT_ACTIVITY || CatalogoActivity.class == target) {
            startAndFinish(activity, intent);
        } else {
            launch(activity, intent);
        }
    }

    /**
     * The current screen stays on the back stack.
     */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void startAndFinish(Activity activity, Intent intent) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an instance of the target already in the task forward and
        // clears the screens above it. The current one then finishes either way.
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }
}
