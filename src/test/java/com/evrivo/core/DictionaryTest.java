/*
 * Opens product 5001's dictionary through CoreControllerTest.open and checks how its lookups
 * answer. A word that is absent, a null word and an index past the end give -1 or null. A match
 * ignores case but returns the stored headword. A prefix search finds the nearest word only when
 * its third argument is false.
 */
package com.evrivo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvibex.container.games.GameScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search rules of a dictionary the app opened: "not found", the nearest word, out of range. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    @After
    public void stopWatching() {
        // Runs after each test so that watching left running by GameScreens does not carry into
        // the next test.
        GameScreens.stopWatching();
    }

    @Test
    public void searchRules() {
        Dictionary dictionary = CoreControllerTest.open("5001").getCurrentDictionary();
        assertEquals(-1, dictionary.findIndex("Zug"));
        assertEquals(-1, dictionary.findIndex((String) null));
        assertFalse(dictionary.hasWord("Guten"));
        // With index -1 the item is looked up by its word, as the "danke" case shows, so an absent
        // word gives null.
        assertNull(dictionary.getWordItem("Zug", -1, false, true));
        assertEquals("Danke", dictionary.getWordItem("danke", -1, false, true).getHeadword());
        // getWordCount is one past the last valid index, so a null word at that index gives null.
        assertNull(dictionary.getWordItem(null, dictionary.getWordCount(), false, true));
        // With the third argument true, the partial "Guten M" counts as no hit. With false, the
        // search lands on the nearest word, "Guten Morgen".
        assertEquals(-1, dictionary.findIndex("Guten M", 0, true));
        assertEquals("Guten Morgen", dictionary.getWord(dictionary.findIndex("Guten M", 0, false)));
        // The prefix check ignores case. A prefix longer than the word gives false.
        assertTrue(dictionary.startsWith("Guten Tag", "guten"));
        assertFalse(dictionary.startsWith("Ja", "Jawohl"));
    }
}
