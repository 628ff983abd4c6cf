/*
 * Drives a two-page ViewSwitcher for swiping between translation pages. The constructor inflates
 * two SwitcherLayout pages, each with its own web view, gesture detector and possible tablet
 * overlay, and the factory hands them to the switcher in turn. swipe sizes the incoming page,
 * builds slide animations scaled by the speed hint, then flips pages. Listeners get onPageShown
 * right after the flip and onPageHidden when the outgoing animation ends. The animating flag stays
 * true from the start of a swipe until that end callback.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.langenscheidt.german.phrasebooks.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.widget.WebView;

import java.util.ArrayList;
import java.util.List;

public class SwipeViewSwitcher {

    private List<SwitcherPage> pages;

    private final ViewSwitcher switcher;

    /**
     * ViewSwitcher asks its factory for both children when setFactory is called. Starting the
     * counter at 2 yields pages.get(0) first (2 % 2) and pages.get(1) second (3 % 2), so each page
     * layout is attached exactly once.
     */
    private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {

        private int counter = 2;

        @Override
        public View makeView() {
            SwitcherPage page = pages.get(counter % 2);
            counter++;
            return page.layout;
        }
    };

    private List<SwitchListener> listeners = new ArrayList<>();

    private boolean animating = false;

    public SwipeViewSwitcher(
            final ViewSwitcher viewSwitcher,
            final LayoutInflater inflater,
            final TranslationSwipeFragment.SwipeListener swipeListener,
            final ArticleHost articleHost) {
        // Pages must exist before setFactory, because the switcher calls makeView at that moment.
        pages = createPages(inflater, swipeListener, articleHost);
        switcher = viewSwitcher;
        switcher.setFactory(viewFactory);
    }

    private List<SwitcherPage> createPages(final LayoutInflater inflater, final TranslationSwipeFragment.SwipeListener swipeListener, final ArticleHost articleHost) {
        List<SwitcherPage> pages = new ArrayList<>();
        SwitcherLayout switcherLayout;
        for (int i = 0; i < 2; i++) {
            // The layout is inflated without a parent, so its layout params are set explicitly on
            // the next line; prepareNextView later relies on them being non-null.
            switcherLayout = (SwitcherLayout) inflater.inflate(R.layout.theme_web_view, null);
            switcherLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            bindPopupPanel(inflater.getContext(), switcherLayout);
            switcherLayout.setFillingListener(swipeListener);

            GestureDetector gestureDetector = new GestureDetector(inflater.getContext(), new SwitcherGestureListener(switcherLayout));
            switcherLayout.setGestureDetector(gestureDetector);

            WebView webView = (WebView) switcherLayout.findViewById(R.id.web);
            TranslationFragment.TabletToolbar overlay = null;
            // An overlay is built only while the article is not visible; otherwise the page keeps
            // a null overlay, and getOverlay returns null.
            if (!articleHost.isArticleVisible()) {
                overlay = articleHost.createArticleView(switcherLayout, webView);
            }
            pages.add(new SwitcherPage(switcherLayout, webView, overlay));
        }
        return pages;
    }


    /**
     * Forwards the detector's down, scroll and fling events to its own page layout. Events are
     * null-checked before forwarding, and each callback returns true to report the event as
     * consumed.
     */
    private class SwitcherGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final SwitcherLayout layout;

        public SwitcherGestureListener(final SwitcherLayout layout) {
            this.layout = layout;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (e != null) {
                layout.onTouchDown(e);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null) {
                layout.onFling(e1, e2, velocityX, velocityY);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                layout.onScroll(e1, e2, distanceX, distanceY);
            }
            return true;
        }
    }

    public static class SwitcherPage {

        WebView webView;
        SwitcherLayout layout;
        TranslationFragment.TabletToolbar overlay;

        public SwitcherPage(final SwitcherLayout layout, final WebView webView, final TranslationFragment.TabletToolbar overlay) {
            this.webView = webView;
            this.layout = layout;
            this.overlay = overlay;
        }

        public TranslationFragment.TabletToolbar getOverlay() {
            return overlay;
        }

        public WebView getWebView() {
            return webView;
        }

        public SwitcherLayout getLayout() {
            return layout;
        }
    }

    /**
     * Does nothing unless the view holds both a popup panel and a web view. On each draw it shows
     * or hides the popup title according to the brand block layout, and sizes the panel to the
     * layout's maximum width and height.
     */
    public static void bindPopupPanel(Context context, View view) {
        final View popupPanel = view.findViewById(R.id.popup_panel);
        final WebView webView = (WebView) view.findViewById(R.id.web);
        if (popupPanel != null && webView != null) {
            webView.setOnDrawCallback(new WebView.DrawCallback() {

                @Override
                public void onDraw(View webViewContainer) {
                    BrandSpecs.BlockLayout layout = BrandSpecs.getInstance().getBlockLayout(webViewContainer);
                    View popupTitleView = popupPanel.findViewById(R.id.title);
                    if (popupTitleView != null) {
                        popupTitleView.setVisibility(layout.enabled ? View.VISIBLE : View.GONE);
                    }
                    ViewGroup.LayoutParams lp = popupPanel.getLayoutParams();
                    // setLayoutParams requests a new layout, so it runs only when the size
                    // actually changed rather than on every draw.
                    if (lp.width != layout.maxWidth || lp.height != layout.maxHeight) {
                        lp.width = layout.maxWidth;
                        lp.height = layout.maxHeight;
                        popupPanel.setLayoutParams(lp);
                    }
                }
            });
        }
    }

    /**
     * The multiplier is the speed hint's size over the screen width, capped at 1, and the offsets
     * are fractions of each view's own width. For example, width 1000 and hint 400 give 0.4. A
     * forward swipe then slides the new page in from 0.6 to 0 and the old one out from -0.4 to -1,
     * over 500 * 0.6 = 300 ms. A hint at or above the width gives a zero duration.
     */
    private void animateSwipe(boolean isForward, final float speedHint) {
        float multiplier = Math.abs(speedHint) / LaunchApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        if (multiplier > 1) {
            multiplier = 1f;
        }
        float inFromXDelta, inToXDelta, outFromXDelta, outToXDelta;
        if (isForward) {
            inFromXDelta = 1.0f - multiplier;
            inToXDelta = 0.0f;
            outFromXDelta = -multiplier;
            outToXDelta = -1.0f;
        } else {
            inFromXDelta = multiplier - 1.0f;
            inToXDelta = 0.0f;
            outFromXDelta = multiplier;
            outToXDelta = 1.0f;
        }
        TranslateAnimation inAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, inFromXDelta, Animation.RELATIVE_TO_SELF, inToXDelta,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);

        TranslateAnimation outAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, outFromXDelta, Animation.RELATIVE_TO_SELF, outToXDelta,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        long duration = (long) (500 * (1 - multiplier));
        inAnim.setDuration(duration);
        outAnim.setDuration(duration);
        switcher.setInAnimation(inAnim);
        switcher.setOutAnimation(outAnim);
        // Only the outgoing animation's end clears the flag and tells listeners the old page is
        // hidden; the incoming animation has no listener.
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                notifyAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Makes the page about to be shown fill its parent before it is animated in.
     */
    private void prepareNextView() {
        SwitcherLayout nextView = (SwitcherLayout) switcher.getNextView();
        ViewGroup.LayoutParams lp = nextView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        nextView.setLayoutParams(lp);
    }

    private void notifyPageShown() {
        for (SwitchListener listener : listeners) {
            listener.onPageShown(getCurrentPage());
        }
    }

    private void notifyAnimationEnd() {
        for (SwitchListener listener : listeners) {
            listener.onPageHidden();
        }
    }

    /**
     * Can also be called without animating, in which case animating and onPageHidden are
     * untouched; listeners receive the page that is current after the flip.
     */
    public void showNext() {
        switcher.showNext();
        notifyPageShown();
    }

    public void addListener(SwitchListener page) {
        listeners.add(page);
    }

    /**
     * The animations must be installed before showNext, because the switcher applies its current
     * in and out animations at the moment it flips.
     */
    public void swipe(final boolean forward, final float speedHint) {
        prepareNextView();
        animating = true;
        animateSwipe(forward, speedHint);
        showNext();
    }

    /**
     * Matches the switcher's displayed child against the two page layouts and throws if it holds
     * any other view; getNextPage does the same for the hidden child.
     */
    public SwitcherPage getCurrentPage() {
        for (SwitcherPage page : pages) {
            if (page.layout.equals(switcher.getCurrentView())) {
                return page;
            }
        }
        throw new IllegalStateException("ViewSwitcher must contains only views from mInnerViews");
    }

    public List<SwitcherPage> getPages() {
        return pages;
    }

    public SwitcherPage getNextPage() {
        for (SwitcherPage page : pages) {
            if (page.layout.equals(switcher.getNextView())) {
                return page;
            }
        }
        throw new IllegalStateException("ViewSwitcher must contains only views from mInnerViews");
    }

    public boolean isAnimating() {
        return animating;
    }

    public static interface SwitchListener {
        void onPageShown(final SwitcherPage page);

        void onPageHidden();
    }
}
