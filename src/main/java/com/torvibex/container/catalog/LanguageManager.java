/*
 * Tracks which first and second language the catalog is narrowed to, and which languages are
 * offered as choices. load gathers the source and target languages of visible products and lets
 * BrandSpecs adjust the list. It then restores the selections saved under "flf" and "flt", falling
 * back to the list head. The value "_all_languages" means no restriction. An empty languages list
 * marks the data as unloaded, so clear forces the next ensureLoaded to rebuild everything.
 * filterByLanguage picks a one-language or a pair filter and consults shelf groups for
 * collections. When nothing matches, it substitutes placeholder headers followed by per-language
 * results.
 */
package com.torvibex.container.catalog;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Pair;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.filter.ItemGroup;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LanguageManager {

    private static LanguageManager instance = null;
    /**
     * The LinkedList allows addFirst for the "_all_languages" entry, and its emptiness is the
     * not-loaded signal.
     */
    private final LinkedList<String> languages = new LinkedList<>();

    private ProductCatalog catalog;

    /**
     * These are the grouped shelf products captured at load; findRecord consults groups only for
     * collections in this list.
     */
    private ArrayList<Product2> filtered;
    private final SharedPreferences prefs;

    private String firstLanguage;
    private String secondLanguage;

    private LanguageManager() {
        prefs = PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Catalog);
        load();
    }

    public static int getLanguageResId(Resources resources, String lang) {
        return
                "_all_languages".equals(lang)
                        ? R.string.lang_all
                        : ResourceUtils.getLangStringId(resources, lang);
    }

    /**
     * Returns null for non-collections and for collections not in filtered, and the filters then
     * compare the product's own languages.
     */
    private ItemGroup findRecord(final Product2 record) {
        return (record.isCollection() && filtered.contains(record)) ? catalog.getShelf().findGroup(record) : null;
    }

    /**
     * Sort languages in alphabetical order of their names, "all languages" first
     */
    private static ArrayList<Pair<String, Integer>> sortLanguages(Resources resources, Collection<String> langs) {

        final ArrayList<Pair<String, Integer>> result =
                new ArrayList<>(langs.size());

        for (String lang : langs) {
            result.add(new Pair<>(lang, getLanguageResId(resources, lang)));
        }

        Collections.sort(result, new Comparator<Pair<String, Integer>>() {
            @Override
            public int compare(Pair<String, Integer> lhs, Pair<String, Integer> rhs) {
                // "_all_languages" always sorts first. Other entries are ordered by plain
                // String.compareTo on their localized names, so "English" comes before "German".
                if ("_all_languages".equals(rhs.first) && "_all_languages".equals(lhs.first))
                    return 0;
                if ("_all_languages".equals(lhs.first))
                    return -1;
                if ("_all_languages".equals(rhs.first))
                    return 1;
                return resources.getString(lhs.second).compareTo(resources.getString(rhs.second));
            }
        });
        return result;
    }

    public ArrayList<Pair<String, Integer>> getLanguageChoices(Resources resources, List<Product2> filtered, FilterManager.FilterKind currentFilter) {
        return buildLanguageList(firstLanguage, filtered, currentFilter, resources);
    }

    private ArrayList<Pair<String, Integer>> buildLanguageList(String filterLanguage, List<Product2> products, FilterManager.FilterKind currentFilter, Resources resources) {

        ensureLoaded();

        // With the ALL filter and no first-language restriction, the full loaded list is offered.
        // Otherwise the languages come from the given products, and "_all_languages" is added only
        // when there are at least two. For example, en-de and en-fr give en, de, fr plus the all
        // entry.
        if (currentFilter == FilterManager.FilterKind.ALL && "_all_languages".equals(filterLanguage)) {
            return sortLanguages(resources, languages);

        } else {
            final Set<String> langs = new HashSet<>();

            for (Product2 product : products) {
                langs.add(product.langFrom);
                langs.add(product.langTo);
            }

            if (langs.size() > 1)
                langs.add("_all_languages");

            return sortLanguages(resources, langs);
        }
    }

    public static LanguageManager getInstance() {
        return instance == null
                ? instance = new LanguageManager()
                : instance;
    }

    private void load() {
        catalog = ProductCatalog.getInstance();

        for (Product2 product : catalog.getProducts2()) {
            if (ProductCatalog.isVisible(product)) {
                // The contains checks keep each code once, in order of first appearance.
                if (!languages.contains(product.langFrom)) {
                    languages.add(product.langFrom);
                }

                if (!languages.contains(product.langTo)) {
                    languages.add(product.langTo);
                }
            }
        }

        // With a single language, a "no restriction" entry would offer nothing new.
        if (languages.size() > 1) {
            languages.addFirst("_all_languages");
        }


        BrandSpecs.getInstance().adjustLanguages(languages);

        final String l1 = prefs.getString("flf", null);
        final String l2 = prefs.getString("flt", BrandSpecs.getInstance().getDefaultSecondLanguage());

        if (BrandSpecs.getInstance().useAllLanguagesAsFirst()) {
            this.firstLanguage = "_all_languages";
        } else {
            // A saved language that is missing or no longer offered falls back to the list head.
            // That head is "_all_languages" when two or more languages exist, unless BrandSpecs
            // moved it.
            this.firstLanguage = (l1 == null || !languages.contains(l1)) ? languages.getFirst() : l1;
        }
        // When nothing is saved, the second language starts from the brand default and then gets
        // the same validity check as the first.
        this.secondLanguage = (l2 == null || !languages.contains(l2)) ? languages.getFirst() : l2;
        this.filtered = catalog.getShelf().getGroupedProducts();
    }

    private void ensureLoaded() {
        // This reloads after clear, and also whenever a previous load found no languages.
        if (languages.isEmpty()) {
            load();
        }
    }

    public void clear() {
        // Only the list is cleared. Selections stay in memory and preferences, and the next load
        // re-validates them.
        languages.clear();
    }

    public void onFilterChanged(FilterManager fm) {
        if (fm.getFilter() == FilterManager.FilterKind.ALL) {
            return;
        }
        if ("_all_languages".equals(getFirstLanguage()) &&
                "_all_languages".equals(getSecondLanguage())) {
            return; // do not change further
        }
        // Note that getFilteredItems may itself switch the filter back to ALL when the current
        // kind is empty.
        List<Product2> filteredItems = fm.getFilteredItems();

        if (isFilterUseful(filteredItems)) {
            ensureLanguagesSelected(filteredItems);
        }
    }

    public void setFirstLanguage(String s) {
        firstLanguage = s;
        prefs.edit().putString("flf", s).apply();
    }

    public void ensureLanguagesSelected(List<Product2> products) {
        // A selection of "_all_languages" counts as found without searching.
        boolean firstFound = "_all_languages".equals(firstLanguage);
        boolean secondFound = "_all_languages".equals(secondLanguage);

        for (Product2 product : products) {
            if (!firstFound) {
                // A language counts as present if it is on either side of any product.
                if (firstLanguage.equals(product.langFrom) || firstLanguage.equals(product.langTo)) {
                    firstFound = true;
                }
            }

            if (!secondFound) {
                if (secondLanguage.equals(product.langTo) || secondLanguage.equals(product.langFrom)) {
                    secondFound = true;
                }
            }

            if (firstFound && secondFound) {
                break;
            }
        }

        // For example, first "de" and second "fr" with only en-de products leaves "fr" unfound, so
        // both selections are reset and persisted.
        if (!firstFound || !secondFound) {
            LanguageManager.getInstance().setFirstLanguage("_all_languages");
            LanguageManager.getInstance().setSecondLanguage("_all_languages");
        }
    }

    public String getFirstLanguage() {
        ensureLoaded();
        return firstLanguage;
    }

    public void setSecondLanguage(String s) {
        secondLanguage = s;
        prefs.edit().putString("flt", s).apply();
    }

    public boolean isFilterUseful(List<Product2> filteredItems) {
        ensureLoaded();
        // For example, exactly 10 items is not enough; at least 11 are needed, and more than one
        // language must exist.
        return languages.size() > 1 && filteredItems.size() > 10;
    }

    public String getSecondLanguage() {
        ensureLoaded();
        return secondLanguage;
    }

    private class LanguagePairFilter extends ItemFilter<Product2> {
        @Override
        boolean accept(final Product2 record) {
            final ItemGroup records = findRecord(record);
            // Either direction matches. For example, first "en" and second "de" accept a de-to-en
            // product. Collections use their group's matchesNamePair.
            return records != null
                    ? records.matchesNamePair(firstLanguage, secondLanguage)
                    : (firstLanguage.equals(record.langFrom) && secondLanguage.equals(record.langTo)) ||
                    (firstLanguage.equals(record.langTo) && secondLanguage.equals(record.langFrom));
        }
    }

    private class SingleLanguageFilter extends ItemFilter<Product2> {

        final String language;

        private SingleLanguageFilter(String language) {
            this.language = language;
        }

        @Override
        boolean accept(final Product2 record) {
            final ItemGroup records = findRecord(record);
            return records != null
                    ? records.matchesName(language)
                    : language.equals(record.langFrom) || language.equals(record.langTo);
        }
    }

    public List<Product2> filterByLanguage(List<Product2> filtered) {
        ensureLoaded();

        if ("_all_languages".equals(firstLanguage) && "_all_languages".equals(secondLanguage)) {
            // The input list itself is returned, not a copy.
            return filtered;
        }

        List<Product2> result;
        if ("_all_languages".equals(firstLanguage) || "_all_languages".equals(secondLanguage)) {
            // When only one side is unrestricted, filtering is by the other language alone.
            final String language = "_all_languages".equals(firstLanguage) ? secondLanguage : firstLanguage;

            result = new SingleLanguageFilter(language).filter(filtered);

        } else {
            result = new LanguagePairFilter().filter(filtered);
        }
        // filter returns a new ArrayList, so placeholders can be appended. The order is a "not
        // found" header, then the first language's header and its matches, then the same for the
        // second language when it differs.
        if (result.isEmpty()) {
            result.add(new Product2.PlaceholderProduct("lang_not_found", null, null));
            result.add(new Product2.PlaceholderProduct("lang_results", firstLanguage, null));
            result.addAll(new SingleLanguageFilter(firstLanguage).filter(filtered));

            if (!secondLanguage.equals(firstLanguage)) {
                result.add(new Product2.PlaceholderProduct("lang_results", null, secondLanguage));
                result.addAll(new SingleLanguageFilter(secondLanguage).filter(filtered));
            }
        }
        return result;
    }

}
