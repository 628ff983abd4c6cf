package com.evrivo.jni.engine;

import com.evrivo.translation.block.BaseBlock;

/**
 * Receives progress and content from a translation; accept lets the receiver filter blocks.
 */
public interface TranslationCallback {
    /**
     * @param index index reported during translation
     */
    public void notifyIndex(int index);

    /**
     * @param block translation block
     * @return whether <code>block</code> is accepted or not
     */
    public boolean accept(BaseBlock block);

}
