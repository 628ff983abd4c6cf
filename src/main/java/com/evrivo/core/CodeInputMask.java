/*
 * Formats an EditText as a 24-character code of the form XXHHHH-DDDDD-DDDDD-DDDDD while the user
 * types. The slots array fixes the rule for each position, and the two validator classes decide
 * which characters a slot accepts. apply then attaches an upper-casing filter, an input type and a
 * mask watcher built from those slots.
 */
package com.evrivo.core;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.util.regex.Pattern;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.slots.PredefinedSlots;

public class CodeInputMask {

    /**
     * The order is the layout: two letters or digits, four hex digits, then three groups of five
     * digits. Each group follows a fixed '-' that the user never types, e.g.
     * "K9A0F3-12345-67890-24680".
     */
    private final Slot[] slots =
            {
                    createAlnumSlot(), createAlnumSlot(),
                    createHexSlot(),createHexSlot(),
                    createHexSlot(),createHexSlot(),
                    // "-"
					PredefinedSlots.hardcodedSlot('-'),
                    PredefinedSlots.digit(), PredefinedSlots.digit(),
                    PredefinedSlots.digit(), PredefinedSlots.digit(), PredefinedSlots.digit(),
                    // "-"
					PredefinedSlots.hardcodedSlot('-'),
                    PredefinedSlots.digit(), PredefinedSlots.digit(),
                    PredefinedSlots.digit(), PredefinedSlots.digit(), PredefinedSlots.digit(),
                    // "-"
					PredefinedSlots.hardcodedSlot('-'),
                    PredefinedSlots.digit(), PredefinedSlots.digit(),
                    PredefinedSlots.digit(), PredefinedSlots.digit(), PredefinedSlots.digit(),
            };

    private Slot createHexSlot() {
        return new Slot(null, new HexCharSlot());
    }

    private Slot createAlnumSlot() {
        return new Slot(null, new AlnumCharSlot());
    }

    public void apply(EditText edit) {
        // Typed letters are upper-cased here because both validators accept only capital letters
        // (A-Z or A-F).
        edit.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // A terminated mask accepts nothing after its last slot, so input stops at 24 characters
        // including the dashes.
        MaskImpl mask = MaskImpl.createTerminated(slots);
        ru.tinkoff.decoro.watchers.MaskFormatWatcher listener = new ru.tinkoff.decoro.watchers.MaskFormatWatcher(mask);
        listener.installOn(edit);
    }

    private static class HexCharSlot extends ru.tinkoff.decoro.slots.SlotValidators.GenerousValidator {

        @Override
        public boolean validate(char aChar) {
            // Java's \d matches only ASCII 0-9 without the Unicode flag, so a lower-case 'a', 'g'
            // or a full-width digit is rejected.
            return Pattern.matches("\\d|[A-F]", String.valueOf(aChar));
        }
    }

    private static class AlnumCharSlot extends ru.tinkoff.decoro.slots.SlotValidators.GenerousValidator {

        @Override
        public boolean validate(char aChar) {
            // Same check with A-Z in place of A-F, so any capital letter or ASCII digit passes.
            return Pattern.matches("\\d|[A-Z]", String.valueOf(aChar));
        }
    }

}
