/*
 * Keeps a TranslationView bound to the page currently shown by a swipe switcher. It registers
 * itself with the switcher and adopts the WebView of each newly shown page. When a page is hidden,
 * it clears the next page's view. It also turns busy-state changes into swipe signals for the
 * fragment's handler.
 */
package com.evrivo.translation;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.SwipeViewSwitcher;
import com.torvibex.dictionary.TranslationSwipeFragment;
import com.evrivo.core.CoreController;
import com.evrivo.widget.SwitcherLayout;

/**
 * Provides {@link TranslationView} functionality for the active
 * {@link SwipeViewSwitcher.SwitcherPage}, tracking the page change.
 */
public abstract class TranslationSwipePage extends TranslationView implements SwipeViewSwitcher.SwitchListener {
    private final TranslationSwipeFragment.SwipeListener swipeHandler;
    private final SwipeViewSwitcher                      dictionaryState;

    public TranslationSwipePage(ActionBarActivity activity, CoreController controller,
                                SwipeViewSwitcher state, boolean editable,
                                TranslationSwipeFragment.SwipeListener swipeHandler) {
        // The WebView of the page current at construction is used until onPageShown replaces it.
        super(activity, controller, state.getCurrentPage().getWebView(),
                editable, controller.getWordItemSource());
        this.swipeHandler = swipeHandler;
        this.dictionaryState = state;
        state.addListener(this);
    }

    @Override
    public void onPageShown(SwipeViewSwitcher.SwitcherPage activePage) {
        // setupWebView must run again, because the settings, the JS bridge and the client were
        // installed only on the previous page's WebView.
        webView = activePage.getWebView();
        setupWebView();
    }

    @Override
    protected void onBusyChanged(boolean busy) {
        // The sign carries the state: busy passes +swipeThresholdPx, and idle passes
        // -swipeThresholdPx.
        final float direction = busy ? SwitcherLayout.swipeThresholdPx : -SwitcherLayout.swipeThresholdPx;
        swipeHandler.onSwipe(busy, direction);
    }

    @Override
    public void onPageHidden() {
        stopAndClear(dictionaryState.getNextPage().getWebView());
    }
}
