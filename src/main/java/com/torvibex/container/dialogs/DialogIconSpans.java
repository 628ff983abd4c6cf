/*
 * Draws icon drawables in place of placeholder tokens such as %trash_icon% in dialog text. A
 * static table, filled once when the class loads, maps each token to a drawable id looked up by
 * name. replaceIconPlaceholders then lays an ImageSpan over each token it finds in a
 * SpannableStringBuilder, leaving the token's characters under the image.
 */
package com.torvibex.container.dialogs;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.torvibex.container.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class DialogIconSpans {
    private static final Map<String, Integer> placeholderIcons = new HashMap<String, Integer>();
    static {
        placeholderIcons.put("%trash_icon%", ResourceUtils.getDrawableId("icn_delete_howto"));
        placeholderIcons.put("%edit_icon%", ResourceUtils.getDrawableId("icn_edit_howto"));

        // Flashcards
        placeholderIcons.put("%img_check_item%", ResourceUtils.getDrawableId("flashcard_check"));
        placeholderIcons.put("%img_select_all%", ResourceUtils.getDrawableId("flashcard_info_select_all"));
        placeholderIcons.put("%img_chevron%", ResourceUtils.getDrawableId("flashcard_info_chevron"));
        placeholderIcons.put("%img_trash%", ResourceUtils.getDrawableId("flashcard_info_trash"));
        placeholderIcons.put("%img_mark_delete%", ResourceUtils.getDrawableId("flashcard_mark"));
        placeholderIcons.put("%img_bucket%", ResourceUtils.getDrawableId("flashcard_info_bucket"));

        // ActionBar menu
        placeholderIcons.put("%menu_moreoverflow%", ResourceUtils.getDrawableId("abc_ic_menu_moreoverflow_normal_holo_light"));

    }


    public static void replaceIconPlaceholders(final Context context, final SpannableStringBuilder ssbuilder) {
        final String strbuilder = ssbuilder.toString();
        for(Map.Entry<String, Integer> entry : placeholderIcons.entrySet()) {
            if (strbuilder.contains(entry.getKey())) {
                ImageSpan span = new ImageSpan(context, entry.getValue(), ImageSpan.ALIGN_BOTTOM);
                // Only the first occurrence of each token is spanned: in "Tap %trash_icon% now"
                // pos is 4 and the 12-character token spans 4 to 16. Spans don't change the text,
                // so offsets taken from the snapshot stay valid.
                int pos = strbuilder.indexOf(entry.getKey());
                ssbuilder.setSpan(span, pos, pos + entry.getKey().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
