/*
 * Holds the fields of one engine row: title, lock flag, global index, encoded blob and extra key.
 * toJson opens a fresh engine for the given language pair on every call to fetch the hierarchy and
 * raw blob, and closes it in finally. If the pair cannot be opened, it returns an empty object; if
 * a JSONException occurs, it returns the object as filled so far.
 */
package com.torvibex.container.engine;

import java.util.List;

import com.evrivo.core.BinaryEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of an engine "entry" - short view or a "word", with transcription, translations, etc
 */
public class EntryRecord {
	private String title;
	/**
	 * isLocked unboxes this, so it must not be null.
	 */
	private Boolean locked;
	private int globalIndex;
	private String blob;
	private String extra;

	public EntryRecord(String title, Boolean locked, int globalIndex, String blob, String extra) {
		this.title = title;
		this.locked = locked;
		this.globalIndex = globalIndex;
		this.blob = blob;
		this.extra = extra;
	}

	private static JSONObject buildJson(final EntryRecord entryRecord, final String langFrom, final String langTo) {
		EngineLoader loader = EngineLoader.open(langFrom, langTo);
		JSONObject jsonObject = new JSONObject();
		if (loader != null) {
			List<Integer> hierarchy = loader.getHierarchy(entryRecord);
			try {
				jsonObject.put("globalindex", entryRecord.getGlobalIndex());
				jsonObject.put("ierarhy", new JSONArray(hierarchy));
				jsonObject.put("Blob", BinaryEncoder.encode(loader.getBlob(entryRecord)));
				// Words add their translations under "wordtranslates"; other entries carry only a
				// "name".
				if (entryRecord.isWord()) {
					jsonObject.put("word", entryRecord.getTitle());
					jsonObject.put("wordtranslates", new JSONArray(((WordEntry) entryRecord).getTranslations()));
				} else {
					jsonObject.put("name", entryRecord.getTitle());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				loader.close();
			}
		}
		return jsonObject;
	}

	public String getTitle() {
		return title;
	}

	public JSONObject toJson(final String langFrom, final String langTo) {
		return buildJson(this, langFrom, langTo);
	}

	public boolean isLocked() {
		return locked;
	}

	public int getGlobalIndex() {
		return globalIndex;
	}

	public boolean isWord() {
		return false;
	}
}
