/*
 * Lists a box's cards in a grid, renders each from its back-side HTML, and lets the user enable,
 * disable or remove them. In add-cards mode the box is the store's selected box; in the other mode
 * it is looked up by the id in the arguments. onCreateView builds one quiz card per flash card,
 * each with a back-HTML listener that renders into a shared web view. It fills the grid after a
 * short delay and hands the cards to a FlashCardLoader. Changes are saved on every stop, and the
 * loader is released only when the activity is finishing.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.flashcard.FlashCardLoader;
import com.torvibex.container.flashcard.FlashcardStore;
import com.torvibex.container.flashcard.quiz.HtmlListener;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.ui.adapter.CardAdapter;
import com.torvibex.container.flashcard.ui.widget.CardRenderer;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.List;

public class FCDetailSettingsFragment extends Fragment {
    private FlashCardLoader quizSession;
    private CardAdapter adapter;
    private MenuItem selectAllItem;
    private List<QuizCard> quizCards;
    private CardRenderer cardWebView;
    private LaunchMode launchMode;

    private CardBox box;

    /**
     * Makes a card for every flash card in the box, enabled or not. A new card is not COMPLETE, so
     * requestBackHtml stores the listener. That listener fires once setBackHtml runs and renders
     * at the card's grid index.
     */
    private List<QuizCard> createCards(final CardRenderer cardRenderer) {
        ArrayList<QuizCard> result = new ArrayList<QuizCard>();

        for (int index = 0; index < box.getCards().size(); index++) {
            final QuizCard layout = new QuizCard(box.getCards().get(index), box);
            result.add(layout);
            // Copied into a final local so the listener keeps this card's own index.
            final int requestedQuizCardPosition = index;
            layout.requestBackHtml(new HtmlListener() {
                @Override
                public void onHtmlLoaded(String message, QuizCard.Side side, QuizCard card, boolean isLast) {
                    cardRenderer.requestRender(message, card, card.getFlashCard().getBackSide(), requestedQuizCardPosition, null);
                }
            });
        }
        return result;
    }

    public static FCDetailSettingsFragment newInstance(long cardBoxId, LaunchMode launchMode) {
        final FCDetailSettingsFragment fragment = new FCDetailSettingsFragment();
        final Bundle arguments = new Bundle();
        arguments.putLong("INITIAL_FLASHCARD_BOX_ID", cardBoxId);
        arguments.putSerializable("LAUNCH_MODE", launchMode);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        launchMode = (LaunchMode) getArguments().getSerializable("LAUNCH_MODE");

        // Stops early without a launch mode, because choosing the box depends on it.
        if (launchMode == null) {
            throw new IllegalArgumentException("Arguments for " + getClass().getCanonicalName() + " must contains " + LaunchMode.class.getCanonicalName());
        }

        if (launchMode == LaunchMode.ADD_CARDS) {
            box = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().selectedBox;

            if (box == null)
                throw new IllegalStateException("Missing init FlashCardProvider.tmpBoxForAdding ");

        } else {
            long id = getArguments().getLong("INITIAL_FLASHCARD_BOX_ID");
            box = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().findById(id);
        }

        View rootView = inflater.inflate(R.layout.mflashcard_detail_settings_view, container, false);
        final GridView cards_grid = (GridView) rootView.findViewById(R.id.cards_grid);
        cards_grid.setLayoutTransition(null);

        final WebView webView = (WebView) rootView.findViewById(R.id.flash_card_web_view1);
        cardWebView = new CardRenderer(webView);

        quizCards = createCards(cardWebView);
        // A single card gets one column; otherwise -1, GridView's AUTO_FIT, fits as many columns
        // as the width allows.
        if (quizCards.size() == 1) {
            cards_grid.setNumColumns(1);
        } else {
            cards_grid.setNumColumns(-1);
        }

        // The adapter is built and attached 50 ms later, posted on the grid's message queue.
        cards_grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter = new CardAdapter(getActivity(), cards_grid, quizCards, launchMode, cardWebView);
                cards_grid.setAdapter(adapter);

            }
        }, 50);
        quizSession = FlashCardLoader.restart();
        quizSession.loadForQuiz(quizCards);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(BrandSpecs.getInstance().getFlashcardMenuId(getActivity()), menu);
        // The info item is hidden in detail-settings mode, and the select-all icon reflects
        // whether every card is enabled.
        if (launchMode == LaunchMode.DETAIL_SETTINGS)
            if (menu.findItem(android.support.v7.appcompat.R.id.info) != null)
                menu.findItem(android.support.v7.appcompat.R.id.info).setVisible(false);
        selectAllItem = menu.findItem(R.id.select_all);
        FCSettingsFragment.updateSelectAllIcon(selectAllItem, !allSelected());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Used for background
        applyThemeBackground();
        setHasOptionsMenu(true);
    }

    /**
     * Ignores cards that are not in the list, matched by equals. Otherwise the card is disabled,
     * removed from the box and the adapter, and cleared of its listeners. When no quiz cards
     * remain, the box is removed from the store, the store is saved and the host activity
     * finishes.
     */
    public void removeCard(QuizCard removedCard) {
        if (quizCards.indexOf(removedCard) < 0) return;
        removedCard.getFlashCard().setEnabled(false);
        box.getCards().remove(removedCard.getFlashCard());
        adapter.remove(removedCard);
        removedCard.clearListeners();
        if (quizCards.isEmpty()) {
            LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().removeById(box.getCardBoxId());
            LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().save();
            //close activity;
            final Activity fragmentsActivity = getActivity();
            fragmentsActivity.finish();
        } else {
            LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().save();
            FCSettingsFragment.updateSelectAllIcon(selectAllItem, !allSelected());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            toggleSelectAll(item);
        } else if (item.getItemId() == android.support.v7.appcompat.R.id.info) {
            FCAddingCardsActivity.showInfoDialog(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Also returns true for an empty list.
     */
    private boolean allSelected() {
        for (QuizCard qcard : quizCards)
            if (!qcard.getFlashCard().getEnabled())
                return false;
        return true;
    }

    /**
     * When replaceBox returns false the box is added instead; the store is saved either way.
     */
    private void persistBox(FlashcardStore store) {

        if (!store.replaceBox(box)) {
            store.addBox(box);
        }
        store.save();
    }

    /**
     * Clearing the listeners means a later setBackHtml no longer calls into the renderer; a second
     * call does nothing.
     */
    private void releaseSession() {
        if (quizSession != null) {
            quizSession.cancel();
            quizSession = null;

            for (QuizCard card : quizCards) {
                card.clearListeners();
            }
        }

    }

    /**
     * A box that fails refreshEnabled and is not already in the store is left out of it; an
     * existing box is always saved.
     */
    public void saveChanges() {
        box.includeEnabledCards();
        FlashcardStore store = LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards();
        if (box.refreshEnabled() || store.contains(box))
            persistBox(store);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against a view that was never created before clearing the renderer and its cached
        // card images.
        if (cardWebView != null && quizCards != null) {
            cardWebView.clear();
            cardWebView.deleteCachedImages(quizCards);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyThemeBackground();
        // Registered here and unregistered in onStop, so the icon updates only while the fragment
        // is started.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(refreshReceiver, new IntentFilter("FC_HOLDER_ITEM_CLICK_BROADCAST"));


    }

    @Override
    public void onStop() {
        super.onStop();
        saveChanges();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        // A stop while the activity stays alive keeps the loader and the listeners.
        if (getActivity().isFinishing())
            releaseSession();
    }

    private void applyThemeBackground() {
        final ThemeHelper themeHelper = BrandSpecs.getInstance().getThemeHelper();
        if (themeHelper != null) {
            themeHelper.applyCachedBackground(true, getView().findViewById(R.id.cards_grid));
        }

    }

    /**
     * If all cards are enabled, all get disabled; otherwise all get enabled, so 3 of 4 enabled
     * becomes 4 of 4. For a non-empty list the old value passed on equals the new !allSelected(),
     * which matches the other icon calls.
     */
    private void toggleSelectAll(MenuItem item) {
        boolean allSelected = allSelected();
        for (QuizCard qcard : quizCards)
            qcard.getFlashCard().setEnabled(!allSelected);
        adapter.notifyDataSetChanged();
        FCSettingsFragment.updateSelectAllIcon(item, allSelected);
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FCSettingsFragment.updateSelectAllIcon(selectAllItem, !allSelected());
        }
    };


    public enum LaunchMode {
        ADD_CARDS, DETAIL_SETTINGS
    }
}
