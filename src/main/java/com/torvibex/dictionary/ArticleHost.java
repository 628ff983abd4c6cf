/*
 * Lets a host report whether an article is visible and build the tablet article toolbar around a
 * web view.
 */
package com.torvibex.dictionary;

import android.widget.LinearLayout;

import com.evrivo.widget.WebView;

public interface ArticleHost {

    boolean isArticleVisible();

    TranslationFragment.TabletToolbar createArticleView(LinearLayout contentView, WebView view);

}
