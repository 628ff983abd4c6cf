/*
 * Shows and edits the cards of one existing box through the detail-settings fragment. The box id
 * comes from the starting intent, or from the saved instance state after recreation, and is looked
 * up in the session's default flashcard store. onCreate throws if no box is found. Confirming the
 * remove-card dialog passes the card on to the fragment, and the home button finishes the
 * activity.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.flashcard.FlashcardStore;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class FCDetailSettingsActivity extends ActionBarActivity implements CommonDialogFragment.ButtonListener {
    private CardBox box;
    private FCDetailSettingsFragment fragment;

    /**
     * Checks the field first, then the fragment manager's copy after recreation. Only if both are
     * missing does it build a new fragment for this box in detail-settings mode; the log lines
     * record which path ran.
     */
    private FCDetailSettingsFragment findOrCreateFragment(Bundle savedInstanceState) {
        if (fragment == null) {
            if (savedInstanceState != null) {
                fragment = (FCDetailSettingsFragment) getSupportFragmentManager().findFragmentByTag(FCDetailSettingsFragment.class.getCanonicalName());
            }
            if (fragment == null) {
                fragment = FCDetailSettingsFragment.newInstance(box.getCardBoxId(), FCDetailSettingsFragment.LaunchMode.DETAIL_SETTINGS);
                Log.d("shdd", hashCode() + "|\tFCDetailSettingsActivity.findDetailSettingsFragmentOrCreate create");
            } else {
                Log.d("shdd", hashCode() + "|\tFCDetailSettingsActivity.findDetailSettingsFragmentOrCreate find success");
            }
        }
        return fragment;
    }

    /**
     * Starts this screen for a result with request code 42. The box id goes under the key that
     * onCreate reads when there is no saved state.
     */
    public static void start(Activity act, long id) {
        Intent startMe = new Intent(act.getApplicationContext(), FCDetailSettingsActivity.class);
        startMe.putExtra("INITIAL_FLASHCARD_BOX_ID", id);
        act.startActivityForResult(startMe, 42);
    }

    /**
     * Replaces the container only when no fragment has the class-name tag yet, so a restored
     * fragment is not duplicated.
     */
    private void addFragment(Fragment fragment, int id) {
        final FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(fragment.getClass().getCanonicalName()) == null)
            manager.beginTransaction().replace(id, fragment, fragment.getClass().getCanonicalName()).commit();
    }

    /**
     * Only the positive button of the remove-card dialog acts. The card comes back out of the
     * dialog's bundle, and the fragment matches it through QuizCard.equals on box and flash card
     * rather than by reference.
     */
    @Override
    public void onButtonPressed(DialogTag tag, int which, Bundle b) {
        switch (tag) {
            case REMOVE_CARD_DIALOG: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    QuizCard removedCard = (QuizCard) b.getSerializable("QUIZ_CARD");
                    fragment.removeCard(removedCard);
                }
            }
            break;
        }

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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getResourceId(getResources(), getPackageName()));
        }
        getSupportActionBar().setTitle(R.string.translation_select_flashcard);
        final FlashcardStore store = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards();
        // Saved state wins over the intent, so a recreated activity reopens the box it last
        // showed; a missing key passes -1 to findById.
        box = savedInstanceState != null ? (store.findById(savedInstanceState.getLong("CURRENT_FLASHCARD_BOX_ID", -1))) : (store.findById(getIntent().getLongExtra("INITIAL_FLASHCARD_BOX_ID", -1)));

        // Throws before any layout is set when no box matches the id.
        if (box == null) {
            throw new IllegalArgumentException("Intent for " + getClass().getCanonicalName() + " must contains " + CardBox.class.getCanonicalName());
        } else {
            View flashCardSettingsActivity = getLayoutInflater().inflate(R.layout.mflashcard_detail_settings_activity, null);
            setContentView(flashCardSettingsActivity);
            DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);

            addFragment(findOrCreateFragment(savedInstanceState), R.id.flashcard_detail_settings_fragment);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleStartupState())
            return true;

        // Home only finishes here; the fragment saves the changes in its own onStop.
        if (android.R.id.home == item.getItemId()) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Stores the box id so that onCreate finds the same box after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("CURRENT_FLASHCARD_BOX_ID", box.getCardBoxId());
    }
}
