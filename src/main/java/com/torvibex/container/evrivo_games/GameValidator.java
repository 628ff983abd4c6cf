package com.torvibex.container.evrivo_games;

import android.content.Context;

import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.spell_game.SpellingGameStartActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;

/**
 * Ties the spelling games to the dictionaries: the dictionary of a game language, the words of the
 * statistics as dictionary items and the state of the game components.
 */
public class GameValidator {
    private final Dictionary dictionary;

    private GameValidator(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public static GameValidator forLanguage(String language) {
        // The dictionary is null when the session has no list for the language, and getEngine then
        // gives null.
        return new GameValidator(getDictionary(language));
    }

    /**
     * The dictionary of the session whose source language is the given one, or null.
     */
    public static Dictionary getDictionary(String language) {
        CoreController core = LaunchApplication.getInstance().getOrCreateSession();
        // A negative list id means the first dictionary has no list in that language.
        int listId = core.getDictionaries().getFirstDictionary().getListIdForLanguage(language);
        return listId < 0 ? null : core.getDictionary(listId);
    }

    public static WordItem validateWord(Dictionary dictionary, String word, String language) {
        return dictionary.getWordItem(word, -1, false, false);
    }

    /**
     * The headword as the statistics store it.
     */
    public static String buildHeadword(WordItem item) {
        // Surrounding whitespace is dropped, so the same word always gives the same key.
        return BrandSpecs.getInstance().getSearchWord(item).trim();
    }

    public static boolean isGameAvailable(Product2 product, Component component) {
        // A game counts as available only when it ships in the assets or has been downloaded.
        // Every other download state gives false.
        return BaseDownloadManager.getInstance().getStatus(product, component)
                .isAnyOf(BaseDownloadManager.DownloadState.ASSETS, BaseDownloadManager.DownloadState.DOWNLOADED);
    }

    /**
     * Reloads the games of the session once a game component of the language has arrived, unless
     * its game is open already: a round may be playing it.
     */
    public static void validate(Context context, String language) {
        if (SpellingGameStartActivity.findGame(language) == null) {
            LaunchApplication.getInstance().getOrCreateSession().getDictionaries().loadGames(context);
        }
    }

    public JNIEngine getEngine() {
        return dictionary == null ? null : dictionary.getEngine();
    }
}
