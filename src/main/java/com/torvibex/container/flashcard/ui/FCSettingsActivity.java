/*
 * Hosts the flashcard settings fragment in a FLASHCARDS-mode action bar activity. Choosing a card
 * box opens its detail settings, and the fragment refreshes its cards when a result with request
 * code 42 returns.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class FCSettingsActivity extends ActionBarActivity implements
        FCSettingsFragment.OnCardSelectedListener, FCSettingsFragment.OnSettingsChangeListener {

    private FCSettingsFragment settingsFragment;

    /**
     * Launched for a result with request code 4242, so the parent's onActivityResult can recognise
     * its return.
     */
    public static void start(Activity parent) {
        final Intent settingsIntent = new Intent(parent, FCSettingsActivity.class);
        parent.startActivityForResult(settingsIntent, 4242);
    }

    /**
     * Opens detail settings by the box id; the selection-mode overload ignores its argument.
     */
    @Override
    public void onCardSelected(CardBox card) {
        FCDetailSettingsActivity.start(this, card.getCardBoxId());
    }

    @Override
    public void onCardSelected(FCSettingsFragment.SelectionMode selectionMode) {
    }

    @Override
    public ActivityMode getMode() {
        return ActivityMode.FLASHCARDS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 42 makes the fragment re-read its cards.
        if (requestCode == 42) {
            settingsFragment.refreshCards();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the centre spacer weight so the layout uses the dimension for the new
        // configuration.
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    public void onCardsEmpty() {
        // The screen closes once the settings report no cards.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutInflater().inflate(R.layout.mflashcard_settings_activity, null));
        DeviceUtils2.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // The subtitle is set only when the brand has no custom action bar icon. The fragment
        // comes from the layout, which must contain settings_fragment as an FCSettingsFragment.
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
            getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getLocalizedText(" "));
        }
        getSupportActionBar().setTitle(R.string.flashcard_main_settings);

        settingsFragment = (FCSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // While handleStartupState returns true, every item is consumed; otherwise Home closes
        // this screen.
        if (!handleStartupState()) {

            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }

        } else {
            result = true;
        }

        return result;
    }
}
