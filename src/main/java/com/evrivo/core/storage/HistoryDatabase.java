/*
 * Keeps a per-product SQLite database of history and favorites entries, together with the spell
 * statistics table that shares the same file. onCreate builds the two identical history and
 * favorites tables, gives each a pair of duplicate-removing triggers, and adds the statistics
 * table, all in one transaction. onUpgrade branches on the stored version: versions 1 and 2 move
 * rows out of the legacy item tables, while versions 3 to 8 rename the tables to "_old", recreate
 * them and copy rows across through copyTable. If any step throws, the work is rolled back, and
 * history and favorites are dropped and recreated empty.
 */
package com.evrivo.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.catalog.Product2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.core.cache.LegacyMigrator;

import java.util.Arrays;

/**
 * Класс для работы с таблицами базы данных, отвечающими за хранение истории и избранного.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
	/**
	 * Интерфейс с названием столбцов таблицы
	 */
	public static interface HistoryColumns extends BaseColumns {
		public static class Helpers {
			/**
			 * Returns the item's paths, or an empty string when they are null or empty.
			 */
			public static class WordText { static String wordOrEmpty(WordItem evrivoWordItem)
				{return TextUtils.isEmpty(evrivoWordItem.getPaths()) ? "" : evrivoWordItem.getPaths();}
			}
		}
	}

	/**
	 * Both tables get the same schema and triggers, and index 0 ("history") is the table whose
	 * columns rebuildWithColumns reads for both copies.
	 */
	public static final String[] tableNames = {"history", "favorites"};
	static final String[] itemTableNames = {"history_items", "favorites_items"};
		
	/**
	 * Columns of the version 3 schema, copied under the same names into the current tables.
	 */
	private static final String[] legacyColumns = new String[] {
		HistoryColumns._ID,
		"language",
		"word",
		"path",
		"time",
		"list",
		"id",
		"engine"
	};

	/**
	 * Version 4 schema, which adds the folder columns to the legacy set.
	 */
	private static final String[] columnsWithFolders = new String[] {
		HistoryColumns._ID,
		"language",
		"word",
		"path",
		"time",
		"list",
		"id",
		"engine",
		"folder_flag",
		"parent_folder_id"
	};
			
	public HistoryDatabase(Context context, Product2 product) {
		// The file name depends on the product, so each product has its own database. Version 9 is
		// the current schema, and any lower stored version goes through onUpgrade.
		super(context, itemsTableName(product), null, 9);
	}
	 
	/**
	 * Appends the product code, so a code of 5 gives "items_5"; a null product gives plain
	 * "items".
	 */
	private static String itemsTableName(Product2 product) {
		String nameItems = "items";
		if (product != null)
		{
			nameItems += "_" + product.code;
		}
		return nameItems;
	}
	
	/**
	 * Reads the listed columns of every row in "from", renames them pair by pair to newColumns,
	 * and inserts each row into "to". The source table is dropped afterwards. "to" must already
	 * exist, and only the columns in oldColumns are carried over.
	 */
	private void copyTable(SQLiteDatabase db, String from, String to, String[] oldColumns, String[] newColumns, String where, boolean upgradeTime) {
		// if time value == seconds, convert to milliseconds
		Cursor c = db.query(from, oldColumns, where, null, null, null, null);
		
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			// The pairs are matched by position, so "Word" at index 1 becomes "word". Entries
			// beyond the shorter array are copied under their old names.
			for (int i = 0; i < Math.min(oldColumns.length, newColumns.length); i++) {
				if (!oldColumns[i].equals(newColumns[i])) {
					String value = row.getAsString(oldColumns[i]);
					row.remove(oldColumns[i]);
					row.put(newColumns[i], value);
				}
			}
			if (upgradeTime && row.containsKey("time")) {
				Long time = row.getAsLong("time");
				// A 10-digit value is taken as seconds: 1300000000 becomes 1300000000000 ms, while
				// 13-digit millisecond values are left as they are.
				if (time != null && time.toString().length() == 10) {
					row.put("time", time * 1000);
				}
			}
			
			String srwrd = row.getAsString("word");
			// Mode 2 of getSortKey gives the sort key. The word column keeps its original text
			// either way, and sort_key is filled only when a key comes back.
			String clearWord = BrandSpecs.getInstance().getSortKey(2, srwrd);
			row.put("word", clearWord == null ? srwrd : srwrd );
			if (clearWord != null)
			{
				row.put("sort_key",  clearWord);
			}
			
			// _id is among the copied columns, so row ids and the parent_folder_id references to
			// them survive the copy.
			db.insert(to, null, row);
		}
		
		AppUtils.closeCursor(c);
		db.execSQL("DROP TABLE " + from + ";");
	}
	
	private void migrateLegacyItems(SQLiteDatabase db, boolean withLanguage) {
		// The new tables have to exist before copyTable inserts into them.
		onCreate(db);

		String[] oldColumns;
		String[] newColumns;
		
		if (withLanguage) {
			oldColumns = new String[] { "_id", "Word", "ListId", "Time", "language" };
			newColumns = new String[] { "_id", "word", "list", "time", "language" };
		} else {
			oldColumns = new String[] { "_id", "Word", "ListId", "Time" };
			newColumns = new String[] { "_id", "word", "list", "time" };
		}
		
		copyTable(db, "history_items", "history", oldColumns, newColumns, null, true);
		// Favorites rows whose Action is 0 are left behind and vanish with the dropped legacy
		// table.
		copyTable(db, "favorites_items", "favorites", oldColumns, newColumns, "favorites_items.Action <> 0", true);
	}
	
	private void recreateTables(SQLiteDatabase db, String[] columns, boolean upgradeTime) {
		for (String tableName : tableNames) {
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
		}
		// onCreate creates spell_statistics only if it is missing, so the statistics rows are
		// kept.
		onCreate(db);
		for (String tableName : tableNames) {
			copyTable(db, tableName + "_old", tableName, columns, columns, null, upgradeTime);
		}
	}
	
	private String[] readColumnNames(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		if (c.moveToFirst()) {
			Log.w("shdd", Arrays.toString(c.getColumnNames()));
			String[] columns = new String[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				columns[i] = c.getString(c.getColumnIndex("name"));
				c.moveToNext();
			}
			return columns;
		}
		return null;
	}
	
	/**
	 * Builds an AFTER INSERT trigger and an AFTER UPDATE trigger. Each deletes every other row
	 * with the same language, word, path, folder_flag and parent folder, with null matching null,
	 * whose sort_key is equal or null on either side. Only the newest written entry survives.
	 * Because plain "=" is used for language, word and path, rows where any of these is NULL are
	 * never removed.
	 */
	private String[] buildTriggers(String tableName) {
		// The name carries the table and the schema version, which keeps it unique across the two
		// tables.
		String trigger = "CREATE TRIGGER unique1ItemsIn" + tableName + "v" + Integer.toString(9) + "\n" +
            "AFTER INSERT ON " + tableName + "\n" +
            "BEGIN\n" +
            "\tDELETE FROM " + tableName + 
			" WHERE language=new.language" + 
			" AND word=new.word" +
			" AND path=new.path" +
			" AND folder_flag=new.folder_flag" +
			" AND " + nullSafeEqualsClause("parent_folder_id") + 
			" AND " + ("((srt IS NULL) OR (new.srt IS NULL) OR (srt IS NOT NULL AND new.srt IS NOT NULL AND srt=new.srt))").replace("srt", "sort_key") + 
			" AND " + HistoryColumns._ID + "<>new." + HistoryColumns._ID + ";\n" +
            "END;";
		
		String afterInsert = trigger;
        // Same body, but a different prefix so the two trigger names do not collide.
        String afterUpdate = trigger.replace("AFTER INSERT", "AFTER UPDATE")
                .replace("unique1ItemsIn", "unique2ItemsIn");
        return new String[]{ afterInsert, afterUpdate};
	}
	
	private String nullSafeEqualsClause(String tableColumn) {
        // For "parent_folder_id" this gives a comparison that is true when both sides are NULL or
        // both are equal.
        return ("((fld IS NULL AND new.fld IS NULL) OR (fld IS NOT NULL AND new.fld IS NOT NULL AND fld=new.fld))").replace("fld", tableColumn);
	}
	
	private void rebuildWithColumns(SQLiteDatabase db, boolean upgradeTime) {
		// Copies exactly the columns that history currently has, whatever version added them.
		String[] columns = readColumnNames(db, tableNames[0]);
		if (columns == null) {
			// onUpgrade catches this and falls back to recreating the tables.
			throw new SQLiteException("Can't get columns");
		}
		recreateTables(db, columns, upgradeTime);
	}

	/**
	 * Creates the history and favorites tables with their triggers and the spell statistics table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// When onUpgrade calls this, the transaction nests inside the upgrade's own, so a later
		// failure rolls this work back too.
		db.beginTransaction();
		try {	 
			for (String tableName : tableNames) {
				// Deleting a folder row cascades to the entries whose parent_folder_id points at
				// it, but only while foreign keys are on (see onOpen).
				db.execSQL(
					"CREATE TABLE " + tableName + " (\n" + 
	            	HistoryColumns._ID + " INTEGER PRIMARY KEY,\n" +
					"language TEXT,\n" +
					"word TEXT,\n" +
	            	"path TEXT NOT NULL DEFAULT " + DatabaseUtils.sqlEscapeString("") + ",\n" +
	            	"time INTEGER,\n" +
	            	"list INTEGER,\n" +
	            	"id INTEGER,\n" +
	            	"engine BLOB,\n" +
	            	"folder_flag INTEGER NOT NULL DEFAULT 0,\n" +
	            	"parent_folder_id INTEGER DEFAULT NULL,\n" +
	            	"sort_key TEXT,\n" +
	            	"extras_key TEXT,\n" +
	            	"FOREIGN KEY (parent_folder_id) " +
	            	"REFERENCES " + tableName + "(" + HistoryColumns._ID + ") " +
	            	"ON DELETE CASCADE" +
	            	");"
				);
				
				for (String trigger : buildTriggers(tableName)) {
					db.execSQL(trigger);
				}
			}
			// Uses CREATE TABLE IF NOT EXISTS, so calling onCreate again during upgrades leaves
			// existing statistics alone.
			SpellStatistics.createTable(db);
			
			// The legacy migration runs only for premium builds that still have the old database.
			if (ProductCatalog.getInstance().isPremium() && LegacyMigrator.hasLegacyDatabase()) {
				new LegacyMigrator().migrate(db);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// SQLite turns on foreign key enforcement per connection, so it has to be set on every
			// open for the cascade to work.
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		// Stays true unless the switch finishes without throwing.
		boolean needRebuild = true;
		db.beginTransaction();
		try {
			// Each case takes one starting version straight to the current schema in a single
			// step.
			switch (oldVersion) {
			case 1:
				migrateLegacyItems(db, false);
				break;
			case 2:
				migrateLegacyItems(db, true);
				break;
			case 3:
				recreateTables(db, legacyColumns, true);
				break;
			case 4:
				recreateTables(db, columnsWithFolders, true);
				break;
			case 5:
				SpellStatistics.addSelectedColumn(db);
				rebuildWithColumns(db, true);
				break;
			case 6:
			case 7:
			case 8:
                SpellStatistics.addSelectedColumn(db);
				// oldVersion is 6 to 8 here, so time conversion is always requested.
				rebuildWithColumns(db, oldVersion < 9);
				break;
			default: 
                // Old versions outside 1 to 8 end up here; the catch below turns this into a full
                // rebuild.
                throw new IllegalStateException("Unimplemented case occurred while upgrading hist./fav. table(s); old version: " + oldVersion + "; new version: " + newVersion);
			}
			db.setTransactionSuccessful();
			needRebuild = false;
		} catch (RuntimeException e) {
			Log.e("HistoryDatabase", "Upgrade from version " + oldVersion + " failed; rebuilding tables", e);
		} finally {
			db.endTransaction();
		}
		
		if (needRebuild) {
			// Runs outside the rolled-back transaction; history and favorites are dropped first so
			// CREATE TABLE does not fail on tables left by the rollback.
			for (String tableName : tableNames) {
				db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
			}
			// The recreated history and favorites tables are empty; spell_statistics is created
			// only if it is missing.
			onCreate(db);
		}
	}

}
