// Stand-in for Google's app-indexing Action (the library is not served): the app only hands it to AppIndexApi, which ignores it.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    /**
     * Arguments are ignored, unlike the library.
     */
    public static Action newAction(String type, String name, Uri appUri) {
        return new Action();
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
