/*
 * Receives import progress as a step out of a total, then a success flag.
 */
package com.evrivo.branding.favourites;

public interface ImportProgressListener {
    void onProgress(int respondId, int of);

    void onFinished(boolean success);
}
