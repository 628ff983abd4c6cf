package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.translation.ArticleHtmlBuilder.ArticleLinks.ArticleLink;

import java.util.ArrayList;

/**
 * The information lists ("Wissenswertes") of the current dictionary: a WissenwertesFragment over
 * the brand's items, or a WordsFragmentAdditionalList for one additional list; two panes add the
 * article beside the list.
 */
public class WissenwertesActivity extends ChildDrawerActivity {
    public static final String EXTRA_INDEX = "index";
    /**
     * Private: only start and startForPath set it. Its presence alone selects the additional list.
     */
    private static final String EXTRA_LIST = "additional_list";

    public static class WissenwertesItem {
        public final boolean isFolder;
        public final int listIndex;
        public final String title;

        public WissenwertesItem(boolean isFolder, int listIndex, String title) {
            this.isFolder = isFolder;
            this.listIndex = listIndex;
            this.title = title;
        }
    }

    ArrayList<WissenwertesItem> items;
    int indexOffset;
    Dictionary helper;
    CoreController evrivoState;
    TranslationFragment translationFragment;
    private WissenwertesFragment fragment;

    public static void start(Activity activity, ActionBarActivity.ActivityMode mode, Integer listOffset) {
        startForPath(activity, mode, listOffset, null);
    }

    /**
     * Opens the screen and, when a link is given, the folder path of that link in it.
     */
    public static void startForPath(Activity activity, ActionBarActivity.ActivityMode mode, Integer listOffset, ArticleLink link) {
        if (link != null) {
            // Left queued for the screen to take. Without a link nothing is queued.
            NavDrawerController.PendingAction.setPending(NavDrawerController.PendingAction.OPEN_PATH, link);
        }
        // The activity mode travels under the extra "w".
        final Intent intent = new Intent(activity, WissenwertesActivity.class).putExtra("w", mode);
        if (listOffset != null) {
            // Set only when an offset is given, because onCreate tests for the extra's presence.
            intent.putExtra(EXTRA_LIST, listOffset.intValue());
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be ready before the default dictionary and the brand's items are read
        // from it.
        evrivoState = ((LaunchApplication) getApplication()).getReadySession(this);
        helper = evrivoState.getDefaultDictionary();
        // A copy of the brand's list, owned by this screen.
        items = new ArrayList<WissenwertesItem>(BrandSpecs.getInstance().getWissenwertesItems(evrivoState));
        final boolean additionalList = getIntent().hasExtra(EXTRA_LIST);
        // The index of the additional list, or the item index set by DrawerActions. Either
        // defaults to 0.
        indexOffset = additionalList ? getIntent().getIntExtra(EXTRA_LIST, 0) : getIntent().getIntExtra(EXTRA_INDEX, 0);
        final View root = getLayoutInflater().inflate(DeviceUtils2.isTwoPanes()
                ? R.layout.wissenwertes_activity_two_panes : R.layout.mdrawer_layout, null);
        setContentView(root);
        // Null when the inflated layout holds no translation_fragment.
        translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        // A restored fragment is reused, whichever of the two kinds it is.
        fragment = (WissenwertesFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = additionalList ? new WordsFragmentAdditionalList() : new WissenwertesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
        }
        updateDrawerLock(root);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first, and the activity handles it only if the fragment does
        // not consume it.
        return fragment.handleBackKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public DrawerMenuItem getItemType() {
        return DrawerMenuItem.WISSENSWERTES;
    }
}
