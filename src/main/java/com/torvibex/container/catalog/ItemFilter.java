/*
 * Subclasses supply accept. filter copies the accepted items into a new list, in iteration order,
 * without changing the input collection.
 */
package com.torvibex.container.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Basic filter to simplify product search
 */
public abstract class ItemFilter<T> {

    abstract boolean accept(T product);

    public List<T> filter(Collection<T> items) {
        List<T> result = new ArrayList<T>();
        for (T record : items) {
            if (accept(record))
                result.add(record);
        }
        return result;
    }

}
