/*
 * Serves dictionary lookups and rendered translations to remote callers through an
 * OpenDictionaryAPIService. The static methods open a Dictionary for a product through a JNIEngine
 * and resolve a word in stages: the current list, then the reversed direction, then the other
 * available products. They record where the hit was found in a LookupResult. The instance methods
 * prepare a WordItem for bare remote display and hand it to a RemoteTranslator, and only when that
 * translator reports ready do they send the article as HTML text or as a bitmap drawn from an
 * offscreen WebView. Image rendering pauses the service's handler queue until the delayed capture
 * task finishes.
 */
package com.evrivo.core.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvibex.LaunchTarget;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryLoader;
import com.evrivo.core.LookupManager;
import com.evrivo.core.WordItem;
import com.evrivo.wordlist.IndexedWordItem;
import com.evrivo.wordlist.PlainWordItem;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.Serializable;
import java.util.List;

public class RemoteTranslator2 {

	/**
	 * Outcome of lookupWord. found is true only for a hit in the caller's current list. A hit
	 * elsewhere leaves found false and sets productId and dictionaryIndex so the caller can switch
	 * to it. item is transient, so a serialized copy carries only the word, index, flag and
	 * product.
	 */
	public static class LookupResult implements Serializable {

		public int dictionaryIndex;
		public transient WordItem item = null;
		/**
		 * Starts as the query and is replaced by the matched headword on any hit.
		 */
		public String word = null;
		public boolean found = false;
		public String productId = null;

	}

	private OpenDictionaryAPIService service;

	public RemoteTranslator2(OpenDictionaryAPIService service) {
		this.service = service;
	}

	/**
	 * Returns null when the engine cannot be opened. A null lookupManager gives the Dictionary no
	 * slots.
	 */
	public static Dictionary openRemoteDictionary(final Context context,
			final Product2 product, final LookupManager lookupManager) {
		final JNIEngine engine = createEngine(context, product);
		final Dictionary dictionary = engine != null ? new Dictionary(context,
				engine, lookupManager == null ? null : lookupManager.getSlots(),
				null, "remote") : null;
		return dictionary;
	}

	/**
	 * Searches in three stages and stops at the first hit. For example, an English word queried on
	 * a German-English list misses in stage one and hits after switchDirection, so the result has
	 * found false, productId set to the current product and dictionaryIndex set to the reversed
	 * list's id.
	 */
	public static LookupResult lookupWord(final Context context,
			final Dictionary dictionary, final String word) {
		final LookupResult result = new LookupResult();
		result.word = word;
		final WordItem item = dictionary.getWordItem(word, -1, true);
		if (isFound(dictionary, item, word)) {
			result.found = true;
			result.item = item;
			result.word = item.getHeadword();
		} else {
			// Remembered so the dictionary can be put back on the caller's list after the reversed
			// probe.
			final int savedIndex = dictionary.getCurrentListId();
			if (dictionary.switchDirection()) {
				final WordItem item2 = dictionary.getWordItem(word, -1, true);
				if (isFound(dictionary, item2, word)) {
					result.productId = LaunchApplication.getCurrentProduct().code;
					result.dictionaryIndex = dictionary.getCurrentListId();
					// found stays false so callers treat this as a hit in another list, identified
					// by productId and dictionaryIndex.
					result.found = false;
					result.item = item2;
					result.word = item2.getHeadword();
				}
				dictionary.selectList(savedIndex);
				// For activities started without the not_widget_feature extra, the list at
				// result.dictionaryIndex is selected instead; that index is still 0 when the
				// reversed lookup missed.
				if (context instanceof Activity
						&& !((Activity) context).getIntent().getExtras().containsKey("not_widget_feature")) {
					dictionary.selectList(result.dictionaryIndex);
				}
			}
		}
		// Other products are searched only when neither the current list nor its reverse produced
		// a hit.
		if (result.found == false && result.productId == null) {
			searchOtherDictionaries(context, word, result);
		}
		return result;
	}

	/**
	 * Opens the product's engine in demo mode when the launch target is the demo edition. An
	 * exception during loading is swallowed and, like a false return, yields null.
	 */
	private static JNIEngine createEngine(Context context, Product2 product) {
		final LaunchTarget launchTarget = LaunchTarget.create(product);
		final JNIEngine engine = new JNIEngine();
		boolean ok = false;
		try {
			ok = DictionaryLoader.openEngineFor(context, product,
					launchTarget.target == LaunchApplication.EditionMode.DEMO, launchTarget.name,
					engine);
		} catch (Exception e) {
		}
		return ok ? engine : null;
	}

