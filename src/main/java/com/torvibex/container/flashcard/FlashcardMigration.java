/*
 * Checks a set of card boxes against the dictionary that is open now and edits that set in place.
 * A box is dropped when its article's word is missing or differs from the stored headword, and
 * also in the cases described below. Each dropped box is also added to removedBoxes so the caller
 * can store it. For multi-card boxes, searchArticle translates the article through
 * TranslationCollector to get its flashcard link blocks. Each card is then remapped to the link at
 * its sequence number. An exception while handling one box drops only that box, and the loop
 * carries on.
 */
package com.torvibex.container.flashcard;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.TranslationListener;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.TranslationCallback;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.FlashCardLinkBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FlashcardMigration {

    /**
     * This is the caller's own set: migrate removes entries from it through its iterator.
     */
    private final Set<CardBox> cardBoxes;
    private final Dictionary dictionary;
    /**
     * This set keeps growing across calls, so calling migrate twice adds both runs' removals.
     */
    private Set<CardBox> removedBoxes;

    public FlashcardMigration(final Set<CardBox> cardBoxes, final Dictionary dictionary) {
        this.cardBoxes = cardBoxes;
        this.dictionary = dictionary;
        this.removedBoxes = new HashSet<>();
    }

    /**
     * Selects the article's list and translates its item into a new collector. It then attaches
     * the collector as the engine's sound listener only while the cursor is moved to the item's
     * path and position. Afterwards it detaches the listener again.
     */
    private TranslationCollector searchArticle(final ArticleRef ar) {
        final TranslationCollector collector = new TranslationCollector(LaunchApplication.getInstance(), dictionary);
        dictionary.selectList(ar.listId);
        dictionary.toRoot();
        WordItem item = dictionary.getWordItem(ar);
        collector.translateItem(item);
        dictionary.getEngine().setSoundListener(collector);
        dictionary.toRoot();
        dictionary.setPath(item.getPathIds());
        dictionary.commitIndex(item.getPosition());
        dictionary.getEngine().setSoundListener((TranslationCallback) null);

        return collector;
    }

    public void migrate() {

        Log.d("shdd", hashCode() + "|\tMigrationFlashCardsDemoToFull.migrate; Dictionary word base :"+
                dictionary.getEngine().getOpenedPath() );
        Log.d("shdd", hashCode() + "|\tMigrationFlashCardsDemoToFull.migrate; mCardBoxes.size():" +
                cardBoxes.size());

        for (Iterator<CardBox> iterBox = cardBoxes.iterator(); iterBox.hasNext(); ) {

            CardBox thisCardBox = iterBox.next();
            try {

            dictionary.selectList(thisCardBox.getParentArticle().listId);
            dictionary.setCursor(-1);

            // The word is looked up by the stored global article id after the cursor has been
            // reset. The next check compares it with the headword saved in the box.
            String thisBaseWord = dictionary.getWordById(thisCardBox.getParentArticle().globalArticleId);

            // For example, if the stored headword is "run" but this base returns "runner" for that
            // id, compare is not zero and the box is dropped.
            if (TextUtils.isEmpty(thisBaseWord) ||
                    dictionary.compare(thisBaseWord, thisCardBox.getParentArticle().headword) != 0) {

                Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; remove card box" +
                        "; Words are not equals: thisBase:"+
                        thisBaseWord + " != " + "storedCard:"+thisCardBox.getParentArticle()
                        .headword);

                removedBoxes.add(thisCardBox);
                iterBox.remove();
                continue;
            }

            // One-card boxes are never rebuilt. They are either dropped, when isCardSearchable
            // returns true, or kept as they are.
            if (thisCardBox.getType() == CardBox.CardBoxType.ONE_CARD_FOR_ARTICLE) {
                if (DictionaryUtils.WordChecker.isCardSearchable(thisCardBox.getParentArticle(), dictionary)) {

                    Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; remove card box" +
                            "(ONE_CARD_FOR_ARTICLE)" +
                            "; It is DEMO article : " + thisCardBox.getParentArticle().headword);
                    removedBoxes.add(thisCardBox);
                    iterBox.remove();
                }
                continue;
            }

            final TranslationCollector helper = searchArticle(thisCardBox.getParentArticle());

            // The position of each link in this list matches a card's sequence number, and that is
            // used to pair cards with links below.
            List<FlashCardLinkBlock> cardsForArticle = dictionary.buildFlashCardLinks(helper.getTranslations(), dictionary.getWordItem(thisCardBox.getParentArticle()));

            Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; cardsForArticle: " + cardsForArticle.size() + " parentArticle: " + thisCardBox.getParentArticle().toString());

            if (cardsForArticle.isEmpty()) {
                Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; remove card box" +
                        "; In current base flashcards is unavailable for article:" +
                        thisCardBox.getParentArticle().headword);
                removedBoxes.add(thisCardBox);
                iterBox.remove();
                continue;
            }
            for (Iterator<FlashCard> iterCard = thisCardBox.getCards().iterator(); iterCard.hasNext(); ) {
                FlashCard boxCard = iterCard.next();
                int cardIdx = boxCard.getSequenceNumber();
                // For example, with three links, cards with sequence numbers 0 to 2 are remapped
                // and a card numbered 3 or more is removed from the box.
                if (cardIdx >= cardsForArticle.size()) {
                    Log.d("shdd", hashCode() + "|\tMigrationFlashCardsDemoToFull.migrate; remove card:" + boxCard.toString());
                    iterCard.remove();
                    continue;
                }
                Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; update card from:" + boxCard.toString());

                FlashCardLinkBlock linkOnCurrentCard = cardsForArticle.get(cardIdx);

                WordItem item = helper.getTranslatedItem();
                // Both sides come from the same translated item. The question uses the link's
                // start and end indices, and the answer uses its line and column indices.
                ArticleRef questionArticle = ArticleRef.fromWordItem(item, linkOnCurrentCard.startIndex, linkOnCurrentCard.endIndex);
                ArticleRef responseArticle = ArticleRef.fromWordItem(item, linkOnCurrentCard.lineIndex, linkOnCurrentCard.columnIndex);
                boxCard.setSides(questionArticle, responseArticle);
                Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; update card to:"+ boxCard.toString());
            }

            Log.d("shdd", hashCode()+"|\tMigrationFlashCardsDemoToFull.migrate; after migrate cards in box: "+thisCardBox.getCards().size());

            }catch (Exception e){
                removedBoxes.add(thisCardBox);
                iterBox.remove();
            }
        }
    }

    public Set<CardBox> getRemovedBoxes() {
        return removedBoxes;
    }

    /**
     * Gathers the visible flashcard link blocks reported while an item is translated.
     */
    public static class TranslationCollector extends TranslationListener {
        private List<FlashCardLinkBlock> mTranslations = new ArrayList<>();

        public TranslationCollector(Context context, Dictionary dictionary) {
            super(context, dictionary);
        }

        /**
         * Returns the live list, which keeps growing as more blocks are accepted.
         */
        public List<FlashCardLinkBlock> getTranslations() {
            return  mTranslations;
        }

        @Override
        public boolean accept(BaseBlock block) {
            boolean result;
            if (block instanceof FlashCardLinkBlock) {
                // Hidden links are skipped
                if (!((FlashCardLinkBlock) block).hidden) {
                    mTranslations.add((FlashCardLinkBlock) block);
                }
                result = true;
            } else {
                result = mTranslations.isEmpty();
            }
            return result;
        }
    }
}
