/*
 * Shows an inflated layout as a popup next to an anchor view, with an up or down arrow image
 * pointing at the anchor's center. The constructor inflates the layout and hands it to the base
 * class as content. showAt() configures the window through show() and measures the content. It
 * then picks an x position that keeps the popup on screen, places it above or below the anchor,
 * shrinks the scroller when it does not fit, aims the arrow and displays the window. A
 * HideListener, once registered, is called from onDismiss.
 */
package com.evrivo.widget.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.langenscheidt.german.phrasebooks.R;

/**
 * Popup window with an arrow pointing at its anchor view
 */
public class TooltipPopup extends BasePopup implements PopupWindow.OnDismissListener {

    private ImageView arrowUp;
    private ImageView arrowDown;
    private View container;
    private View scroller;
    /**
     * Scroller height from the layout file, restored at the start of each showAt() so a height cut
     * down for an earlier position does not carry over.
     */
    private int scrollerHeight;
    private LayoutInflater inflater;
    private HideListener hideListener;
    private boolean dismissHandled;
    /**
     * Measured on the first showAt() and reused afterwards; zero means not measured yet.
     */
    private int contentWidth = 0;

    public TooltipPopup(Context context, int layoutId) {
        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate(layoutId);
    }

    /**
     * Shows the chosen arrow, hides the other and sets a left margin that puts the arrow's middle
     * x pixels from the popup's left edge; e.g. x = 100 with a 20-pixel arrow gives a margin of
     * 90. The width of arrowUp is used for both arrows.
     */
    private void positionArrow(int arrow, int x) {
        final View showArrow = (arrow == R.id.arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (arrow == R.id.arrow_up) ? arrowDown : arrowUp;
        final int arrowWidth = this.arrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        param.leftMargin = x - arrowWidth / 2;

        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    public void inflate(int layoutResId) {
        // With no parent, the root's layout attributes from the file are not applied, which is why
        // wrap-content params are set below.
        this.container = (ViewGroup) inflater.inflate(layoutResId, null);

        // The layout must contain views with the ids arrow_down, arrow_up and scroller, or the
        // lines below fail.
        this.arrowDown = (ImageView) container.findViewById(R.id.arrow_down);
        this.arrowUp = (ImageView) container.findViewById(R.id.arrow_up);
        this.scroller = container.findViewById(R.id.scroller);
        this.scrollerHeight = scroller.getLayoutParams().height;

        ViewGroup.LayoutParams params;
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container.setLayoutParams(params);

        setContentView(container);
    }

    public void setHideListener(HideListener listener) {
        // Registering the popup itself as dismiss listener routes each dismissal through
        // onDismiss(), which forwards to the given listener.
        setOnDismissListener(this);
        this.hideListener = listener;
    }

    public void showAt(View anchor) {
        // show() runs first so the window has its flags and content before measuring and display.
        show();
        this.dismissHandled = false;

        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        final Rect r = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        scroller.getLayoutParams().height = scrollerHeight;
        container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int tipHeight = container.getMeasuredHeight();
        if (contentWidth == 0) {
            contentWidth = container.getMeasuredWidth();
        }

        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        final int screenHeight = windowManager.getDefaultDisplay().getHeight();

        int paddingLeft;
        int xPos;

        // Align the popup with the anchor's left edge, shift it left when it
        // would run off the screen, or center it on an anchor wider than itself.
        // The arrow points at the center of the anchor.
        xPos = r.left;

        // Example: screen 480, anchor left 400 and width 40 (center 420), content 200: 600 > 480,
        // so xPos = 400 - 160 = 240 and the arrow sits 180 pixels in; a negative xPos is clamped
        // to 0.
        if ((r.left + contentWidth) > screenWidth) {
            xPos = r.left - (contentWidth - anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
            paddingLeft = r.centerX() - xPos;
        } else {
            // Example: anchor left 0 and width 300 with content 200 gives xPos = 150 - 100 = 50
            // and paddingLeft 100, the middle of the popup.
            if (anchor.getWidth() > contentWidth) {
                xPos = r.centerX() - (contentWidth / 2);
            }
            paddingLeft = r.centerX() - xPos;
        }

        // Place the popup above the anchor when there is more room above it,
        // below otherwise, and pick the arrow accordingly
        int yPos;
        boolean onBottom;

        int spaceAbove = r.top;
        int spaceBelow = screenHeight - r.bottom;

        // onBottom is true when the popup goes above the anchor, so it selects the downward arrow.
        onBottom = spaceAbove > spaceBelow;

        // Limit the scroller's height when the popup does not fit
        if (onBottom) {
            if (tipHeight > spaceAbove) {
                // The content is taller than the space above, so the scroller gets that space
                // minus the anchor height and the popup is pinned at y 15.
                int height = spaceAbove - anchor.getHeight();
                scroller.getLayoutParams().height = height;
                yPos = 15;
            } else {
                yPos = r.top - tipHeight;
            }
        } else {
            // Below the anchor, the popup starts at its bottom edge and the scroller is capped to
            // the remaining height.
            yPos = r.bottom;
            if (tipHeight > spaceBelow) {
                scroller.getLayoutParams().height = spaceBelow;
            }
        }

        final int arrow = (onBottom) ? R.id.arrow_down : R.id.arrow_up;
        positionArrow(arrow, paddingLeft);

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public View getContainer() {
        return container;
    }

    public static interface HideListener {
        void onHide();
    }

    @Override
    public void onDismiss() {
        // dismissHandled is cleared on each showAt(); the listener is called only while the flag
        // is false and a listener is set.
        if (!dismissHandled && hideListener != null) {
            hideListener.onHide();
        }
    }

}
