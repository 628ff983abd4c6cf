/*
 * Themed message dialog with an OK button, an optional title and an optional tag shown dimmed
 * after the text. A DialogCloseListener, set after construction, learns once how the dialog
 * closed: canceled through back or cancel, or dismissed through OK.
 */
package com.torvibex.container.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.langenscheidt.german.phrasebooks.R;

public class ResultDialog extends Dialog {
    private TextView messageView;
    private DialogCloseListener dismissListener;

    public ResultDialog(Activity context, CharSequence text) {
        this(context, text, null, null);
    }

    public ResultDialog(Activity context, CharSequence text, String tag, CharSequence title) {
        super(context, R.style.ContainerDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // Android's cancel also dismisses the dialog, so the listener is cleared after reporting
        // the cancel, which keeps the dismiss callback from reporting a second time.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDialogClosed(ResultDialog.this, true);
                    dismissListener = null;
                }
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDialogClosed(ResultDialog.this, false);
                }
            }
        });


        final View contentView = LayoutInflater.from(context).inflate(R.layout.ivs_result, null);

        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // The title view is hidden when the title is null or empty.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        messageView = ((TextView) contentView.findViewById(R.id.message));

        // Example: text "Done" with tag "E1" becomes "Done [E1]"; lastIndexOf finds the bracketed
        // tag at index 5, and the span colors characters 5 to 9.
        if (tag != null) {
            tag = "[" + tag + "]";
            SpannableStringBuilder messageBuilder = new SpannableStringBuilder(text + " " + tag);
            int index = messageBuilder.toString().lastIndexOf(tag);
            // the tag is drawn in the message color at half its opacity
            int opacity = (int) (0.5 * ((messageView.getCurrentTextColor() >>> 24) & 255));
            // Example: a message color of 0xFF333333 has alpha 255, halved and truncated to 127,
            // giving 0x7F333333 with the same RGB.
            int transparentTextColor = (opacity << 24) | (messageView.getCurrentTextColor() & 0x00FFFFFF);
            messageBuilder.setSpan(new ForegroundColorSpan(transparentTextColor), index, index + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = messageBuilder;
        }

        messageView.setText(text);

        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ResultDialog setMessageMovement(MovementMethod movementMethod) {
        messageView.setMovementMethod(movementMethod);
        return this;
    }

    public ResultDialog setDismissListener(DialogCloseListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }
}
