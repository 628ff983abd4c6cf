/*
 * Shows a popup grid of the selected flashcard box's cards so the user can enable or disable each
 * one, then stores the box when the popup closes. The constructor takes the box from the session,
 * builds the QuickAction and wires its content. setupView turns the cards into QuizCards, renders
 * each back side through one shared CardRenderer, and attaches the grid adapter after a short
 * delay. A local broadcast keeps the select-all icon in step with single-card clicks.
 * saveAndClose, run from the done button and on dismiss, commits the enabled cards and frees the
 * rendered images.
 */
package com.torvibex.container.flashcard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.FlashCardLoader;
import com.torvibex.container.flashcard.quiz.HtmlListener;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.model.FlashCard;
import com.torvibex.container.flashcard.ui.adapter.CardAdapter;
import com.torvibex.container.flashcard.ui.widget.CardRenderer;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.widget.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.List;

public class AddCardsController implements QuickAction.DismissListener {

    private CardRenderer webPanel;
    /**
     * Restarted and given the card list at the end of setupView; cancelled first thing in
     * saveAndClose so its loading stops before the box is committed.
     */
    private FlashCardLoader cardBox;
    private ArrayList<QuizCard> cards;
    private ImageView selectAllIcon;
    private CardAdapter cardsAdapter;
    private QuickAction quickAction;
    private final android.support.v4.app.Fragment fragmentActivity;

