/*
 * Adapts the shared translation screen for use inside ShareActivity. On handhelds it hides the
 * bottom toolbar and loading views, and it turns off auto-play. Each time the options menu is
 * prepared, it either updates the direction and launch menu items (tablet or brand menu layout) or
 * shows the matching buttons in the bottom toolbar instead. Menu work is skipped until the
 * activity is alive, the view exists and a dictionary is loaded. While a drawer is open, no menu
 * is inflated.
 */
package com.torvibex.dictionary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.ClipboardUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.evrivo.branding.BrandSpecs;

public class ShareTranslationFragment extends TranslationFragment
{

	/**
	 * On tablets visibility simply follows enabled. On handhelds the item is also hidden while the
	 * panel is expanded in portrait, so passing true does not guarantee the item shows.
	 */
	private void setMenuItemEnabled(MenuItem item, boolean enabled)
	{
		if (item != null) {
			if (DeviceUtils2.isTablet())
				item.setVisible(enabled);
			else {
				if (panelHolder != null && panelHolder.panel.isExpanded() &&
						getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					item.setVisible(false);
				else  item.setVisible(enabled);
			}
		}
	}

	/**
	 * Toolbar counterpart of updateMenu for handhelds without the menu layout: shows the direction
	 * panel and launch button. The direction button gets a flag icon when the brand has one, and
	 * shows only if the current dictionary has a reverse direction.
	 */
	private void checkPracticalPronunciation()
	{
		if (bottomToolbar != null) {
			bottomToolbar.directionPanel.setVisibility(View.VISIBLE);
			ImageView button = (ImageView) bottomToolbar.directionButton;
			if (button != null) {
				if (BrandSpecs.getInstance().hasDirectionIcons())
					button.setImageDrawable(BrandSpecs.getInstance().buildFlagSwitchDrawable(
							((ShareActivity) getActivity()).dictionaryManager.getCurrentDictionary(),
							getActivity().getResources()));

				button.setVisibility(((ShareActivity) getActivity()).dictionaryManager.getCurrentDictionary().hasReverseDirection() ?
						View.VISIBLE : View.GONE);
			}
			bottomToolbar.launchButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Menu path: the toolbar direction panel is hidden because the menu item carries that action.
	 * The direction item is enabled only for a bidirectional product whose current dictionary also
	 * has a reverse direction.
	 */
	private void updateMenu(Menu menu)
	{
		if (bottomToolbar != null)
			bottomToolbar.directionPanel.setVisibility(View.GONE);

		MenuItem directionItem = menu.findItem(R.id.direction);
		if (((ShareActivity) getActivity()).dictionaryManager.getProductType().isBidirectional() &&
			((ShareActivity) getActivity()).dictionaryManager.getCurrentDictionary().hasReverseDirection()) {

			if (BrandSpecs.getInstance().hasDirectionIcons() && directionItem != null) {
				directionItem.setIcon(
						BrandSpecs.getInstance().buildFlagSwitchDrawable(
								((ShareActivity) getActivity()).dictionaryManager.getCurrentDictionary(),
								getActivity().getResources()));
			}
			setMenuItemEnabled(directionItem, true);
		}
		else setMenuItemEnabled(directionItem, false);

		// Launch is always requested as enabled, but setMenuItemEnabled can still hide it in
		// portrait while the panel is expanded.
		MenuItem launchItem = menu.findItem(R.id.launch);
		setMenuItemEnabled(launchItem, true);
	}

	@Override boolean isTranslationActivity() {
		return true;
	}

	@Override public boolean isAutoPlay() {
		return false;
	}

	/**
	 * Invalidating here makes onPrepareOptionsMenu run again now that the views exist, since it
	 * returns early while getView() is null.
	 */
	@Override void setupViews() {
		super.setupViews();
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (!DeviceUtils2.isTablet()) {
			ClipboardUtils.hideView(R.id.toolbar_handheld_bottom, view);
			ClipboardUtils.hideView(R.id.loading, view);
		}
		return view;
	}

	@Override public void onPrepareOptionsMenu(Menu menu)
	{
		if (getActivity() == null || getActivity().isFinishing())
			return;

		// Menu content depends on the loaded dictionary, so nothing is changed until it is ready.
		if (getView() == null || !((ShareActivity) getActivity()).dictionaryManager.isDictionaryLoaded())
			return;

		// While find is visible, search and both toolbars are hidden and the superclass menu
		// preparation is skipped.
		if (isFindVisible()) {
			hideAllSearch();
			if (bottomToolbar != null)
				bottomToolbar.setVisibility(View.GONE);
			if (topToolbar != null)
				topToolbar.setVisibility(View.GONE);
		}
		else super.onPrepareOptionsMenu(menu);

		// Chooses menu items or bottom-toolbar buttons for direction and launch, depending on the
		// brand layout for this configuration or a tablet.
		if (BrandSpecs.getInstance().isMenuLayout(getResources().getConfiguration()) || DeviceUtils2.isTablet())
			updateMenu(menu);
		else checkPracticalPronunciation();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (getActivity() == null || getActivity().isFinishing())
			return;

		// An open drawer suppresses the share menu and search, so its items do not appear over the
		// drawer.
		if (((ShareActivity) getActivity()).isAnyDrawerOpen())
			hideAllSearch();
		else {
			if (topToolbar != null) inflater.inflate(R.menu.share, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// The activity handles any item the fragment did not consume.
		return super.onOptionsItemSelected(item) || getActivity().onOptionsItemSelected(item);
	}

}
