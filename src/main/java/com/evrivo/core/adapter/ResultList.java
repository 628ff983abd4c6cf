/*
 * Plain holder for one result group: headword, offset, match index, key, variant set, expanded
 * flag, label and an optional position.
 */
package com.evrivo.core.adapter;

import java.util.Collections;
import java.util.Set;

public class ResultList {
	public String headword;
	public int offset, matchIndex;
	public final String key;
	public final Set<String> variants;
	
	public boolean expanded;
	public String label;
	
	private Integer position;
	
	public ResultList(String headword, int offset, int matchIndex, String key, Set<String> variants) {
		this.headword = headword;
		this.offset = offset;
		this.matchIndex = matchIndex;
		this.key = key;
		// Variants are wrapped in a read-only view, and null stays null. position stays null until
		// setPosition is called.
		this.variants = variants == null ? null : Collections.unmodifiableSet(variants);
	}
	public Integer getPosition() {
		return position;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	
}
