/*
 * Groups the flash cards made for one parent article, either a single card for the whole article
 * or one card per link block, and tracks whether the box is enabled. Box ids come from a counter
 * in the flashcard_preferences shared preferences, which nextId and reserveIds advance. Two boxes
 * are equal when they have the same type and their parent articles match, and BrandSpecs'
 * headword-only setting decides whether the global article id counts. hashCode uses the parent
 * article under the same setting. toJson and the JSON constructors persist boxes, writing only
 * included cards.
 */
package com.torvibex.container.flashcard.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.translation.block.FlashCardLinkBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardBox implements Serializable {
    private final long cardBoxId;

    private CardBoxType type;

    private ArticleRef parentArticle;

    private boolean enabled;

    private List<FlashCard> cards;

    public enum CardBoxType {
        MANY_CARDS_FOR_ARTICLE,
        ONE_CARD_FOR_ARTICLE;

        /**
         * Example: 1 gives ONE_CARD_FOR_ARTICLE, while an ordinal such as 2 has no constant and
         * throws. toJson stores this ordinal, so reordering the constants changes how saved boxes
         * load.
         */
        public static CardBoxType fromOrdinal(int ordinal) {
            for (CardBoxType type : values()) {
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Undefined ordinal:" + ordinal + " for enum " + CardBoxType.class.getCanonicalName());
        }
    }

    /**
     * Every card read here comes back included, since FlashCard's JSON constructor sets that flag.
     */
    public CardBox(long cardBoxId, JSONObject cardBox) throws JSONException {
        this.cardBoxId = cardBoxId;
        type = CardBoxType.fromOrdinal(cardBox.getInt("mType"));
        JSONObject parentArticleJson = cardBox.getJSONObject("mParentArticle");
        parentArticle = new ArticleRef(parentArticleJson);
        enabled = cardBox.getBoolean("mEnabled");
        final JSONArray cards = cardBox.getJSONArray("mCards");
        this.cards = new ArrayList<FlashCard>(cards.length());
        for (int i = 0; i < cards.length(); i++) {
            final JSONObject card = cards.getJSONObject(i);
            this.cards.add(new FlashCard(card));
        }
    }

    private CardBox(CardBoxType type, ArticleRef parentArticle, List<FlashCard> cards) {
        // New boxes draw a fresh id and start enabled.
        cardBoxId = nextId();
        this.type = type;
        this.parentArticle = parentArticle;
        this.cards = cards;
        this.enabled = true;
    }

    public static long nextId() {
        final Context context = LaunchApplication.getInstance().getApplicationContext();
        final SharedPreferences preferences = context.getSharedPreferences("flashcard_preferences", Context.MODE_MULTI_PROCESS);

        // Starts at 42 when no counter is stored: the first call returns 42 and stores 43, and
        // apply writes the new value asynchronously.
        long nextId = preferences.getLong("unique_id", 42l);
        preferences.edit().putLong("unique_id", nextId + 1).apply();
        return nextId;
    }

    public CardBox(JSONObject cardBox) throws JSONException {
        this(cardBox.getLong("mLocalId"), cardBox);
    }

    public static CardBox createOneCard(WordItem parentItem) {
        CardBoxType type = CardBoxType.ONE_CARD_FOR_ARTICLE;
        ArticleRef parentArticle = ArticleRef.fromWordItem(parentItem);
        // The single card has the empty placeholder as its front and the parent article as its
        // back.
        ArticleRef.EmptyArticleRef emptyArticle = ArticleRef.emptyArticle();
        List<FlashCard> cards = new ArrayList<FlashCard>();
        cards.add(new FlashCard(emptyArticle, parentArticle));
        return new CardBox(type, parentArticle, cards);
    }

    public static CardBox createManyCards(WordItem parentItem, List<FlashCardLinkBlock> linkBlocks) {
        CardBoxType type = CardBoxType.MANY_CARDS_FOR_ARTICLE;
        ArticleRef parentArticle = ArticleRef.fromWordItem(parentItem);
        List<FlashCard> articleCards = new ArrayList<FlashCard>();

        for (int i = 0; i < linkBlocks.size(); ++i) {
            FlashCardLinkBlock linkBlock = linkBlocks.get(i);
            // Link-block indices fill the list id and article id slots of both side refs.
            ArticleRef frontSide = ArticleRef.fromWordItem(parentItem, linkBlock.startIndex, linkBlock.endIndex);
            ArticleRef backSide = ArticleRef.fromWordItem(parentItem, linkBlock.lineIndex, linkBlock.columnIndex);
            FlashCard flashCard = new FlashCard(frontSide, backSide, i);
            // Cards made from link blocks start excluded and disabled.
            flashCard.setIncluded(false);
            flashCard.setEnabled(false);
            // A card equal to an earlier one (same front and back) is dropped, so sequence numbers
            // can have gaps: if blocks 0 and 1 give equal sides, only the card numbered 0 remains.
            if (!articleCards.contains(flashCard)) articleCards.add(flashCard);
        }
        return new CardBox(type, parentArticle, articleCards);
    }

    /**
     * Reserve new IDs and returns list of new unique IDs
     * @param requiredCount quantity ids
     * @return uniqueIDs
     */
    public static List<Long> reserveIds(int requiredCount) {
        final Context context = LaunchApplication.getInstance().getApplicationContext();
        final SharedPreferences preferences = context.getSharedPreferences("flashcard_preferences", Context.MODE_MULTI_PROCESS);

        // Example: a stored counter of 50 and requiredCount 3 return [50, 51, 52] and store 53; a
        // count of 0 returns an empty list and stores 50 again.
        long nextId = preferences.getLong("unique_id", 42l);
        List<Long> result = new ArrayList<Long>(requiredCount);
        for (int i = 0; i < requiredCount; ++i) {
            result.add(nextId++);
        }
        preferences.edit().putLong("unique_id", nextId).apply();
        return result;
    }

    private boolean hasEnabledCard() {
        for (FlashCard card : cards) {
            if (card.getEnabled()) return true;
        }
        return false;
    }

    /**
     * Adds only cards of other that are not already here by FlashCard equality, so for duplicates
     * the existing card keeps its counters and flags.
     */
    public void merge(CardBox other) {
        for (FlashCard card : other.cards) {
            if (!this.cards.contains(card)) {
                this.cards.add(card);
            }
        }
    }

    public void addCards(List<FlashCard> cards) {
        // The set drops duplicates within the argument as well as cards already present; the added
        // cards follow the set's iteration order, not the list order.
        Set<FlashCard> result = new HashSet<FlashCard>(cards);
        result.removeAll(this.cards);
        this.cards.addAll(result);
    }

    /**
     * The box flag is copied onto every card, overwriting per-card values.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (FlashCard card : cards) {
            card.setEnabled(this.enabled);
        }
    }

    public boolean matches(ArticleRef parentArticle, CardBoxType type) {
        // In headword-only mode the flag passed is false, so the global article id is ignored and
        // only list id, sdc id and headword are compared.
        return type == this.type && ArticleRef.isSameArticle(this.parentArticle, parentArticle, !BrandSpecs.getInstance().isHeadwordOnlyMatching());
    }

    public void resetCardSides() {
        if (getType() == CardBoxType.ONE_CARD_FOR_ARTICLE) {
            for (FlashCard card : cards) {
                // Keeps each front side and points the back side at the current parent article
                // again; any other box type throws.
                card.setSides(card.getFrontSide(), getParentArticle());
            }
        } else {
            throw new UnsupportedOperationException("This operation only for card boxes with type : " + CardBoxType.ONE_CARD_FOR_ARTICLE);
        }
    }

    public void includeEnabledCards() {
        for (FlashCard card : cards) {
            // Only ever sets included, never clears it.
            card.setIncluded(card.getIncluded() || card.getEnabled());
        }
    }

    public boolean allCardsEnabled() {
        for (FlashCard card : cards) {
            if (!card.getEnabled()) return false;
        }
        return true;
    }

    public boolean anyCardIncluded() {
        for (FlashCard card : cards) {
            if (card.getIncluded()) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CardBox)) return false;

        CardBox other = (CardBox) obj;
        // Uses this box's matching rule. Equal boxes share a hashCode because both depend only on
        // the parent article under the same setting, while type is checked only here.
        return matches(other.parentArticle, other.type);
    }

    public CardBoxType getType() {
        return type;
    }

    public List<FlashCard> getCards() {
        return cards;
    }

    public boolean refreshEnabled() {
        enabled = hasEnabledCard();
        return enabled;
    }

    @Override
    public int hashCode() {
        return ArticleRef.hashOf(parentArticle, !BrandSpecs.getInstance().isHeadwordOnlyMatching());
    }

    public String getHeadword() {
        // parentArticle must be non-null here and in getSecondTitle.
        return parentArticle.headword;
    }

    public String getSecondTitle() {
        return parentArticle.secondTitle;
    }

    /**
     * Example: included cards at 80 and 50 percent plus an excluded one at 10 give 50; no cards,
     * or none included, give 0.
     */
    public byte getPercentage() {
        if (!cards.isEmpty()) {
            Integer result = null;
            for (FlashCard card : cards) {
                if (card.getIncluded()) {
                    if (result == null) {
                        result = card.getPercentage();
                    }
                    result = Math.min(card.getPercentage(), result);
                }
            }
            return result == null ? 0 : result.byteValue();
        }
        return 0;
    }

    public void toggleEnabled() {
        // Flips the box flag and copies it onto every card, overwriting per-card values.
        this.enabled = !this.enabled;
        for (FlashCard card : cards) {
            card.setEnabled(this.enabled);
        }
    }

    public ArticleRef getParentArticle() {
        return parentArticle;
    }

    public CharSequence getPercentageText() {
        return String.valueOf(getPercentage()) + "%";
    }

    public long getCardBoxId() {
        return cardBoxId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject cardBox = new JSONObject();
        cardBox.put("mLocalId", cardBoxId);
        cardBox.put("mType", type.ordinal());
        cardBox.put("mParentArticle", parentArticle.toJson());
        cardBox.put("mEnabled", enabled);
        JSONArray cards = new JSONArray();
        for (FlashCard card : this.cards) {
            // Excluded cards are not saved, so they are gone after reloading.
            if (!card.getIncluded()) continue;
            cards.put(card.toJson());
        }
        cardBox.put("mCards", cards);
        return cardBox;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getName());
        builder.append("[").append(hashCode()).append("]");
        builder.append("{");
        builder.append(" id : ").append(getCardBoxId());
        builder.append(", parentArticle : ").append(parentArticle);
        builder.append(", name : ").append(getHeadword());
        builder.append(", secondName : ").append(getSecondTitle());
        builder.append(", percentage : ").append(getPercentage());
        // refreshEnabled recomputes and stores the flag, so printing a box also updates its
        // enabled state.
        builder.append(", enabled : ").append(refreshEnabled());
        builder.append(", cards : ").append(Arrays.toString(getCards().toArray()));
        builder.append("}");
        return builder.toString();
    }
}
