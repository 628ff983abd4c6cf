/*
 * Runs the flashcard quiz screen around a fragment declared in its layout and guards against
 * leaving a quiz midway. While the fragment reports IN_PROGRESS, the back key and the action bar's
 * up button show a brand-specific quit dialog instead of closing the screen. Both dialog callbacks
 * lead to onButtonPressed, which finishes the activity only for the stop-quiz tag with a positive
 * button. The fragment reference is set in onCreate and is needed by the key and menu handlers.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.DialogMessage;

/**
 * Hosts FCQuizFragment.
 */
public class FCQuizActivity extends ActionBarActivity implements CommonDialogFragment.ButtonListener, CambridgeFCDialog.OnDialogButtonClickListener {
    /**
     * Set in onCreate from R.id.quiz_fragment. onKeyDown and onOptionsItemSelected use it without
     * a null check, so the layout must contain that fragment.
     */
    private FCQuizFragment quizFragment;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FCQuizActivity.class);
        // Launched with request code 1 so the caller receives a result callback. The tracking
        // event is sent after the launch request.
        activity.startActivityForResult(intent, 1);
        LaunchApplication.getInstance().getEngine().trackEvent("START_FLASH_CARDS_QUIZ", null);
    }

    private void showQuitDialog(DialogTag target) {
        // The tag is passed into the dialog so that the answer can be routed back to
        // onButtonPressed.
        BrandSpecs.getInstance().showQuitTestDialog(this, target);
    }

    @Override
    public void onButtonPressed(DialogTag target, int buttonId, Bundle data) {
        // Only the stop-quiz tag is handled. Other tags, and any button other than positive, have
        // no effect.
        switch (target) {
            case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED:
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onDialogButtonClick(CambridgeFCDialog dialog, DialogMessage.DialogButton button) {
        // The dialog is dismissed before the button type is checked, whatever button was pressed.
        dialog.dismiss();
        if (250 == button.type) {
            // A FORCE_STOP_QUIZ dialog carrying a DialogTag is treated as a positive press, so it
            // reuses the same finish path as the common dialog.
            if (DialogMessage.DialogType.FORCE_STOP_QUIZ == dialog.getMessages().type  && (dialog.getMessages().getData() instanceof DialogTag)) {
                onButtonPressed((DialogTag) dialog.getMessages().getData(), DialogInterface.BUTTON_POSITIVE, null);
            }
        }
    }

    @Override
    public ActionBarActivity.ActivityMode getMode() {
        return ActionBarActivity.ActivityMode.FLASHCARDS;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the spacer weight so the dimension is read again for the new configuration.
        DeviceUtils2.applySpacerWeight(FCQuizActivity.this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutInflater().inflate(R.layout.mflashcard_exercise_activity, null));

        DeviceUtils2.applySpacerWeight(FCQuizActivity.this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The subtitle is set only when the brand supplies no custom action bar icon.
        if (!BrandSpecs.getInstance().hasCustomActionBarIcon(FCQuizActivity.this)) {
            getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getLocalizedText(" "));
        }
        getSupportActionBar().setTitle(R.string.flashcard_main_start);


        //Get reference to fragment
        quizFragment = (FCQuizFragment) getSupportFragmentManager().findFragmentById(R.id.quiz_fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result;

        // Back during a running quiz is consumed by returning true, so the activity stays open
        // until the dialog is answered.
        if (keyCode == KeyEvent.KEYCODE_BACK && quizFragment.getQuizState().equals(FCQuizFragment.QuizState.IN_PROGRESS)) {
            showQuitDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // If handleStartupState returns true, the item is reported as handled and nothing else
        // runs.
        if (!handleStartupState()) {
            if (android.R.id.home == (item.getItemId())) {
                if (quizFragment.getQuizState().equals(FCQuizFragment.QuizState.IN_PROGRESS)) {
                    showQuitDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
                }
                else {
                    finish();
                }
            }
            else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }
}
