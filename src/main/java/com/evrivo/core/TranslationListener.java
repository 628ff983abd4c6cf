/*
 * Receives the engine's translation callbacks and feeds them to an ArticleHtmlBuilder bound to one
 * dictionary and its renderer. Index 0 starts a new article, or, in translate-only mode, adds a
 * divider to the current one. Each accepted block is consumed in arrival order. fetchTranslation
 * then ends the build and returns the HTML.
 */
package com.evrivo.core;

import android.content.Context;

import com.evrivo.jni.engine.TranslationCallback;
import com.evrivo.translation.AdditionalHtmlInfo;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.DividerBlock;

public class TranslationListener implements TranslationCallback {
    private final ArticleHtmlBuilder translator;
    private boolean translateOnly;

    public TranslationListener(Context context, Dictionary dictionary) {
        // The builder stays bound to this dictionary and its renderer for the listener's whole
        // lifetime.
        translator = new ArticleHtmlBuilder(context);
        translator.setRenderer(dictionary.getRenderer());
        translator.setDictionary(dictionary);
    }

    @Override
    public void notifyIndex(int idx) {
        // Only index 0 has an effect; every other index is ignored.
        switch (idx) {
            case 0:
                // setTranslateOnly must be called before index 0 arrives, since the choice between
                // divider and fresh start is made here.
                if (translateOnly)
                    translator.consumeBlock(new DividerBlock());
                else
                    translator.startBuilding();
                break;
        }
    }

    public void translateItem(WordItem item) {
        translator.buildHeadHtml(item);
    }

    public void setTranslateOnly(boolean flag) {
        translateOnly = flag;
    }

    @Override
    public boolean accept(BaseBlock obj) {
        translator.consumeBlock(obj);
        return true;
    }

    public WordItem getTranslatedItem() {
        return translator.getCurrentWord();
    }

    public String fetchTranslation() {
        // Ends the build before the result is read, so call this only after the engine has
        // delivered all blocks.
        translator.endBuilding();
        getTranslationResult();
        return translator.getResult();
    }

    public AdditionalHtmlInfo getTranslationResult() {
        return translator.getBlockBuilder();
    }
}