	/**
	 * Tries each available product except the current one, opening a temporary Dictionary for
	 * each. The first list of type DICTIONARY is selected and probed, then the reversed direction
	 * is probed; i ends below count only on a hit and then holds the matching list id. The
	 * dictionary is closed and the slots are cleared before the result is recorded. The loop stops
	 * at the first product that matched, and result is left untouched if none did.
	 */
	private static void searchOtherDictionaries(Context context,
			String word, LookupResult result) {
		List<Product2> products = DictionaryHelper.getAvailableDictionaries();
		Dictionary otherDictionary;
		for (Product2 product : products) {
			if (product.equals(LaunchApplication.getCurrentProduct())) {
				continue;
			}
			final LookupManager lookupManager = openSession(context, product);
			otherDictionary = openRemoteDictionary(context, product, lookupManager);
			if (otherDictionary == null) {
				continue;
			}
			final int count = otherDictionary.getListCount();
			int i = 0;
			for (; i < count; ++i) {
				if (otherDictionary.getWordListHeader(i).getListType() == JNIEngine.eWordListType.DICTIONARY) {
					break;
				}
			}
			if (i < count) {
				otherDictionary.selectList(i);
				// The third getWordItem argument depends on whether a LookupManager session was
				// opened for this product.
				if (!isFound(otherDictionary, otherDictionary.getWordItem(word, -1, lookupManager != null), word)) {
					if (otherDictionary.switchDirection() && isFound(otherDictionary, otherDictionary.getWordItem(word, -1, lookupManager != null), word)) {
						i = otherDictionary.getCurrentListId();
					} else {
						// Setting i to count marks a miss for the check after close.
						i = count;
					}
				}
			}
			// Closed on every path, hit or miss, before the next product is tried.
			otherDictionary.close();
			if (lookupManager != null) {
				lookupManager.clearSlots();
			}
			if (i < count) {
				result.productId = product.code;
				result.dictionaryIndex = i;
				break;
			}
		}
	}

	/**
	 * Returns a LookupManager only when DictionaryLoader reports the product available; otherwise
	 * returns null, which openRemoteDictionary treats as having no slots.
	 */
	private static LookupManager openSession(Context context,
			final Product2 product) {
		LookupManager lookupManager = null;
		if (DictionaryLoader.isAvailableForProduct(product)) {
			lookupManager = new LookupManager(context, product);
		}
		return lookupManager;
	}

	/**
	 * Shared driver for both send methods. It rejects a null item or mode, strips the item down to
	 * a standalone full article without header, highlight, sounds, pictures or display options,
	 * adds it to the translator and commits its position. Only after that does it check
	 * registration: an unready translator sends an error state and the task never runs. Otherwise
	 * the task runs and the translator is released afterward.
	 */
	private void runIfRegistered(final Message message,
			final Dictionary dictionary, final RemoteTranslator translator,
			final WordItem item, final String mode, final Runnable task)
			throws IndexedWordItem, PlainWordItem {
		if (item == null) {
			throw new IllegalArgumentException("\"word\" param must not be null");
		}
		if (mode == null) {
			throw new IllegalArgumentException("\"mode\" param must not be null");
		}
		item.setShowHeader(false);
		item.setRemoteMode(true);
		item.setHighlight(false);
		item.setScrollPosition(-1);
		item.setShowSoundButtons(false);
		item.setShowPictures(false);
		item.getDisplayOptions().setEnabled(false);
		item.external = true;
		item.setStandalone(true);
		item.setFullArticle(true);
		translator.addWord(item);
		dictionary.commitIndex(item.getPosition());
		if (!translator.isReady()) {
			service.sendErrorState(message, "The application is not registered");
		} else {
			task.run();
			translator.release();
		}
	}

    /**
     * A word counts as found only if the item is valid, exactly matches the typed string in that
     * dictionary, and has an article at its position. Each failed step short-circuits to false.
     */
    private static boolean isFound(Dictionary dictionary, WordItem item, String inputedString) {
        boolean found = WordItem.isValid(item);
        if (found) {
            found = DictionaryUtils.isExactMatch(dictionary, item, inputedString);
            if (found) {
                found = dictionary.hasArticle(item.getPosition());
            }
        }

        return found;
    }
	
