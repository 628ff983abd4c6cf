/*
 * Models a purchasable item tied to a set of member products and an inclusive count range.
 * isCountInRange counts the members in a given list against the range, while isAvailable looks
 * only at the item itself.
 */
package com.torvibex.container.filter;

import com.torvibex.container.catalog.Product2;

import java.util.ArrayList;
import java.util.Set;

public class ItemGroup {
	/**
	 * Both bounds are inclusive; the one-argument constructor pins both to one count, so
	 * CountRange(3) accepts only 3.
	 */
	public static class CountRange {
		final int min;
		final int max;

		public CountRange(int count) {
			min = max = count;
		}

		public CountRange(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public boolean contains(int count) {
			return count >= min
					&& count <= max;
		}
	}

	public final Product2 item; //item to be purchased
	public final Set<Product2> items; //items to check ownership
	private CountRange range; //range of the items that must be owned

	public ItemGroup(Product2 item, Set<Product2> items, CountRange countRange) {
		this.item = item;
		this.items = items;
		this.range = countRange;
	}

	/** Keeps only the given products that belong to this group. */
	private ArrayList<Product2> filterItems(ArrayList<Product2> paidDictionaries) {
		ArrayList<Product2> result = new ArrayList<>();
		for (Product2 dictionary : paidDictionaries) {
			if (items.contains(dictionary)) {
				result.add(dictionary);
			}
		}
		return result;
	}

	public boolean isAvailable() {
		return item.isAvailableLocally();
	}

	public boolean contains(Product2 dictionary) {
		return items.contains(dictionary);
	}

	public boolean matchesName(String dictionary) {
		for (Product2 dict : items) {
			if (dictionary.equals(dict.langFrom)
					|| dictionary.equals(dict.langTo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the pair in either direction, so ("de", "en") matches a member whose langFrom is
	 * "en" and langTo is "de".
	 */
	public boolean matchesNamePair(String from, String to) {
		for (Product2 dict : items) {
			if (from.equals(dict.langFrom) && to.equals(dict.langTo)
					|| from.equals(dict.langTo) && to.equals(dict.langFrom)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each matching entry counts, duplicates included; with range 2..3, a list of two members and
	 * one non-member gives 2, which is in range.
	 */
	public boolean isCountInRange(ArrayList<Product2> paidDictionaries) {
		ArrayList<Product2> filteredPaidDictionaries = filterItems(paidDictionaries);
		return range.contains(filteredPaidDictionaries.size());
	}
}
