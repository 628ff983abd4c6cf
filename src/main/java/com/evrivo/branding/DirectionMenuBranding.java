/*
 * Adjusts a phrasebook-style branding so its action bar shows dictionary header strings, with no
 * language bar and an optional logo. The options menu is first built by the superclass, then the
 * direction item is shown or hidden according to whether the list navigator's current position is
 * valid. The language list passed in is edited in place to drop English. The catalog drawer title
 * and the app-name markup come from shared resources and the product catalog.
 */
package com.evrivo.branding;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.ListNavigator;
import com.evrivo.core.WordItem;

import java.util.LinkedList;

/**
 * handle direction menu
 */
public class DirectionMenuBranding extends PhrasebookBranding3 {

    @Override
    public int getItemHeight(Context context, WordItem item, BitmapFactory.Options opt) {       
        // Items that carry path ids get zero height; every other item gets the platform's app icon
        // size in pixels, without consulting the superclass height.
        return item.hasPathIds() ? 0 : context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    @Override
    public Drawable createLogoDrawable(ActionBarActivity context) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.resourceId points at the final drawable
        // rather than an alias.
        context.getResources().getValue(R.drawable.action_bar_logo, value, true);
        // A resolved value whose data is zero yields null, meaning no logo; otherwise the drawable
        // is loaded from the resolved resource id.
        return value.data != 0 ? context.getResources().getDrawable(value.resourceId) : null;
    }

    @Override
    public String getDictionaryTitle(Dictionary d, ActionBarActivity ctx) {
        // Title text comes from the dictionary header, picked by the UI language code of ctx.
        return d.getHeader().getHeaderString(Language.codeOf(ctx), 3);
    }
    
    @Override
    public String getBarSubtitle(Dictionary d, ActionBarActivity ctx, WordItem currentWord) {
        int langId = Language.codeOf(ctx);
        // Same header lookup as the title, but at a different string index; currentWord does not
        // affect the result.
        return d.getHeader().getHeaderString(langId, 4);
    }

    @Override
    public void createOptionsMenu(WordsActivity activity, Menu menu, CoreController core, ListNavigator nav) {
        super.createOptionsMenu(activity, menu, core, nav);
        // When canShowDictionary is false, the direction item keeps whatever visibility the
        // superclass gave it.
        if (canShowDictionary(activity)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Every menu item is scanned, so a duplicated direction id would have each copy
                // toggled.
                if (R.id.direction == item.getItemId()) {
                    // The direction entry is only visible while the navigator has a valid current
                    // position, and it is hidden again as soon as it does not.
                    if (nav.isCurrentValid()) {
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean isLanguageBarEnabled(){
        return false;
    }

    @Override
    public void adjustLanguages(LinkedList<String> languages) {
        // Removes only the first "en" entry from the caller's list, in place; the call does
        // nothing if "en" is absent.
        languages.remove("en");
    }

    @Override
    public String getFindDictionaryTitle() {
        return ResourceUtils.getString(R.string.drawer_item_catalog);
    };
    
    @Override
    public String getWebFontCss() {
        // The regex escapes the dollar signs so the marker matches literally, e.g.
        // "Word$BREAK_LINE$Book" becomes "Word<br>Book".
        return ProductCatalog.getInstance().getAppName().replaceAll("\\$BREAK_LINE\\$", "<br>");
    };

}
