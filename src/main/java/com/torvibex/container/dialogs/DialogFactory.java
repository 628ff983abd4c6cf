/*
 * Shows CommonDialogCharSequence dialogs through a chain of static overloads. Shorter overloads
 * fill in defaults and forward to fuller ones; the defaults include a null title,
 * DialogTag.UNKNOWN, button labels read from string resources, and cancelable true. The methods at
 * the end of each chain create a new CommonDialogCharSequence and fill a CharSequenceArgs builder
 * with message, title, buttons and cancelability. They then pass it to showWithType with the
 * activity, the tag and an optional BroadcastReceiver. Runnable callbacks are wrapped into
 * receivers by DialogReceivers just before that call.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.support.v4.app.FragmentActivity;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.ResourceUtils;

public class DialogFactory {

    /**
     * The null literal resolves to the String title of the (title, message, tag) overload, so this
     * shows the message with only an OK button and no callback.
     */
    public static CommonDialogCharSequence showDialog(FragmentActivity activity, CharSequence message, DialogTag tag) {
        return DialogFactory.showDialog(activity, null, message, tag);
    }

    public static CommonDialogCharSequence showDialog(FragmentActivity activity, CharSequence message) {
        return DialogFactory.showDialog(activity, message, DialogTag.UNKNOWN);
    }

    /**
     * Delegates with the resource OK label. Through the next overload the dialog is cancelable,
     * also gets a Cancel button, and runOnOk is bound as the positive receiver.
     */
    public static CommonDialogCharSequence showDialog(FragmentActivity activity, CharSequence message, Runnable runOnOk) {
        return DialogFactory.showDialog(activity, message, ResourceUtils.getString(R.string.ok), runOnOk);
    }

    public static CommonDialogCharSequence showDialog(FragmentActivity activity, CharSequence message, String okBtn, Runnable runOnOk) {
        return DialogFactory.showDialog(activity, null, message, true, ResourceUtils.getString(R.string.cancel), okBtn, runOnOk, DialogTag.UNKNOWN);
    }

    /**
     * Resolves to the (title, message, Runnable) showDialog overload with a null title, so the
     * buttons are labelled No and Yes and runOnOk goes to the positive receiver.
     */
    public static CommonDialogCharSequence showOptionDialog(FragmentActivity activity, CharSequence message, Runnable runOnOk) {
        return DialogFactory.showDialog(activity, null, message, runOnOk);
    }

    /**
     * Unlike the other Yes/No overload, this passes a null receiver, so no Runnable or
     * BroadcastReceiver is attached here.
     */
    public static CommonDialogCharSequence showOptionDialog(FragmentActivity activity, CharSequence message, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().showWithType(activity, new CommonDialogCharSequence.CharSequenceArgs()
                .setHtmlMessage(message)
                .setButtons(CommonDialogFragment.DialogButton.YES, CommonDialogFragment.DialogButton.NO), tag, null);
    }

    /**
     * A String argument picks this overload over the CharSequence one. The error string resource
     * becomes the title and message becomes the body, shown with an OK button.
     */
    public static CommonDialogCharSequence showDialog(FragmentActivity activity, String message) {
        return DialogFactory.showDialog(activity, activity.getString(R.string.shdd_error), message);
    }

    public static CommonDialogCharSequence showDialog(FragmentActivity activity, String title, CharSequence message, Runnable runOnOk) {
        return DialogFactory.showDialog(activity, title, message, true, ResourceUtils.getString(R.string.no), ResourceUtils.getString(R.string.yes), runOnOk, DialogTag.UNKNOWN);
    }

    public static CommonDialogCharSequence showDialog(FragmentActivity activity, String title, CharSequence message) {
        return DialogFactory.showDialog(activity, title, message, DialogTag.UNKNOWN);
    }

    /**
     * The title is handed to setMessage and the body to setHtmlMessage; the other builders here
     * that take a title use the same pairing.
     */
    public static CommonDialogCharSequence showDialog(FragmentActivity activity, String title, CharSequence message, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().showWithType(activity, new CommonDialogCharSequence.CharSequenceArgs()
                .setHtmlMessage(message).setButtons(CommonDialogFragment.DialogButton.OK)
                .setMessage(title), tag, null);
    }

    /**
     * Same arguments and buttons as the eight-parameter showDialog, but runOnOk is passed to
     * createNegativeReceiver instead of createPositiveReceiver.
     */
    public static CommonDialogCharSequence showOptionDialog(FragmentActivity activity, String title, CharSequence message,
                                                     boolean cancelable, String cancelBtn, String okBtn, Runnable runOnOk, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().showWithType(activity, new CommonDialogCharSequence.CharSequenceArgs()
                .setHtmlMessage(message).setMessage(title).setButtons(CommonDialogFragment.DialogButton.positive(okBtn), CommonDialogFragment.DialogButton.negative(cancelBtn))
                .setCancelable(cancelable), tag, DialogReceivers.createNegativeReceiver(runOnOk));
    }

    public static CommonDialogCharSequence showDialog(FragmentActivity activity, String title, CharSequence message,
                                                     boolean cancelable, String cancelBtn, String okBtn, Runnable runOnOk, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().showWithType(activity, new CommonDialogCharSequence.CharSequenceArgs()
                .setHtmlMessage(message).setMessage(title).setButtons(CommonDialogFragment.DialogButton.positive(okBtn), CommonDialogFragment.DialogButton.negative(cancelBtn))
                .setCancelable(cancelable), tag, DialogReceivers.createPositiveReceiver(runOnOk));
    }

    /**
     * Shows a fixed OK button beside a neutral one labelled neutralButton; the caller's receiver
     * goes straight to showWithType.
     */
    public static CommonDialogCharSequence showDialog(FragmentActivity activity, boolean cancelable,
                                                     String title, String message, String neutralButton,
                                                     DialogTag tag, BroadcastReceiver receiver) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().showWithType(activity, new CommonDialogCharSequence.CharSequenceArgs()
                .setHtmlMessage(message)
                .setMessage(title)
                .setCancelable(cancelable)
                .setButtons(CommonDialogFragment.DialogButton.OK, CommonDialogFragment.DialogButton.neutral(neutralButton)), tag, receiver);
    }

    /**
     * Differs from the previous overload only by wrapping postMessage with createNeutralReceiver.
     */
    public static CommonDialogCharSequence showDialog(FragmentActivity activity, boolean cancelable, String title,
                                                      String message, String neutralButton, DialogTag tag,
                                                      Runnable postMessage) {
        return showDialog(activity, cancelable, title, message, neutralButton, tag, DialogReceivers.createNeutralReceiver(postMessage));
    }
}
