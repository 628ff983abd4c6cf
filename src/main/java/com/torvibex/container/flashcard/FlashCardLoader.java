package com.torvibex.container.flashcard;

import android.os.Handler;
import android.os.Looper;

import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySnapshot;
import com.evrivo.core.WordItem;
import com.evrivo.core.remote.RemoteTranslator;
import com.evrivo.jni.engine.TranslationCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills in the HTML of quiz cards, one card per step on the main thread, so the views waiting on
 * a card hear of it in order. The front side is the brand's quiz page, the back side the article
 * of the card's back. Only one loader runs: restart() cancels the previous one.
 */
public class FlashCardLoader {
    /**
     * The loader started last. It is read and replaced only under the class lock in restart().
     */
    private static FlashCardLoader current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<QuizCard> queue = new ArrayList<QuizCard>();
    /**
     * Volatile, so the flag set by cancel() is seen by the step running on the main thread.
     */
    private volatile boolean cancelled;

    /**
     * Each run loads one card and then posts itself again, so the main thread handles other
     * messages between cards instead of blocking for the whole list.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (cancelled || queue.isEmpty()) {
                return;
            }
            // Cards leave the queue in the order they were added.
            load(queue.remove(0));
            handler.post(this);
        }
    };

    /**
     * The previous loader is cancelled before the new one is published, so at most one keeps
     * stepping.
     */
    public static synchronized FlashCardLoader restart() {
        if (current != null) {
            current.cancel();
        }
        current = new FlashCardLoader();
        return current;
    }

    public void loadAll(List<QuizCard> cards) {
        queue.addAll(cards);
        // Adding to a running loader only lengthens its queue. An extra chain of steps just
        // interleaves, and cards still leave in order.
        handler.post(step);
    }

    public void loadForQuiz(List<QuizCard> cards) {
        loadAll(cards);
    }

    public void cancel() {
        cancelled = true;
        // Removing the callback drops a posted step, and clearing the queue stops a step that is
        // already running from going on.
        handler.removeCallbacks(step);
        queue.clear();
    }

    private void load(QuizCard card) {
        Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getDictionary();
        // Cards already complete are skipped, and so is every card while there is no flashcard
        // dictionary.
        if (card.getHtmlState() == QuizCard.HtmlState.COMPLETE || dictionary == null) {
            return;
        }
        card.setFrontHtml(BrandSpecs.getInstance().buildQuizHtml(card, dictionary));
        card.setBackHtml(renderArticle(dictionary, card.getFlashCard().getBackSide()));
    }

    /**
     * Translates the article with a listener of its own, then puts the dictionary back where it was.
     */
    private static String renderArticle(Dictionary dictionary, ArticleRef article) {
        // The snapshot is restored in finally, so the lookup and commit never leave the dictionary
        // moved, even on an early return or an exception.
        DictionarySnapshot snapshot = DictionarySnapshot.capture(dictionary);
        try {
            WordItem item = dictionary.getWordItem(article);
            if (item == null) {
                // A missing article gives an empty back side.
                return "";
            }
            RemoteTranslator translator = new RemoteTranslator(LaunchApplication.getInstance(), dictionary);
            translator.addWord(item);
            // The translator is attached only around commitIndex and detached in finally, so the
            // engine never keeps it.
            dictionary.getEngine().setSoundListener(translator);
            try {
                dictionary.commitIndex(item.getPosition());
            } finally {
                dictionary.getEngine().setSoundListener((TranslationCallback) null);
            }
            return translator.translate();
        } finally {
            snapshot.restore();
        }
    }
}
