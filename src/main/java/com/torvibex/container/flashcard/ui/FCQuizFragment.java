/*
 * Runs a flashcard quiz over the default flashcard card boxes, showing each card's front and back
 * HTML in two WebViews and recording right or wrong answers. onCreateView builds a new QuizSession
 * or restores one, hands the session's cards to a FlashCardLoader, and fades in the panels. When
 * that fade ends, restoreState either moves to the next card or resumes the saved one. Front HTML
 * arrives in onHtmlLoaded, which then requests the back HTML through a BackSideLoadListener; the
 * turn button runs a two-stage 3D rotation that swaps the WebViews at 90 degrees. Answering or
 * deleting a card saves the flashcards and calls showNextCardOrDone, which sets COMPLETE and shows
 * the session statistics once no cards remain.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.ThemeHelper;
import com.torvibex.container.flashcard.FlashCardLoader;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.flashcard.model.CardBox;
import com.torvibex.container.flashcard.quiz.HtmlListener;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.quiz.QuizCard.ShowState;
import com.torvibex.container.flashcard.quiz.QuizCard.Side;
import com.torvibex.container.flashcard.quiz.QuizSession;
import com.torvibex.container.flashcard.quiz.QuizSnapshot;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.translation.TranslationView;
import com.evrivo.widget.Rotate3dAnimation;

public class FCQuizFragment extends Fragment implements View.OnClickListener, HtmlListener {

    /**
     * getQuizState exposes this state and saveState stores it. showNextCardOrDone sets COMPLETE
     * when the session has no next card, and the delete flow sets it when the store has no card
     * boxes left.
     */
    public enum QuizState {
        IN_PROGRESS,
        COMPLETE
    }

    private QuizState state;

    /**
     * Session that yields quiz cards in order through hasNext and next. restartQuiz replaces it,
     * and saveState serializes it.
     */
    private QuizSession cardBox;

    private View cardFrame;
    private View rootView;
    private View bulletsPanel;
    private View progressBar;

    private Animation longFadeAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private QuizBulletsView cardController;

    private MenuItem soundItem;
    private MenuItem deleteItem;
    private boolean deleteEnabled;

    /**
     * Bundle given to onCreateView. The entry animation's end handler reads it: null starts with
     * showNextCardOrDone, non-null resumes with resumeCard. restartQuiz clears it so a restarted
     * quiz begins afresh.
     */
    private Bundle savedState;

    private Handler handler = new Handler();
    /**
     * HTML most recently loaded into a WebView. BackSideLoadListener overwrites it with the back
     * HTML and then loads it into backWebView.
     */
    private String currentHtml;

    private WebView frontWebView;
    private WebView backWebView;

    /**
     * Value returned by requestFrontHtml. When it is false, showCard schedules the delayed
     * progress bar and disables delete until HTML arrives.
     */
    private boolean cardReady;

    private WordItem currentWord;

    private QuizCard currentCard;

    /**
     * Loader restarted in onCreateView and restartQuiz, and cancelled in onSaveInstanceState and
     * before a restart.
     */
    private FlashCardLoader session;

    private CardPanelsController cardView;

    /**
     * Set only when the delayed runnable actually displayed the bar, so hideProgress plays the
     * fade-out only in that case.
     */
    private boolean progressShown;

    /**
     * Runs 500 ms after showProgressDelayed unless hideProgress removes it first. The null check
     * covers a call before the view exists.
     */
    private Runnable showProgressRunnable = new Runnable() {

        @Override
        public void run() {

            if (progressBar != null) {
                progressShown = true;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(fadeInAnimation);
            }
        }
    };

    /**
     * fadeInAnimation is shared by bulletsPanel and cardFrame. When it ends, this listener reveals
     * both, detaches itself so later panel fades that reuse fadeInAnimation do not restore state
     * again, and then restores state. onConfigurationChanged also calls onAnimationEnd directly.
     */
    private Animation.AnimationListener entryAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            updateDeleteButton(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            bulletsPanel.clearAnimation();
            bulletsPanel.setVisibility(View.VISIBLE);
            cardFrame.setVisibility(View.VISIBLE);
            fadeInAnimation.setAnimationListener(null);
            restoreState(savedState);
        }
    };

    /**
     * Keeps one PronunciationBridge per WebView in bridges, keyed by the view's hashCode, and
     * reuses it on repeat calls. Page JavaScript reaches it as the object named Android.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void attachJsBridge(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        if (bridges.get(webView.hashCode()) == null)
            bridges.put(webView.hashCode(), new PronunciationBridge(webView));

        webView.addJavascriptInterface(bridges.get(webView.hashCode()), "Android");
    }

    /**
     * Used at the end of the quiz. Clearing the WebViewClient stops the last card's
     * BackSideLoadListener from reacting to this page. The statistics HTML is loaded into the
     * front view and shown with the long fade.
     */
    private void loadCardHtml(QuizSession sessionCardBox) {
        frontWebView.setWebViewClient(null);
        frontWebView.loadDataWithBaseURL("shdd:/card", currentHtml = sessionCardBox.statistics(), "text/html", "utf-8", null);
        frontWebView.startAnimation(longFadeAnimation);

    }

    /**
     * Passes this fragment as the listener, so the front HTML comes back through onHtmlLoaded. A
     * false result means the HTML is not ready yet: the progress bar is scheduled and delete stays
     * disabled.
     */
    private void showCard(QuizCard card) {
        cardReady = card.requestFrontHtml(this);
        if (!cardReady) {
            showProgressDelayed();
            updateDeleteButton(false);
        }
    }

    /**
     * Records the answer on the quiz card and its flashcard. The try count rises on every answer
     * and the right-answer count only when answered is true. The card is marked COMPLETE, its
     * answer panels are hidden and the store is saved before advancing.
     */
    private void finishCard(boolean answered) {

        currentCard.setAnswered(answered);

        currentCard.getFlashCard().setLastShowTime(System.currentTimeMillis());
        currentCard.getFlashCard().incrementTryCount();

        if (answered) currentCard.getFlashCard().incrementRightAnsCount();

        /* complete show states */
        currentCard.setShowState(ShowState.COMPLETE);
        cardView.getPanelsView().setVisibility(View.INVISIBLE);
        updateDeleteButton(false);

        LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().save();

         /* next card */
        showNextCardOrDone();
    }

    /**
     * Applies the brand's cached background when a theme helper exists, and does nothing
     * otherwise. Called on create and on resume.
     */
    private void refreshBranding() {
        ThemeHelper rootViewBranding = BrandSpecs.getInstance().getThemeHelper();
        if (rootViewBranding != null) {
            rootViewBranding.applyCachedBackground(true, rootView);
        }
    }

    /**
     * longFadeAnimation is its own instance of the fade_in resource, so setting its duration does
     * not touch fadeInAnimation, and entryAnimationListener never attaches to it.
     */
    private void loadAnimations() {
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        longFadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        longFadeAnimation.setDuration(getResources().getInteger(R.integer.flashcard_long_fade_duration));
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    /**
     * Clearing the animation drops the filled-after rotation, and the front view is made visible
     * again, so each card starts unflipped. With a next card, the card becomes current, its word
     * is looked up for the sound button, and its front is requested. Otherwise the quiz ends.
     */
    private void showNextCardOrDone() {

        cardFrame.clearAnimation();
        backWebView.setVisibility(View.INVISIBLE);
        frontWebView.setVisibility(View.VISIBLE);

        if (cardBox.hasNext()) {

            currentCard = cardBox.next();
            currentWord = findCurrentWord();

            updateSoundButton(true);
            showCard(currentCard);

        } else {

            /* done quiz */
            cardController.updateBullets(null);

            currentCard = null;
            currentWord = null;

            updateSoundButton(false);

            // With no cards at all the panels stay hidden; otherwise the COMPLETE panel fades in.
            if (cardBox.getCards().isEmpty()) {
                cardView.getPanelsView().setVisibility(View.INVISIBLE);
            } else {
                cardView.showStateAnimated(ShowState.COMPLETE, fadeInAnimation);
            }

            updateDeleteButton(false);

            state = QuizState.COMPLETE;
            loadCardHtml(cardBox);
        }
    }

    /**
     * For MANY_CARDS_FOR_ARTICLE boxes the article reference is the flashcard's front side; for
     * any other box type it is the box's parent article. Its listId selects the dictionary in
     * which the headword is looked up.
     */
    private WordItem findCurrentWord() {

        ArticleRef ref;

        if (CardBox.CardBoxType.MANY_CARDS_FOR_ARTICLE == currentCard.getBox().getType()) {
            ref = currentCard.getFlashCard().getFrontSide();
        } else {
            ref = currentCard.getBox().getParentArticle();
        }

        /* try to find current word */
        return LaunchApplication.getInstance().getOrCreateSession().getDictionaryById(ref.listId)
                .getWordItem(ref.headword, ref.globalArticleId, false, true);
    }

    /**
     * Called after recreation, and branches on the card's saved show state. COMPLETE returns early
     * because showNextCardOrDone already sets the word, sound button and panels. The other states
     * then look up the word and fade the panels to the saved state.
     */
    private void resumeCard() {

        frontWebView.setVisibility(View.VISIBLE);
        backWebView.setVisibility(View.INVISIBLE);

        if (cardBox.getCards().isEmpty()) {
            showNextCardOrDone();
        } else {
            currentCard = cardBox.current();

            switch (currentCard.getShowState()) {
                case WAIT_FOR_SHOW:
                case SHOWING_FRONT_SIDE:
                    showCard(currentCard);
                    break;
                case SHOWING_BACK_SIDE:
                    // A saved back side is shown without a flip: showBackSide loads the back HTML
                    // into the visible front view.
                    showBackSide();
                    break;
                case COMPLETE:
                    showNextCardOrDone();
                    return;
            }

            currentWord = findCurrentWord();
            updateSoundButton(true);
            cardView.showStateAnimated(currentCard.getShowState(), fadeInAnimation);
        }
    }

    /**
     * Removing any pending runnable first keeps repeated calls from stacking, so the bar appears
     * only if HTML takes longer than 500 ms after the last call.
     */
    private void showProgressDelayed() {
        handler.removeCallbacks(showProgressRunnable);
        progressShown = false;
        handler.postDelayed(showProgressRunnable, 500);
    }

    /**
     * The bar is hidden at once either way; the fade-out plays only if the bar had actually been
     * shown.
     */
    private void hideProgress() {
        handler.removeCallbacks(showProgressRunnable);
        progressBar.setVisibility(View.INVISIBLE);
        if (progressShown) {
            progressShown = false;
            progressBar.startAnimation(fadeOutAnimation);
        }
    }

    private void flipCard() {
        startFlipAnimation();
        updateDeleteButton(false);
    }

    /**
     * First half of the flip: a 300 ms accelerating turn from 0 to 90 degrees about the frame's
     * centre, with depth set to 0.7 times the width. For a 400 px by 600 px frame that is centre
     * (200, 300) and depth 280. setFillAfter keeps the card edge-on until FlipRunnable starts the
     * second half.
     */
    private void startFlipAnimation() {
        final float centerX = cardFrame.getWidth() / 2.0f;
        final float centerY = cardFrame.getHeight() / 2.0f;

        Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY,
                0.7f * cardFrame.getWidth(), true);

        rotation.setDuration(300);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipStartListener());
        cardFrame.startAnimation(rotation);
    }

    /**
     * The sound item shows only when enabled is true, a word was found, its rank is not -1, it can
     * speak, the brand's word list is off and the word is not locked. Before the menu exists this
     * does nothing; onCreateOptionsMenu calls it again.
     */
    private void updateSoundButton(boolean enabled) {
        if (soundItem == null) return;
        soundItem.setVisible(
                enabled
                        && currentWord != null
                        && !(currentWord.getRank() == -1)
                        && currentWord.canSpeak()
                        && !BrandSpecs.getInstance().isWordListEnabled()
                        && !currentWord.isLocked()
        );
    }

    /**
     * Stores the flag in deleteEnabled so onCreateOptionsMenu can reapply it to a recreated menu,
     * and swaps between the enabled and disabled icons. While deleteItem is null the flag is not
     * stored.
     */
    private void updateDeleteButton(boolean boolButton) {
        if (deleteItem != null) {
            deleteEnabled = boolButton;
            deleteItem.setEnabled(deleteEnabled);
            deleteItem.setIcon(ResourceUtils.getValueResourceId(getActivity(),
                    boolButton ? R.drawable.icn_delete : R.drawable.icn_delete_dis));
        }
    }

    /**
     * Posts the second half of the flip to cardFrame instead of starting it inside this end
     * callback.
     */
    private final class FlipStartListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            cardFrame.post(new FlipRunnable());
        }
    }

    /**
     * At 90 degrees the card is edge-on, so swapping front for back is not seen. The centre is
     * recomputed from the current size, and the turn from 90 to 180 degrees decelerates over 300
     * ms.
     */
    private final class FlipRunnable implements Runnable {

        @Override
        public void run() {
            final float centerX = cardFrame.getWidth() / 2.0f;
            final float centerY = cardFrame.getHeight() / 2.0f;

            frontWebView.setVisibility(View.INVISIBLE);
            backWebView.setVisibility(View.VISIBLE);
            backWebView.requestFocus();

            Rotate3dAnimation newRotation =
                    new Rotate3dAnimation(90, 180, centerX, centerY,
                            0.7f * cardFrame.getWidth(), false);

            newRotation.setDuration(300);
            newRotation.setFillAfter(true);
            newRotation.setInterpolator(new DecelerateInterpolator());
            newRotation.setAnimationListener(flipAnimationListener);
            cardFrame.startAnimation(newRotation);
        }
    }

    /**
     * At the start of the second half the card is marked SHOWING_BACK_SIDE and the panels fade to
     * that state. Delete is enabled only after the rotation ends.
     */
    private Animation.AnimationListener flipAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            updateDeleteButton(false);

            currentCard.setShowState(ShowState.SHOWING_BACK_SIDE);
            cardView.showStateAnimated(currentCard.getShowState(), longFadeAnimation);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateDeleteButton(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            showNextCardOrDone();
        } else {
            resumeCard();
        }
    }

    private class SoundUrlClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            int listId = 0;

            try {
                listId = Integer.parseInt(uri.getPathSegments().get(0));
            } catch (Exception e) {
                /* default list id */
            }

            if (scheme.equals("sound")) {
                TranslationView.openSound(LaunchApplication.getInstance().getOrCreateSession(),
                        listId, Integer.valueOf(uri.getQueryParameter("id")));
            } else if (scheme.equals("extsnd")) {
                TranslationView.openExtSound((ActionBarActivity) getActivity(), LaunchApplication.getInstance().getOrCreateSession(),
                        uri, listId, uri.getQueryParameter("extDixtId"));
            }
            return true;
        }
    }

    /**
     * Installed as the front view's client and handed to cardController.updateBullets. The back
     * HTML is loaded only after three events have all happened, in any order: the front page
     * finished loading, the back HTML arrived, and an animation it listens to ended. Whichever
     * arrives last triggers tryShowBack. The back is loaded into the hidden backWebView so that a
     * flip reveals it.
     */
    private class BackSideLoadListener extends SoundUrlClient implements Animation.AnimationListener, HtmlListener {

        private boolean pageFinished = false;
        private boolean animationEnded = false;
        private boolean backHtmlLoaded = false;

        private void tryShowBack() {
            if (pageFinished && animationEnded && backHtmlLoaded) {
                backWebView.loadDataWithBaseURL("shdd:/card", currentHtml, "text/html", "utf-8",
                        null);
                cardView.showStateAnimated(currentCard.getShowState(), longFadeAnimation);
                updateDeleteButton(true);
            }
        }

        @Override
        public void onHtmlLoaded(String html, Side side, QuizCard quizCard, boolean fromCache) {

            // This listener is passed only to requestBackHtml, so a front-side delivery is
            // rejected with an exception.
            if (side != Side.BACK) {
                throw new IllegalStateException("This method may listen for Back side html");
            } else {
                currentHtml = html;
                backHtmlLoaded = true;

                tryShowBack();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageFinished = true;
            tryShowBack();
        }

        @Override
        public void onAnimationStart(Animation animation) {
            updateDeleteButton(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animationEnded = true;
            tryShowBack();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Keyed by WebView hashCode; filled by attachJsBridge.
     */
    private SparseArrayCompat<PronunciationBridge> bridges = new SparseArrayCompat<PronunciationBridge>();

    private class PronunciationBridge {

        private Handler handler = new Handler();
        private final WebView webView;

        private PronunciationBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void pronounce() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onOptionsItemSelected(soundItem);
                }
            });
        }

        @JavascriptInterface
        public void scrollToFirstHighLight(int x, int y) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:scrollToFirstHighLight()");
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for the entry animation's end handler, which chooses between a fresh start and
        // resumeCard.
        savedState = savedInstanceState;

        setHasOptionsMenu(true);
        loadAnimations();
        rootView = inflater.inflate(R.layout.mflashcard_exercise_view, container, false);
        bulletsPanel = rootView.findViewById(R.id.quiz_panel_bullets);
        progressBar = rootView.findViewById(R.id.progressBar);
        cardView = new CardPanelsController(this, rootView);
        cardView.showState(ShowState.WAIT_FOR_SHOW);
        cardView.getPanelsView().setVisibility(View.INVISIBLE);
        cardFrame = rootView.findViewById(R.id.card_frame);

        int backgroundColor = getResources().getColor(R.color.fc_card_webview_background);

        frontWebView = (WebView) rootView.findViewById(R.id.card_webview_one);
        attachJsBridge(frontWebView);
        frontWebView.setBackgroundColor(backgroundColor);
        // Both WebViews use the software layer and the same background colour. They start with
        // empty pages so old content is not visible during the entry fade.
        frontWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backWebView = (WebView) rootView.findViewById(R.id.card_webview_two);
        attachJsBridge(backWebView);
        backWebView.setBackgroundColor(backgroundColor);
        backWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        /* restore state */
        this.savedState = savedInstanceState;

        if (this.savedState == null) {
            cardBox = new QuizSession(LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes());
            state = QuizState.IN_PROGRESS;
        } else {
            // Keys must match those written in saveState. The card box ids are resolved to boxes
            // in the default flashcard store.
            QuizSnapshot quizSnapshot = (QuizSnapshot) this.savedState.getSerializable("STATE_KEY_QUIZ");
            long[] cardBoxesIds = this.savedState.getLongArray("STATE_KEY_CARD_BOX_IDS");
            cardBox = new QuizSession(quizSnapshot,
                    LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().findByIds(cardBoxesIds));
            state = (QuizState) this.savedState.getSerializable("STATE_KEY_FRAGMENT_STATE");
        }

        cardController = new QuizBulletsView(rootView, cardBox);
        frontWebView.loadDataWithBaseURL("shdd:/card", "", "text/html", "utf-8", null);
        backWebView.loadDataWithBaseURL("shdd:/card", "", "text/html", "utf-8", null);
        // Every card in the session is handed to a newly restarted loader.
        session = FlashCardLoader.restart();
        session.loadAll(cardBox.getCards());
        cardFrame.setVisibility(View.INVISIBLE);

        // The listener is attached before either view starts the shared fade. Its end callback
        // reveals the views and calls restoreState.
        fadeInAnimation.setAnimationListener(entryAnimationListener);
        bulletsPanel.setVisibility(View.INVISIBLE);
        bulletsPanel.startAnimation(fadeInAnimation);
        cardFrame.startAnimation(fadeInAnimation);

        refreshBranding();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The export and import menu groups are hidden while the quiz is shown.
        menu.setGroupVisible(R.id.export_group, false);
        menu.setGroupVisible(R.id.import_group, false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The quiz menu is inflated unless the host is a MainNavDrawerActivity whose drawer is
        // open. In that case soundItem and deleteItem are not refreshed. After inflating, the
        // stored delete flag and the sound visibility are reapplied.
        if (!(getActivity() instanceof MainNavDrawerActivity) ||
                ((MainNavDrawerActivity) getActivity()).getController() == null ||
                !((MainNavDrawerActivity) getActivity()).getController().isDrawerOpen()) {

            inflater.inflate(R.menu.flashcard_quiz, menu);
            soundItem = menu.findItem(R.id.sound);
            deleteItem = menu.findItem(R.id.delete);

            updateDeleteButton(deleteEnabled);
            updateSoundButton(true);
        }
    }

    /**
     * Reached for front HTML requested by showCard. A new BackSideLoadListener is set as the front
     * client before loading, so its onPageFinished fires for this page. The card is marked
     * SHOWING_FRONT_SIDE, and the listener is given to the bullets and to the back HTML request.
     * backWebView always gets a plain SoundUrlClient.
     */
    @Override
    public void onHtmlLoaded(String contentHtml, Side side, QuizCard quizCard, boolean fromCache) {

        hideProgress();

        if (side.equals(Side.FRONT)) {

            BackSideLoadListener listener = new BackSideLoadListener();
            frontWebView.setWebViewClient(listener);

            frontWebView.loadDataWithBaseURL("shdd:/card",
                    currentHtml = contentHtml, "text/html", "utf-8", null);

            quizCard.setShowState(ShowState.SHOWING_FRONT_SIDE);
            cardController.updateBullets(listener);
            quizCard.requestBackHtml(listener);
        }

        backWebView.setWebViewClient(new SoundUrlClient());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The sound item, also fired from the JavaScript bridge, opens the current word's result.
        if (item.getItemId() == soundItem.getItemId()) {

            LaunchApplication.getInstance().getOrCreateSession().showWordResult(currentWord);
            result = true;

        } else if (item.getItemId() == R.id.delete) {

            // After confirmation, the flashcard is excluded and disabled and removed from the
            // session. Its box is dropped from the store once no card in it is included, and the
            // store is saved. An empty store ends the quiz; otherwise the front is blanked, the
            // bullets are reset and the next card is shown.
            BrandSpecs.getInstance().showConfirmDialog((ActionBarActivity) getActivity(), getString(R.string.flashcard_details_remove), new Runnable() {

                @Override
                public void run() {

                    currentCard.getFlashCard().incrementTryCount();
                    currentCard.getFlashCard().setIncluded(false);
                    currentCard.getFlashCard().setEnabled(false);
                    currentCard.getFlashCard().setLastShowTime(System.currentTimeMillis());

                    cardBox.removeCard(currentCard);

                    /* update card-box store state */
                    if (!currentCard.getBox().anyCardIncluded()) {
                        LaunchApplication.getInstance().getOrCreateSession()
                                .getDefaultFlashcards()
                                .removeById(currentCard.getBox().getCardBoxId());
                    }

                    LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().save();

                    if (LaunchApplication.getInstance().getOrCreateSession().getDefaultFlashcards().getCardBoxes().isEmpty()) {

                        state = QuizState.COMPLETE;

                        // FCMainActivity handles the empty store itself; any other host activity
                        // is finished.
                        if (getActivity() instanceof FCMainActivity) {
                            ((FCMainActivity) getActivity()).onCardsEmpty();
                        } else {
                            getActivity().finish();
                        }

                    } else {
                        frontWebView.loadDataWithBaseURL("shdd:/card",
                                currentHtml = "", "text/html", "utf-8", null);
                        hideProgress();
                        cardController.reset();
                        cardView.getPanelsView().setVisibility(View.INVISIBLE);
                        showNextCardOrDone();
                        updateDeleteButton(false);
                    }
                }
            });

            result = true;

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public QuizState getQuizState() {
        return state;
    }

    /**
     * Run from the repeat button. A new QuizSession is built from the previous one, and savedState
     * is cleared so the entry fade's end calls showNextCardOrDone. The old loader is cancelled
     * before a new one loads the cards.
     */
    public void restartQuiz() {

        savedState = null;
        cardView = new CardPanelsController(this, rootView);
        cardView.showState(ShowState.WAIT_FOR_SHOW);
        cardView.getPanelsView().setVisibility(View.INVISIBLE);

        cardBox = new QuizSession(cardBox);
        state = QuizState.IN_PROGRESS;

        cardController = new QuizBulletsView(rootView, cardBox);

        frontWebView.loadDataWithBaseURL("shdd:/card", "", "text/html", "utf-8", null);

        if (session != null)
            session.cancel();

        session = FlashCardLoader.restart();
        session.loadAll(cardBox.getCards());
        cardFrame.setVisibility(View.INVISIBLE);

        fadeInAnimation.setAnimationListener(entryAnimationListener);
        bulletsPanel.setVisibility(View.INVISIBLE);
        bulletsPanel.startAnimation(fadeInAnimation);
        cardFrame.startAnimation(fadeInAnimation);
    }

    /**
     * Writes the session snapshot, the quiz state and one card box id per card, in card order.
     * Cards from boxes 7, 7 and 9 give [7, 7, 9]. onCreateView passes this array to findByIds.
     */
    public void saveState(Bundle instanceState) {

        instanceState.putSerializable("STATE_KEY_QUIZ", cardBox.snapshot());
        instanceState.putSerializable("STATE_KEY_FRAGMENT_STATE", state);

        long[] cardBoxIds = new long[cardBox.getCards().size()];
        int index = 0;

        for (QuizCard quizCard : cardBox.getCards()) {
            cardBoxIds[index++] = quizCard.getBox().getCardBoxId();
        }

        instanceState.putLongArray("STATE_KEY_CARD_BOX_IDS", cardBoxIds);
    }

    /**
     * Shows the back without a flip by loading the back HTML into the front WebView. The bullets
     * are cleared, and delete is enabled once the HTML arrives.
     */
    public void showBackSide() {

        cardController.updateBullets(null);

        currentCard.requestBackHtml(new HtmlListener() {
            @Override
            public void onHtmlLoaded(String html, Side side, QuizCard quizCard, boolean fromCache) {
                frontWebView.loadDataWithBaseURL("shdd:/card",
                        currentHtml = html, "text/html", "utf-8", null);
                updateDeleteButton(true);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The loader is cancelled before saving; onCreateView restarts a new one.
        session.cancel();
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBranding();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while handleStartupState returns true.
        if (!((ActionBarActivity) getActivity()).handleStartupState()) {
            switch (v.getId()) {
                case R.id.btn_positive_quiz:
                    finishCard(true);
                    break;
                case R.id.btn_negative_quiz:
                    finishCard(false);
                    break;
                case R.id.btn_turn_card_quiz:
                    flipCard();
                    break;
                case R.id.btn_repeat_quiz:
                    restartQuiz();
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // While the quiz is running, a null current card means the entry fade never finished, so
        // its end handler is run directly to reveal the views and restore state. A card on its
        // back side is unflipped and its back is reloaded into the front view. Front-side states
        // are left as they are.
        if (state != QuizState.COMPLETE) {

            if (currentCard == null) {

                entryAnimationListener.onAnimationEnd(fadeInAnimation);

            } else if (currentCard.getShowState() == ShowState.SHOWING_BACK_SIDE) {

                frontWebView.setVisibility(View.VISIBLE);
                backWebView.setVisibility(View.INVISIBLE);

                cardFrame.clearAnimation();
                showBackSide();
            }
        }
    }
}
