package com.torvibex.container.spell_game;

import static com.torvibex.container.games.GameScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.container.drawer.DrawerMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The spelling game over the downloaded game base de_1.sdc (topic "Begrüßung": Guten Abend, Guten Morgen, Guten Tag, Hallo). */
@RunWith(RobolectricTestRunner.class)
public class SpellingGameTest {
	private static final String[] TOPIC = {"Guten Abend", "Guten Morgen", "Guten Tag", "Hallo"};

	@After
	public void tearDown() {
		stopWatching();
	}

	private static ViewGroup content(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void roundCountsInTheStatistics() throws Exception {
		File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "de_1.sdc");
		Files.copy(Paths.get("src/test/resources/downloads/de_1.sdc"), download.toPath());
		Activity start = navigate(openWordList(), DrawerMenuItem.SPELLING_GAME);
		assertEquals("0 words played, 0 marked", ((TextView) content(start).getChildAt(1)).getText().toString());
		content(start).getChildAt(2).performClick();
		Activity round = next(start);
		SpellingGameStartActivity game = (SpellingGameStartActivity) round;
		assertFalse(game.checkAnswer("Danke"));
		Dialog lose = dialog();
		assertNotNull(lose);
		int right = 0;
		for (String word : TOPIC) if (game.checkAnswer(word.toLowerCase())) right++;
		assertEquals(1, right);
		start = navigate(round, DrawerMenuItem.SPELLING_GAME);
		assertEquals("1 words played, 0 marked", ((TextView) content(start).getChildAt(1)).getText().toString());
	}
}
