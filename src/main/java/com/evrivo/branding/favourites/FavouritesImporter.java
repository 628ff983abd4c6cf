package com.evrivo.branding.favourites;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.BrandSpecs.BrandCallbacks;
import com.evrivo.branding.BrandSpecs.BrandCallbacks.CallbackException;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.storage.FavoritesStore;

import java.util.ArrayList;
import java.util.List;

/**
* Implementation of {@link com.evrivo.branding.BrandSpecs.BrandCallbacks}
* that imports favorites into database. Also it updates progressListeners
* that any progress is made.
*/
public class FavouritesImporter implements BrandCallbacks {

	/** Class that represents DB request */
	public static class Request {
		/** Folder path */
		public List<String> folder; 
		/** Word to add to the folder; or {@code NULL} if folder must be added */
		public WordItem word;
		/** Folder name; or {@code NULL} if word must be added */
		public String folderName;
		
		public Request (WordItem word, List<String> folder) {
			this.folder = folder;
			this.word = word;
			this.folderName = null;
		}

		public Request (String folderName, List<String> folder) {
			this.folderName = folderName;
			this.folder = folder;
			this.word = null;
		}
		
		@Override
		public String toString () {
			StringBuilder builder = new StringBuilder();
			if (word != null)
				builder.append(" word:").append(word.getHeadword());
			if (folderName != null)
				builder.append(" folderName:").append(folderName);
			if (folder != null) {
				builder.append(" folder:");
				for (String folderEntry : folder) {
					builder.append(folderEntry).append(" >> ");
				}
			}
			return PFI + this.hashCode() + "]" + builder.toString();
		}
	}
	
	private final static String PFI = "PFI [";
	
	/** Favorites database */
	private final FavoritesStore store;

	private final Dictionary dictionary;
	
	/** Context */
	private final Context context;
	/** Combination of all listeners that are notified of the progress */
	private final ProgressListenerGroup progressListeners;
	
	/** Total number of words to process (initialized by {@link #setTotal}) */
	private int total;
	/** Number of actually processed words */
	private int processed;
	/** Main thread handler */
	private final Handler mainHandler;
	
	public FavouritesImporter (Context context, Dictionary dictionary) {
		store = new FavoritesStore(context);
		
		// MIN_VALUE marks "not set yet" until setTotal is called.
		total = Integer.MIN_VALUE;
		processed = 0;
		
		this.dictionary = dictionary;
		this.context = context;
		mainHandler = new Handler(Looper.getMainLooper());

		progressListeners = BrandSpecs.getInstance().getColorSet();
	}
	
	/**
	 * Adds entry to the database
	 * @return {@code TRUE} if succeeded
	 */
	private boolean writeEntry(Request request) {
		boolean result = false;
		try {
			if (request.word != null) {
				result = store.addWordToFolder(request.word, request.folder);
			} 			else {
				result = store.addFolder(request.folderName, request.folder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Increments processed and notifies progress listeners
	 * on every 20th entry
	 */
	private void reportProgress() {
		// Post-increment: the first entry reports, then every 20th (processed 0, 20, 40 …). The
		// runnable reads the field when it runs, not when it is posted, so it may show a later
		// count.
		if ((processed++ % 20) == 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					progressListeners.onProgress(processed, total);
				}
			});
		}
	}
	
	@Override
	public void beginImport() {
		// The store is opened only on first initialization, yet onFinished always releases it.
		if (!BrandSpecs.getInstance().isFavoritesInitialized()) {
			store.open();
			store.enableFolderCache();
		}
	}

	@Override
	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public void onFinished(final boolean finished) {
		// Runs on the main thread. The "ALREADY_INITIALIZED" flag is set only when the import
		// completed.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("shdd", hashCode() + "|\t" + "finishInitFavourites ok:" + finished);
				store.disableFolderCache();
				store.release();
				if (finished) {
					SharedPreferences preferences = context.getSharedPreferences("INIT_FAVS_PREFS", Context.MODE_PRIVATE);
					Editor edit = preferences.edit();
					edit.putBoolean("ALREADY_INITIALIZED", true);
					edit.commit();
				}
				progressListeners.onFinished(finished);
			}
		});
	}

	@Override
	public boolean addWord(WordItem word, List<String> folder) {
		// Cancellation is signalled by interrupting the worker thread; the exception aborts
		// parsing.
		if (Thread.currentThread().isInterrupted())
			throw new CallbackException("Initializing favorites canceled");
		// The path is copied because the parser may keep mutating its own list.
		writeEntry(new Request(word, new ArrayList<String>(folder)));
		reportProgress();
		return true;
	}

	@Override
	public boolean addFolder(String folder, List<String> parentFolder) {
		if (Thread.currentThread().isInterrupted())
			throw new CallbackException("Initializing favorites canceled");
		writeEntry(new Request(folder, new ArrayList<String>(parentFolder)));
		reportProgress();
		return true;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}
	
}
