/*
 * Checks how LocalizedText picks a language from a LocaleSetting, and how HideSettings keeps
 * hidden blocks for each product. Texts and settings are built from JSON: with use_system the
 * system language wins, a default that has no text also falls back to it, and a text with one
 * language returns that language. The block test changes product 5001 only and checks that 5002
 * stays unaffected.
 */
package com.torvibex.container.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvibex.container.games.GameScreens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules settings rest on: the language of the catalogue's texts, and the hidden article blocks of a product. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	@After
	public void tearDown() {
		GameScreens.stopWatching();
	}

	@Test
	public void catalogueTextsFollowTheSystemLanguageOnlyWhereTheCatalogueSaysSo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LocalizedText name = new LocalizedText(new JSONObject("{\"de\":\"Sprachführer\",\"en\":\"Phrasebooks\",\"fr\":\"Guides\"}"));
		assertEquals("Sprachführer", name.getLocalized(context, new LocaleSetting(new JSONObject("{\"default\":\"de\"}"))));
		assertEquals("Phrasebooks", name.getLocalized(context, new LocaleSetting(new JSONObject("{\"default\":\"de\",\"use_system\":true}"))));
		// The default "it" has no text here, so the system language's text is used, English under
		// Robolectric's default locale.
		assertEquals("Phrasebooks", name.getLocalized(context, new LocaleSetting(new JSONObject("{\"default\":\"it\"}"))));
		LocalizedText french = new LocalizedText(new JSONObject("{\"fr\":\"Guides\"}"));
		// Only "fr" exists, so its text is returned although neither the default nor the system
		// language matches.
		assertEquals("Guides", french.getLocalized(context, new LocaleSetting(new JSONObject("{\"default\":\"de\",\"use_system\":true}"))));
	}

	@Test
	public void hiddenBlocksAreKeptPerProductUntilShownAgain() {
		Product2 english = ProductCatalog.getInstance().getProduct("5001");
		// setHidden's flag works the other way round: false hides the block and true shows it
		// again, as the assertions below show.
		HideSettings.forProduct(english).setHidden("examples", false);
		HideSettings.forProduct(english).setHidden("idioms", false);
		assertTrue(HideSettings.forProduct(english).isHidden("examples"));
		assertFalse(HideSettings.forProduct(ProductCatalog.getInstance().getProduct("5002")).isHidden("examples"));
		HideSettings.forProduct(english).setHidden("examples", true);
		assertFalse(HideSettings.forProduct(english).isHidden("examples"));
		assertTrue(HideSettings.forProduct(english).isHidden("idioms"));
		// The list holds only the blocks still hidden, each followed by ';'.
		assertEquals("idioms;", HideSettings.forProduct(english).getHiddenList());
	}
}
