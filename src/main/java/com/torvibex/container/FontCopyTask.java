/*
 * Background task that copies a fully downloaded product file from whichever listed storage volume
 * holds it onto a target volume. The callback gets null before work starts and the Boolean outcome
 * when the task ends or is cancelled. Subclasses hook in through prepare() and cleanup(). A file
 * counts as complete only when its length equals the product's declared size. On success, the
 * copies on every other listed volume are removed.
 */
package com.torvibex.container;

import com.torvibex.container.util.IoUtils;
import com.torvibex.container.util.AppUtils;
import android.os.AsyncTask;

import com.torvibex.container.catalog.Component;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

abstract class FontCopyTask extends AsyncTask<Void, Void, Boolean> {
	private final AppUtils.Converter<Boolean, Void> callback;
	private final Component product;
	private final StorageVolumes.StorageVolume targetFont;
	private final StorageVolumes.StorageVolume[] fonts;

	public FontCopyTask(Component product, StorageVolumes.StorageVolume[] appFonts, StorageVolumes.StorageVolume targetStorage, AppUtils.Converter<Boolean, Void> callback) {
		this.callback = callback;
		this.fonts = appFonts;
		this.product = product;
		targetFont = targetStorage;
	}

	@Override
	protected void onPreExecute() {
		// Signals the start to the caller with a null argument, before the subclass prepare step
		// runs on the UI thread.
		callback.apply(null);
		prepare();
	}

	protected abstract void prepare();

	@Override
	protected Boolean doInBackground(Void[] params) {
		return copyFontFile(params);
	}

	protected Boolean copyFontFile(Void[] params) {
		try {
			Thread.sleep(200);
		} catch (Exception ignored) {}

		// the storage that holds a complete copy of the file
		final StorageVolumes.StorageVolume realStorage = new Callable<StorageVolumes.StorageVolume>() {
			@Override
			public StorageVolumes.StorageVolume call() {
				for (StorageVolumes.StorageVolume storage : FontCopyTask.this.fonts) {
					if (BaseDownloadManager.baseFile(FontCopyTask.this.product, storage).length() == FontCopyTask.this.product.getSize())
						return storage;
				}
				return null;
			}
		}.call();

		if (realStorage == null)
			return false;

		final File source = BaseDownloadManager.baseFile(product, realStorage);
		final File target = BaseDownloadManager.baseFile(product, targetFont);

        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
			// When source and target resolve to the same file nothing is copied, and the length
			// check below decides the result alone.
			if (!source.equals(target)) {
				input = new BufferedInputStream(new FileInputStream(source));
				output = new BufferedOutputStream(new FileOutputStream(target));
				byte[] buffer = new byte[8192];
				int length;
				while ((length = input.read(buffer)) != -1)
					output.write(buffer, 0, length);
			}

		} catch (Exception ignored) {
			ignored.printStackTrace();
			// A failed copy removes the partial target, so it cannot later pass the length check
			// as a complete file.
			target.delete();
            return false;
		} finally {
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
		}
		try {
			Thread.sleep(100);
		} catch (Exception ignored) {}

		// The copy is verified by length; on success every listed volume's file other than the
		// target is deleted.
		if (target.length() == product.getSize()) {
			if (!source.equals(target))
				source.delete();
			for (StorageVolumes.StorageVolume font : fonts) {
				File other = BaseDownloadManager.baseFile(product, font);
				if (!other.equals(target))
					other.delete();
			}
			return true;
		}
		target.delete();
		return false;
	}

	protected void deliverResult(Boolean result) {
		finishCopy(result);
	}

	private void finishCopy(Boolean result) {
		// The download status for the product URL is dropped only on success; cleanup and the
		// callback run either way.
		if (result)
			BaseDownloadManager.getInstance().removeStatus(product.getUrl());
		cleanup();
		callback.apply(result);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	@Override
	protected void onCancelled() {
		// Cancellation reports false through the same path as a failed copy.
		finishCopy(false);
	}

	protected abstract void cleanup();

}
