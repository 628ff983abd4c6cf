/*
 * Drives the flashcard screens in Robolectric from the app's launch: GameScreens opens the demo
 * word list and runs the drawer's Flashcards action, and the tests click views found by their
 * text. Each started activity is built with GameScreens.next, and the tests check the store's
 * boxes, card counts or view state. openFlashcards and store are shared with BoxRulesTest. The
 * vocabulary export tests point the app at a local VocabularyServerStub through a system property
 * and clear it in finally, so no later test reaches the stub.
 */
package com.torvibex.container.flashcard;

import static com.torvibex.container.games.GameScreens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.ui.FCAddingCardsActivity;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.ivs.IvsSettings;
import com.torvibex.dictionary.ArticleTest;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import shdd.android.components.activation.model.Credentials;

/** The flashcard jobs from the app's start: catalogue demo → word list → the drawer's Flashcards action. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {

	@After
	public void tearDown() {
		// The watcher is a process-wide singleton, and its receiver belongs to this test's
		// application, which the next test replaces.
		GameScreens.stopWatching();
	}

	/**
	 * A depth-first search in child order for the first TextView whose text equals the argument
	 * exactly; it returns null when no view matches.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The found text must be on screen; otherwise view is null and the loop throws.
	 */
	private static void click(Activity activity, String text) {
		View view = findText(activity.getWindow().getDecorView(), text);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
		// Idling runs the work the click posted, such as starting the next activity, before the
		// caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	static FlashcardStore store() {
		// The flashcards of the application's current session; each test's application has its
		// own.
		return LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards();
	}

	/**
	 * The screen is cast to FCMainActivity, so this fails at once if the drawer action opened
	 * anything else.
	 */
	static FCMainActivity openFlashcards() throws Exception {
		// The drawer lists Study → Flashcards only for dictionary products (NavDrawerController.buildStudyItems); the
		// sample products are phrasebooks, so the entry's action is run as the drawer runs it.
		return (FCMainActivity) GameScreens.navigate(GameScreens.openWordList(), DrawerMenuItem.FLASHCARD);
	}

	/** What the article's add-card action leaves for the adding screen: a new box for the word, then Back saves it. */
	private static CardBox addCard(int wordIndex) {
		CardBox box = CardBox.createOneCard(store().getDictionary().getItem(wordIndex));
		// The adding screen is built here without an intent, so the new box can reach it only
		// through the store's selectedBox.
		store().selectedBox = box;
		FCAddingCardsActivity adding = Robolectric.buildActivity(FCAddingCardsActivity.class).setup().get();
		// One second of main-looper time lets the adding screen finish the work it posts on start
		// before Back is pressed.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		adding.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A finishing screen shows that Back was handled and closed the adding screen.
		assertTrue(adding.isFinishing());
		return box;
	}

	/** On a phone the rows of the main screen stack their texts: each shows, below the one before. */
	@Test
	public void mainScreenRowsShowOnAPhone() throws Exception {
		FCMainActivity main = openFlashcards();
		// bottom starts at 0 and then holds the previous row's lower edge. Each title must be
		// visible, have a width and start at or below that edge, so the three rows appear in this
		// order without overlapping.
		int bottom = 0;
		for (String title : new String[] {"Start quiz", "Card settings", "Delete all cards"}) {
			Rect shown = new Rect();
			assertTrue(title, findText(main.getWindow().getDecorView(), title).getGlobalVisibleRect(shown));
			assertTrue(title, shown.width() > 0 && shown.top >= bottom);
			bottom = shown.bottom;
		}
	}

	/** Opens the article at {@code position} of the word list and adds its card with the article's menu item, then Back. */
	private static Activity addFromArticle(Activity words, int position) throws Exception {
		((ListView) words.findViewById(R.id.list)).performItemClick(null, position, position);
		// next builds the article screen from the list click.
		final Activity article = next(words);
		// The article's controller is kept now, because the later call to next for the adding
		// screen replaces what last returns.
		ActivityController<? extends Activity> shown = GameScreens.last();
		// The article's HTML is built off the main thread, so the test waits until one of its
		// WebViews has loaded content.
		GameScreens.idleUntil(() -> ArticleTest.shown(article.getWindow().getDecorView()) != null);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(article).getOptionsMenu().findItem(R.id.flashcards_add).isVisible());
		shadowOf(article).clickMenuItem(R.id.flashcards_add);
		Activity adding = next(article);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Back on the adding screen saves the card, as in addCard.
		adding.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Pausing and resuming the article runs its return path after the adding screen closes, as
		// on a device, so its menu can show the state after the add.
		shown.pause().resume();
		ShadowLooper.idleMainLooper();
		return article;
	}

	@Test
	public void cardsAddedFromArticlesAreListedInCardSettings() throws Exception {
		// The word list first shows the phrasebook's topics.
		Activity words = GameScreens.openWordList();
		// the phrasebook's topic, then its phrases
		((ListView) words.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// Positions 0 and 1 of the topic's phrases are "Guten Tag" and "Auf Wiedersehen", the two
		// texts the card settings list must show.
		addFromArticle(words, 0);
		Activity article = addFromArticle(words, 1);
		FCMainActivity main = (FCMainActivity) GameScreens.navigate(words, DrawerMenuItem.FLASHCARD);
		click(main, "Card settings");
		ListView list = (ListView) next(main).findViewById(R.id.list);
		// One row per added card: two articles give two rows.
		assertEquals(2, list.getAdapter().getCount());
		assertNotNull(findText(list, "Guten Tag"));
		assertNotNull(findText(list, "Auf Wiedersehen"));
		// the article's remove item, shown now, takes its word's box out again
		assertTrue(shadowOf(article).getOptionsMenu().findItem(R.id.flashcards_del).isVisible());
		shadowOf(article).clickMenuItem(R.id.flashcards_del);
		// Removing the second article's word leaves one of the two boxes.
		assertEquals(1, store().getCardBoxes().size());
	}

	/**
	 * Gives back the text only when the latest dialog shows it, and null otherwise, so idleUntil
	 * can wait for a given dialog.
	 */
	private static String latestDialogText(String text) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && findText(dialog.getWindow().getDecorView(), text) != null ? text : null;
	}

	@Test
	public void quizRoundTurnsTheCardAndCountsTheAnswer() throws Exception {
		FCMainActivity main = openFlashcards();
		CardBox box = addCard(0);
		click(main, "Start quiz");
		Activity quiz = next(main);
		// Two seconds of looper time let the quiz screen render the card's front into its WebView.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		WebView front = (WebView) quiz.findViewById(R.id.card_webview_one);
		assertTrue(shadowOf(front).getLastLoadDataWithBaseURL().data.length() > 0);
		quiz.findViewById(R.id.btn_turn_card_quiz).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Turning the card makes the second WebView, the back, visible.
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.card_webview_two).getVisibility());
		quiz.findViewById(R.id.btn_positive_quiz).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		FlashCard card = box.getCards().get(0);
		assertEquals(1, card.getTryCount());
		// One positive answer out of one try gives 100 percent.
		assertEquals(100, card.getPercentage());
		// The front is reloaded with the statistics, and the closing "<" makes the match exact, so
		// "Right: 10" would not pass.
		assertTrue(shadowOf(front).getLastLoadDataWithBaseURL().data.contains("Right: 1<"));
	}

	@Test
	public void boxTurnedOffInCardSettingsLeavesTheQuiz() throws Exception {
		FCMainActivity main = openFlashcards();
		addCard(0);
		addCard(1);
		click(main, "Card settings");
		Activity settings = next(main);
		ListView list = (ListView) settings.findViewById(R.id.list);
		// A real row view is passed to the click, so the list's handler gets the row it would get
		// from a tap; the click turns the first box off.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Pausing and stopping the settings screen takes it through the steps a device runs when
		// leaving it, before the quiz is started.
		GameScreens.last().pause().stop();
		click(main, "Start quiz");
		Activity quiz = next(main);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ViewGroup bullets = (ViewGroup) quiz.findViewById(R.id.quiz_bullets_first);
		// With one of the two boxes off, the round holds one card, so there is one bullet.
		assertEquals(1, bullets.getChildCount());
		// the dot takes its own size, not the row's
		assertTrue(bullets.getChildAt(0).getWidth() > 0 && bullets.getChildAt(0).getWidth() < bullets.getWidth());
	}

	@Test
	public void exportedCardsComeBackByImport() throws Exception {
		final FCMainActivity main = openFlashcards();
		CardBox box = addCard(0);
		shadowOf(main).clickMenuItem(R.id.export_flashcards);
		// Export starts a chooser; the intent it wraps carries the exported file as EXTRA_STREAM.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// Confirms the delete-all dialog as its positive button would, so the store is empty
		// before the import.
		main.onButtonPressed(DialogTag.TAG_FLASHCARDS_DIALOG_DELETE_ALL, DialogInterface.BUTTON_POSITIVE, null);
		assertTrue(store().getCardBoxes().isEmpty());
		shadowOf(main).clickMenuItem(R.id.import_flashcards);
		// The import's file picker is answered with the exported file, as if the user chose it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
		// The import ends off the main thread, so the test polls until a box is back.
		GameScreens.idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() { return !store().getCardBoxes().isEmpty(); }
		});
		assertEquals(box.getHeadword(), store().getCardBoxes().iterator().next().getHeadword());
	}

	@Test
	public void vocabularyExportUploadsTheBoxes() throws Exception {
		FCMainActivity main = openFlashcards();
		CardBox box = addCard(0);
		IvsSettings settings = new IvsSettings(main);
		// The login is saved in the settings first; the stub is given the saved hash, so it
		// accepts exactly this login.
		Credentials.fromPlainPassword(settings, "anna", "secret").save(settings);
		final VocabularyServerStub server = new VocabularyServerStub("anna", Credentials.load(settings).getPassHash());
		// The app reads the service address from this property, so the upload goes to the stub.
		System.setProperty("vocab.server.url", server.url());
		try {
			click(main, "Export the flashcards to the vocabulary trainer");
			assertNotNull(latestDialogText("Export the flashcards to the vocabulary trainer?"));
			// Confirms the export as the dialog's positive button would.
			main.onButtonPressed(DialogTag.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_EXPORT, DialogInterface.BUTTON_POSITIVE, null);
			GameScreens.idleUntil(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() { return latestDialogText("The flashcards were exported.") != null; }
			});
			// One box gives one upload, and its headword field contains the box's headword.
			assertEquals(1, server.uploads.size());
			assertTrue(server.uploads.get(0).getString("headword").contains(box.getHeadword()));
		} finally {
			// Cleared in finally so a failed wait does not leave later tests pointing at a stopped
			// stub.
			System.clearProperty("vocab.server.url");
			server.stop();
		}
	}

	/** A login that the service refuses ends the export with the error, not with the success dialog. */
	@Test
	public void vocabularyExportRefusedShowsTheError() throws Exception {
		FCMainActivity main = openFlashcards();
		addCard(0);
		IvsSettings settings = new IvsSettings(main);
		Credentials.fromPlainPassword(settings, "anna", "wrong").save(settings);
		// The stub expects a different hash than the one saved, so it refuses the login.
		final VocabularyServerStub server = new VocabularyServerStub("anna", "not the saved hash");
		System.setProperty("vocab.server.url", server.url());
		try {
			// The confirmation dialog is skipped here; the positive answer is sent directly.
			main.onButtonPressed(DialogTag.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_EXPORT, DialogInterface.BUTTON_POSITIVE, null);
			GameScreens.idleUntil(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() { return latestDialogText("Something went wrong. Please try again.") != null; }
			});
			// A refused login records no upload.
			assertTrue(server.uploads.isEmpty());
		} finally {
			System.clearProperty("vocab.server.url");
			server.stop();
		}
	}
}
