package com.evrivo.translation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evrivo.core.CoreControllerTest;
import com.evrivo.core.Dictionary;
import com.torvibex.container.MediaMountWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The article's link block leads to the linked word's own article; a word without sound gets no sound block. */
@RunWith(RobolectricTestRunner.class)
public class TranslationViewTest {

    @After
    public void stopWatching() {
        MediaMountWatcher.getInstance().stopWatching();
    }

    @Test
    public void followsAnArticleLinkToTheLinkedWord() throws Exception {
        Dictionary dictionary = CoreControllerTest.open("pb_de_en").getCurrentDictionary();
        WebView web = CoreControllerTest.article(dictionary.getWordItem("Ja", -1, false, true));
        String html = CoreControllerTest.html(web);
        Matcher link = Pattern.compile("link:/0\\?id=(\\d+)[^']*#Nein").matcher(html);
        assertTrue(html, link.find());
        assertFalse(html, html.contains("sound:"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group());
        String next = CoreControllerTest.html(CoreControllerTest.await(web.getRootView(), html));
        assertTrue(next, next.contains("<span class=\"S0\">Nein</span>"));
        assertTrue(next, next.contains("<span class=\"S1\">No</span>"));
    }
}
