package com.torvibex.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;

/**
 * The catalogue screen: the drawer around a CatalogoFragment.
 */
public class CatalogoActivity extends MainNavDrawerActivity implements NavDrawerController.DrawerHost, CatalogoFragment.ProductSelectionListener {
    /**
     * Set in onCreate and used without null checks after it.
     */
    private CatalogoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(root);
        // After recreation the fragment manager restores the fragment, so it is found here rather
        // than added a second time.
        fragment = (CatalogoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = new CatalogoFragment();
            // commitNow attaches the fragment at once, so it is in place before its listener and
            // the drawer are set up.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
        }
        // Set on a restored fragment as well as on a new one, each time the activity is created.
        fragment.setProductSelectionListener(this);
        initController(root);
    }

    /** Takes what was queued for the catalogue, once its list is loaded: a product to show, or its page to open. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only one queued action is taken per resume, and SELECT_PRODUCT comes first. The cast
        // holds because DrawerActions queues SELECT_PRODUCT only with a Product2.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.SELECT_PRODUCT)) {
            showProduct((Product2) NavDrawerController.PendingAction.takePending().second);
        } else if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PRODUCT_DESCRIPTION)) {
            onProductClicked((Product2) NavDrawerController.PendingAction.takePending().second);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The catalogue fragment gets every result this screen receives.
        fragment.forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductClicked(Product2 product) {
        ProductLauncher.openProduct(this, product);
    }

    @Override
    public void onDownloadAction(Product2 product, BaseDownloadManager.DownloadState status) {
        // With no status given, the status of the product's default item is looked up.
        ProductLauncher.launchProduct(this, product, status != null ? status
                : BaseDownloadManager.getInstance().getStatus(product, product.getDefaultItem()));
    }

    @Override
    public ActivityMode getMode() {
        return ActivityMode.CONTAINER;
    }

    /** Brings the product into view in the list. */
    public void showProduct(Product2 product) {
        if (product != null) {
            fragment.scrollToProduct(product, false);
        }
    }

    @Override
    public void selectItem(DrawerItem item) {
    }

    @Override
    public DrawerMenuItem getItemType() {
        // The drawer marks the manage item or the find item, depending on the catalogue's filter.
        return CatalogoFragment.isManageFilter() ? DrawerMenuItem.MY_DICTIONARIES_MANAGE : DrawerMenuItem.FIND_DICTIONARY_STATE;
    }
}
