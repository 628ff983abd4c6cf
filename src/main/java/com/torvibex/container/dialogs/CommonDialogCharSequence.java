/*
 * Shows a dialog whose body is a single formatted message. The message is stored in the
 * serializable args as an HTML string and turned back into spans when the view is built.
 * setupMessage then replaces icon placeholders, trims the text and passes it to showMessage, which
 * uses a string resource or hides the view when the text is empty.
 */
package com.torvibex.container.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.FontHelper;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.TextFormatter;

public class CommonDialogCharSequence extends CommonDialogFragment {

    private CharSequenceArgs getCharSequenceArgs() {
        return (CharSequenceArgs) args;
    }

    /**
     * Both helpers act on the builder in place, since their results are not kept, so showMessage
     * receives the text already converted and trimmed.
     */
    protected void setupMessage(TextView titleView) {
        final SpannableStringBuilder text = getCharSequenceArgs().getHtmlText();
        DialogIconSpans.replaceIconPlaceholders(getActivity(), text);
        TextFormatter.trimSpaces(text);
        showMessage(titleView, text, getCharSequenceArgs().getFallbackResId());
    }

    /**
     * Non-empty text wins over the placeholder resource. With empty text and a placeholder of 0,
     * the view becomes GONE and the method returns before the style is applied.
     */
    protected void showMessage(TextView titleView, CharSequence text, int placeholder) {
        if (text != null && text.length() > 0) {
            titleView.setText(text);
        } else if (placeholder == 0) {
            titleView.setVisibility(View.GONE);
            return;
        } else {
            titleView.setText(placeholder);
        }
        // The style always comes from the message args, including when a subclass passes its
        // second message view here.
        if (FontHelper.hasStyle(getCharSequenceArgs().getMessageStyle())) {
            FontHelper.applyStyle(getCharSequenceArgs()
                    .getMessageStyle(), titleView);
        }
        titleView.setVisibility(View.VISIBLE);

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View ret = inflater
                .inflate(ResourceUtils.getLayoutId("common_dialog_text"),
                         parent,
                         false);
        setupMessage((TextView) ret.findViewById(R.id.common_dialog_message));
        return ret;
    }

    /**
     * Keeps the message as HTML text so the spans survive serialization into the fragment
     * arguments.
     */
    public static class CharSequenceArgs extends Args {

        private String html = "";
        private int fallbackResId;
        /**
         * Holds the message style despite its name; setMessageStyle writes it and getMessageStyle
         * reads it.
         */
        private FontHelper.TextStyle linkListener;


        public CharSequenceArgs() {
        }

        public SpannableStringBuilder getHtmlText() {
            return (SpannableStringBuilder) Html.fromHtml(html);
        }

        public <T extends CharSequenceArgs> T setFallbackResId(int id) {
            fallbackResId = id;
            return (T) this;
        }


        public <T extends CharSequenceArgs> T setMessageStyle(FontHelper.TextStyle style) {
            linkListener = style;
            return (T) this;
        }

        /**
         * A null message is stored as empty text. The fallback id is reset to 0, so
         * setFallbackResId must be called after this method for the fallback to survive.
         */
        public <T extends CharSequenceArgs> T setHtmlMessage(CharSequence message) {
            if (message == null) {
                message = "";
            }
            html = Html.toHtml(new SpannableString(message));
            fallbackResId = 0;
            return (T) this;
        }

        public int getFallbackResId() {
            return fallbackResId;
        }

        public FontHelper.TextStyle getMessageStyle() {
            return linkListener;
        }

        /**
         * Adds the HTML and fallback id to the base hash using weights 31 and 961. The message
         * style is left out, so args that differ only in style hash alike.
         */
        @Override
        protected int computeHash() {
            return super.computeHash()
                   + hashOf(html) * 31
                   + fallbackResId * 961;
        }
    }

}
