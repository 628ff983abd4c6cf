/*
 * Wraps a PopupWindow that closes itself when a touch lands outside it. The constructor installs
 * the outside-touch interceptor and gets the WindowManager. A subclass then supplies a view
 * through setContentView and calls show(). show() runs the prepare() hook and then applies the
 * background, wrap-content size and touch and focus flags. show() does not display the window; the
 * caller does that, for example through popupWindow.showAtLocation.
 */
package com.evrivo.widget.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
    protected PopupWindow popupWindow;
    protected View contentView;
    protected Context context;
    /**
     * Optional background that subclasses set, read on each show(); when null, an empty
     * BitmapDrawable is used instead.
     */
    protected Drawable background = null;

    protected WindowManager windowManager;

    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        // Dismiss the popup on a touch outside of it
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives because show() makes the window outside-touchable;
                // returning true consumes that touch, while false lets every other touch reach the
                // content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Kept for subclasses that need the display size to place the popup.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    // Hook for subclasses, called before the popup window is configured
    protected void prepare() {

    }

    public void setContentView(View root) {
        this.contentView = root;
        popupWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    protected void show() {
        if (this.contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // prepare() runs before the background check, so a subclass can set background inside it
        // and have it applied below.
        prepare();
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void onDismiss() {

    }
}
