/*
 * Drives the dictionary core through the app's own steps under Robolectric. A catalogue product is
 * activated, a session is taken for a plain activity, and words are listed, searched, looked up by
 * language id and rendered into article HTML. The static helpers share the activity field, so open
 * must run before article. article follows the intent the app started and waits until that
 * screen's WebView has loaded a page.
 */
package com.evrivo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvibex.container.ProductLauncher;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.games.GameScreens;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dictionary core's jobs, as the app joins them: a catalogue product opened through the session. */
@RunWith(RobolectricTestRunner.class)
public class CoreControllerTest {

    /**
     * Set by open; article starts the article screen from it.
     */
    public static Activity activity;

    /** Selects the catalogue's product as the catalogue screen does, then takes the app's ready session. */
    public static CoreController open(String code) {
        Product2 product = ProductCatalog.getInstance().getProduct(code);
        ProductLauncher.activateProduct(product, LaunchApplication.EditionMode.modeOf(product));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return LaunchApplication.getInstance().getReadySession(activity);
    }

    /** Opens the word's article screen as the app does and waits until its WebView is loaded. */
    public static WebView article(WordItem item) throws Exception {
        AppUtils.openTranslation(activity, item);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the screen is built by hand from its class name and extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        // null as previous accepts any page the WebView has loaded.
        return await(screen.getWindow().getDecorView(), null);
    }

    /** The WebView under root whose last loaded page is new (not previous), after the engine's thread has delivered it. */
    public static WebView await(View root, String previous) throws Exception {
        // Waits at most 200 rounds of idling and a 20 ms sleep, about four seconds, before failing
        // with "no article".
        for (int i = 0; i < 200; i++) {
            // Idling runs what other threads have posted to the main looper, so a page handed over
            // meanwhile gets loaded.
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = loaded(root, previous);
            if (web != null) return web;
            Thread.sleep(20);
        }
        throw new AssertionError("no article");
    }

    private static WebView loaded(View view, String previous) {
        // A WebView qualifies only if it has a loadDataWithBaseURL page whose data differs from
        // previous; otherwise the search goes depth-first through ViewGroup children.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                && !shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.equals(previous)) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = loaded(((ViewGroup) view).getChildAt(i), previous);
            if (web != null) return web;
        }
        return null;
    }

    public static String html(WebView web) {
        // Returns the data of the last loadDataWithBaseURL call, so the WebView must have loaded
        // one.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The watcher is a process-wide singleton: its receiver belongs to this test's application, not the next one's. */
    @After
    public void stopWatching() {
        GameScreens.stopWatching();
    }

    @Test
    public void opensTheDictionaryTheCatalogueNames() {
        Dictionary dictionary = open("5002").getCurrentDictionary();
        assertEquals(Language.German, dictionary.getDirection().getFirst());
        assertEquals(Language.French, dictionary.getDirection().getSecond());
        assertEquals("Auf Wiedersehen", dictionary.getWordItem(null, 0, false, true).getHeadword());
    }

    @Test
    public void listsAndSearchesWords() {
        Dictionary dictionary = open("5001").getCurrentDictionary();
        assertEquals(15, dictionary.getWordCount());
        assertEquals("Guten Tag", dictionary.getWordItem(null, 7, false, true).getHeadword());
        // The lower-case prefix "guten m" finds the section of the capitalised "Guten Morgen"; an
        // absent word gives -1.
        assertEquals("Guten Morgen", dictionary.getWord(dictionary.getSectionIndex("guten m")));
        assertEquals(-1, dictionary.getSectionIndex("Zug"));
        assertEquals(2, dictionary.findIndex("danke"));
    }

    @Test
    public void translatesAWordIntoItsArticle() throws Exception {
        Dictionary dictionary = open("5001").getCurrentDictionary();
        String html = html(article(dictionary.getWordItem("Danke", -1, false, true)));
        // (?s) lets . cross line breaks; the translation is split into one S1 span per word and
        // one for the space between.
        assertTrue(html, html.matches("(?s).*<span class=\"S0\">Danke</span>.*<span class=\"S1\">Thank</span><span class=\"S1\"> </span><span class=\"S1\">you</span>.*"));
        // The cross-reference to Bitte becomes a link:/ URL with its id and type, and the headword
        // after #.
        assertTrue(html, html.contains("window.location='link:/0?id=1&type=0&self=false#Bitte'\"><span class=\"S2\">Bitte</span></a>"));
        assertTrue(html, html.contains("window.location='sound:/0?id=0'"));
    }

    @Test
    public void findsACrossReferenceByItsLanguageId() {
        CoreController core = open("5001");
        // Only the numeric language id as a string is accepted: the Italian id and the code "de"
        // give null, as does a blank word.
        assertEquals("Bitte", core.findWord("Bitte", String.valueOf(Language.German.getId())).getHeadword());
        assertNull(core.findWord("Bitte", String.valueOf(Language.Italian.getId())));
        assertNull(core.findWord("Bitte", "de"));
        assertNull(core.findWord(" ", String.valueOf(Language.German.getId())));
    }
}
