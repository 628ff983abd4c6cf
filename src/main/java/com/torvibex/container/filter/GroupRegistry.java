package com.torvibex.container.filter;

import com.torvibex.container.PurchaseType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds primary groups that apply regardless of ownership and secondary groups that apply only
 * when enough member products are owned.
 */
public class GroupRegistry {
	private final ArrayList<ItemGroup> primaryGroups; //that does not require the existing products
	private final ArrayList<ItemGroup> secondaryGroups; //that checks the ownership

	public GroupRegistry(ArrayList<ItemGroup> primaryGroups, ArrayList<ItemGroup> secondaryGroups) {
		this.primaryGroups = primaryGroups;
		this.secondaryGroups = secondaryGroups;
	}

	/**
	 * @return products with a known purchase type and no end date.
	 */
	private ArrayList<Product2> filterPurchasable(Collection<Product2> allDictionaries) {
		ArrayList<Product2> result = new ArrayList<>();
		for (Product2 dict : allDictionaries) {
			PurchaseType purchaseType = PurchaseType.typeOf(dict);
			// A product with an end date is left out, so it never adds to a group's owned count.
			if (purchaseType != PurchaseType.UNKNOWN && purchaseType.getEndDate(dict) == null) {
				result.add(dict);
			}
		}
		return result;
	}

	/**
	 * A group counts only when its own item is available locally, not just when it lists the
	 * product.
	 */
	private boolean hasActiveGroup(Product2 item, ArrayList<ItemGroup> groups) {
		for (ItemGroup group : groups) {
			if (group.contains(item) && group.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if a secondary group has enough purchasable items in range while its own item is not available.
	 */
	public boolean hasUnownedGroup() {
		// The catalog is read on every call, so the result follows the current catalog state.
		ArrayList<Product2> allItems = filterPurchasable(ProductCatalog.getInstance().getProducts2());
		for (ItemGroup group : secondaryGroups) {
			if (group.isCountInRange(allItems)
					&& !group.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collections are never granted through a group, even when a group lists them.
	 */
	public boolean isGrantedFor(Product2 dictionary) {
		return dictionary != null
				&& !dictionary.isCollection()
				&& (hasActiveGroup(dictionary, primaryGroups) || hasActiveGroup(dictionary, secondaryGroups));
	}

	/**
	 * Uses the same test as hasUnownedGroup but collects every matching group's item instead of
	 * stopping at the first.
	 */
	public ArrayList<Product2> getMissingItems() {
		ArrayList<Product2> result = new ArrayList<>();
		ArrayList<Product2> allItems = filterPurchasable(ProductCatalog.getInstance().getProducts2());
		for (ItemGroup group : secondaryGroups) {
			if (group.isCountInRange(allItems)
					&& !group.isAvailable()) {
				result.add(group.item);
			}
		}
		return result;
	}

	/**
	 * Primary groups come before secondary groups in the result.
	 */
	public ArrayList<ItemGroup> getGroupsFor(Product2 dictionary) {
		ArrayList<ItemGroup> allGroups = new ArrayList<>();
		allGroups.addAll(primaryGroups);
		allGroups.addAll(secondaryGroups);
		ArrayList<ItemGroup> result = new ArrayList<>();
		for (ItemGroup group : allGroups) {
			if (group.contains(dictionary) && group.isAvailable()) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * @return the items of all groups, primary groups first.
	 */
	public ArrayList<Product2> getGroupedProducts() {
		ArrayList<Product2> result = new ArrayList<>();
		for (ItemGroup group : primaryGroups) {
			result.add(group.item);
		}
		for (ItemGroup group : secondaryGroups) {
			result.add(group.item);
		}
		return result;
	}

	/**
	 * @return the group whose item is {@code product}, or null if there is none.
	 */
	public ItemGroup findGroup(Product2 product) {
		ArrayList<ItemGroup> allGroups = new ArrayList<>();
		allGroups.addAll(primaryGroups);
		allGroups.addAll(secondaryGroups);
		for (ItemGroup group : allGroups) {
			if (group.item.equals(product)) {
				return group;
			}
		}
		return null;
	}
}
