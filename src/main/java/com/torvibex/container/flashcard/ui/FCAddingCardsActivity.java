/*
 * Hosts the detail-settings fragment in add-cards mode, where it edits the store's selected box.
 * onCreate inflates the layout, attaches the fragment once and sets up the action bar. Pressing
 * back or the home button saves the fragment's changes and then finishes the activity.
 */
package com.torvibex.container.flashcard.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class FCAddingCardsActivity extends ActionBarActivity {
    /**
     * Set during onCreate; the back and home handlers use it to save changes.
     */
    protected FCDetailSettingsFragment fragment;

    /**
     * Reuses the fragment held in the field. After recreation it looks up the fragment manager's
     * copy by its class-name tag, and it creates a new fragment only when none exists. Box id 0 is
     * passed because add-cards mode reads the store's selected box and ignores the id.
     */
    private FCDetailSettingsFragment findOrCreateFragment(Bundle savedInstanceState) {
        if (fragment == null) {
            if (savedInstanceState != null) {
                fragment = (FCDetailSettingsFragment) getSupportFragmentManager().findFragmentByTag(FCDetailSettingsFragment.class.getCanonicalName());
            }
            if (fragment == null) {
                fragment = FCDetailSettingsFragment.newInstance(0, FCDetailSettingsFragment.LaunchMode.ADD_CARDS);
            }
        }
        return fragment;
    }

    /**
     * Attaches the fragment only when nothing holds that tag yet, so a recreated activity does not
     * stack a second copy over the one the fragment manager restored.
     */
    private void addFragment(Fragment fragment, int id){
        final FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(fragment.getClass().getCanonicalName()) == null)
            manager.beginTransaction().replace(id, fragment, fragment.getClass().getCanonicalName()).commit();
    }

    @Override
    public ActionBarActivity.ActivityMode getMode() {
        return ActionBarActivity.ActivityMode.FLASHCARDS;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View flashCardSettingsActivity = getLayoutInflater().inflate(R.layout.mflashcard_detail_settings_activity, null);
        setContentView(flashCardSettingsActivity);
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        addFragment(findOrCreateFragment(savedInstanceState), R.id.flashcard_detail_settings_fragment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getResourceId(getResources(), getPackageName()));
        }
        getSupportActionBar().setTitle(R.string.translation_select_flashcard);
    }

    /**
     * Back saves before finishing and reports the key as handled; every other key gets the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            fragment.saveChanges();
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * handleStartupState gets the first chance at every item; after that, home behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleStartupState())
            return true;

        if (android.R.id.home == item.getItemId()) {
            fragment.saveChanges();
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Static so that the fragment can open the same info dialog from its own menu.
     */
    public static void showInfoDialog(Fragment fragment) {
        DialogFactory.showDialog(fragment.getActivity(),
                fragment.getString(R.string.flashcard_dialog_what_to_do),
                fragment.getString(BrandSpecs.getInstance().getFlashcardInfoResId()),
                DialogTag.FLASHCARD_ADDING_INFO_DIALOG);
    }
}
