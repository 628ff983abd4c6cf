/*
 * Callback that receives an ItemViewHolder as its result.
 */
package com.evrivo.core;

import com.evrivo.core.adapter.ItemViewHolder;

public interface ResultListener {
    public void onResult(ItemViewHolder itemViewHolder);
}
