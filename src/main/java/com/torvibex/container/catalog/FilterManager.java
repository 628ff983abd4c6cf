/*
 * Decides which catalog products appear for the chosen filter kind and remembers the last kind in
 * preferences under "last_filter". Product lists come from ProductCatalog, ordered for that kind,
 * and KindFilter then keeps the products matching the kind. Collections match through their shelf
 * group's items. The singleton starts at ALL, and the saved kind is read only through
 * getSavedFilter. getFilteredItems falls back to ALL, and persists that choice, when the current
 * kind matches nothing.
 */
package com.torvibex.container.catalog;

import android.content.SharedPreferences;

import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.filter.ItemGroup;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.CoreController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterManager {

    private static FilterManager instance = null;
    /**
     * This is initialized when the class loads, so the LaunchApplication instance must exist
     * before FilterManager is first used.
     */
    private static final SharedPreferences prefs = PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Filter);

    private FilterKind currentFilter = FilterKind.ALL;

    private FilterManager() {
    }

    public static FilterKind getSavedFilter() {
        // A missing or unknown stored key becomes ALL through fromKey.
        return FilterKind.fromKey(
                prefs.getString("last_filter", FilterKind.ALL.key));
    }

    public static FilterManager getInstance() {
        return instance == null
                ? instance = new FilterManager()
                : instance;
    }

    public List<Product2> getFilteredItems() {
        List<Product2> items = getItemsFor(currentFilter);

        // Reset filter on empty.
        if (items.isEmpty() && currentFilter != FilterKind.ALL) {
            // For example, if DISCOUNTED yields no products, ALL is stored and its list is
            // returned. If ALL is empty too, the empty list is returned.
            setFilter(FilterKind.ALL);
            items = getItemsFor(FilterKind.ALL);
        }

        return items;
    }

    public List<Product2> getItemsFor(FilterKind filter) {
        final ArrayList<Product2> src = ProductCatalog.getInstance()
                .getOrderedProducts(filter);

        return new KindFilter(filter)
                .filter(src);
    }

    /**
     * The result follows enum declaration order and lists only the kinds that keep at least one
     * visible product.
     */
    public List<FilterKind> getAvailableFilters() {
        final ArrayList<Product2> products =
                ProductCatalog.getInstance().getVisibleProducts();

        final List<FilterKind> result = new ArrayList<>();

        for (FilterKind filter : FilterKind.values()) {
            if (!new KindFilter(filter).filter(products).isEmpty()) {
                result.add(filter);
            }
        }
        return result;
    }

    public void setFilter(FilterKind filter) {
        // Preferences are written only when the kind actually changes.
        if (currentFilter != filter) {
            currentFilter = filter;
            prefs.edit().putString("last_filter", filter.key).apply();
        }
    }

    public FilterKind getFilter() {
        return currentFilter;
    }

    /**
     * Helper to filter out unwanted products based on customer filter choice
     */
    private static class KindFilter extends ItemFilter<Product2> {

        private final FilterKind kind;

        private KindFilter(FilterKind kind) {
            this.kind = kind;
        }

        /**
         * A collection matches when any item in its shelf group matches the kind. Without a group
         * it never matches.
         */
        private boolean anyPartMatches(Product2 product) {
            final ItemGroup group = ProductCatalog.getInstance().getShelf().findGroup(product);
            if (group != null) {
                for (Product2 part : group.items) {
                    if (matchesKind(part)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean matchesKind(Product2 part) {

            final CoreController.ProductType type = CoreController.ProductType.fromInfo(part);
            boolean result = false;
            switch(kind) {
                case ALL:
                    // ALL accepts phrasebooks, dictionaries and free products. Kinds without a
                    // case here match nothing.
                    result = type == CoreController.ProductType.PHRASEBOOK || type == CoreController.ProductType.DICTIONARY || part.isFree;
                    break;
                case VERBTABELLEN:
                    result = type == CoreController.ProductType.VERBTABELLEN;
                    break;
                case AEB:
                    result = type == CoreController.ProductType.AEB;
                    break;
                case GRAMMATIK:
                    result = type == CoreController.ProductType.GRAMMATIK;
                    break;
            }

            return result;
        }

        @Override
        boolean accept(Product2 product) {
            boolean result = false;
            switch(kind) {
                case BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS:
                    result = !product.isCollection() && product.isAvailableLocally();
                    break;
                case ALL:
                    // Game-only products are accepted at once. Otherwise, having no break, ALL
                    // falls through to the shared kind-matching case.
                    if (product.hasOnlyGames()) {
                        return true;
                    }
                case VERBTABELLEN:
                case AEB:
                case GRAMMATIK:
                    result = product.isCollection() ? anyPartMatches(product) : matchesKind(product);
                    break;
                case NEWED:
                    result = BrandSpecs.getInstance().showNewAndBestsellers() && product.isNew;
                    break;
                case BESTSELLERED:
                    result = BrandSpecs.getInstance().showNewAndBestsellers() &&
                            product.supportsLocale(Locale.getDefault());
                    break;
                case DISCOUNTED:
                    // Only discounted products that are not already available locally pass.
                    result = PurchaseType.getPrices(product).discountPercent > 0 && !product.isAvailableLocally();
                    break;
                default:
                    // Every current kind has a case, so only a newly added kind without its own
                    // case reaches this.
                    throw new IllegalStateException("Not implemented");
            }
            return result;
        }
    }

    public enum FilterKind {
        ALL("all"),
        VERBTABELLEN("verb"),
        AEB("aeb"),
        GRAMMATIK("grammatik"),
        BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS("buyed"),
        NEWED("new"),
        BESTSELLERED("bestsellers"),
        DISCOUNTED("discount");

        /**
         * This is the string persisted under "last_filter".
         */
        public final String key;

        FilterKind(String key) {
            this.key = key;
        }

        /**
         * Null or unmatched input gives ALL, because the comparison is called on the constant's
         * key.
         */
        public static FilterKind fromKey(String lastFilter) {
            for (FilterKind filter: FilterKind.values()) {
                if (filter.key.equals(lastFilter)) {
                    return filter;
                }
            }
            return ALL;
        }
    }
}
