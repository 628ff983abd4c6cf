/*
 * Static helpers that show the flashcard dialogs: an empty-flashcards dialog whose positive button
 * opens the flashcard screen, a not-ready warning, and a wrong-product list for imports. Each
 * helper fills an args object with its buttons and fallback text, then passes it to a common
 * dialog class, in two cases with a dialog tag.
 */
package com.torvibex.container.flashcard.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.CommonDialogProductList;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.drawer.DrawerActions;
import com.torvibex.container.drawer.DrawerMenuItem;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class FlashCardDialogs {

    /**
     * A dialog which is shown when all cards are removed from FlashCard
     */
    public static class FlashCardEmptyDialog extends CommonDialogCharSequence {
        /**
         * Forces the title visible and fills it with the brand's empty-flashcards text.
         */
        @Override
        protected void setupTitle(final TextView titleView) {
            Context ctx = getActivity();

            titleView.setVisibility(View.VISIBLE);
            titleView.setText(BrandSpecs.getInstance().getEmptyFlashcardsText(getActivity()));
        }

        /**
         * Only the positive button has an action: it navigates to the flashcard screen.
         */
        @Override
        protected void onResult(final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    DrawerActions.navigate(null, getActivity(), DrawerMenuItem.FLASHCARD, Boolean.TRUE);
                    break;
            }
        }
    }

    /**
     * Sets only a positive button, labelled with the import string, which is the one case onResult
     * acts on; no dialog tag is passed.
     */
    public static void showUnavailableDialog(final ActionBarActivity activity) {
        final CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
        args.setButtons(CommonDialogFragment.DialogButton.positive(R.string.flashcard_import));

        new FlashCardEmptyDialog().show(activity, args, null);
    }
    /**
     * The casts are needed because the chained setters return a base args type. The fallback
     * string covers the case where no message is set.
     */
    public static void showNotReadyDialog(final ActionBarActivity activity) {
        final CommonDialogCharSequence.CharSequenceArgs args =
                (CommonDialogCharSequence.CharSequenceArgs) new CommonDialogCharSequence.CharSequenceArgs()
                        .setFallbackResId(R.string.flashcard_product_base_does_not_exist)
                        .setButtons(CommonDialogFragment.DialogButton.OK);

        // When a current product exists, its getText result becomes the message.
        if (LaunchApplication.getCurrentProduct() != null) {
            args.setMessage(LaunchApplication.getCurrentProduct().getText(" ", true));
        }

        new CommonDialogCharSequence()
            .showWithType(activity, args, DialogTag.TAG_FLASHCARDS_DIALOG_CANT_START_WARNING, null);
    }

    /**
     * Lists the given products, with string ids for the message and the fallback body and a single
     * OK button.
     */
    public static void showInstallProductDialog(final FragmentActivity activity, final Product2[] ids) {
        final CommonDialogProductList.ProductListArgs args =
                (CommonDialogProductList.ProductListArgs) new CommonDialogProductList.ProductListArgs()
                        .setProductIds(ids)
                        .setFallbackResId(R.string.flashcard_wrong_product_import_body)
                        .setMessageResId(R.string.flashcard_wrong_product_import_title)
                        .setButtons(CommonDialogFragment.DialogButton.OK);

        new CommonDialogProductList()
            .showWithType(activity, args, DialogTag.TAG_FLASHCARDS_DIALOG_WRONG_PRODUCT_IN_IMPORT, null);
    }
}
