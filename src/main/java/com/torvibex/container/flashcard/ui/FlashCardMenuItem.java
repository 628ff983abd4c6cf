/*
 * Flashcard menu entries: one description and five buttons.
 */
package com.torvibex.container.flashcard.ui;

public enum FlashCardMenuItem {

    DESCRIPTION,
    BUTTON_START_TEST,
    BUTTON_DELETE_ALL,
    BUTTON_OPEN_SETTINGS,
    BUTTON_HOW_TO_MAKE_CARD,
    BUTTON_ICONS_HELP
}
