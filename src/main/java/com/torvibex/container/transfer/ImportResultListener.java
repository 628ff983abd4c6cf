/*
 * Receives the Intent that ImportTask builds to report an import's outcome.
 */
package com.torvibex.container.transfer;

import android.content.Intent;

interface ImportResultListener {
    void onResult(Intent data);
}
