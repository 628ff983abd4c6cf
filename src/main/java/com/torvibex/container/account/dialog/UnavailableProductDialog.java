/*
 * Dialog telling the user that one product is unavailable, with the product's name placed into the
 * message template and a single OK button. Closing works like ResultDialog: a cancel reports
 * canceled once and then clears the listener, so the dismiss that follows stays silent.
 */
package com.torvibex.container.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Product2;

public class UnavailableProductDialog extends Dialog {
    private DialogCloseListener dismissListener;

    public UnavailableProductDialog(Activity activity, Product2 product) {
        super(activity, R.style.ContainerDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                if (dismissListener != null) {
                    dismissListener.onDialogClosed(UnavailableProductDialog.this, true);
                    dismissListener = null;
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (dismissListener != null) {
                    dismissListener.onDialogClosed(UnavailableProductDialog.this, false);
                }
            }
        });

        // replace puts the product text in literally for %product_name%, with its parts joined by
        // a space.
        final View contentView = LayoutInflater.from(activity).inflate(R.layout.ivs_unavailable_single, null);

        ((TextView) contentView.findViewById(R.id.message)).setText(activity.getString(R.string.ivs_product_unavailable).replace("%product_name%", product.getText(" ", true)));

        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Set after construction; it fires on the next close.
     */
    public UnavailableProductDialog setDismissListener(DialogCloseListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

}
