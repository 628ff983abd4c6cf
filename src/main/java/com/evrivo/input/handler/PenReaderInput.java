/*
 * Manages handwriting input, which needs a bundled recognizer asset plus a per-language data
 * component of the current product. The component is chosen by the language code of the dictionary
 * direction's first language. It counts as present when it ships as an asset directory, or when a
 * file of exactly its declared size exists in the app's files directory. activate opens the panel
 * through the PanelCallback when the data is present; otherwise it asks the user and downloads the
 * data, reopening the panel when the success dialog's receiver fires. startDownloads queues
 * background downloads for supported, missing components through one shared Downloader.
 */
package com.evrivo.input.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.input.PenNative.PenReaderSupportedLangsClass;
import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.component.http_downloader.DownloadRequest;
import com.torvibex.component.http_downloader.Downloader;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.util.AssetUtils;
import com.torvibex.container.util.DictionaryUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.DownloadHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.PanelCallback;
import com.evrivo.core.CoreController;
import com.evrivo.core.Dictionary;
import com.evrivo.input.InputRequest;
import com.evrivo.input.SearchType;

import java.io.File;
import java.util.Collection;

public class PenReaderInput implements InputHandler {

	private Activity activity;
	private CoreController dictionaryProvider;
	private PanelCallback refresher;
	/**
	 * Shared across instances and created lazily by startDownloads, so repeated calls reuse one
	 * Downloader whose isActive can see earlier requests.
	 */
	private static Downloader downloader;

	public PenReaderInput(PanelCallback refresher, Activity activity,
			CoreController dictionaryProvider) {
		this.refresher = refresher;
		this.activity = activity;
		this.dictionaryProvider = dictionaryProvider;
	}

