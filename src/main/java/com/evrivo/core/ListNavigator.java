package com.evrivo.core;

import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.List;

/**
 * Helps to navigate through dictionaries lists and catalogs.
 */
public class ListNavigator {
    protected List<Integer> listIds;

    private int currentIndex;

    protected DictionarySet owner;

    private final Backend backend = new Backend();

    public ListNavigator(DictionarySet owner) {
        this.owner = owner;

        loadListIds();
        syncIndex();
    }

    /**
     * A brand-specific navigator takes precedence. Otherwise dictionary lists are preferred over
     * catalogs. The result is null when the set has neither.
     */
    public static ListNavigator create(ActionBarActivity activity, DictionarySet set) {
        ListNavigator listNavigator = BrandSpecs.getInstance().createListNavigator(activity, set);

        if (listNavigator == null) {
            if (!set.getDictionaryLists().isEmpty()) {
                listNavigator = new ListNavigator(set);
            } else if (!set.getCatalogLists().isEmpty()) {
                listNavigator = new CatalogListNavigator(set);
            }
        }

        return listNavigator;
    }

    private void activateList(int listId) {
        // Unless rating is enabled, the first catalog list is never stored as the active list.
        // When there are no catalog lists, the list is always stored.
        if (BrandSpecs.getInstance().isRateEnabled() || owner.getCatalogLists().isEmpty()
                || (listId != owner.getCatalogLists().get(0))) {
            SearchSettings.setActiveListIndex(listId);
        }
        owner.getFirstDictionary().selectList(listId);
    }

    private void syncIndex() {
        int activeListId = SearchSettings.getActiveListIndex();
        // If the stored active list is not among this navigator's lists, the navigator falls back
        // to the first one.
        currentIndex = listIds.indexOf(activeListId);
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    protected void loadListIds() {
        listIds = owner.getLists(JNIEngine.eWordListType.DICTIONARY);
    }

    /**
     * Makes specified list as a current one.
     *
     * @param listId specified listId
     * @return true if operation made successfully.
     * Operation fails if specified list isn't in the set.
     */
    public boolean selectListId(int listId) {
        boolean result = false;
        int current = listIds.indexOf(listId);
        if (current != -1) {
            currentIndex = current;
            activateCurrent();
            result = true;
        }
        return result;
    }

    /**
     * Calling this re-activates the current list, so it has side effects on settings and on the
     * shared first dictionary.
     */
    public Dictionary getCurrentDictionary() {
        activateCurrent();
        return owner.getFirstDictionary();
    }

    public Dictionary selectAndGetDictionary(int listId) {
        activateList(listId);
        return owner.getFirstDictionary();
    }

    public boolean isCurrentValid() {
        return getCurrentDictionary().hasReverseDirection();
    }

    public void activateCurrent() {
        // This throws when listIds is empty.
        activateList(listIds.get(currentIndex));
    }

    /**
     * What the screens of the product keep beside the lists: the picture indexes of a picture
     * dictionary.
     */
    public Backend getBackend() {
        return backend;
    }

    public static class Backend {
        private List<Integer> pictureIndexes;

        public Backend getPictureSettings() {
            return this;
        }

        public List<Integer> getPictureIndexes() {
            return pictureIndexes;
        }

        public void setPictureIndexes(List<Integer> pictureIndexes) {
            this.pictureIndexes = pictureIndexes;
        }
    }


    public static class CatalogListNavigator extends ListNavigator {

        public CatalogListNavigator(DictionarySet owner) {
            super(owner);
        }

        @Override
        protected void loadListIds() {
            listIds = owner.getLists(JNIEngine.eWordListType.CATALOG);
        }
    }
}
