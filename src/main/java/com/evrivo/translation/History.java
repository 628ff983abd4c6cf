/*
 * Stores a back/forward navigation list with a cursor; back and forward move the cursor and return
 * null at either end, and clear empties the list with the cursor back at 0.
 */
package com.evrivo.translation;

import java.util.ArrayList;
import java.util.List;

public class History<T> {

    private List<T> items;
    private int index;

    public History() {
        items = new ArrayList<T>();
        index = 0;
    }

    /**
     * Drops the entries after the cursor, appends, and points at the new last entry; pushing the
     * current entry does nothing. For example, [A,B,C] at index 0 plus D gives [A,D] at index 1.
     */
    void push(T t) {
        if (!isCurrent(t)) {
            if (items.size() > index + 1) {
                items.subList(index + 1, items.size()).clear();
            }
            items.add(t);
            index = items.size() - 1;
        }
    }

    boolean hasForward() {
        return index < items.size() - 1;
    }

    T forward() {
        return hasForward() ? items.get(++index) : null;
    }
    
    boolean isCurrent(T t) {
        return (t != null) && !items.isEmpty() && items.get(index).equals(t);
    }

    boolean hasBack() {
        return index > 0;
    }

    T back() {
        return hasBack() ? items.get(--index) : null;
    }

	public void clear() {
		items.clear();
		index = 0;
	}

}