	/**
	 * Replies with the translated article as text/html under the given mode.
	 */
	public void sendTranslation(final Message message,
			final Dictionary dictionary, final RemoteTranslator translator,
			final WordItem item, final String mode) throws IndexedWordItem,
			PlainWordItem {
		runIfRegistered(message, dictionary, translator, item, mode,
				new Runnable() {
					@Override
					public void run() {
						service.sendText(message, mode, translator.translate(),
								"text/html");
					}
				}
		);
	}

	/**
	 * Renders the article into a bitmap of the requested size and sends it. Non-positive sizes
	 * throw before any item setup. For example, 320 by 480 measures and lays out the WebView at
	 * exactly 320x480 pixels, so the bitmap is created at that size.
	 */
	public void sendTranslationImage(final Message message,
			final Dictionary dictionary, final RemoteTranslator translator,
			final WordItem item, final String mode, final int width,
			final int height) throws IndexedWordItem, PlainWordItem {
		if (width <= 0) {
			throw new IllegalArgumentException(
					"\"width\" param must be greater 0");
		}
		if (height <= 0) {
			throw new IllegalArgumentException(
					"\"height\" param must be greater 0");
		}
		runIfRegistered(message, dictionary, translator, item, mode,
				new Runnable() {
					@Override
					public void run() {
						final WebView view = new WebView(service);
						view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
						view.setVerticalFadingEdgeEnabled(true);
						// Fading edge of 20 dp, converted to pixels with the application's display
						// metrics.
						view.setFadingEdgeLength((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, service.getApplicationContext().getResources().getDisplayMetrics()));
						view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						view.setVerticalScrollbarOverlay(true);
						view.setVerticalScrollBarEnabled(false);
						view.setHorizontalScrollbarOverlay(true);
						view.setHorizontalScrollBarEnabled(false);
						view.getSettings().setUseWideViewPort(true);

						// Measuring and laying out by hand gives the view a size even though it is
						// not attached here. Without this, getWidth and getHeight stay 0 and
						// createBitmap would throw.
						view.measure(View.MeasureSpec.makeMeasureSpec(width,
								View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height,
								View.MeasureSpec.EXACTLY));
						view.layout(0, 0, view.getMeasuredWidth(),
								view.getMeasuredHeight());
						// Loading is asynchronous, so drawing waits for the picture callback.
						view.loadDataWithBaseURL("file:///",
								translator.translate(), "text/html", "utf-8", null);
						// Holds back further queued requests while this render is pending. The
						// finally block of the delayed task resumes the queue on both success and
						// failure.
						service.handler.pauseQueue();
						view.setPictureListener(new WebView.PictureListener() {
							@Override
							public void onNewPicture(WebView pictureView,
							Picture picture) {
								// The listener is removed at once so only the first picture
								// triggers a capture.
								view.setPictureListener(null);
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									// Captures replyTo when the picture arrives and writes it back
									// before sending, so the reply targets that messenger even if
									// the field changed during the 250 ms delay.
									private Messenger savedReplyTo = message.replyTo;
									@Override
									public void run() {
										message.replyTo = savedReplyTo;
										try {
											final Bitmap bitmap = Bitmap
													.createBitmap(
															view.getWidth(),
															view.getHeight(),
															Bitmap.Config.ARGB_8888);
											view.draw(new Canvas(bitmap));
											service.sendImage(message, mode, bitmap);
											try {
												// A failure to recycle is ignored because the image
												// has already been sent.
												bitmap.recycle();
											} catch (Exception e) {
											}
										} catch (Throwable t) {
											// Any Throwable, including one from bitmap allocation,
											// is reported as an internal error naming the
											// exception class and message, for example
											// "(OutOfMemoryError: ...)".
											service.sendInternalError(message,
													"Error while creating image of translation ("
															+ t.getClass()
																	.getSimpleName()
															+ (t.getMessage() == null ? ""
																	: ": "
																			+ t.getMessage())
															+ ")", t);
										} finally {
											service.handler.resumeQueue();
										}
									}
								}, 250);
							}
						});
					}
				});
	}
}
