/*
 * Runs the flashcard screen: a menu fragment on the left and, on two-pane devices, a right panel
 * that shows the quiz, the settings list or help dialogs as fragments tagged by class name. Menu
 * presses arrive in onButtonPressed(FlashCardMenuItem). While a quiz is in progress, each action
 * that would replace the panel first shows a quit dialog tagged with that action, and confirming
 * it runs the action through onButtonPressed(DialogTag, ...). On single-pane devices the same
 * actions start separate activities or show floating dialogs. The settingsFragment and
 * quizFragment fields are shared by these paths and are restored from the fragment manager after
 * recreation.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.container.flashcard.VocabularyExportTask;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.account.AccountManager2;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.dialog.cambridge.CambridgeDialogFactory;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.CambridgeFCIconsDialog;
import com.evrivo.branding.dialog.cambridge.DialogMessage;
import com.evrivo.branding.dialog.cambridge.DialogMessage.DialogType;

public class FCMainActivity extends ChildDrawerActivity implements NavDrawerController.DrawerHost, CommonDialogFragment.ButtonListener, FCMainFragment.ButtonListener, FCSettingsFragment.OnCardSelectedListener, FCSettingsFragment.OnSettingsChangeListener, CambridgeFCDialog.OnDialogButtonClickListener {
	/**
	 * Found by id in onCreate from the inflated layout; refreshPanels,
	 * onCardSelected(SelectionMode) and onActivityResult use it without a null check.
	 */
	public FCMainFragment flashcardMenuFragment;
	/**
	 * Replaced by a fresh instance whenever a quiz restarts, so attachment is checked through the
	 * manager rather than trusted from this field alone.
	 */
	private FCQuizFragment quizFragment;
	private FCSettingsFragment settingsFragment;
	/**
	 * Set while an export runs; cleared when its result is shown, or in onStop after cancelling
	 * it.
	 */
	private VocabularyExportTask exportTask;

	/**
	 * The tag lookup finds any attached quiz fragment by class name, not this exact instance; the
	 * null check keeps getQuizState() callers from dereferencing a missing field.
	 */
	private boolean isQuizAttached() {
		return quizFragment != null && getSupportFragmentManager().findFragmentByTag(quizFragment.getClass().getCanonicalName()) != null;
	}

	/**
	 * Adding the same fragment class twice does nothing, so repeated Settings presses do not
	 * rebuild the panel; the attachment check always uses the class name, even when a different
	 * tag is passed.
	 */
	private void showFragment(android.support.v4.app.Fragment fragment, String tag) {
		if (!isFragmentAttached(fragment)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, fragment, tag).commit();
		}
	}

	private boolean isFragmentAttached(android.support.v4.app.Fragment fragment) {
		return getSupportFragmentManager().findFragmentByTag(fragment.getClass().getCanonicalName()) != null;
	}

	private void addFragment(android.support.v4.app.Fragment fragment) {
		showFragment(fragment, fragment.getClass().getCanonicalName());
	}

	@Override
	public DrawerMenuItem getItemType() {
		return DrawerMenuItem.FLASHCARD;
	}

	/**
	 * Two panes only: an attached settings list is refreshed in place, otherwise the settings
	 * fragment is restored (the intent extras act as the state bundle) and shown.
	 */
	public void checkLicense() {
		if (DeviceUtils2.isTwoPanes()) {
			if (settingsFragment != null && isFragmentAttached(settingsFragment)) {
				settingsFragment.refreshCards();
			} else {
				settingsFragment = restoreSettingsFragment(getIntent().getExtras());
				addFragment(settingsFragment);
			}
		}
	}

	/**
	 * Reuses the field when set; with a non-null bundle it first looks for the recreated fragment
	 * by tag, and falls back to a new instance, so the result is never null.
	 */
	private FCSettingsFragment restoreSettingsFragment(Bundle savedInstanceState) {
		if (settingsFragment == null) {
			if (savedInstanceState != null) {
				settingsFragment = (FCSettingsFragment) getSupportFragmentManager().findFragmentByTag(FCSettingsFragment.class.getCanonicalName());
			}
			if (settingsFragment == null) {
				settingsFragment = FCSettingsFragment.newInstance((Bundle) null);
			}

		}
		return settingsFragment;
	}

	/**
	 * Unlike the settings case, a non-null bundle with no tagged quiz fragment leaves the field
	 * null; only a first start creates an instance.
	 */
	private FCQuizFragment restoreQuizFragment(Bundle savedInstanceState) {
		if (quizFragment == null) {
			if (savedInstanceState != null) {
				quizFragment = (FCQuizFragment) getSupportFragmentManager().findFragmentByTag(FCQuizFragment.class.getCanonicalName());
			} else {
				quizFragment = getQuizFragment();
			}
		}
		return quizFragment;
	}

	private FCQuizFragment getQuizFragment() {
		if (quizFragment == null) {
			quizFragment = new FCQuizFragment();
		}
		return quizFragment;
	}

	/**
	 * Single pane: the menu fragment decides between list and empty text. Two panes: any attached
	 * settings or quiz fragment is removed so the right panel empties, then the brand rebuilds the
	 * options menu.
	 */
	public void refreshPanels() {
		if (!DeviceUtils2.isTwoPanes()) {
			flashcardMenuFragment.updateEmptyState();
		} else {

			if (getSupportFragmentManager().findFragmentByTag(FCSettingsFragment.class.getCanonicalName()) != null) {
				getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
			}
			if (getSupportFragmentManager().findFragmentByTag(FCQuizFragment.class.getCanonicalName()) != null) {
				getSupportFragmentManager().beginTransaction().remove(quizFragment).commit();
			}
			BrandSpecs.getInstance().refreshOptionsMenu(this, this);
		}
	}

	@Override
	public void onCardsEmpty() {
		refreshPanels();
	}

	/**
	 * Called by FCMainFragment after every menu press, so a selection action mode in the settings
	 * list ends once another action starts.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void refreshSettingsView() {
		if (settingsFragment != null) {
			settingsFragment.closeActionMode();
		}
	}

	@Override
	protected void updateDrawerLock(View content) {
		super.updateDrawerLock(content);
		if (isChildActivity()) {
			if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
				getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getLocalizedText(" "));
			}
		} else {
			// Set before the settings fragment exists; it is looked up when the drawer opens.
			getController().setDrawerOpenListener(new NavDrawerController.DrawerOpenListener() {
				@Override
				public void onDrawerVisibilityChanged(boolean visible) {
					if (visible && settingsFragment != null) {
						settingsFragment.saveFlashcards();
					}
				}
			});
		}
	}

	@Override
	public void onButtonPressed(DialogTag tag, int buttonId, Bundle activityData) {
		if (buttonId == DialogInterface.BUTTON_NEUTRAL) {
			if (DialogTag.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_SIGNIN == tag) {
				FCMainFragment.openUserGuide(this);
			}
			return;
		}
		if (buttonId != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		switch (tag) {
			case TAG_FLASHCARDS_DIALOG_DELETE_ALL:
				deleteAllCards();
				break;
			case TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_SIGNIN:
				AccountManager2.getInstance().createLoginDialog(this).show();
				break;
			case TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_EXPORT:
				exportFlashcards();
				break;
			case TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_OPEN:
				launchTrainerApp();
				break;
			case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_HOW_MAKE_CARD:
				showCambridgeDialog(DialogMessage.DialogType.HOW_MAKE_CARDS);
				break;
			case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_SETTINGS:
				addFragment(settingsFragment);
				break;
			case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_FOR_RESTART:
				// Replacing with a new instance drops the running quiz's state; the class-name tag
				// keeps isQuizAttached able to find it.
				quizFragment = new FCQuizFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, quizFragment, quizFragment.getClass().getCanonicalName()).commit();
				break;
			case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_ICONS_HELP:
				showIconsDialog();
				break;
			case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCardSelected(CardBox card) {
		// Opens the detail editor for the chosen box id in its own activity.
		FCDetailSettingsActivity.start(this, card.getCardBoxId());
	}

	@Override
	public void onCardSelected(FCSettingsFragment.SelectionMode mode) {
		// Menu buttons stay enabled only in NORMAL mode, so they are locked while the settings
		// list is in any other selection mode.
		flashcardMenuFragment.setSettingsEnabled(mode.equals(FCSettingsFragment.SelectionMode.NORMAL));
	}

	@Override
	public void onButtonPressed(FlashCardMenuItem itemClicked) {
		// Nothing happens when handleStartupState() reports true. Each two-pane branch that would
		// replace the right panel first checks for an in-progress quiz and, if one is running,
		// shows a quit dialog tagged with the deferred action and returns.
		if (!handleStartupState()) {
			switch (itemClicked) {
				case BUTTON_ICONS_HELP:
					if (DeviceUtils2.isTwoPanes() && isQuizAttached() && quizFragment.getQuizState() == FCQuizFragment.QuizState.IN_PROGRESS) {
						showDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_ICONS_HELP);
						return;
					}
					showIconsDialog();
					break;
				case BUTTON_DELETE_ALL:
					BrandSpecs.getInstance().showDeleteAllDialog(this, DialogTag.TAG_FLASHCARDS_DIALOG_DELETE_ALL);
					break;
				case BUTTON_OPEN_SETTINGS:
					// The brand may veto opening settings, in which case the press is silently
					// ignored.
					if (BrandSpecs.getInstance().canOpenQuizSettings(this)) {
						if (DeviceUtils2.isTwoPanes()) {
							if (isQuizAttached() && quizFragment.getQuizState() == FCQuizFragment.QuizState.IN_PROGRESS) {
								showDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_SETTINGS);
								return;
							}
							addFragment(settingsFragment);
						} else {
							FCSettingsActivity.start(this);
						}
					}
					break;
				case BUTTON_START_TEST:
					if (BrandSpecs.getInstance().canStartQuiz(this)) {
						if (DeviceUtils2.isTwoPanes()) {
							// An attached quiz that is not in progress is swapped for a new
							// instance; with no quiz attached, the cached or lazily created
							// fragment is shown.
							if (isQuizAttached()) {
								if (FCQuizFragment.QuizState.IN_PROGRESS == quizFragment.getQuizState()) {
									showDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_FOR_RESTART);
									return;
								}
								quizFragment = new FCQuizFragment();
								getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, quizFragment, quizFragment.getClass().getCanonicalName()).commit();
							} else {
								addFragment(getQuizFragment());
							}
						} else {
							FCQuizActivity.start(this);
						}
					}
					break;
				case BUTTON_HOW_TO_MAKE_CARD:
					if (DeviceUtils2.isTwoPanes() && isQuizAttached() && quizFragment.getQuizState() == FCQuizFragment.QuizState.IN_PROGRESS) {
						showDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_HOW_MAKE_CARD);
						return;
					}
					showCambridgeDialog(DialogMessage.DialogType.HOW_MAKE_CARDS);
					break;
			}
		}
	}

	/**
	 * Two panes embed the dialog fragment in the right panel; one pane shows it floating.
	 */
	private void showIconsDialog() {
		CambridgeFCIconsDialog md = new CambridgeFCIconsDialog();
		if (DeviceUtils2.isTwoPanes()) {
			showFragment(md, md.getClass().getCanonicalName());
		} else {
			md.show(getSupportFragmentManager(), md.getClass().getCanonicalName());
		}
	}


	@Override
	public void onDialogButtonClick(CambridgeFCDialog dialog, DialogMessage.DialogButton button) {
		dialog.dismiss();
		if (250 == button.type) {
			DialogType dt = dialog.getMessages().type;
			if (DialogType.HOW_MAKE_CARDS == dt || DialogType.NO_CARDS_ADDED == dt) {
				finish();
			} else if (DialogType.CANT_START_QUIZ == dt) {
				if (DeviceUtils2.isTwoPanes()) {
					addFragment(settingsFragment);
				} else {
					FCSettingsActivity.start(this);
				}
			} else if ((DialogType.FORCE_STOP_QUIZ == dt || DialogType.DELETE_ALL_CARDS == dt) && dialog.getMessages().getData() instanceof DialogTag) {
				onButtonPressed((DialogTag) dialog.getMessages().getData(), DialogInterface.BUTTON_POSITIVE, null);
			}
		}
	}

	/**
	 * The factory builds the message for the type and binds it to a new dialog; the type's string
	 * is the tag in both pane modes.
	 */
	public void showCambridgeDialog(DialogType type) {
		CambridgeFCDialog cd = new CambridgeFCDialog();
		DialogMessage msg = CambridgeDialogFactory.create(type);
		msg.show(cd);
		if (DeviceUtils2.isTwoPanes()) {
			showFragment(cd, type.toString());
		} else {
			cd.show(getSupportFragmentManager(), type.toString());
		}
	}

	@Override
	public ActionBarActivity.ActivityMode getMode() {
		return ActionBarActivity.ActivityMode.FLASHCARDS;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 42) {
			settingsFragment.refreshCards();
		} else if (requestCode == 4242 || requestCode == 1) {
			if (LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes().isEmpty()) {
				refreshPanels();
			}
		} else if (requestCode == 1122 || requestCode == 666) {
			flashcardMenuFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DeviceUtils2.applySpacerWeight(this, DeviceUtils2.isTwoPanes() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("shdd", hashCode() + "|\tFCMainActivity.onCreate ; savedInstanceState : " + String.valueOf(savedInstanceState != null));
		View parentView = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
		getLayoutInflater().inflate(DeviceUtils2.isTwoPanes() ? R.layout.mflashcard_main_activity_twopanes : R.layout.mflashcard_main_activity, (ViewGroup) parentView.findViewById(R.id.content_frame), true);
		setContentView(parentView);
		if (!BrandSpecs.getInstance().hasCustomActionBarIcon(this)) {
			getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getLocalizedText(" "));
		}
		DeviceUtils2.applySpacerWeight(this, DeviceUtils2.isTwoPanes() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
		flashcardMenuFragment = (FCMainFragment) getSupportFragmentManager().findFragmentById(R.id.flashcard_menu_fragment);
		updateDrawerLock(parentView);
		if (getIntent().hasExtra("import_Need_Launch") && getIntent().getBooleanExtra("import_Need_Launch", false)) {
			flashcardMenuFragment.getImportExportHandler().startFileChooser(this);
		}
		if (DeviceUtils2.isTwoPanes() && BrandSpecs.getInstance().showsFlashcardsMenu()) {
			settingsFragment = restoreSettingsFragment(savedInstanceState);
			quizFragment = restoreQuizFragment(savedInstanceState);
			// The brand's start button is pressed only on a first start, not after recreation.
			if (savedInstanceState == null) {
				onButtonPressed(BrandSpecs.getInstance().getFlashcardButton());
			}
		}
	}

	/**
	 * The brand's quit-quiz dialog; a confirmation returns the same tag to
	 * onButtonPressed(DialogTag, ...).
	 */
	private void showDialog(DialogTag dialogTag) {
		BrandSpecs.getInstance().showQuitTestDialog(this, dialogTag);
	}

	/**
	 * Clears every card in the session's default flashcards, then resets the panels to the empty
	 * state.
	 */
	private void deleteAllCards() {
		LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().clearAll();
		refreshPanels();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean hadled;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isQuizAttached() && (FCQuizFragment.QuizState.IN_PROGRESS == quizFragment.getQuizState())) {
			showDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
			hadled = true;
		} else {
			hadled = super.onKeyDown(keyCode, event);
		}
		return hadled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (android.R.id.home == item.getItemId() && isChildActivity()) {
			if (isQuizAttached() && (FCQuizFragment.QuizState.IN_PROGRESS == quizFragment.getQuizState())) {
				showDialog(DialogTag.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Offline shows a toast and starts nothing. Otherwise the export runs on the thread pool; the
	 * subclass clears exportTask once the result is shown, so onStop does not cancel a task that
	 * has already finished.
	 */
	private void exportFlashcards() {
		if (!AppUtils.isOnline()) {
			Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
		} else {
			AsyncTask<Void, Integer, Exception> as = new VocabularyExportTask(this) {
				@Override
				protected void showResult(Exception out) {
					super.showResult(out);
					exportTask = null;
				}

				@Override
				protected void onPostExecute(Exception exception) {
					showResult((Exception) exception);
				}
			};
			exportTask = (VocabularyExportTask) as;
			as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The installed app is started in a new task when it has a launch intent; otherwise its store
	 * page opens.
	 */
	private void launchTrainerApp() {
		Intent intent = getPackageManager().getLaunchIntentForPackage("com.nomtek");
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			AppUtils.openStorePage(this, "com.nomtek");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (exportTask != null) {
			exportTask.cancelExport();
			exportTask = null;
		}
	}
}
