/*
 * Builds a DialogMessage for each DialogType from string resources: a primary text, an optional
 * secondary text, an optional set of three numbered lines and one or two buttons. Most strings are
 * looked up by resource name, while the quit-quiz and delete-all prompts and yes/no labels use
 * R.string ids. Button types 250 and 251 are the values CambridgeFCDialog maps to its OK and No
 * views.
 */
package com.evrivo.branding.dialog.cambridge;

import android.text.TextUtils;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.container.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class CambridgeDialogFactory {

    /**
     * Same as createWithData with null data, so no data object is attached.
     */
    public static DialogMessage create(DialogMessage.DialogType type) {
        return createWithData(type, null);
    }

    public static DialogMessage createWithData(DialogMessage.DialogType type, Object data) {
        String primary = null;
        String secondary = null;
        CharSequence[] numerations = null;
        // Starts empty and stays empty only for a type the switch does not cover, in which case no
        // buttons are set and the primary text stays null.
        Collection<DialogMessage.DialogButton> buttons = new ArrayList<>();

        switch (type) {
            case HOW_MAKE_CARDS:
                primary = ResourceUtils.getStringByName("dlg_fc_msg_primary_how_make_cards");
                secondary = ResourceUtils.getStringByName("dlg_fc_msg_secondary_how_make_cards");
                numerations = numerationTexts();
                // DeviceUtils2.useSingleOkButton decides between a lone OK button and an OK plus
                // No pair.
                buttons = DeviceUtils2.useSingleOkButton()
                        ? okButtonList()
                        : okNoButtonList();
                break;

            case NO_CARDS_ADDED:
                primary = ResourceUtils.getStringByName("dlg_fc_msg_primary_no_cards_added");
                secondary = ResourceUtils.getStringByName("dlg_fc_msg_secondary_no_cards_added");
                numerations = numerationTexts();
                buttons = DeviceUtils2.useSingleOkButton()
                        ? okButtonList()
                        : okNoButtonList();
                break;
            case CANT_START_QUIZ:
                primary = ResourceUtils.getStringByName("dlg_fc_msg_primary_cant_start_quiz");
                secondary = ResourceUtils.getStringByName("dlg_fc_msg_secondary_cant_start_quiz");
                buttons = okButtonList();
                break;

            case EMPTY_FAVOURITES:
                primary = ResourceUtils.getStringByName("dlg_fav_msg_primary_empty");
                numerations = new CharSequence[]{
                        ResourceUtils.getStringByName("dlg_fav_msg_num_0"),
                        ResourceUtils.getStringByName("dlg_fav_msg_num_1"),
                        ResourceUtils.getStringByName("dlg_fav_msg_num_2")
                };
                buttons = okButtonList();

                break;
            case FORCE_STOP_QUIZ:
                primary = ResourceUtils.getString(R.string.flashcard_main_quit_test_dialog);
                buttons = yesNoButtonList();
                break;

            case DELETE_ALL_CARDS:
                primary = ResourceUtils.getString(R.string.flashcard_main_delete_all_dialog);
                buttons = yesNoButtonList();
                break;
        }

        // The primary text is passed as found, even if the lookup produced null.
        DialogMessage message = new DialogMessage(type, primary);

        // Null or empty secondary text is skipped, leaving the message's secondary text null,
        // which the dialog hides.
        if (!TextUtils.isEmpty(secondary)) {
            message.setSecondaryMessage(secondary);
        }
        if (numerations != null) {
            message.setNumerations(numerations);
        }

        // An empty list is not set, so getButtons stays null and CambridgeFCDialog.bindButtons
        // binds nothing.
        if (!buttons.isEmpty()) {
            message.setButtons(buttons);
        }

        if (data != null) {
            message.setData(data);
        }
        return message;
    }


    private static CharSequence[] numerationTexts() {
        return new CharSequence[]{
                ResourceUtils.getStringByName("dlg_fc_msg_num_0"),
                ResourceUtils.getStringByName("dlg_fc_msg_num_1"),
                ResourceUtils.getStringByName("dlg_fc_msg_num_2")
        };
    }

    private static Collection<DialogMessage.DialogButton> okButtonList() {
        // A one-element immutable list holding the OK button, type 250.
        return Collections.singletonList(new DialogMessage.DialogButton(250, ResourceUtils.getStringByName("dlg_fc_msg_ok")));
    }

    /**
     * Yes reuses type 250 and No type 251, so they land on the dialog's OK and No views; the
     * returned collection is read-only.
     */
    private static Collection<DialogMessage.DialogButton> yesNoButtonList() {
        Collection<DialogMessage.DialogButton> list = new ArrayList<>();
        list.add(new DialogMessage.DialogButton(250, ResourceUtils.getString(R.string.yes)));
        list.add(new DialogMessage.DialogButton(251, ResourceUtils.getString(R.string.no)));
        return Collections.unmodifiableCollection(list);
    }

    /**
     * Same 250/251 types as yesNoButtonList but with the flashcard OK and No labels looked up by
     * name.
     */
    private static Collection<DialogMessage.DialogButton> okNoButtonList() {
        Collection<DialogMessage.DialogButton> list = new ArrayList<>();
        list.add(new DialogMessage.DialogButton(250, ResourceUtils.getStringByName("dlg_fc_msg_ok")));
        list.add(new DialogMessage.DialogButton(251, ResourceUtils.getStringByName("dlg_fc_msg_no")));
        return Collections.unmodifiableCollection(list);
    }

}
