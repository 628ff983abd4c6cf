/*
 * Opens a single dictionary article chosen through intent extras: a list type name, which
 * occurrence of that type, and an entry index. onCreate continues only when the session dictionary
 * is already loaded or opens without error; otherwise the activity finishes. On first creation it
 * adds a TranslationFragment, resolves the list and entry, stores the entry's word as the title
 * used by updateTitle, and passes the item to the fragment. When the fragment manager already
 * holds the fragment, that whole step is skipped.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.util.DeviceUtils2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.WordItem;

public class ArticleActivity extends ChildDrawerActivity implements NavDrawerController.DrawerHost {
    private String title;

    /**
     * list_num picks the zero-based occurrence among lists whose type name equals list_type. With
     * types DICTIONARY, other, DICTIONARY and list_num 1, the loop returns list 2. When nothing
     * matches, including a missing list_type, list 0 is used with the same idx.
     */
    private Pair<Integer, Integer> findArticlePosition(Dictionary dictionary) {
        Intent intent = getIntent();
        String listType = intent.getStringExtra("list_type");
        int listNum = intent.getIntExtra("list_num", 0);
        int idx = intent.getIntExtra("idx", 0);
        int count = 0;

        for (int i = 0, size = dictionary.getListCount(); i < size; i++) {
            if (dictionary.getWordListHeader(i).getListType().toString().equals(listType)) {
                if (count == listNum) {
                    return new Pair<>(i, idx);
                } else {
                    count++;
                }
            }
        }
        return new Pair<>(0, idx);
    }

    @Override
    public DrawerMenuItem getItemType() {
        // The drawer_type extra must name a DrawerMenuItem constant; Enum.valueOf throws for any
        // other name or for null.
        return DrawerMenuItem.valueOf(getIntent().getStringExtra("drawer_type"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (BrandSpecs.getInstance().usesSpacer()) {
            DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here avoids building the UI when the superclass has already started finishing
        // the activity.
        if (isFinishing()) {
            return;
        }
        CoreController session = ((LaunchApplication) getApplication()).getSession(this);
        // openRegistration is tried only when no dictionary is loaded yet, because ||
        // short-circuits.
        if (session.isDictionaryLoaded()
                || session.openRegistration(false) == DictionaryLoader.OpenResult.ERROR_NO) {

            // The hardware volume keys adjust the media stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            View modernLayout = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
            getLayoutInflater().inflate(R.layout.translation_activity, (ViewGroup) modernLayout.findViewById(R.id.content_frame), true);
            setContentView(modernLayout);
            if (BrandSpecs.getInstance().usesSpacer()) {
                DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
            }

            // Looking the fragment up by tag finds an instance the fragment manager restored after
            // recreation, so it is not added a second time.
            TranslationFragment f = (TranslationFragment) getSupportFragmentManager().findFragmentByTag("SHDD_TRANSLATION_FRAGMENT");
            if (f == null) {
                f = new TranslationFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.translation_fragment, f, "SHDD_TRANSLATION_FRAGMENT").commit();

                Dictionary dict = session.getDefaultDictionary();
                Pair<Integer, Integer> listIndexPos = findArticlePosition(dict);
                // The list is selected before the word item is read from it.
                dict.selectList(listIndexPos.first);
                WordItem wi = dict.getWordItem(listIndexPos.first, listIndexPos.second);
                title = dict.getWord(wi.getPosition());

                Log.w("shdd", "setTitle: " + title);
                f.applyArguments(AppUtils.buildItemBundle(wi));
            }
            updateDrawerLock(modernLayout);
        } else {
            finish();
        }
    }

    @Override
    protected void updateTitle() {
        // Shows the stored word as the action bar title and clears any subtitle.
        Log.w("shdd", "updateTitle: " + title);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle((CharSequence) null);
    }
}
