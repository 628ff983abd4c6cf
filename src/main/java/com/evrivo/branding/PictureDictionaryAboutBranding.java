package com.evrivo.branding;

import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.drawer.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.drawer.InfoDrawerMenu;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.DictionaryBrands;
import com.evrivo.search.LookupEngine;
import com.evrivo.wordlist.WordSource;

public class PictureDictionaryAboutBranding extends PonsBranding {
	@Override
	public int getIconResId(Resources resources, String name, String packageName) {
		return R.drawable.icon;
	}

	@Override
	public NavDrawerController createDrawerController(final MainNavDrawerActivity activity, View view) {
		return new InfoDrawerMenu(activity, view);
	}

	@Override
	public String getAboutHtml(WordSource source) {
		return isPons() ? getMorphTitle(LaunchApplication.getInstance(), source)+
			"<br/>\u00a9 Acme Dictionaries, 2003-2017" : super.getAboutHtml(source);
	}

	@Override
	public String describeEngine(LookupEngine engine) {
		return isPons() ? engine.getWordSource().getEntryText(Language.current().getId(), 0)+
				"<br/>\u00a9 "+(DictionaryBrands.Brand.eBrand_PONS == engine.getReader().getEngine().getBrandEnum() ?
				"Northwind Publishing" : "Acme Dictionaries")+", "+"2017" :
				super.describeEngine(engine);
	}

	@Override
	public void setupBar(Dictionary comon, ActionBar actionBar, ActionBarActivity activity) {
		// The title and subtitle come from the current dictionary state, with no selected word.
		actionBar.setTitle(getDictionaryTitle(comon, activity));
		actionBar.setSubtitle(getBarSubtitle(comon, activity, (WordItem)null));
	}

	@Override
	public String loadHideBlocksHtml(String string) {
		return string;
	}

	@Override
	public boolean isFavoritesIconShown() {
		// The favourites icon is shown exactly when isPons() is false.
		return !isPons();
	}
}
