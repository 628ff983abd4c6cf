/*
 * Fills ImageViews with word-item pictures. Items the optional filter accepts are loaded at once
 * on the calling thread and cached by item position as drawables; all other items are loaded by an
 * ImageLoadTask on a shared thread pool. Each view records, in two tags, the path it shows and a
 * weak reference to its task, so a recycled view cancels a task for a different item and skips
 * reloading when the same item is already in flight.
 */
package com.torvibex.dictionary;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader {

    public interface ImageFilter {
        public boolean accepts(WordItem item);
    }

    /**
     * Null (no-argument constructor) sends every item through the async path.
     */
    private final ImageFilter filter;

    /**
     * Names pool threads "AsyncTask #n", with n counting from 1 across all loaders.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable o) {
            return new Thread(o, "AsyncTask #" + counter.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Shared by every ImageLoader. With an unbounded work queue, ThreadPoolExecutor does not grow
     * past its core size of cpuCount + 1, e.g. 5 threads on a 4-core device.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount + 1, cpuCount * 2 + 1, 1, TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * Keyed by the word item's position; entries stay until clearCache is called.
     */
    private SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    public ImageLoader() {
        filter = null;
    }

    public ImageLoader(ImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Cancels the view's live task when its path differs from path (a null path or a null task
     * path always cancels) and returns true; returns false only when a live task already targets
     * the same path.
     */
    private boolean shouldReload(ArticleRef path, ImageView v) {
        ImageLoadTask image = null;
        if (v != null) {
            Object wr = v.getTag(R.id.image_loader_key);
            if (wr != null) {
                image = ((WeakReference<ImageLoadTask>) wr).get();
            }
        }
        if (image != null) {
            ArticleRef taskPath = image.getPath();
            if (taskPath == null || !taskPath.equals(path)) {
                image.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    public void clearCache() {
        drawableCache.clear();
    }

    public void loadImage(ImageView v, final Dictionary dic, WordItem wordItem) {
        if (filter != null && filter.accepts(wordItem)) {
            // Passing null cancels any async task still bound to the view, and clearing both tags
            // makes that task's completion check fail, so it cannot overwrite the synchronous
            // image.
            shouldReload(null, v);
            v.setTag(R.id.image_path_key, null);
            v.setTag(R.id.image_loader_key, null);
            Drawable cached = drawableCache.get(wordItem.getPosition());
            if (cached != null) {
                v.setImageDrawable(cached);
            } else {
                Bitmap bm = dic.getPicture(wordItem);
                v.setImageBitmap(bm);
                // Stores the drawable the view built from the bitmap, so later calls for this
                // position reuse it.
                drawableCache.put(wordItem.getPosition(), v.getDrawable());
            }
        } else {
            ArticleRef path = ArticleRef.fromWordItem(wordItem);
            // The view is cleared first so the old picture is not shown while loading, and the
            // tags are set before execution so the task's completion check finds itself.
            if (shouldReload(path, v)) {
                v.setImageDrawable(null);
                ImageLoadTask imageLoadTask = new ImageLoadTask(v, dic, wordItem, path);
                v.setTag(R.id.image_path_key, path);
                v.setTag(R.id.image_loader_key, new WeakReference<ImageLoadTask>(imageLoadTask));
                imageLoadTask.executeOnExecutor(executor, path);
            }
        }
    }


}
