package com.evrivo.search.sound;

import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the GET URL of a sound request from the server address and its parameters.
 */
public class SoundRequestBuilder {

    private final int method;
    private final Uri.Builder uri;

    public SoundRequestBuilder(int method, String baseUrl) {
        this.method = method;
        this.uri = Uri.parse(baseUrl).buildUpon();
    }

    public SoundRequestBuilder addParam(String name, String value) {
        uri.appendQueryParameter(name, value);
        return this;
    }

    public String getUrl() {
        return uri.build().toString();
    }

    /**
     * MD5 of the UTF-8 text as lower-case hex.
     */
    public static String checksum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
