package com.evrivo.widget.quickaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.evrivo.widget.popup.BasePopup;

/**
 * Popup that shows an inflated layout below its anchor view and tells its listener when it
 * closes, whether by dismiss() or by a touch outside.
 */
public class QuickAction extends BasePopup implements PopupWindow.OnDismissListener {

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener;

    public QuickAction(Context context, int layoutId) {
        super(context);
        // With a null root, the layout_ attributes of the layout's root element are not applied.
        setContentView(LayoutInflater.from(context).inflate(layoutId, null));
        // The popup is its own dismiss listener, so both dismiss() and an outside touch reach
        // dismissListener.
        setOnDismissListener(this);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Only one listener is held; a later call replaces it.
     */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        show();
        popupWindow.showAsDropDown(anchor);
    }

    @Override
    public void onDismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
