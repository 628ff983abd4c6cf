/*
 * Drawer activity that, when branding opens its item type as a child activity, shows an up arrow,
 * locks the drawer closed and finishes on home; otherwise it sets up the usual drawer controller.
 * The title is taken from the item type whenever an item is selected.
 */
package com.torvibex;

import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.evrivo.branding.BrandSpecs;

/**
 * Drawer activity that can act as a child activity with its drawer locked
 */
public abstract class ChildDrawerActivity extends MainNavDrawerActivity implements NavDrawerController.DrawerHost {

	/**
	 * In child mode the view is cast to DrawerLayout without a check, so it must be one.
	 */
	protected void updateDrawerLock(View view) {
		if (isChildActivity()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
				getSupportActionBar().setIcon(R.drawable.icon);
			}
			((android.support.v4.widget.DrawerLayout) view)
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			updateTitle();
		} else {
			initController(view);
		}
	}

	@Override
	public void selectItem(DrawerItem item) {
		updateTitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isChildActivity() && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean isChildActivity() {
		// Only the AS_CHILD_ACTIVITY open mode for this item type and class counts as child.
		return BrandSpecs.OpenMode.AS_CHILD_ACTIVITY == BrandSpecs.getInstance().getOpenMode(getItemType(), this, true, this.getClass());
	}

	protected void updateTitle() {
		getSupportActionBar().setTitle(getItemType().getTitle());
		// The cast selects the CharSequence overload so the subtitle is cleared.
		getSupportActionBar().setSubtitle((CharSequence) null);
	}

}
