/*
 * Collects translation blocks streamed from the engine and renders them two ways: as HTML through
 * ArticleHtmlBuilder and as a styled Spanned through a DictionaryTranslationBuilder session. The
 * engine calls notifyIndex and accept, and a notifyIndex of 0 starts both builders. translate and
 * getRenderedResult finish the builders, and release resets both for reuse.
 */
package com.evrivo.core.remote;

import android.content.Context;
import android.text.Spanned;

import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionarySet;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.TranslationCallback;
import com.evrivo.translation.ArticleHtmlBuilder;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.builder.DictionaryTranslationBuilder;
import com.evrivo.translation.html.HtmlRenderer;
import com.evrivo.translation.session.TranslationSession;

public class RemoteTranslator implements TranslationCallback {
	private ArticleHtmlBuilder translationEngine;
	private TranslationSession resultRenderer;
	private boolean ready = false;

	public RemoteTranslator(Context context, Dictionary dictionary) {
		this(context, dictionary, null);
	}

	public RemoteTranslator(Context context, Dictionary dictionary, DictionarySet dictionarySet) {
		translationEngine = new ArticleHtmlBuilder(context);
		// Without a DictionarySet, the styles come from the builder's own settings.
		DictionarySet _dictionarySet = dictionarySet != null? dictionarySet : translationEngine.getSettings();
		translationEngine.setStylesWith(dictionary.getStyles(), _dictionarySet);
		translationEngine.setDictionary(dictionary);

		resultRenderer = new DictionaryTranslationBuilder(dictionary);
	}

	public String translate() {
		translationEngine.setRenderer(new HtmlRenderer(translationEngine, translationEngine.getBlocks()));
		translationEngine.endBuilding();
		return translationEngine.getResult();
	}

	@Override
	public void notifyIndex(int index) {
		switch (index) {
		case 0:
			translationEngine.startBuilding();
			resultRenderer.startBuilding();
			break;
		// Only this index marks the output ready; other values are ignored.
		case 65535:
			ready = true;
			break;
		default:
			break;
		}
	}

	public void addWord(WordItem wordItem) {
		translationEngine.buildHeadHtml(wordItem);
	}

	/**
	 * Every block goes to both builders and is always accepted.
	 */
	@Override
	public boolean accept(BaseBlock block) {
		translationEngine.consumeBlock(block);
		resultRenderer.consumeBlock(block);
		return true;
	}
	
	/**
	 * Ends the session build, so call it only after the blocks have arrived.
	 */
	public Spanned getRenderedResult() {
		return resultRenderer.endBuilding().getSpannable();
	}

	public String getResultText() {
		return getRenderedResult().toString();
	}

	public void release() {
		translationEngine.reset();
		resultRenderer.reset();
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}
}
