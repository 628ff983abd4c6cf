package com.evrivo.search.sound;

import android.net.Uri;

import com.torvibex.container.util.AppUtils;

/**
 * Builds the GET URL of a sound request from the server address and its parameters.
 */
public class SoundRequestBuilder {

    private final Uri.Builder uri;

    public SoundRequestBuilder(int method, String baseUrl) {
        this.uri = Uri.parse(baseUrl).buildUpon();
    }

    public SoundRequestBuilder addParam(String name, String value) {
        // Names and values are encoded here, and adding a name twice sends it twice.
        uri.appendQueryParameter(name, value);
        return this;
    }

    /**
     * Builds from every parameter added so far and can be called again after more addParam calls.
     */
    public String getUrl() {
        return uri.build().toString();
    }

    /**
     * MD5 of the UTF-8 text as lower-case hex.
     */
    public static String checksum(String text) {
        return AppUtils.Md5Hasher.md5(text);
    }
}
