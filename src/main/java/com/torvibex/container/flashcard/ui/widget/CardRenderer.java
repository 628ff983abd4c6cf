package com.torvibex.container.flashcard.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.torvibex.container.util.DeviceUtils2;
import com.torvibex.dictionary.LaunchApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardRenderer {

	/**
	 * Static and single-threaded, so PNG saves and cache deletions from every renderer run one at
	 * a time in submission order.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	
	private final Map<String, Pair<QuizCard, RenderCallback>> pendingRenders = new ConcurrentHashMap<String, Pair<QuizCard, RenderCallback>>();
	/**
	 * Requests waiting while a page is loading or being captured; index 0 is loaded next.
	 */
	private final List<RenderRequest> queue = new LinkedList<RenderRequest>();
	/**
	 * True from loadHtml until captureCard finds the queue empty; requestRender queues instead of
	 * loading while it is set.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();	
	private final WebView webView;

	public CardRenderer(WebView webView) {
		this.webView = webView;
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setBackgroundColor(Color.TRANSPARENT);

		busy.set(false);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);
				synchronized (CardRenderer.this) {
					// Only card pages are captured; any other finished URL just advances the
					// queue.
					if (url.contains("card://")) {
						//need to wait a bit before capturing bitmap
						CardRenderer.this.webView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// Runs on the UI thread after the 50 ms delay, still inside this
								// renderer's lock because captureCard is synchronized.
								captureCard();
							}
						}, 50);
					} else if (!queue.isEmpty()) {
						startRender(queue.remove(0));
					}
				}		
			}
		});
	}
	
	private void startRender(RenderRequest r) {
		if(r != null) {
			loadHtml(r.url, r.html);		
		}
	}

	private void loadHtml(String url, String html) {
		busy.set(true);
		webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
	}

	/**
	 * Writes to the external cache directory when external storage is mounted, otherwise the
	 * internal one, and returns the absolute path. A compressed PNG of at most height * 3 + 67
	 * bytes is rejected as empty, e.g. a 100 px tall render of 367 bytes or less throws.
	 */
	private static String saveBitmap(Bitmap bitmap, String cacheName) throws IOException {
		Context context = LaunchApplication.getInstance();

		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? context.getExternalCacheDir()
				: context.getCacheDir();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		
		if (bos.size() <= bitmap.getHeight() * 3 + 67) {
			throw new RuntimeException("Image render is empty");
		}

		File file = new File(dir, cacheName);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bos.writeTo(fos);
		} finally {
			fos.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * A missing pending entry (for example after clear) skips drawing but still advances the
	 * queue. The callback receives the bitmap before the save task is queued, so the PNG path is
	 * set on the card later, on the executor thread.
	 */
	private synchronized void captureCard() {
		String url = webView.getUrl();
		// Strips the scheme to get back the hashed key used in pendingRenders.
		String key = TextUtils.isEmpty(url) ? "" : url.replace("card://", "");

		Pair<QuizCard, RenderCallback> renderPair = pendingRenders.remove(key);
		if (renderPair != null) {
			RenderCallback callback = renderPair.second;
			try {
				Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				webView.setDrawingCacheEnabled(true);
				webView.buildDrawingCache();
				webView.draw(new Canvas(bitmap));
				if(callback != null) {
					callback.onRendered(renderPair.first, bitmap);
				}
				executor.execute(new SaveImageTask(renderPair.first, bitmap, key));		
			} catch (Exception e) {
				if(callback != null) {
					callback.onRenderError(renderPair.first, e);
				}
			}
		}
		
		if(!queue.isEmpty()) {
			startRender(queue.remove(0));
		} else {
			busy.set(false);
		}
	}

	public synchronized void clear() {
		queue.clear();
		pendingRenders.clear();
	}

	public synchronized void requestRender(String html, QuizCard card, ArticleRef articleRef, int priority, RenderCallback callback) {
		// A request without a callback never replaces an existing entry, so an earlier caller's
		// callback survives a later anonymous request for the same card.
		if(callback != null || !pendingRenders.containsKey(articleRef.toHashedKey())) {
			pendingRenders.put(articleRef.toHashedKey(), new Pair<QuizCard, CardRenderer.RenderCallback>(card, callback));
		}		
		String url = "card://" + articleRef.toHashedKey();
		
		if(busy.get()) {
			RenderRequest request = new RenderRequest(url, html, priority);
			// RenderRequest equality is by URL only, so this drops any older queued request for
			// the same card before it is re-added.
			queue.remove(request);			
			if(callback != null) {
				queue.add(0, request);
				int param = DeviceUtils2.isTablet() ? 9 : 6;
				// Callback requests go to the front, then the first 6 (9 on tablets) entries are
				// sorted by ascending priority, e.g. adding priority 4 to [2, 7] gives [4, 2, 7],
				// sorted to [2, 4, 7]; requests beyond that window keep their order.
				Collections.sort(queue.subList(0, Math.min(param, queue.size())));
			} else {
				queue.add(request);
			}
		} else {
			loadHtml(url, html);
		}		
	}
	
	/**
	 * Treats each card's display text as a cache file path and clears it only if the file is
	 * already gone or was deleted; a failed delete leaves the path in place.
	 */
	public void deleteCachedImages(final List<QuizCard> cards) {
		executor.execute(new Runnable() {		
			@Override
			public void run() {
				for (QuizCard card : cards) {
					if (!TextUtils.isEmpty(card.getDisplayText())) {
						File file = new File(card.getDisplayText());
						if (!file.exists() || file.delete()) {
							card.setDisplayText(null);
						}
					}
				}	
			}
		});
	}

	/**
	 * Sets the card's display text to the saved PNG path on success; on failure the stack trace is
	 * printed and the display text is left unchanged.
	 */
	private static class SaveImageTask implements Runnable {
		
		private final QuizCard card;
		private final Bitmap bitmap;
		private final String cacheName;
		
		private SaveImageTask(QuizCard card, Bitmap bitmap, String cacheName) {
			this.card = card;
			this.bitmap = bitmap;
			this.cacheName = cacheName;
		}

		@Override
		public void run() {
			try {
				String path = CardRenderer.saveBitmap(bitmap, String.format("%s.png", cacheName));
				card.setDisplayText(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ordered by ascending priority but equal by URL alone, so two requests for the same card
	 * match regardless of HTML or priority.
	 */
	private static class RenderRequest implements Comparable<RenderRequest> {
		private String url;
		private String html;
		private int priority;

		public RenderRequest(String url, String html, int priority) {
			this.url = url;
			this.html = html;
			this.priority = priority;			
		}
		
		public int comparePriority(RenderRequest object) {
			return this.priority - object.priority;
		}		
		@Override
		public int compareTo(RenderRequest another) {
			return comparePriority(another);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RenderRequest that = (RenderRequest) o;
			return url.equals(that.url);
		}
		@Override
		public int hashCode() {
			return url.hashCode();
		}

	}
	
	/**
	 * Both methods are called from captureCard on the UI thread with the card that was queued for
	 * the render.
	 */
	public interface RenderCallback {
		void onRendered(QuizCard card, Bitmap bitmap);
		void onRenderError(QuizCard card, Throwable error);
	}

}
