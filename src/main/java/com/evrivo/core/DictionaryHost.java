/*
 * Callbacks a host view gives pen input: touch dispatch, its dictionary, and direction changes.
 */
package com.evrivo.core;

import android.view.MotionEvent;

public interface DictionaryHost
{
    public void dispatchPenTouch(MotionEvent event);
    public Dictionary getDictionary();
    public void onDirectionChanged();
}
