/*
 * Enumerates the search modes and input methods offered in the UI. Each constant carries a
 * persistent string key plus icon, selected-icon, title and help resource ids, with -1 marking a
 * resource the entry lacks. fromKey maps a stored key back to a constant, and getHelpText turns
 * the help resource into formatted text.
 */
package com.evrivo.input;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.ResourceUtils;

public enum SearchType {
	HEADWORD("headword", R.drawable.icn_srch_headword,
			R.drawable.icn_srch_headword_sel, R.string.search_type_def,
			R.string.search_help_def),
	FULLTEXT("fulltext", R.drawable.icn_srch_fts, R.drawable.icn_srch_fts_sel,
			R.string.search_type_fts, R.string.search_help_fts),
	WILDCARD("wildcard", R.drawable.icn_search_wildcard,
			R.drawable.icn_search_wildcard_sel, R.string.search_type_wildcard,
			R.string.search_help_wildcard),
	SIMILAR("similar", R.drawable.icn_search_similar,
			R.drawable.icn_search_similar_sel, R.string.search_type_similar,
			R.string.search_help_similar),
	ANAGRAM("anagram", R.drawable.icn_search_anagram,
			R.drawable.icn_search_anagram_sel, R.string.search_type_anagram,
			R.string.search_help_anagram),

	CONTENTS("contents", R.drawable.contents,
			R.drawable.icn_search_headword_sel, R.string.search_type_def,R.string.search_help_def),
	PICTURE_DICTIONARY_FROM("picture_dictionary_from", -1, -1, -1, -1),
	PICTURE_DICTIONARY_TO("picture_dictionary_to", -1, -1, -1, -1),
	BY_DICTIONARY_FOR_SEARCH_LIST("by_dictionary_for_search_list", -1, -1, -1, -1),
	OXFORD_GRAMMAR("oxford_grammar", -1, -1, -1, -1),
	COLLOCATIONS_FTS("collocations_fts", R.drawable.icn_search_fts, R.drawable.icn_search_fts_sel, -1, -1),

	/**
	 * Input methods from here on have no selected icon. BUFFER, PENREADER and GOGGLES are the
	 * values returned by the handlers' getType.
	 */
	VOICE("voice", R.drawable.icn_input_voice, -1, R.string.input_type_voice,
			R.string.input_help_voice),
	PENREADER("penreader", R.drawable.icn_input_pen, -1,
			R.string.input_type_penreader, R.string.input_help_penreader),
	BUFFER("buffer", R.drawable.icn_input_buf, -1,
			R.string.input_type_buffer, R.string.input_help_buffer),
	GOGGLES("goggles", R.drawable.icn_input_goggles, -1,
			R.string.input_type_goggles, R.string.input_help_goggles);

	public final String key;
	public final int iconRes;
	public final int selectedIconRes;
	public final int titleRes;
	public final int helpRes;

	private SearchType(String key, int iconRes, int selectedIconRes,
			int titleRes, int helpRes) {
		this.key = key;
		this.iconRes = iconRes;
		this.selectedIconRes = selectedIconRes;
		this.titleRes = titleRes;
		this.helpRes = helpRes;
	}

	/**
	 * Linear scan by key. An unknown or null key returns def, so "fulltext" gives FULLTEXT while
	 * "nope" gives def.
	 */
	public static SearchType fromKey(String key, SearchType def) {
		for (SearchType type : values()) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return def;
	}

	/**
	 * For WILDCARD on Lollipop and later, each '?' in the help string is wrapped on both sides in
	 * a numeric character entity before HTML parsing. Every other case is parsed unchanged.
	 */
	public Spanned getHelpText() {
		final String spanned = ResourceUtils.getString(helpRes);
		final String str = (this == WILDCARD && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? spanned.replace("?", "&#xfeff;?&#xfeff;") : spanned;
		return Html.fromHtml(str);
	}
}
