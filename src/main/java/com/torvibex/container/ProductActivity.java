package com.torvibex.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.AppUtils;

/**
 * The page of one product: its title, its description and the button that opens it, or buys it while locked.
 */
public class ProductActivity extends ActionBarActivity {
    private Product2 product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra or an unknown id gives null here.
        product = ProductCatalog.getInstance().getProduct(getIntent().getStringExtra("product_id"));
        if (product == null) {
            finish();
            // Return so that nothing below runs without a product.
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        bindTitle(product, title, true);
        layout.addView(title);
        TextView info = new TextView(this);
        info.setText(android.text.Html.fromHtml(product.getInfo()));
        layout.addView(info);
        Button action = new Button(this);
        // The label is chosen once, when the page is built.
        action.setText(product.isUnlocked() ? R.string.open : R.string.buy);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time, so a product unlocked since the page was built
                // opens instead of starting a purchase.
                if (product.isUnlocked()) {
                    ProductLauncher.launchProduct(ProductActivity.this, product,
                            BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem()));
                } else {
                    AppUtils.startPurchase(ProductActivity.this, product);
                }
            }
        });
        layout.addView(action);
        setContentView(layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Shows the product's title in the view; simplified drops the markup. */
    static void bindTitle(Product2 product, TextView view, boolean simplified) {
        // The product's text parts are joined with "<br/>" and then rendered as HTML.
        view.setText(android.text.Html.fromHtml(product.getText("<br/>", simplified)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach PurchaseManager, for example the result of a purchase started from the
        // button.
        PurchaseManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    public boolean isOpenedAsChild() {
        // False unless the caller sets the extra.
        return getIntent().getBooleanExtra("as_child", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow only finishes this screen and starts no parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
