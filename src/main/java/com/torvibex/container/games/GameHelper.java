/*
 * Static helpers used by the games. The history helper reads one JSON array file under the app's
 * files directory and returns it together with its path. The bitmap helpers snapshot the activity
 * window and box-blur it in two separable passes. The language helpers collect distinct language
 * codes, either from a dictionary's lists or from a product's available game components.
 */
package com.torvibex.container.games;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Pair;
import android.view.View;

import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivityGroups;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared helpers of the games: played-word history, accent folding, the blurred screen behind the
 * result dialogs and the languages that have a game.
 */
public class GameHelper {

	/**
	 * The played-word history of the quizzes (files/games/historycorrect.json) and its path; an
	 * absent or broken file gives an empty array.
	 */
	public static Pair<JSONArray, String> loadWordJson(String productId) {
		// The path is the same whatever productId is passed.
		File file = new File(new File(LaunchApplication.getInstance().getFilesDir(), "games"), "historycorrect.json");
		JSONArray array = new JSONArray();
		if (file.isFile()) {
			try {
				// Any read or parse failure is only logged, and the empty array made above is
				// returned.
				array = new JSONArray(FileUtils.readFile(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new Pair<JSONArray, String>(array, file.getAbsolutePath());
	}

	public static JSONArray removeJsonItem(JSONArray array, int index) throws JSONException {
		return SettingsGamesActivityGroups.withoutIndex(array, index);
	}

	public static String stripAccents(String text) {
		// NFD splits a letter like "é" into "e" plus a combining accent, and removing every \p{M}
		// mark leaves "e".
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static Bitmap captureScreen(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects zero sizes, so a window not yet laid out gives a 1x1 bitmap
		// instead.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Box blur of the given radius, one horizontal and one vertical pass.
	 */
	public static Bitmap blurBitmap(Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		// The inner call treats rows as lines of w pixels, one step apart and w apart from line to
		// line. The outer call treats columns as lines of h pixels, w apart and one apart from
		// line to line, so a horizontal blur is followed by a vertical one.
		pixels = blurPass(blurPass(pixels, w, h, radius, 1, w), h, w, radius, w, 1);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	private static int[] blurPass(int[] in, int length, int lines, int radius, int step, int lineStep) {
		int[] out = new int[in.length];
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the line's ends. With radius 2, i = 0 averages the
				// pixels at 0 to 2 (n = 3), while inner pixels average 5.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int c = in[base + k * step];
					// The unsigned shift keeps alpha between 0 and 255 even though ARGB ints with
					// high alpha are negative.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				// Each channel is averaged on its own with integer division and packed back into
				// ARGB.
				out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}

	/**
	 * The source languages of the dictionary lists, each once.
	 */
	public static List<String> getDictionaryWords(Product2 product, Dictionary dictionary) {
		List<String> languages = new ArrayList<String>();
		for (int listId : dictionary.getDictionarySet().getDictionaryLists()) {
			String code = Language.fromId(dictionary.getWordListHeader(listId).getDefaultHeaderInt()).code;
			// Codes are kept in the order they first appear, with repeats dropped.
			if (!languages.contains(code)) {
				languages.add(code);
			}
		}
		return languages;
	}

	/**
	 * The languages whose game component of the product is in the assets or downloaded.
	 */
	public static List<String> getPlayableWords(Product2 product) {
		List<String> languages = new ArrayList<String>();
		for (Component game : product.getItemsOfType(Component.ComponentType.GAME)) {
			// A language counts if any of its game components is in the assets or downloaded, and
			// it is listed only once.
			if (GameValidator.isGameAvailable(product, game) && !languages.contains(game.getLanguage())) {
				languages.add(game.getLanguage());
			}
		}
		return languages;
	}

	public static boolean hasMultipleDictionaries() {
		return LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getDictionaryLists().size() > 1;
	}
}
