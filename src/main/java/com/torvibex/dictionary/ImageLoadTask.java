/*
 * Loads a word item's picture from the dictionary on a background thread and sets it on an
 * ImageView only if that view is still bound to this task. The view is held weakly so a pending
 * task does not keep it alive. Binding is checked through two view tags set by ImageLoader: the
 * path tag must equal this task's path and the loader tag must point back to this same task.
 */
package com.torvibex.dictionary;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.flashcard.model.ArticleRef;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.lang.ref.WeakReference;

class ImageLoadTask extends AsyncTask<ArticleRef, Void, Bitmap> {

    private final WeakReference<ImageView> viewRef;

    private Dictionary dictionary;
    private WordItem item;
    private ArticleRef path;

    ImageLoadTask(ImageView imageView, Dictionary dictionary, WordItem item, ArticleRef path) {
        this.viewRef = new WeakReference<ImageView>(imageView);
        this.dictionary = dictionary;
        this.item = item;
        this.path = path;
    }

    /**
     * Returns the task the view points to, but only when the view's path tag equals this task's
     * path; a null view gives null.
     */
    private ImageLoadTask findTask(ImageView imageView) {
        if (imageView != null) {
            Object taskPath = imageView.getTag(R.id.image_path_key);
            if (taskPath.equals(path)) {
                WeakReference<ImageLoadTask> wr = (WeakReference<ImageLoadTask>)
                        imageView.getTag(R.id.image_loader_key);
                return wr.get();
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(ArticleRef... params) {
        // Replaces the constructor's path with the executed argument; ImageLoader passes the same
        // ref to both.
        path = params[0];
        Bitmap bm = dictionary.getPicture(item);
        if (bm != null) {
            return bm;
        }
        return null;
    }

    ArticleRef getPath() {
        return path;
    }

    /**
     * A null bitmap leaves the view as it was, which ImageLoader has already cleared.
     */
    protected void onBitmapLoaded(final Bitmap bitmap) {
        if (bitmap != null) {
            ImageView imageView = viewRef.get();
            ImageLoadTask imageLoadTask = findTask(imageView);
            if (this == imageLoadTask) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onBitmapLoaded(bitmap);
    }
}
