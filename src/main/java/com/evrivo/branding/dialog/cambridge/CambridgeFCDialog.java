/*
 * DialogFragment that renders a DialogMessage taken from its arguments under "DIALOG_MESSAGES",
 * where DialogMessage.show places it. onAttach takes the host activity as the button listener,
 * onCreate reads the message and its cancelable flag, and onCreateView inflates the layout and
 * binds texts and buttons; the fragment lifecycle runs them in that order, so the message and
 * listener are set before any view is bound. Every text view gets the default typeface, and
 * numbered lines have icon placeholders replaced by images.
 */
package com.evrivo.branding.dialog.cambridge;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.FontHelper;
import com.torvibex.container.util.FontManager;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Collection;

public class CambridgeFCDialog extends DialogFragment {

    /**
     * Set from the host activity in onAttach; a button click throws if it is still null.
     */
    OnDialogButtonClickListener buttonListener;
    private DialogMessage messages;
    private View contentView;

    /**
     * Each lookup also applies the default typeface, so every bound text gets it.
     */
    private TextView findTextView(int messageViewsId) {
        TextView msg = (TextView) contentView.findViewById(messageViewsId);
        FontHelper.TypefaceApplier.applyTypeface(msg, FontManager.getDefaultTypeface(getContext()));

        return msg;
    }

    /**
     * Null or empty text hides the view; other text is parsed as HTML, so markup in the strings is
     * rendered.
     */
    private void setTextOrHide(TextView textView, CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Html.fromHtml(message.toString()));
        }
    }

    private void bindMessages() {
        CharSequence primary = messages.getPrimaryMessage();
        setTextOrHide(findTextView(R.id.msg_primary), primary);

        CharSequence[] numerations = messages.getNumerations();
        final View numerationsView = contentView.findViewById(R.id.layout_numerations);
        // The block is shown only for exactly three lines, the length setNumerations enforces;
        // null hides it.
        if (numerations != null && 3 == numerations.length) {
            numerationsView.setVisibility(View.VISIBLE);
            // Numbered lines go through formatMessage for icon images rather than through HTML
            // parsing.
            findTextView(R.id.msg_num_0).setText(formatMessage(numerations[0]));
            findTextView(R.id.msg_num_1).setText(formatMessage(numerations[1]));
            findTextView(R.id.msg_num_2).setText(formatMessage(numerations[2]));
        } else {
            numerationsView.setVisibility(View.GONE);
        }

        setTextOrHide(findTextView(R.id.msg_secondary), messages.getSecondaryMessage());
    }

    private void bindButtons() {
        Collection<DialogMessage.DialogButton> buttons = messages.getButtons();
        if (buttons == null) {
            return;
        }

        TextView buttonView = null;
        for (final DialogMessage.DialogButton button : buttons) {
            // Type 250 binds to btn_ok and 251 to btn_no, matching the factory; a first button of
            // any other type throws below.
            if (250 == button.type) {
                buttonView = findTextView(R.id.btn_ok);
            } else if (251 == button.type) {
                buttonView = findTextView(R.id.btn_no);
            }

            if (buttonView == null) {
                throw new IllegalStateException("Cant find dialog button for [" + button + "]");
            }

            // Keeps the view's current typeface and only adds bold.
            buttonView.setTypeface(buttonView.getTypeface(), Typeface.BOLD);
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setText(button.text);
            // Each listener captures its own button so the callback learns which one was pressed;
            // the dialog does not dismiss itself, so the listener decides what happens next.
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener == null) {
                        throw new IllegalStateException("Dialog buttons click listener is null");
                    } else {
                        buttonListener.onDialogButtonClick(CambridgeFCDialog.this, button);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.cambridge_fc_dialog, null);

        // messages was read in onCreate, which the fragment lifecycle runs before onCreateView.
        bindMessages();
        bindButtons();

        return contentView;
    }

    /**
     * Replaces the %icon_add_fc% and %icon_add_fav% tokens in the text with the matching drawables
     * as image spans.
     */
    CharSequence formatMessage(CharSequence key) {
        return TextFormatter.replaceWithImageSpans(LaunchApplication.getInstance(), key.toString(), 0,
                new Pair<>("%icon_add_fc%", R.drawable.empty_flashcards_add_icn),
                new Pair<>("%icon_add_fav%", R.drawable.icn_toolbar_add_favorites)
        );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnDialogButtonClickListener; a failed cast is
            // rethrown with a message naming the activity.
            buttonListener = (OnDialogButtonClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDlgClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messages = (DialogMessage) getArguments().getSerializable("DIALOG_MESSAGES");
        // A missing message makes the dialog non-cancelable; otherwise the message's flag, true by
        // default, decides.
        final boolean cc = messages != null && messages.cancelable;
        this.setCancelable(cc);
    }

    public DialogMessage getMessages() {
        return messages;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside never closes this dialog, even when it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // Window features must be requested before content is added, which is why this happens
            // here, before the view is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(CambridgeFCDialog dialog, DialogMessage.DialogButton button);
    }

}
