/*
 * Adapts the app's shared branding hooks for a favourites word list: list rows and translations
 * show an item's secondary text, only headword search and voice input are offered, two voice codes
 * get their own sound icons, and show/hide labels are swapped through fixed replacement pairs.
 * prepare() runs a one-time import of the bundled favourites XML on a background thread. It opens
 * a dictionary through getDefaultDictionary, gets import callbacks from createDictionaryLoader and
 * parses the asset twice: once to count items, once to import them through createXmlHandler. The
 * thread is kept in favouritesThread so isLoading can stop a second import from starting while one
 * runs.
 */
package com.evrivo.branding;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentThesaurus;
import com.evrivo.branding.favourites.FavouritesImporter;
import com.evrivo.branding.favourites.MeasuringXmlParser;
import com.evrivo.branding.favourites.WordFavouritesParser;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.LookupManager;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.CursorWordListAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.storage.WordListStore;
import com.evrivo.input.SearchType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.VoiceInput;
import com.evrivo.translation.WordPairQuery;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class FavouritesBranding extends AppBranding
{
	/**
	 * Set only by prepare; isLoading reads it, so null means no import has been started by this
	 * instance.
	 */
	private Thread favouritesThread;

	@Override
	public String getFooterText()
	{
		// Script text that swaps the right triangle and SEE for the down triangle and HIDE, the
		// same pairs that getReplacements returns as a map.
		return "var hideblockHardcodedReplace = [ {from:\"\\u25B6\", to:\"\\u25BC\"} , {from:\"SEE\", to:\"HIDE\"} ];";
	}

	@Override
	public WordsFragment createWordsFragment(WordsActivity wordsActivity, Dictionary dictionary)
	{
		return new WordsFragmentThesaurus();
	}

	@Override
	public WordPairQuery.TextPair buildAdjustedTranslation(WordItem activeItem, WordItem item, Boolean isAutoPlaySound)
	{
		// Keeps the first text of the base result and replaces the second with the item's
		// secondary text when it is not empty; otherwise the base pair is returned unchanged.
		final WordPairQuery.TextPair res = super.buildAdjustedTranslation(activeItem, item, isAutoPlaySound);
		return !TextUtils.isEmpty(item.getSecondary()) ? new WordPairQuery.TextPair(res.first, item.getSecondary()) : res;
	}

	@Override
	public String getWordText(WordItem item)
	{
		final String headword = item.getSecondary();
		String unique = item.getSecondary();
		// Builds a two-part path from the headword and the secondary text appended to itself; a
		// null secondary gives an empty second part rather than the text "null".
		return WordListStore.encodePath(new String[]{item.getHeadword(),TextUtils.concat(headword!=null?headword:"",unique!=null?unique:"").toString()});
	}

	@Override
	public String getSoundIconUrl(final String voiceCode, int color, Context context)
	{
		// Tested before the equals calls below, so a null or empty code goes to the base icon
		// without calling equals on null.
		if (TextUtils.isEmpty(voiceCode))
		{
			return super.getSoundIconUrl(voiceCode, color, context);
		}
		else if (voiceCode.equals("enUS"))
		{
			return "file:///android_asset/sound/sound_red.png";
		}
		else if (voiceCode.equals("enUK"))
		{
			return "file:///android_asset/sound/sound_blue.png";
		}
		else
		{
			return super.getSoundIconUrl(voiceCode, color, context);
		}
	}

	@Override
	public Collection<? extends InputHandler> getWordListItems(WordsActivity wordsActivity, CoreController coreController, PanelCallback panelCallback)
	{
		// Voice input is the only handler added; the panel callback is not used.
		final List<InputHandler> res = new ArrayList<InputHandler>(4);
		res.add(new VoiceInput(wordsActivity, coreController));
		return res;
	}

	@Override
	public List<SearchType> getSearchTypes(WordsActivity wordsActivity)
	{
		return Collections.singletonList(SearchType.HEADWORD);
	}

	@Override
	protected DefaultHandler createXmlHandler(final BrandSpecs.BrandCallbacks callbacks, Dictionary dictionary)
	{
		return new WordFavouritesParser(callbacks, dictionary);
	}

	@Override
	public void bindListItem(ItemViewHolder holder, WordItem wordItem, CursorWordListAdapter listAdapter)
	{
		super.bindListItem(holder, wordItem, listAdapter);
		// The third text line is always hidden, and the first line is shown only for items that
		// have secondary text.
		holder.text3View.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(wordItem.getSecondary()))
		{
			holder.text1View.setVisibility(View.VISIBLE);
			// The text comes through the BrandSpecs singleton and the application context rather
			// than from this instance or the holder's view.
			holder.text1View.setText(BrandSpecs.getInstance().getItemText(wordItem, LaunchApplication.getInstance().getApplicationContext(), null));
		}
		else
		{
			holder.text1View.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isMenuLayout(final Configuration configuration)
	{
		return true;
	}

	@Override
	public boolean canOpenDictionaryLink(String sourceLanguage, String targetLanguage, WordItem wordItem)
	{
		// Only the target language decides this; the source language and item are ignored, so any
		// non-empty target allows the link.
		return !TextUtils.isEmpty(targetLanguage);
	}

	@Override
	public Map<String,String> getReplacements()
	{
		HashMap replacement =  new HashMap();
		replacement.put("SEE", "HIDE");
		replacement.put("\u25B6", "\u25BC");//unicode small black triangle right, down
		return replacement;
	}

	@Override
	public int getAccentColor(WordItem wordItem, Context context)
	{
		// Every item gets the same list label colour, whatever the word item is.
		return context.getResources().getColor(R.color.words_list_label_color);
	}

	@Override
	public BrandSpecs.BrandCallbacks createDictionaryLoader(final Context context, final Dictionary dictionary)
	{
		return new FavouritesImporter(context, dictionary);
	}

	public boolean isLoading()
	{
		return favouritesThread != null && favouritesThread.isAlive();
	}

	@Override
	public Dictionary getDefaultDictionary()
	{
		// Fails fast before any engine work when there is no active product to take the word base
		// from.
		if (getFirstActiveProduct() == null)
		{
			throw new IllegalStateException("Cant init dictionary for favourites import if ProductForEveryAutoStart unavailable ");
		}

		final Product2 currentProduct = LaunchApplication.getCurrentProduct();
		final LaunchApplication context = LaunchApplication.getInstance();
		JNIEngine engine = new JNIEngine();
		try
		{
			// A false return is thrown here and then caught just below, so both failure paths end
			// up as one IllegalStateException that names the current base.
			if (!DictionaryLoader.openEngineFor(context, LaunchApplication.getCurrentProduct(), true, null, engine))
			{
				throw new IllegalStateException();
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cant open word base : " + LaunchApplication.getCurrentBase() , e);
		}

		// A lookup manager is made only when the loader supports the product; it is disabled
		// before its slots are handed to the dictionary, and without one the dictionary gets null
		// slots.
		LookupManager mLookupManager = DictionaryLoader.isAvailableForProduct(currentProduct) ? new LookupManager(context, currentProduct) : null;
		if (mLookupManager != null)
		{
			mLookupManager.disable();
		}
		final String productCode = "olt fav";
		final Dictionary dict = new Dictionary(context, engine, mLookupManager == null ? null : mLookupManager.getSlots(), null, productCode);

		return dict;
	}

	@Override
	public boolean isHeadwordLinkEnabled()
	{
		return false;
	}

	@Override
	public String getImageStyle()
	{
		return " style='vertical-align: -30%;' ";
	}
	@Override
	public String getImageCss()
	{
		return "	vertical-align: 50%;\n";
	}

	@Override
	public boolean isTtsEnabled()
	{
		return true;
	}

	@Override
	public boolean isRecordingEnabled()
	{
		return true;
	}

	@Override
	public void prepare(final Context context)
	{
		// Runs only when favourites are not yet set up and no import thread is alive; otherwise a
		// repeated call does nothing.
		if (!isFavoritesInitialized() && !isLoading())
		{
			final Dictionary dict = getDefaultDictionary();
			// The loader comes from the BrandSpecs singleton, not straight from this class, and
			// beginImport is called on the calling thread before the worker starts.
			final BrandSpecs.BrandCallbacks callbacks = BrandSpecs.getInstance().createDictionaryLoader(context, dict);
			callbacks.beginImport();

			favouritesThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d("shdd", hashCode() + "|\tWordsActivity.onCreateLongOperations; BEGIN load favourites");

					long startTime = System.currentTimeMillis();

					final Context context = callbacks.getContext();
					final Dictionary dict =  callbacks.getDictionary();
					InputStream stream = null;
					try
					{
						// first pass only counts the items, the second one imports them
						stream = context.getAssets().open("favourites/TopicSearch.xml", AssetManager.ACCESS_STREAMING);
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();

						MeasuringXmlParser.MeasuringCallback measureCallback = new MeasuringXmlParser.MeasuringCallback();
						// The counting pass gives the total before any item is imported, so
						// setTotal can size progress for the second pass.
						parser.parse(stream, new MeasuringXmlParser(measureCallback, dict));
						final int count = measureCallback.getCount();
						callbacks.setTotal(count);

						Log.d("shdd", hashCode() + "|\tOLTSpecs.measure items complete: " + count);

						// The first parse has read the stream to its end, so the asset is opened
						// again and a new parser is made for the importing pass.
						stream.close();
						stream = context.getAssets().open("favourites/TopicSearch.xml", AssetManager.ACCESS_STREAMING);
						parser = SAXParserFactory.newInstance().newSAXParser();
						parser.parse(stream, createXmlHandler(callbacks, dict));

					}
					catch (Exception e)
					{
						e.printStackTrace();
						// On failure, onFinished(false) runs before the finally block closes the
						// dictionary, and the success callback further down is skipped.
						callbacks.onFinished(false);
						return;
					}
					finally
					{
						// The dictionary is closed on both paths; on success this happens before
						// onFinished(true) is called.
						callbacks.getDictionary().close();
						// stream may already be closed if reopening failed, and any error from
						// closing it again is ignored.
						if (stream != null) try
						{
							stream.close();
						}
						catch (Exception e)
						{
						}
					}

					callbacks.onFinished(true);

					long finishTime = System.currentTimeMillis();
					// Whole seconds, rounded down by integer division: for example 2500 ms logs as
					// 2s.
					long elapsed = (finishTime - startTime) / 1000;
					Log.d("shdd", hashCode() + "|\tWordsActivity.onCreateLongOperations; END load favourites elapsed:" + elapsed + "s");
				}
			});

			favouritesThread.start();
		}
	}

	@Override
	public boolean isSpecialItem(WordItem item)
	{
		return true;
	}

	@Override
	public Map<String, Integer> getLanguageIcons(Context context)
	{
		// A TreeMap keeps the placeholder keys in sorted order rather than the order they are
		// added.
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		map.put("[icon_simple_search]", R.drawable.icn_search_headword);
		map.put("[icon_full_text_search]", R.drawable.icn_search_fts);
		map.put("[icon_history]", R.drawable.icn_history_dark);
		map.put("[icon_favourites]", R.drawable.drawer_favourites);
		map.put("[icon_settings]", R.drawable.drawer_settings);
		map.put("[icon_info]", R.drawable.drawer_info);

		return map;
	}

}
