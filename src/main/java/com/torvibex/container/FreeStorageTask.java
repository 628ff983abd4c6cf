package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Deletes the files of the given bases from every volume, then lets the download listeners refresh.
 */
public class FreeStorageTask extends AsyncTask<Context, Void, Boolean> {
    private final WeakReference<Activity> activityRef;
    private final Collection<Pair<Product2, Component>> bases;

    public FreeStorageTask(Activity activity, Collection<Pair<Product2, Component>> bases) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.bases = bases;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        boolean deleted = false;
        for (Pair<Product2, Component> base : bases) {
            for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
                deleted |= BaseDownloadManager.baseFile(base.second, volume).delete();
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        BaseDownloadManager.clearStatuses();
        BaseDownloadManager.getInstance().notifyDownloadsChanged();
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, deleted ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
        }
    }
}