    /**
     * Registered together with the adapter after the 50 ms delay and unregistered in onDismiss.
     * Each broadcast re-derives the icon from the box instead of tracking clicks, passing the
     * negation of allCardsEnabled, the same rule setupView uses.
     */
    private final BroadcastReceiver cardsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean allSelected = !flashCardProvider.allCardsEnabled();
            setSelectAllIcon(selectAllIcon, allSelected);
        }
    };

    private final CardBox flashCardProvider;

    /**
     * Shared by the info, select-all and done views; a click from any other id falls through the
     * switch and does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case android.support.v7.appcompat.R.id.info:
                    FCAddingCardsActivity.showInfoDialog(fragmentActivity);
                    break;
                case R.id.select_all:
                    toggleSelectAll();
                    break;
                case R.id.done:
                    saveAndClose();
                    quickAction.dismiss();
                    break;
            }
        }
    };

    /**
     * Requires the session's default flashcards to already have a selected box, and throws
     * IllegalStateException before any view is built if it does not.
     */
    public AddCardsController(android.support.v4.app.Fragment fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        flashCardProvider = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().selectedBox;
        if (flashCardProvider == null) {
            throw new IllegalStateException("Missing init FlashCardProvider.tmpBoxForAdding ");
        }
        quickAction = new QuickAction(
                fragmentActivity.getActivity().getApplicationContext(),
                R.layout.mflashcard_quickaction_adding_card);
        quickAction.setDismissListener(this);
        final View contentView = quickAction.getContentView();
        setupView(contentView);
    }

    /**
     * Wraps each FlashCard in a QuizCard bound to the same box and asks for its back-side HTML.
     * The returned list keeps the source order, so index i in it matches the position handed to
     * the renderer for that card.
     */
    private ArrayList<QuizCard> toCardList(List<FlashCard> flashCards) {
        final ArrayList<QuizCard> cards = new ArrayList<QuizCard>();
        for (int i = 0; i < flashCards.size(); i++) {
            FlashCard card = flashCards.get(i);
            QuizCard quizCard = new QuizCard(card, flashCardProvider);
            cards.add(quizCard);
            // Copied into a final local so each callback renders into its own card's slot; for
            // example, the third card always renders with position 2.
            final int position = i;
            quizCard.requestBackHtml(new HtmlListener() {
                @Override
                public void onHtmlLoaded(String html, QuizCard.Side side, QuizCard card, boolean isImage) {
                    // Render requests from different cards' callbacks are serialized on the one
                    // shared renderer.
                    synchronized (webPanel) {
                        webPanel.requestRender(html, card, card.getFlashCard().getBackSide(), position, null);
                    }
                }
            });
        }
        return cards;
    }

    /**
     * true selects the reset-all drawable and false the select-all drawable.
     */
    static void setSelectAllIcon(ImageView selectAllIcon, boolean isSelected) {
        selectAllIcon.setImageResource(isSelected ? R.drawable.ic_action_reset_all_dark : R.drawable.ic_action_select_all_dark);
    }

    /**
     * Sets every card to the opposite of the box's current all-enabled answer, so a box not
     * reported as all-enabled becomes fully enabled. The pre-flip value passed to the icon is the
     * negation of the new state, which matches the receiver's rule.
     */
    private void toggleSelectAll() {
        boolean allEnabled = flashCardProvider.allCardsEnabled();
        for (QuizCard card : cards) {
            card.getFlashCard().setEnabled(!allEnabled);
        }
        cardsAdapter.notifyDataSetChanged();
        setSelectAllIcon(selectAllIcon, allEnabled);
    }

    /**
     * webPanel must exist before toCardList runs, because the HTML callbacks registered there
     * render through it.
     */
    private void setupView(View contentView) {
        final GridView grid = (GridView) contentView.findViewById(R.id.cards_grid);
        final WebView webView = (WebView) contentView.findViewById(R.id.flash_card_web_view1);

        grid.setLayoutTransition(null);
        webPanel = new CardRenderer(webView);
        cards = toCardList(flashCardProvider.getCards());
        // A single card gets one full-width column; any other count, including zero, lets the grid
        // fit as many columns as the width allows.
        if (cards.size() == 1) {
            grid.setNumColumns(1);
        } else {
            grid.setNumColumns(GridView.AUTO_FIT);
        }
        // Adapter creation and receiver registration run 50 ms later on the grid's message queue,
        // so cardsAdapter stays null until then.
        grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                cardsAdapter = new CardAdapter(
                        AddCardsController.this.fragmentActivity.getActivity(),
                        grid,
                        cards,
                        FCDetailSettingsFragment.LaunchMode.ADD_CARDS,
                        webPanel);
                grid.setAdapter(cardsAdapter);
                LocalBroadcastManager.getInstance(AddCardsController.this.fragmentActivity.getActivity()).registerReceiver(cardsChangedReceiver, new IntentFilter("FC_HOLDER_ITEM_CLICK_BROADCAST"));
            }
        }, 50);
        selectAllIcon = (ImageView) contentView.findViewById(R.id.select_all);
        selectAllIcon.setOnClickListener(clickListener);
        boolean allSelected = !flashCardProvider.allCardsEnabled();
        setSelectAllIcon(selectAllIcon, allSelected);

        View infoBtn = contentView.findViewById(android.support.v7.appcompat.R.id.info);
        infoBtn.setOnClickListener(clickListener);

        View doneBtn = contentView.findViewById(R.id.done);
        doneBtn.setOnClickListener(clickListener);

        // Loading starts only after the whole list is built, so every QuizCard has already
        // registered its back-side request.
        cardBox = FlashCardLoader.restart();
        cardBox.loadForQuiz(cards);
    }

    /**
     * Cancels the loader before committing, then writes the enabled cards into the box.
     */
    private void saveAndClose() {
        cardBox.cancel();
        flashCardProvider.includeEnabledCards();

        // The box is put back and the session flashcards saved only when refreshEnabled reports
        // true or the box is already in the default collection; otherwise nothing is saved.
        if (flashCardProvider.refreshEnabled() || LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().contains(flashCardProvider)) {
            LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().putBox(flashCardProvider);
            LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().save();
        }
        // Renderer cleanup runs whether or not anything was saved.
        if (webPanel != null && cards != null) {
            webPanel.clear();
            webPanel.deleteCachedImages(cards);
        }
    }


    /**
     * Runs on every dismissal, so closing the popup without the done button still commits the
     * selection.
     */
    @Override
    public void onDismiss() {
        saveAndClose();
        LocalBroadcastManager.getInstance(fragmentActivity.getActivity()).unregisterReceiver(cardsChangedReceiver);
    }

    public void onQuickActionClick(View v) {
        quickAction.show(v);
    }
}
