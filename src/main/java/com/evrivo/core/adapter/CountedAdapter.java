/*
 * Dictionary adapter base that also stores a count, fixed at construction; subclasses decide how
 * it is used.
 */
package com.evrivo.core.adapter;

import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;

public abstract class CountedAdapter extends DictionaryAdapter {

    public final int count;

    public CountedAdapter(ActionBarActivity context, Dictionary dict, int count) {
        super(context, dict);
        this.count = count;
    }
}
