package com.torvibex.container.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;

/**
 * Receives the launcher intent and opens the screen to start with: the word list of a product
 * named in the intent (shortcut, deep link, notification) or used last, else the catalogue.
 */
public class LaunchRouter extends Activity {
    public static final String fromShortcutExtra = "from_shortcut";
    public static final String fromDeepLinkExtra = "from_deep_link";
    public static final String fromOdapiExtra = "from_odapi";
    public static final String productIdExtra = "product_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(route(getIntent()));
        // Finished at once, so the router never stays in the back stack.
        finish();
    }

    private Intent route(Intent incoming) {
        Bundle extras = incoming.getExtras() != null ? incoming.getExtras() : new Bundle();
        // An explicit product id wins over the launch-state extra.
        String productId = extras.getString(productIdExtra, extras.getString("launch_state_product"));
        Pair<LastLaunchStore.Screen, String> last = LastLaunchStore.getLastLaunch();
        // The last product is reused only if the last screen was the word list.
        if (productId == null && last != null && last.first == LastLaunchStore.Screen.WORDS) {
            productId = last.second;
        }
        // A product that is no longer in the catalogue falls back to the catalogue screen.
        if (productId != null && ProductCatalog.getInstance().getProduct(productId) != null) {
            // All incoming extras are forwarded, and the chosen product id is set over them.
            return new Intent(this, WordsActivity.class).putExtras(extras).putExtra(productIdExtra, productId);
        }
        Intent catalog = BrandSpecs.getInstance().getCatalogIntent(this).putExtras(extras);
        if (last != null) {
            // reopen the catalogue in the mode used last; on a first start the brand decides
            catalog.putExtra(CatalogoFragment.MODE_EXTRA_KEY, (last.first == LastLaunchStore.Screen.MANAGE
                    ? CatalogoFragment.Mode.MANAGE : CatalogoFragment.Mode.NORMAL).name());
        }
        return catalog;
    }
}
