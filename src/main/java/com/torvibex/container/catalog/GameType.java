/*
 * Lists game modes and decides which ones a product can offer. filterAvailable checks each
 * requested game against content, engine and session conditions and keeps the passing ones in
 * input order. It then hands the result to BrandSpecs for a final brand filter. parseList turns a
 * comma-separated config string into constants, and the static language-code lists feed the
 * hangman check.
 */
package com.torvibex.container.catalog;

import android.app.Activity;
import android.util.Log;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.engine.EngineLoader;
import com.torvibex.container.games.GameHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public enum GameType {
  PONS,
  SPELLING,
  HANGMAN,
  UNKNOWN;

  public static final ArrayList<String> nonLatinLanguages = new ArrayList<String>();
  public static final ArrayList<String> latinLanguages = new ArrayList<String>();

  static{
    nonLatinLanguages.add(Language.Arabic.code);
    nonLatinLanguages.add(Language.Chinese.code);
    nonLatinLanguages.add(Language.Japanese.code);
    nonLatinLanguages.add(Language.Korean.code);
    nonLatinLanguages.add(Language.Hindi.code);
    nonLatinLanguages.add(Language.Persian.code);
    nonLatinLanguages.add(Language.Persian2.code);
    nonLatinLanguages.add(Language.Thai.code);
    nonLatinLanguages.add(Language.Vietnamese.code);
    nonLatinLanguages.add(Language.Hebrew.code);
    nonLatinLanguages.add(Language.Urdu.code);
  }

  static{
    latinLanguages.add(Language.Russian.code);
    latinLanguages.add(Language.English.code);
    latinLanguages.add(Language.French.code);
    latinLanguages.add(Language.Italian.code);
    latinLanguages.add(Language.German.code);
    latinLanguages.add(Language.Spanish.code);
    latinLanguages.add(Language.Chinese.code);
  }

  /**
   * SPELLING needs playable words for LaunchApplication's current product rather than the
   * argument. HANGMAN needs the active dictionary downloaded, morphology in the ready session and
   * isNonLatinPair to hold. PONS needs EngineLoader.tryOpen to succeed. UNKNOWN and any failed
   * check drop the game.
   */
  public static List<GameType> filterAvailable(Activity activity, Product2 product, List<GameType> games) {
    final List<GameType> resultGames = new ArrayList<GameType>();
    for (GameType game : games) {
      switch (game) {
        case SPELLING:
          if (!GameHelper.getPlayableWords(LaunchApplication.getCurrentProduct()).isEmpty()) {
            resultGames.add(game);
          }
          break;
        case HANGMAN:
          if (AppUtils.isActiveDictionaryDownloaded()
              && LaunchApplication.getInstance().getReadySession(activity).hasMorphology()
              && isNonLatinPair(product)) {
            resultGames.add(game);
          }
          break;
        case PONS:
          if (EngineLoader.tryOpen(product)) {
            resultGames.add(game);
          }
          break;
        default:
          break;
      }
    }
    return BrandSpecs.getInstance().filterGames(activity, resultGames);
  }

  /**
   * True unless both langFrom and langTo are in nonLatinLanguages; e.g. Arabic to English gives
   * true, Arabic to Chinese false.
   */
  private static boolean isNonLatinPair(Product2 product) {
    return !nonLatinLanguages.contains(product.langFrom) || !nonLatinLanguages.contains(product.langTo);
  }

  /**
   * Null gives an empty immutable list. Names are upper-cased with Locale.US, so case mapping does
   * not depend on the device locale. Names are not trimmed, so " hangman" fails valueOf and is
   * logged and skipped.
   */
  public static List<GameType> parseList(String s) {
    if (s == null) return Collections.emptyList();
    final String[] games = s.split(",");
    final List<GameType> result = new ArrayList<GameType>();
    for (String name : games) {
      try {
        result.add(GameType.valueOf(name.toUpperCase(Locale.US)));
      } catch (IllegalStateException ignored) {
      } catch (IllegalArgumentException ex){
        Log.e("shdd_games", "Illegal argument in SupportedGames parsing");
      }
    }
    return result;
  }

}
