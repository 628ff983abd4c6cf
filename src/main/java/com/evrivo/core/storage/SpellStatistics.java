/*
 * Stores spelling-practice results in the spell_statistics table of the per-product database
 * opened through HistoryDatabase. The table holds one row per language and word, with correct and
 * wrong counts, a score percentage and a selected flag. Callers call open() first, use the query
 * and update methods, then call close(). Most updates read the current row, compute new values,
 * and write the whole row back with a REPLACE insert, which overwrites the row for the same
 * language and word. After a write, notifyChanged signals notifyUri, which every cursor from
 * queryRows watches, so observers reload.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.evrivo_games.GameValidator;
import com.torvibex.container.spell_game.WordStat;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.LinkedList;

public class SpellStatistics {
	Context context;
	HistoryDatabase helper;
	/**
	 * Null until open() succeeds; every query and write method needs it.
	 */
	SQLiteDatabase database;
	public final Uri notifyUri;
	/**
	 * Set to true by open() and to false by close().
	 */
	private boolean notificationsEnabled;

	public SpellStatistics(Context context) {
		// The current product picks both the database file and the URI, so it must not be null.
		Product2 product = BrandSpecs.getInstance().getCurrentProduct();
        this.context = context;
		notifyUri = Uri.parse("content://" + this.context.getPackageName() + "/spell_statistics/" + product.code);
		helper = new HistoryDatabase(this.context, product);
	}
	
	public static ContentValues valuesFor(WordItem item, int correct, int wrong, boolean selected) {
		// The key is the trimmed search word plus the language code of the item's group.
		// recordResult, contains2 and isSelected2 build the same key for their lookups.
		String word = BrandSpecs.getInstance().getSearchWord(item).trim();
		String language = item.getGroup().getLanguage().getCode();
		return buildValues(word, language, item.getGlobalId(), correct, wrong, selected);
	}
	
	public static ContentValues buildValues(String word, String language, int globalId, int correct, int wrong, boolean selected) {
		ContentValues values = new ContentValues();
		values.put("language", language);
		values.put("word", word);
		values.put("id", globalId);
		values.put("countcorrect", correct);
		values.put("countwrong", wrong);
		// When selected is false the column is left out, so a replaced row takes the column's
		// default.
		if (selected) {
			values.put("selected", 1);
		}
		// Integer percentage of correct answers: 2 correct and 1 wrong give 200/3 = 66. Zero
		// answers give 0 instead of dividing by zero.
		int score = (correct + wrong == 0) ? 0 : (correct * 100 / (correct + wrong));
		values.put("score", score);
		return values;
	}
	
	/**
	 * The cursor must include the id, word, count and selected columns. Any selected value above 0
	 * counts as selected.
	 */
	public static WordStat readRow(Cursor c) {
		return new WordStat(
				c.getInt(c.getColumnIndex("id")),
				c.getString(c.getColumnIndex("word")),
				c.getInt(c.getColumnIndex("countcorrect")),
				c.getInt(c.getColumnIndex("countwrong")),
				c.getInt(c.getColumnIndex("selected")) > 0
		);
	}
	
	/**
	 * A negative bound means no limit on that side. (10, -1) gives "id>=10", and two negative
	 * bounds give null, which selects every row.
	 */
	private String idRangeClause(int firstId, int lastId) {
		String where = null;
		if (firstId > -1 && lastId > -1) {
			where = "id>=" + firstId + " AND id<=" + lastId;
		} else if (firstId > -1) {
			where = "id>=" + firstId;
		} else if (lastId > -1) {
			where = "id<=" + lastId;
		}
		return where;
	}
	
	/**
	 * Once per product, refreshes the stored Chinese words that have no sort key
	 * from the first dictionary of the set.
	 */
	public static void migrateChineseIfNeeded(Context applicationContext, DictionarySet current) {
        Product2 product = BrandSpecs.getInstance().getCurrentProduct();

		// Runs only when spelling is enabled, the product pair includes Chinese, and this
		// product's flag is not yet stored; the flag is written after the update.
		if (BrandSpecs.getInstance().isSpellingEnabled() &&
            (product.langFrom.equals(Language.Chinese.code) || product.langTo.equals(Language.Chinese.code)) &&
            !PreferenceGroup.Spelling.getPreferences().contains(chineseFlagKey())) {
			SpellStatistics stats = new SpellStatistics(applicationContext).open();
			Dictionary first = current.getFirstDictionary();
			stats.updateFromDictionary(first);
			stats.close();

            PreferenceGroup.Spelling.getPreferences().edit().putString(chineseFlagKey(), "UPDATED").commit();
		}
	}

	public static void addSelectedColumn(SQLiteDatabase db) {
		// ALTER TABLE fails if the column already exists; inside onUpgrade that leads to the full
		// rebuild.
		db.execSQL("ALTER TABLE 'spell_statistics' ADD COLUMN 'selected' INTEGER DEFAULT 0");
	}

    public static String chineseFlagKey() {
        // The key includes the product code, so each product is migrated once.
        return "spell_ch" + LaunchApplication.getCurrentProduct().code;
    }

	private String languageClause(String language, boolean selectedOnly) {
		// The language is escaped as a SQL literal; selectedOnly adds "selected>0".
		return "language=" + DatabaseUtils.sqlEscapeString(language) + 
				(selectedOnly ? " AND selected>0" : "");
	}
	
	public static void createTable(SQLiteDatabase db) {
		// Because of the UNIQUE constraint with ON CONFLICT REPLACE, even a plain insert of an
		// existing language and word replaces the old row.
		db.execSQL("CREATE TABLE IF NOT EXISTS spell_statistics ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "language TEXT, "
				+ "word TEXT, "
				+ "id INTEGER, "
				+ "countcorrect INTEGER, "
				+ "countwrong INTEGER, "
				+ "score INTEGER, "
				+ "selected INTEGER, " 
				+ "UNIQUE (language, word) ON CONFLICT REPLACE);");
	}
	
	private String wordClause(String word, String language) {
		return "language=" + DatabaseUtils.sqlEscapeString(language) + " AND word=" + DatabaseUtils.sqlEscapeString(word);
	}
	
	/**
	 * ALPHABET sorts by word ignoring case, SCORE puts the lowest scores first, and ID sorts by
	 * the global id column.
	 */
	public enum SortOrder {
		ALPHABET,
		SCORE,
		ID
	}
	
	public interface RowCallback {
		public void onRow(WordStat row);
	}

	/**
	 * A null order leaves the row order to SQLite. All columns are returned, and the caller must
	 * close the cursor.
	 */
	public Cursor queryRows(String whereClause, SortOrder order) {
		String sortOrder = null;
		if (order != null) switch (order) {
		case ALPHABET:
			sortOrder = "word COLLATE NOCASE ASC";
			break;
		case SCORE:
			sortOrder = "score ASC";
			break;
		case ID:
			sortOrder = "id ASC";
			break;
		}

		Cursor c = database.query("spell_statistics", null, whereClause, null, null, null, sortOrder);
		c.setNotificationUri(context.getContentResolver(), notifyUri);
		return c;
	}
	
	public ArrayList<WordStat> listRows(String language, boolean selectedOnly) {
		// Rows come back sorted by global id.
		Cursor cursor = queryRows(languageClause(language, selectedOnly), SortOrder.ID); 
		ArrayList<WordStat> list = new ArrayList<WordStat>();
		try {
			if (!cursor.moveToFirst()) {
				return list;
			}
			do {
				list.add(readRow(cursor));
			} while (cursor.moveToNext());
		} finally {
			cursor.close();
		}
		return list;
	}
	
	/**
	 * The update works in two passes. Rows are collected first and the cursor is closed before any
	 * write, so no row is changed while it is being read. Only Chinese rows for which
	 * getSortKey(1, ...) returns null are refreshed.
	 */
	public final void updateFromDictionary(Dictionary dict) {
		LinkedList<Pair<WordStat, WordItem>> items = new LinkedList<Pair<WordStat, WordItem>>();
		Cursor cursor = database.query("spell_statistics", null, languageClause(Language.Chinese.code, false), null, null, null, null);
		
		try {
			while (cursor.moveToNext()) {
				final WordStat wordStat = readRow(cursor);
				String clear = BrandSpecs.getInstance().getSortKey(1, wordStat.word);
				if (clear != null) continue;
				
				WordItem wordItem = GameValidator.validateWord(dict, wordStat.word, Language.Chinese.code);
				items.add(new Pair<WordStat, WordItem>(wordStat, wordItem));
			}
		} finally {
			AppUtils.closeCursor(cursor);
		}
		
		for (Pair<WordStat, WordItem> item : items) {
			// Counts are kept, while the word and id come from the dictionary match. Passing false
			// leaves selected out, so the stored flag falls back to the column default.
			ContentValues values = valuesFor(item.second, item.first.correct, item.first.wrong, false);
				// The row is matched by the old word alone, in any language. If the new word
				// equals one already stored, REPLACE removes that other row.
				database.updateWithOnConflict("spell_statistics", values, 
						"word=" + DatabaseUtils.sqlEscapeString(item.first.word), 
						null,
						SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	public void forEachInRange(RowCallback listener, int firstId, int lastId) {
		// Both bounds are inclusive, and rows are delivered in ascending id order.
		Cursor c = queryRows(idRangeClause(firstId, lastId), SortOrder.ID);
		try {
			if (!c.moveToFirst()) {
				return;
			}
			do {
				listener.onRow(readRow(c));
			} while (c.moveToNext());
		} finally {
			c.close();
		}
	}

	public void deleteLanguage(String language) {
		database.delete("spell_statistics", languageClause(language, false), null);
	}
	
	public void deleteWord(String word, String language) {
		database.delete("spell_statistics",
				"language=" + DatabaseUtils.sqlEscapeString(language) + 
				" AND word = " + DatabaseUtils.sqlEscapeString(word), null);
	}
	
	public void insertRows(ArrayList<WordStat> words, String language) {
		for (WordStat stat : words) {
			ContentValues values = buildValues(stat.word, language, stat.id, stat.correct, stat.wrong, stat.selected);		
			// REPLACE overwrites any stored row with the same language and word.
			long id = database.insertWithOnConflict("spell_statistics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			if (id <= 0) {
				continue;
			}
		}
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public boolean contains2(WordItem item) {
		String where = "language=" + DatabaseUtils.sqlEscapeString(item.getGroup().getLanguage().getCode()) + " AND " +
				"word=" + DatabaseUtils.sqlEscapeString(BrandSpecs.getInstance().getSearchWord(item).trim());

		try {
			// A missing database or a failed query makes this return false instead of throwing.
			Cursor cursor = queryRows(where, SortOrder.ALPHABET);

			try {
				if (cursor.moveToFirst()) {
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Adds new word do DB, if no such word, or increases counters, if it's. Handles correctness
	 */
	public boolean recordAnswer(WordItem item, boolean correctAnswer) {
		return recordResult(item, correctAnswer, false);
	}

	/**
	 * Increases the correct or the wrong counter of the word unless {@code selected} is set;
	 * inserts the word if it is not stored yet.
	 */
	public boolean recordResult(WordItem item, boolean correctAnswer, boolean selected) {
		String where = "language=" + DatabaseUtils.sqlEscapeString(item.getGroup().getLanguage().getCode()) + " AND " +
				"word=" + DatabaseUtils.sqlEscapeString(BrandSpecs.getInstance().getSearchWord(item).trim());

		Cursor cursor = null;
		boolean result;

		try {
			cursor = queryRows(where, SortOrder.ALPHABET);

			// When the word is already stored, the matching counter goes up by one unless selected
			// is true. The stored selected flag is kept.
			if (cursor.moveToFirst()) {
				int correct = cursor.getInt(cursor.getColumnIndex("countcorrect"));
				int wrong = cursor.getInt(cursor.getColumnIndex("countwrong"));

				int isSelected = cursor.getInt(cursor.getColumnIndex("selected"));
				cursor.close();

				if (correctAnswer) {
					correct += selected ? 0 : 1;
				} else {
					wrong += selected ? 0 : 1;
				}

				ContentValues values = valuesFor(item, correct, wrong, isSelected == 1);
				long id = database.insertWithOnConflict("spell_statistics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				result = id > 0;
				notifyChanged();
			} else {
				// When no row exists yet, the word is inserted with a count of 0 or 1.
				return insertResult(item, correctAnswer, selected);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public boolean recordWordResult(String word, String lang, int id) {
		String where = wordClause(word, lang);

		Cursor cursor = null;
		boolean selected = true;

		try {
			cursor = queryRows(where, SortOrder.ALPHABET);

            // This expects the row to exist already. The cursor is closed before the REPLACE write
            // on the same row.
            cursor.moveToFirst();
			int correct = cursor.getInt(cursor.getColumnIndex("countcorrect"));
			int wrong = cursor.getInt(cursor.getColumnIndex("countwrong"));

			int isSelected = cursor.getInt(cursor.getColumnIndex("selected"));
			cursor.close();

			// toggles the selected flag of the word
			if (isSelected == 1) {
				selected = false;
			}

		    // The new flag is written along with the unchanged counts and the given id. The method
		    // returns that new flag.
		    ContentValues newValues = buildValues(word, lang, id, correct, wrong, selected);
		    database.insertWithOnConflict("spell_statistics", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		    notifyChanged();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return selected;
	}
		
	public boolean insertNewWord(String word, String lang, boolean isValid, int id, boolean incrementCorrectAnswers, boolean saveSelectTypeWord) {
		// isValid with incrementCorrectAnswers false gives correct=1, wrong=0; invalid gives
		// correct=0, wrong=1. With incrementCorrectAnswers true both counts are 0.
		ContentValues newValues = buildValues(word, lang, id, isValid ? (incrementCorrectAnswers ? 0 : 1) : 0, isValid ? 0 : (incrementCorrectAnswers ? 0 : 1), saveSelectTypeWord);
	    long rowId = database.insertWithOnConflict("spell_statistics", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
	    notifyChanged();
	    return rowId != -1;
	}

	public boolean recordWord(String word, boolean isValid, String lang, int id) {
		// increase correct/wrong count for appropriate word
		String where = wordClause(word, lang);

		Cursor cursor = null;

		boolean result = false;

		try {
			cursor = queryRows(where, SortOrder.ALPHABET);
			// A word seen for the first time is inserted with one correct or one wrong answer.
			if (!cursor.moveToFirst()) {
				return insertNewWord(word, lang, isValid, id, false, false);
			}

			int correct = cursor.getInt(cursor.getColumnIndex("countcorrect"));
			int wrong = cursor.getInt(cursor.getColumnIndex("countwrong"));

			int isSelected = cursor.getInt(cursor.getColumnIndex("selected"));
			cursor.close();

		    // One is added to the matching counter, and the stored selected flag is kept.
		    ContentValues newValues = buildValues(word, lang, id, isValid ? (correct + 1) : correct, isValid ? wrong : (wrong + 1), isSelected == 1);
		    long rowId = database.insertWithOnConflict("spell_statistics", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);
		    result = rowId > 0;
		    notifyChanged();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void saveWord(WordItem wordItem) {
		// Goes through recordWordResult, so it toggles the word's selected flag.
		this.addWord(wordItem);
	}

	public boolean insertResult(WordItem item, boolean result, boolean selected) {
		// With selected set, both counts start at 0; otherwise the matching count starts at 1.
		ContentValues values = valuesFor(item, result ? (selected ? 0 : 1) : 0, result ? 0 : (selected ? 0 : 1), selected);
		long id = database.insertWithOnConflict("spell_statistics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		notifyChanged();
		return id != -1;
	}
	
	public boolean isWordSelected(String word, String lang) {
		String where = wordClause(word, lang);

		Cursor cursor = null;
		
		try {
			cursor = queryRows(where, SortOrder.ALPHABET);

			// Expects the row to exist already.
			cursor.moveToFirst();
			
			int selected = cursor.getInt(cursor.getColumnIndex("selected"));
			cursor.close();

			notifyChanged();
			return (selected == 1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public boolean allSelected(String lang) {
		String where = "language=" + DatabaseUtils.sqlEscapeString(lang);
		
		Cursor cursor = null;

		try {
			cursor = queryRows(where, SortOrder.ALPHABET);
			// A language with no rows counts as all selected, and the first row with selected 0
			// ends the scan.
			if (!cursor.moveToFirst()) {
				return true;
			}
			do {
				int selected = cursor.getInt(cursor.getColumnIndex("selected"));
				if (selected == 0) {
					return false;
				}
			} while(cursor.moveToNext());
			cursor.close();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}
	
	public int countWords(String language) {
		int count = 0;
		if (!TextUtils.isEmpty(language)) {
			// The language is bound as a parameter; an empty or null language returns 0 without
			// querying.
			Cursor cursor = database.rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s=?;", "spell_statistics", "language"), new String[] { language });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public SpellStatistics open() {
		try {
			// Opening again first closes the current handle.
			if (database != null) {
				close();
			}

			database = helper.getWritableDatabase();
			this.setNotificationsEnabled(true);
			return this;

		} catch (SQLiteException ex) {
			// the database could not be opened
		}
		// A null result means the database could not be opened, and chained calls must check for
		// it.
		return null;
	}
	
	public boolean addWord(WordItem item) {
		String id = BrandSpecs.getInstance().getSearchWord(item).trim();
		String language = item.getGroup().getLanguage().getCode();
		int id2 = item.getGlobalId();

		// Returns the word's new selected state after the toggle.
		boolean insert_result = this.recordWordResult(id, language, id2);
		
		return insert_result;
	}

	public int countSelected(String language) {
		int count = 0;
		if (!TextUtils.isEmpty(language)) {
			// Counts only rows whose selected value is exactly 1.
			Cursor cursor = database.rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND selected=1;",
					"spell_statistics",
					"language"), new String[] { language });

			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public void close() {
		try {
			// Errors such as a null handle before open() are printed and not rethrown.
			database.close();
			setNotificationsEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSelected2(WordItem item) {
		String where = "language=" + DatabaseUtils.sqlEscapeString(item.getGroup().getLanguage().getCode()) + " AND " +
				"word=" + DatabaseUtils.sqlEscapeString(BrandSpecs.getInstance().getSearchWord(item).trim());

		Cursor cursor = null;
		boolean  selected = false;

		try {
			cursor = queryRows(where, SortOrder.ALPHABET);

			// A missing row or any error leaves the result false.
			cursor.moveToFirst();

			int selected_int = cursor.getInt(cursor.getColumnIndex("selected"));
			cursor.close();

			selected = selected_int == 1;
		}
		catch (Exception ignored) {
			if (cursor != null) {
				cursor.close();
			}
		}
		return selected;
	}
	
	public void notifyChanged() {
		// Cursors from queryRows watch this URI, so observers reload after each write that calls
		// it.
		context.getContentResolver().notifyChange(notifyUri, null);
	}

}
