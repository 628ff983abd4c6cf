/*
 * Extends an entry with its translations, transcription and note, and reports itself as a word so
 * that JSON building adds the translations. The translations list is stored as passed, not copied.
 */
package com.torvibex.container.engine;

import java.util.List;

public class WordEntry extends EntryRecord {
	private List<String> translations;
	private String transcription;
	private String note;

	WordEntry(String title, boolean locked, List<String> translations, String transcription, String note, int globalIndex, String blob, String extra) {
		super(title, locked, globalIndex, blob, extra);
		this.translations = translations;
		this.transcription = transcription;
		this.note = note;
	}

	@Override
	public boolean isWord() {
		return true;
	}

	public List<String> getTranslations() {
		return translations;
	}

	public String getTranscription() {
		return transcription;
	}

	public String getNote() {
		return note;
	}
}
