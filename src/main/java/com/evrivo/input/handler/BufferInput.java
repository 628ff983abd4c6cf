/*
 * Turns the clipboard's current text into a lookup by sending it to ShareActivity as an
 * ACTION_SEND plain-text intent tagged with the current product code. Demo mode shows a purchase
 * dialog instead, and an empty or blank clipboard shows a snackbar. The snackbar is kept in a
 * field so a pending runnable registered on the activity can dismiss it later and unregister
 * itself.
 */
package com.evrivo.input.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.input.InputRequest;
import com.evrivo.input.SearchType;
import com.evrivo.widget.Snackbar;

public class BufferInput implements InputHandler {

    private ActionBarActivity activity;

    /**
     * Snackbar shown for an empty clipboard, or null once the pending runnable has dismissed it.
     */
    private Snackbar snackbar;

    public BufferInput(ActionBarActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the text of the first item of the primary clip. It returns null when there is no
     * clip or the clip has no items, and getText is itself null for items without text.
     */
    private CharSequence getBufferText() {
        final ClipboardManager clipboardManager = (ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clipData = clipboardManager.getPrimaryClip();
        CharSequence word = null;
        if (clipData != null && clipData.getItemCount() > 0) {
            final ClipData.Item item = clipData.getItemAt(0);
            word = item.getText();
        }
        return word;
    }

    @Override
    public void activate(InputRequest request) {
        if (LaunchApplication.isDemoMode()) {
            DialogFactory
                    .showDialog(activity,
                            activity.getString(R.string.buffer_buy_to_use), new Runnable() {

                        @Override
                        public void run() {
                            AppUtils.startPurchase(activity,
                                    LaunchApplication.getCurrentProduct());
                        }
                    }

                    );
        } else {
            final CharSequence text = getBufferText();
            // Whitespace-only text counts as empty, and the trimmed text is what gets sent, so "
            // hello " is forwarded as "hello".
            if (text != null && text.toString().trim().length() != 0) {
                activity.startActivity(new Intent(activity,
                        ShareActivity.class)
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT,
                                text.toString().trim())
                        .putExtra("PRODUCT_ID",
                                LaunchApplication.getCurrentProduct().code)
                        .setType("text/plain"));
            } else {
                final View view = activity
                        .findViewById(android.R.id.content);
                if (view != null) {
                    // Brands with indefinite snackbars pass duration 0 and add a dismiss action in
                    // the brand's action colour. Otherwise the snackbar is shown for 5000 ms with
                    // no action.
                    if (BrandSpecs.getInstance().isSnackbarIndefinite()) {
                        snackbar = Snackbar.make(view,
                                R.string.buffer_empty_message, 0);
                        snackbar.setAction(
                                R.string.buffer_dismiss_acton, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        }).setActionTextColor(
                                BrandSpecs.getInstance().getSnackbarActionColor(
                                        activity.getResources())).show();
                    } else {
                        snackbar = Snackbar.make(view,
                                R.string.buffer_empty_message, 5000);
                        snackbar.show();
                    }
                    // The runnable dismisses the snackbar, clears the field and unregisters
                    // itself. It does nothing once the field is already null.
                    activity.setPendingRunnable(new Runnable() {

                        @Override
                        public void run() {
                            if (snackbar != null) {
                                snackbar.dismiss();
                                snackbar = null;
                                activity.setPendingRunnable(null);
                            }
                        }
                    }

                    );
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public SearchType getType() {
        return SearchType.BUFFER;
    }
}
