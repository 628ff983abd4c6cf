/*
 * Serializable holder of what CambridgeFCDialog displays: the type, primary text, optional
 * secondary text, three numbered lines, up to two buttons, an arbitrary data object and a
 * cancelable flag. CambridgeDialogFactory fills it, and show puts it into a fragment's arguments,
 * from which the dialog reads it back in onCreate. The two setters with rules reject bad input
 * before assigning, so a failed call leaves the previous value in place.
 */
package com.evrivo.branding.dialog.cambridge;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Collection;

public class DialogMessage implements Serializable {
    public final DialogType type;
    /**
     * Read by CambridgeFCDialog.onCreate; messages are cancelable unless this is cleared.
     */
    public boolean cancelable = true;
    private final CharSequence primaryMessage;
    private CharSequence secondaryMessage;
    private CharSequence[] numerations;
    private Collection<DialogButton> buttons;
    private Object data;

    public DialogMessage(DialogType type, CharSequence primaryMessage) {
        this.type = type;
        this.primaryMessage = primaryMessage;
    }

    /**
     * Only attaches this message as the fragment's arguments; the fragment still has to be shown
     * by the caller, and this must happen before its onCreate runs.
     */
    public void show(CambridgeFCDialog dialog) {
        final Bundle args = new Bundle();
        args.putSerializable("DIALOG_MESSAGES", this);
        dialog.setArguments(args);
    }


    public void setSecondaryMessage(CharSequence secondaryMessage) {
        this.secondaryMessage = secondaryMessage;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Null clears the buttons; more than two entries or any null entry throws before assignment.
     */
    public void setButtons(Collection<DialogButton> buttons) {
        if (buttons != null) {
            if (buttons.size() > 2) {
                throw new IllegalArgumentException("Invalid size of buttons collection for Dialog");
            }
            for (DialogButton button : buttons) {
                if (button == null) {
                    throw new IllegalArgumentException("One of button in Dialog is null");
                }
            }
        }
        this.buttons = buttons;
    }


    /**
     * Null clears the lines; otherwise exactly three non-null entries are required, matching the
     * three numbered views the dialog fills.
     */
    public void setNumerations(CharSequence[] numerations) {
        if (numerations != null) {
            if (numerations.length != 3) {
                throw new IllegalArgumentException("Invalid size of numerations collection for Dialog");
            }
            for (CharSequence numeration : numerations) {
                if (numeration == null) {
                    throw new IllegalArgumentException("One of numeration in Dialog is null");
                }
            }
        }
        this.numerations = numerations;
    }

    public CharSequence[] getNumerations() {
        return numerations;
    }

    public CharSequence getPrimaryMessage() {
        return primaryMessage;
    }

    public CharSequence getSecondaryMessage() {
        return secondaryMessage;
    }

    public Collection<DialogButton> getButtons() {
        return buttons;
    }

    public Object getData() {
        return data;
    }

    /**
     * type is 250 for the OK/Yes view and 251 for the No view, as used by the factory and the
     * dialog.
     */
    public static class DialogButton implements Serializable {
        public final int type;
        public final CharSequence text;

        public DialogButton(int type, CharSequence text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return "Btn{type=" + type + ", text=" + text + "}";
        }
    }

    public enum DialogType {
        HOW_MAKE_CARDS,
        NO_CARDS_ADDED,
        CANT_START_QUIZ,
        EMPTY_FAVOURITES,
        FORCE_STOP_QUIZ, DELETE_ALL_CARDS,
    }

}
