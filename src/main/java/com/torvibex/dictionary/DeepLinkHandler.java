/*
 * Turns incoming deep links, and an action named after the package, into app navigation, then
 * finishes itself. VIEW links are routed by host (wordlist, open, search, article); three of these
 * read the product id from the "base" query parameter and match it against each catalog product's
 * default item id. Products that are not ready to open, or for word queries not unlocked, go to
 * the product description screen through a pending drawer action instead. onCreate passes its
 * launch intent to onNewIntent so both entry points behave alike.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.LaunchTarget;
import com.torvibex.container.ProductLauncher;
import com.torvibex.container.catalog.FilterManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.launch.LaunchRouter;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.remote.DictionaryHelper;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks;

public class DeepLinkHandler extends Activity {
    /**
     * The product is stored as a pending action before navigating, so the dictionary search screen
     * can open its description after it appears.
     */
    private void openProduct(Product2 product) {
        NavDrawerController.PendingAction.setPending(NavDrawerController.PendingAction.OPEN_PRODUCT_DESCRIPTION, product);
        DrawerActions.navigate(null, this, DrawerMenuItem.FIND_DICTIONARY_STATE, FilterManager.FilterKind.ALL);
    }

    private void openPath(Product2 product, ArticleLinks.ArticleLink path) {
        // An unknown product id produces a null product, and the link is then ignored.
        if (product == null) {
            return;
        }
        // The pending path is read after the app relaunches. The bundle uses the linked product
        // and the link's list id.
        if (ProductLauncher.isReadyToOpen(product)) {
            // The path is stored before the relaunch so it is already set when the launched screen
            // reads it.
            NavDrawerController.PendingAction.setPending(NavDrawerController.PendingAction.OPEN_PATH, path);
            startActivity(
                    getPackageManager().getLaunchIntentForPackage(getPackageName())
                            .putExtra(LaunchRouter.fromDeepLinkExtra, true)
                            .putExtras(WordsActivity.createLaunchBundle(product, path.listId, null))
            );
        } else {
            openProduct(product);
        }
    }

    private void openQuery(Product2 product, String query) {
        if (product == null) {
            return;
        }
        if (product.isUnlocked() && ProductLauncher.isReadyToOpen(product)) {
            // The dictionary and source are opened before the translate activity starts, so it
            // finds them ready.
            DictionaryHelper.openDictionary(true);
            LaunchTarget.openSource(product, true);

            Intent intent = new Intent(DeepLinkHandler.this, StartTranslateActivity.class);
            intent.putExtra("client", getString(R.string.mapp_name));
            intent.putExtra("query", "look_elsewhere");
            // Uri.decode turns percent escapes into text, so "a%20b" becomes "a b".
            intent.putExtra("value", Uri.decode(query));
            // These flags start the activity in a fresh task and clear the activities already in
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(DeepLinkHandler.this, ShareActivity.class)
                        .putExtra(Intent.EXTRA_TEXT, Uri.decode(query))
                        .putExtra("PRODUCT_ID", product.code));
            }
        } else {
            openProduct(product);
        }
    }

    /**
     * Search needs no product; only the decoded query text is passed on.
     */
    private void openSearch(String query) {
        startActivity(new Intent(DeepLinkHandler.this, ShareActivity.class)
                .putExtra(Intent.EXTRA_TEXT, Uri.decode(query)));
    }

    private void openArticle(String productId, ArticleLinks.ArticleLink articleLink) {
        // A link that ArticleLink.parseUri could not turn into an article link arrives as null and
        // is ignored.
        if (articleLink == null) {
            return;
        }
        Product2 product = findProduct(productId);
        openPath(product, articleLink);
    }


    private void openWord(String productId, String query) {
        Product2 product = findProduct(productId);
        openQuery(product, query);
    }

    private void openWordList(String productId) {
        Product2 product = findProduct(productId);
        if (product == null) {
            return;
        }
        // Ready products relaunch the app on word list 0 in a cleared task.
        if (ProductLauncher.isReadyToOpen(product)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName())
                    .putExtra(LaunchRouter.fromDeepLinkExtra, true)
                    .putExtras(WordsActivity.createLaunchBundle(product, 0, null))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            openProduct(product);
        }
    }

    /**
     * Returns the first product whose default item id equals the given id, or null when none
     * matches.
     */
    private Product2 findProduct(String productId) {
        for (Product2 product2 : ProductCatalog.getInstance().getProducts2()) {
            if (TextUtils.equals(product2.getDefaultItem().getId(), productId)) {
                return product2;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        String params = intent.getDataString();
        // Only VIEW intents with data are routed; links with any other host fall through and are
        // ignored.
        if (Intent.ACTION_VIEW.equals(action) && params != null) {
            Uri link = Uri.parse(params);
            String host = link.getHost();

            if (TextUtils.equals(host, "wordlist")) {
                openWordList(link.getQueryParameter("base"));
            } else if (TextUtils.equals(host, "open")) {
                openWord(link.getQueryParameter("base"), link.getQueryParameter("word"));
            } else if (TextUtils.equals(host, "search")) {
                openSearch(link.getQueryParameter("query"));
            } else if (TextUtils.equals(host, "article")) {
                openArticle(link.getQueryParameter("base"), ArticleLinks.ArticleLink.parseUri(link));
            }
        } else if (LaunchApplication.getInstance().getPackageName().equals(action) && (intent.hasExtra("dict"))) {
            String[] extras = intent.getStringArrayExtra("dict");
            if (extras != null && extras.length == 2) {
                Product2 product = BrandSpecs.getInstance().getFirstActiveProduct();
                openQuery(product, extras[0]);
            }
        }
        // Finishing unconditionally keeps this handler from staying in the back stack after it
        // dispatches.
        finish();
    }
}
