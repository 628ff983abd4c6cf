/*
 * Shows one additional info list, picked by the activity's indexOffset, as a single browsable root
 * with no top level above it. It reuses the parent's navigation but saves the link of the item
 * last opened or entered under a per-index preference key, and the next onResume replays that link
 * through onTranslationResult. Back and the optional home menu item unwind only sub-levels. On
 * tablets, a cross-reference to a positioned item is handed to the drawer and the screen closes.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.ArticleLink;

import java.util.List;

public class WordsFragmentAdditionalList extends WissenwertesFragment {
	
	/**
	 * Resolved by name when the menu is created; homeMenuItem stays null when the app has no home
	 * menu.
	 */
	private int homeItemId;
	private MenuItem homeMenuItem;
	
    private void resetTranslationView() {
        if (activity.translationFragment != null) {
            activity.translationFragment.clearTranslation();
        }
    }
    
	/**
	 * Throws when there are no additional lists or indexOffset is past the end, e.g. offset 2 with
	 * two lists.
	 */
	private Integer getAdditionalListId() {
		final List<Integer> path = activity.evrivoState.getDictionaries().getAdditionalInfoLists();
		if ( path == null || path.isEmpty() || path.size() <= activity.indexOffset )
			throw new IllegalStateException( "Additional list not found" );
        
		return path.get(activity.indexOffset);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// getIdentifier returns 0 when no resource has that name, so apps without one get no home
		// item and updateHomeMenuItem does nothing.
		int xmlId = activity.getResources().getIdentifier("home","menu",activity.getPackageName());
		if (xmlId != 0) {
			inflater.inflate(xmlId, menu);
			homeItemId = activity.getResources().getIdentifier("ab_home", "id", activity.getPackageName());
			homeMenuItem = menu.findItem(homeItemId);
        }
		updateHomeMenuItem();
    }
	
	@Override
	protected void navigateToItem(WordItem item) {
		// Saved before entering, so reopening the screen returns to this folder.
		saveState(new ArticleLink(item));
		super.navigateToItem(item);
	}

	@Override
	protected void openItem(WordItem item, boolean doNavigate) {
		if (item != null) {
            if (item.isLoaded()) {
                navigateToItem(item);
            }
            else {
                final Bundle args = new Bundle();
                final Bundle flags = new Bundle();
                if (!BrandSpecs.getInstance().isCollapsible( item ) ) {
                	flags.putBoolean( "flag_no_actions", true );
                }
                // The title always comes from the activity item, because the root entry here has
                // an empty headword.
                flags.putString("flag_title", 
                		activity.items.get(activity.indexOffset).title );
                flags.putBoolean("flag_no_swipe_no_running_heads", true);
                args.putBundle("flags", flags);
                if (DeviceUtils2.isTablet()) {
                    activity.translationFragment.applyArguments(AppUtils
                            .buildItemBundleWith(item.copy(), args));
                } else {
                	AppUtils.startTranslation(activity, AppUtils.buildItemBundleWith(item.copy(), args));
                }
                // Saved after opening, so the next resume restores the path to this article.
                saveState(new ArticleLink(item));
            }
		}
	}
	
	@Override
	protected boolean handleBackKey(int keyCode, KeyEvent event) {
		// At the root, back is left to the activity; before leaving a sub-level the pane is
		// cleared.
		if ( (keyCode != KeyEvent.KEYCODE_BACK) || (state.currentEntry == null) || !state.currentEntry.history.hasPath() ) {
            return false;
        }
        resetTranslationView();
        goBack();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( homeItemId == item.getItemId() ) {
			// Unwinds every sub-level, with each step updating the saved link, and then shows the
			// root's first item.
			while ((state.currentEntry != null)
					&& state.currentEntry.history.hasPath()) {
				goBack();
			}
			showFirstItem(true);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean shouldOpen(WordItem item, String text) {
		boolean res = false;
        // Phones and deleted items open normally. On tablets, an item the pane accepts that has a
        // non-negative position goes to the drawer as a pending cross-reference and this screen
        // closes, returning false; an accepted item with a negative position opens here.
        if (!DeviceUtils2.isTablet() || item.isDeleted()) { 
        	return true;
        }
        if (activity.translationFragment.shouldOpen(item, text)) {
            if (item.getPosition() >= 0) {
          		NavDrawerController.PendingAction.setPending(
                        NavDrawerController.PendingAction.OPEN_CROSS_REF, 
                        new WordsFragment.WordEntry(item, text));
                activity.finish();
            } else {
            	res = true;
            }
        }
        return res;		
	}
	
    @Override
    protected void goBack() {
        // Never leaves the root, since there is no top level to return to. After popping, the
        // saved link becomes the item now on top, or it is removed once the root is reached.
        if (state.currentEntry.history.hasPath()) {
        	adapter = createAdapter(
                    activity,
                    activity.helper.selectList(adapter.count)
                    .enterFolder(-1)
                    .setPath(state.currentEntry.history.popPath()),
                            true);
        	listView.setAdapter(adapter);
            final Pair<WordItem, Parcelable> p = state.currentEntry.history.popItem();
            if (p.second != null) {
            	listView.restoreState(p.second);
            }
            else if (p.first != null) {
            	listView.setSelection(p.first.getPosition());
            }
            if (state.currentEntry.history.hasPath()) {
                saveState(new ArticleLink(state.currentEntry.history.peekItem().first));
            }
            else {
                clearSavedState();
            }
        }
        refreshBreadCrumbs();
    }
	
	@Override
	protected void refreshBreadCrumbs() {
		updateHomeMenuItem();
		
		// Always the single-headword bar, whatever the brand setting; clicking it clears the pane
		// and goes back without the key check.
		if ((state.currentEntry != null)
				&& state.currentEntry.history.hasPath()) {
            final Pair<WordItem, Parcelable> p = state.currentEntry.history.itemStack
                    .getFirst();
            final TextView crumbsView = (TextView) breadCrumbsView
                    .findViewById(R.id.bread_crumbs_text);
            crumbsView.setText(p.first.getHeadword());
            breadCrumbsView.findViewById(R.id.bread_crumbs_view_clickable)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	resetTranslationView();
                	goBack();
                }
            });
            breadCrumbsView.setVisibility(View.VISIBLE);
        } else {
            breadCrumbsView.setVisibility(View.GONE);
        }
	}
	
	@Override
    protected String getStateKey() {
        // One slot per list, e.g. offset 3 gives "state3".
        return super.getStateKey() + activity.indexOffset;
    }

    @Override
    protected boolean usesSavedState() {
        return true;
    }
    
    protected void updateHomeMenuItem() {
    	if ( homeMenuItem != null ) {
    		// Visible only inside a sub-level, where home has something to unwind.
    		if ((state != null) && (state.currentEntry != null) && state.currentEntry.history.hasPath()) {
    			homeMenuItem.setVisible( true );
    		} else {
    			homeMenuItem.setVisible( false );
    		}
    	}
    }	
    
    @Override
	protected int getLayoutId() {
		return R.layout.words_frag_additional_list_view;
	}
    
    @Override
    protected void initState() {
		state = new FragmentState();

		// No top-level adapter is kept because this goBack never returns to one; the root's empty
		// headword is never displayed, since these crumbs show only opened items.
		state.adapter = null;
		final Integer dictId = getAdditionalListId();
		state.currentEntry = new SearchEntry(new WordItem().withLoaded(true)
				.withDictId(dictId).setHeadword(""));

		final Dictionary dict = activity.helper
				.selectList(dictId).enterFolder(-1);
		adapter = createAdapter(activity, dict, true);

		listView.setAdapter(adapter);
		showFirstItem(true);
	}
}
