/*
 * Keeps one product's card boxes in memory and saves them through FlashcardFiles. The constructor
 * loads the regular file. If the product's unlock state, any box's engine id or the app version
 * has changed since the last recorded values, it also merges back the boxes stored as unavailable.
 * It then rebinds all boxes to the current dictionary, runs FlashcardMigration and writes the
 * removed boxes to the unavailable file. The methods that change boxes work only in memory;
 * callers must call save() to write them out. EMPTY is a placeholder backed by an immutable empty
 * set, with a null product and dictionary.
 */
package com.torvibex.container.flashcard;

import android.util.Log;

import com.torvibex.container.PreferenceGroup;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashcardStore {
    /**
     * save() skips this instance. Adding a box to it throws UnsupportedOperationException because
     * its set is Collections.emptySet().
     */
    public static final FlashcardStore EMPTY = new FlashcardStore();
    private Set<CardBox> cardBoxes;
    public CardBox selectedBox;
    private Product2 product;
    private Dictionary dictionary;

    private FlashcardStore() {
        this.cardBoxes = Collections.emptySet();
    }

    public FlashcardStore(Product2 product, Dictionary dictionary) {
        this.product = product;
        this.dictionary = dictionary;
        loadAndMigrate(product);
    }

    /**
     * Returns an empty set when the file has no "mCardBoxes" key, or when readJson timed out and
     * returned an empty object. If parsing fails partway, the boxes parsed before the failure are
     * kept.
     */
    private Set<CardBox> loadCardBoxes(Product2 product, FlashcardFiles.StorageMode mode) {
        JSONObject result = FlashcardFiles.readJson(product, mode);
        Set<CardBox> boxes = new HashSet<>();
        if (result.has("mCardBoxes")) {
            try {
                JSONArray boxArr = result.getJSONArray("mCardBoxes");
                boxes = new HashSet<>(boxArr.length());
                for (int i = 0; i < boxArr.length(); i++) {
                    boxes.add(new CardBox(boxArr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return boxes;
    }


    /**
     * Builds a new set holding only the boxes whose stored engine key findIndex can still find.
     * Each kept box's ArticleRef is updated in place: headword and note come from the dictionary's
     * current position, and list id, global id, engine id and engine key are refreshed too. An
     * empty input set is returned unchanged.
     */
    private static Set<CardBox> rebindBoxes(Dictionary dict, Set<CardBox> sourceBoxes) {
        Set<CardBox> newBoxes = sourceBoxes;
        if (!newBoxes.isEmpty()) {
            Set<CardBox> present = new HashSet<>(newBoxes.size() * 2);
            // The loop runs over an array copy, and the result is built in a separate set.
            for (CardBox ccb : newBoxes.toArray(new CardBox[newBoxes.size()])) {
                ArticleRef ar = ccb.getParentArticle();
                int realId = dict.findIndex(ar.engine);
                if (realId >= 0) {
                    ar.headword = dict.getWord(dict.getCurrentPosition());
                    ar.secondTitle = BrandSpecs.getInstance().getItemNote(dict.getItem(dict.getCurrentPosition()));
                    ar.listId = dict.getCurrentListId();
                    ar.globalArticleId = realId;
                    ar.sdcVersion = dict.engineId;
                    ar.engine = dict.getEngineKey(realId);
                    // One-card boxes get their card sides reset because the article they point to
                    // has just been rebound.
                    if (ccb.getType() == CardBox.CardBoxType.ONE_CARD_FOR_ARTICLE) {
                        ccb.resetCardSides();
                    }
                    present.add(ccb);
                }
            }
            newBoxes = present;
        }

        return newBoxes;
    }

    /**
     * Writes the layout {"product": code, "mCardBoxes": [...]}. loadCardBoxes and importJson read
     * these same keys.
     */
    private JSONObject serializeBoxes(Set<CardBox> boxes) {
        JSONObject result = new JSONObject();
        try {
            result.put("product", product.code);
            JSONArray jsonCardBoxes = new JSONArray();
            for (CardBox cb : boxes) {
                jsonCardBoxes.put(cb.toJson());
            }
            result.put("mCardBoxes", jsonCardBoxes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void loadAndMigrate(Product2 product) {
        cardBoxes = loadCardBoxes(product, FlashcardFiles.StorageMode.REGULAR);
        Dictionary dict = getDictionary();

        // The stored flag defaults to the current unlock state, so a product with no saved flag
        // does not count as changed.
        boolean unlockStateChanged = loadProductFlag() != product.isUnlocked();
        // Returns true for an empty set, so having no boxes never counts as a base mismatch.
        boolean baseMismatch = !allBoxesMatch(dict.engineId, cardBoxes);
        // Before any version has been saved, loadLastAppVersion returns null and equals(null) is
        // false, so the first load always migrates.
        boolean versionChanged = !LaunchApplication.getVersionName().equals(loadLastAppVersion());

        // Stored boxes are re-checked against the dictionary when the unlock state, the base or the app version changed
        if (unlockStateChanged || baseMismatch || versionChanged) {
            // Boxes dropped in earlier runs get another chance here: any that are valid again in
            // this base end up back in the regular file.
            cardBoxes.addAll(loadCardBoxes(product, FlashcardFiles.StorageMode.UNAVAILABLE));
            cardBoxes = rebindBoxes(dict, this.cardBoxes);
            // writeJson turns the data into text right away, so this save keeps the rebound state
            // before migrate changes it. Both writes then reach the executor in order.
            this.save();

            FlashcardMigration router = new FlashcardMigration(this.cardBoxes, dict);
            router.migrate();
            this.save();
            // This overwrites the unavailable file with only this run's removed boxes, so restored
            // boxes no longer appear in it.
            FlashcardFiles.writeJson(serializeBoxes(router.getRemovedBoxes()), product, FlashcardFiles.StorageMode.UNAVAILABLE);
        }

        // These values are saved whether or not migration ran, so the next construction compares
        // against them.
        saveProductFlag();
        saveLastAppVersion();
    }

    private boolean allBoxesMatch(String engineId, Set<CardBox> boxes) {
        boolean allEquals = true;

        for (CardBox box : boxes) {
            if (!box.getParentArticle().sdcVersion.equals(engineId)) {
                allEquals = false;
                break;
            }
        }
        return allEquals;
    }

    private boolean removeBox(CardBox cb) {
        return cb != null && cardBoxes.remove(cb);
    }

    private void saveProductFlag() {
        boolean isPro = product.isUnlocked();
        // Uses commit, so the preference is written before the method returns. The key is "pbop_"
        // plus the product code.
        PreferenceGroup.Flashcards.getPreferences().edit().putBoolean("pbop_" + product.code, isPro).commit();
    }

    private boolean loadProductFlag() {
        return PreferenceGroup.Flashcards.getPreferences().getBoolean("pbop_" + product.code, product.isUnlocked());
    }

    private void saveLastAppVersion() {
        PreferenceGroup.Flashcards.getPreferences().edit().putString("pav_" + product.code, LaunchApplication.getVersionName()).commit();
    }

    private String loadLastAppVersion() {
        return PreferenceGroup.Flashcards.getPreferences().getString("pav_" + product.code, null);
    }


    private void clearUnavailable() {
        FlashcardFiles.writeJson(serializeBoxes(new HashSet<CardBox>()), product, FlashcardFiles.StorageMode.UNAVAILABLE);
    }

    /**
     * Searches the boxes one by one and returns the first box with this id, or null if none has
     * it.
     */
    public CardBox findById(long id) {
        for (CardBox cb : cardBoxes) {
            if (cb.getCardBoxId() == id) {
                return cb;
            }
        }
        return null;
    }

    public CardBox findByWord(WordItem word, CardBox.CardBoxType type) {
        ArticleRef ar = ArticleRef.fromWordItem(word);
        for (CardBox cb : cardBoxes) {
            if (cb.matches(ar, type)) {
                return cb;
            }
        }
        return null;
    }

    public static class LongArrays {
        public static boolean containsId(long[] collection, long id) {
            boolean result = false;
            for (long l : collection) {
                if (l == id) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Returns null after importing boxes for this product. If the data names another product that
     * the catalog knows, it returns that product's code and imports nothing. It throws
     * JSONException when the product key is missing or names an unknown product.
     */
    public String importJson(JSONObject jsonCardBoxContainer) throws JSONException {
        String jsonProd = jsonCardBoxContainer.optString("product", null);
        if (jsonProd == null) {
            throw new JSONException("");
        } else if (jsonProd.equals(getProduct().code)) {
            JSONArray jsonArticles = jsonCardBoxContainer.getJSONArray("mCardBoxes");
            // Reserves one new id per array entry, so imported boxes get fresh ids paired by index
            // i.
            List<Long> ids = CardBox.reserveIds(jsonArticles.length());
            for (int i = 0; i < jsonArticles.length(); i++) {
                CardBox box = new CardBox(ids.get(i), jsonArticles.getJSONObject(i));
                // putBox merges multi-card boxes into an equal box that already exists instead of
                // adding a second copy.
                putBox(box);
            }
            FlashcardMigration router = new FlashcardMigration(this.cardBoxes, getDictionary());
            // Migration runs over the whole set, so existing boxes are checked again along with
            // the imported ones.
            router.migrate();
            this.save();
            jsonProd = null;
        } else{
            if (ProductCatalog.getInstance().getProduct(jsonProd) == null) {
                Log.d("shdd", "Import from another container");
                throw new JSONException("error_another_container");
            } else {
                Log.d("shdd", "jsonProd: " + jsonCardBoxContainer.get("product") + ", getProduct: " + getProduct());
                ProductCatalog.getInstance().getProduct(jsonProd).getLocalizedText(" ");
            }
        }

        return jsonProd;
    }

    public Set<CardBox> findByIds(long[] ids) {
        Set<CardBox> result = new HashSet<>();
        for (long id : ids) {
            CardBox box = findById(id);
            if (box != null)
                result.add(box);
        }
        return result;
    }


    /**
     * The write happens asynchronously, so the file may still be old when this method returns.
     */
    public void save() {
        if (EMPTY != this) {
            FlashcardFiles.writeJson(this.serializeBoxes(cardBoxes), product, FlashcardFiles.StorageMode.REGULAR);
        }
    }

    public boolean contains(CardBox source) {
        return cardBoxes.contains(source);
    }


    public JSONObject toJson() {
        return serializeBoxes(cardBoxes);
    }

    /**
     * Keeps scanning after a match, so every box with this id is removed.
     */
    public void removeById(long id) {
        for (Iterator<CardBox> iterator = cardBoxes.iterator(); iterator.hasNext(); ) {
            CardBox item = iterator.next();
            if (item.getCardBoxId() == id) {
                iterator.remove();
            }
        }
    }

    /**
     * Checks every box against the whole ids array, which costs boxes times ids comparisons.
     */
    public void removeByIds(long[] ids) {
        for (Iterator<CardBox> iter = cardBoxes.iterator(); iter.hasNext(); ) {
            if (LongArrays.containsId(ids, iter.next().getCardBoxId())) {
                iter.remove();
            }
        }
    }

    public boolean addBox(CardBox box) {
        return box != null && cardBoxes.add(box);
    }

    /**
     * Requires the same type and an equal parent article. findByWord uses CardBox.matches instead.
     */
    public boolean hasBox(WordItem wordItem, CardBox.CardBoxType type) {
        ArticleRef ar = ArticleRef.fromWordItem(wordItem);
        for (CardBox box : cardBoxes) {
            if (box.getType().equals(type) && box.getParentArticle().equals(ar)) {
                return true;
            }
        }
        return false;
    }

    public Product2 getProduct() {
        return product;
    }

    /**
     * For a multi-card box that equals an existing one, its cards are added to the existing box
     * and the method returns true. Otherwise the box is added, and the result is false if an equal
     * box is already in the set.
     */
    public boolean putBox(CardBox flashCardGroup) {
        boolean result;
        if (flashCardGroup == null) {
            result = false;
        } else {
            boolean found = false;
            if (flashCardGroup.getType() == CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE) {
                for (CardBox cb : cardBoxes) {
                    if (cb.equals(flashCardGroup)) {
                        found = true;
                        cb.addCards(flashCardGroup.getCards());
                        break;
                    }
                }
            }
            if (found) {
                result = true;
            } else {
                result = addBox(flashCardGroup);
            }
        }
        return result;
    }


    public Set<CardBox> getCardBoxes() {
        return cardBoxes;
    }

    /**
     * Removes the box and adds the same object back. If the box was not in the set, nothing is
     * added and the result is false.
     */
    public boolean replaceBox(CardBox cb) {
        return removeBox(cb) && addBox(cb);
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    /**
     * Does not stop at the first hit, so refreshEnabled is called on every box. The result is true
     * if any box for which refreshEnabled returns true has at least one enabled card.
     */
    public boolean hasFlaggedCards() {
        boolean result = false;
        for (CardBox box : this.getCardBoxes()) {
            if (box.refreshEnabled()) {
                for (FlashCard flashCard : box.getCards()) {
                    result |= flashCard.getEnabled();
                }
            }
        }
        return result;
    }

    public int countEnabledBoxes() {
        int counter = 0;
        for (CardBox box : cardBoxes) {
            if (box.refreshEnabled()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Empties both the regular file and the unavailable file, so a later migration has no dropped
     * boxes left to restore.
     */
    public void clearAll() {
        cardBoxes.clear();
        save();
        clearUnavailable();
    }
}
