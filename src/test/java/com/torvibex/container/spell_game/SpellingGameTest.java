/*
 * Plays a spelling round while the game base is missing from the device. A DownloadServerStub
 * serves de_1.sdc from the test resources, a system property points the app's downloads at it, and
 * ShadowStatFs gives the internal volume free space. The test downloads the base from the round's
 * dialog, answers through checkAnswer, and reads the played count on the start screen before and
 * after.
 */
package com.torvibex.container.spell_game;

import static com.torvibex.container.games.GameScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.DownloadServerStub;
import com.torvibex.container.StartTest;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.drawer.DrawerMenuItem;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The spelling game over the downloaded game base de_1.sdc (topic "Begrüßung": Guten Abend, Guten Morgen, Guten Tag, Hallo). */
@RunWith(RobolectricTestRunner.class)
public class SpellingGameTest {
	/**
	 * Only one of these is the round's word, so exactly one answer may be right.
	 */
	private static final String[] TOPIC = {"Guten Abend", "Guten Morgen", "Guten Tag", "Hallo"};

	@After
	public void tearDown() {
		stopWatching();
	}

	private static ViewGroup content(Activity activity) {
		// The first child of the content frame is the start screen's layout. Its child 1 is the
		// statistics text and child 2 starts the round.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Play without the game base: the round offers its download and, once it is stored, gets its word. */
	@Test
	public void roundGetsItsWordFromTheDownloadAndCountsInTheStatistics() throws Exception {
		DownloadServerStub server = new DownloadServerStub();
		server.put("de_1.sdc", Files.readAllBytes(Paths.get("src/test/resources/downloads/de_1.sdc")));
		System.setProperty("download.server.url", server.url());
		// The volume reports 1000 blocks in all, with 500 free and 500 available.
		ShadowStatFs.registerStats(StorageVolumes.internalVolume.path, 1000, 500, 500);
		Activity start = navigate(openWordList(), DrawerMenuItem.SPELLING_GAME);
		assertEquals("0 words played, 0 marked", ((TextView) content(start).getChildAt(1)).getText().toString());
		content(start).getChildAt(2).performClick();
		Activity round = next(start);
		SpellingGameStartActivity game = (SpellingGameStartActivity) round;
		// Without the base, the round opens the dialog that offers the download.
		dialog().findViewById(R.id.go_to_download).performClick();
		try {
			// The download runs off the main thread, so the test polls until the game base for
			// "de" is found. The finally block stops the stub and clears the property even when
			// the wait times out.
			idleUntil(() -> SpellingGameStartActivity.findGame("de") != null);
		} finally {
			System.clearProperty("download.server.url");
			server.stop();
		}
		// "Danke" is not in the topic, so it is a wrong answer.
		assertFalse(game.checkAnswer("Danke"));
		assertTrue(StartTest.texts(dialog().getWindow().getDecorView()).contains("Wrong answer|"));
		int right = 0;
		// A word counts only when checkAnswer accepts it and the dialog congratulates.
		for (String word : TOPIC) if (game.checkAnswer(word.toLowerCase()) && StartTest.texts(dialog().getWindow().getDecorView()).contains("Congratulations!|")) right++;
		assertEquals(1, right);
		// Reopening the start screen from the round reads the statistics again, now with the one
		// word played.
		start = navigate(round, DrawerMenuItem.SPELLING_GAME);
		assertEquals("1 words played, 0 marked", ((TextView) content(start).getChildAt(1)).getText().toString());
	}
}