	/**
	 * Returns the first PENREADER component whose language equals lang, or null when none does.
	 * TextUtils.equals also matches two nulls.
	 */
	public static Component findPenReaderDownload(Product2 product,
			String lang) {
		final Collection<Component> penreaderItems = product
				.getItemsOfType(Component.ComponentType.PENREADER);
		for (Component item : penreaderItems) {
			if (TextUtils.equals(item.getLanguage(), lang)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Starts a user-visible download to file. On completion a success dialog is shown with a
	 * receiver registered on it, and when that receiver fires it posts refresher.onOpen through a
	 * Handler so the call runs after onReceive returns.
	 */
	private void downloadDictionary(final Component component, File file) {
		DownloadHelper.startDownload((FragmentActivity)activity, component.getUrl(), component.getSize(),
				file, new DownloadHelper.DownloadCallback() {
					private BroadcastReceiver createReceiver() {
						return new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										refresher.onOpen();
									}
								});
							}
						};
					}
					@Override
					public void onDownloaded(File downloadedFile) { 
						DialogFactory.showDialog((FragmentActivity)activity,(CharSequence) ResourceUtils.getString(R.string.download_penreader_success))
						.registerReceiver((FragmentActivity)activity,
						createReceiver());
					} 
				});
	}

	/**
	 * Does nothing unless the recognizer asset is installed. Components with an asset directory,
	 * or whose file already has the declared size, are skipped. Any other existing file is deleted
	 * and a download with a notification is queued, unless the Downloader already reports that
	 * request active. An UnsatisfiedLinkError from the native language check ends the whole loop.
	 */
	public static void startDownloads(Product2 product) {
		final Context context = LaunchApplication.getInstance();
		if (!isPenReaderInstalled(context)) {
			return;
		}
		final Collection<Component> penreaderComponents = product
				.getItemsOfType(Component.ComponentType.PENREADER);
		for (Component component : penreaderComponents) {
			boolean isSupported;
			try {
				isSupported = PenReaderSupportedLangsClass
						.isLanguageSupported(component.getLanguage());
			} catch (final UnsatisfiedLinkError e) {
				return;
			}
			if (isSupported) {
				if (component.getAssetDir() != null) {
					continue;
				}
				final File file = new File(context.getFilesDir(),
						component.getLocalFileName());
				// For example, a component declared at 1000 bytes with a 600-byte local file fails
				// this test, so the file is deleted and fetched again.
				if (file.exists() && file.length() == component.getSize()) {
					continue;
				}
				file.delete();
				if (downloader == null) {
					downloader = new Downloader(context, null);
				}
				final DownloadRequest downloadRequest = new DownloadRequest();
				downloadRequest.url = component.getUrl();
				downloadRequest.directory = file.getParentFile();
				downloadRequest.fileName = file.getName();
				downloadRequest.size = component.getSize();
				downloadRequest.showNotification = true;
				downloadRequest.overwrite = false;
				if (!downloader.isActive(downloadRequest)) {
					downloader.enqueue(downloadRequest);
				}
			}
		}
	}

	/**
	 * Installed means the named asset is found at the asset root.
	 */
	public static boolean isPenReaderInstalled(final Context context) {
		return AssetUtils.findAssetPath(context, "", "pprsm.dt") != null;
	}

	/**
	 * A null component is never downloaded. One shipped as an asset directory always counts as
	 * downloaded, without a file check.
	 */
	public static boolean isDownloaded(final Component penreader) {
		boolean downloaded = true;
		final Context context = LaunchApplication.getInstance();
		if (penreader == null) {
			downloaded = false;
		} else if (penreader.getAssetDir() == null) {
			final File file = new File(context.getFilesDir(),
					penreader.getLocalFileName());
			if (!file.exists() || file.length() != penreader.getSize()) {
				downloaded = false;
			}
		}
		return downloaded;
	}

	/**
	 * Checks only the data file, not the recognizer or native language support; isUsable covers
	 * those.
	 */
	public static boolean isSupported(Dictionary dictionary) {
		return isDownloaded(findPenReaderDownload(LaunchApplication.getCurrentProduct(),
				dictionary.getDirection().getFirst().code));
	}

	/**
	 * False when the product has no component for the first language, or when the native check
	 * throws UnsatisfiedLinkError. It does not look at the data file.
	 */
	public static boolean isUsable(Dictionary dictionary) {
		boolean usable = false;
		final Product2 product = LaunchApplication.getCurrentProduct();
		final String lang = dictionary.getDirection().getFirst().code;
		final Component pen = findPenReaderDownload(product, lang);
		if (pen != null) {
			final Context context = LaunchApplication.getInstance();
			try {
				usable = isPenReaderInstalled(context)
						&& PenReaderSupportedLangsClass.isLanguageSupported(lang);
			} catch (UnsatisfiedLinkError e) {
			}
		}
		return usable;
	}

	@Override
	public void activate(InputRequest request){
		Context context = LaunchApplication.getInstance();
		final Product2 product = LaunchApplication.getCurrentProduct();
		final Component penreaderComponent = findPenReaderDownload(product,
				dictionaryProvider.getDictionary().getDirection().getFirst().code);
		if (penreaderComponent != null) {
			if (isDownloaded(penreaderComponent)) {
				refresher.onOpen();
			} else {
				final File file = new File(context.getFilesDir(),
						penreaderComponent.getLocalFileName());
				// Removes any existing file before asking, so the download starts from an empty
				// target.
				file.delete();
				DialogFactory.showOptionDialog((FragmentActivity)activity, context
						.getString(R.string.download_penreader_confirm),
						new Runnable() {
							@Override
							public void run() {
								downloadDictionary(penreaderComponent, file);
							}
						}
						
				);
			}
			// Tracked whenever a component exists, whether the panel opened or the download dialog
			// was shown.
			LaunchApplication.getInstance().getEngine()
					.trackEvent("INPUT_METHOD_PENREADER",dictionaryProvider.getDictionary().getDirection().getFirst().getName());
		}
	}

	@Override
	public boolean isAvailable() {
		final Dictionary dictionary = DictionaryUtils
				.getActiveDictionary(dictionaryProvider);
		// Needs an active dictionary; a null from getActiveDictionary gives false before any asset
		// or native check.
		return dictionary != null && isPenReaderInstalled(LaunchApplication.getInstance()) && isUsable(dictionary);
	}

	@Override
	public SearchType getType() {
		return SearchType.PENREADER;
	}

	/**
	 * Reopens the panel only when the handler currently reports itself available.
	 */
	public void refreshIfAvailable() {
		if (isAvailable()) {
            refresher.onOpen();
		}
	}
}
