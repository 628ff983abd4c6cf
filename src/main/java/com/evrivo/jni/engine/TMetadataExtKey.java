/*
 * Holds an immutable key made of a dictionary id string, a list index and a key string, with a
 * text form. serialize URL-encodes both strings and joins all three parts with __DLMTR__, and
 * parse splits on that delimiter and decodes. equals and hashCode use all three fields, so
 * instances work as map keys.
 */
package com.evrivo.jni.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Objects;

public class TMetadataExtKey {

    public final String dictionaryId;
    public final int listIndex;
    public final String key;

    public TMetadataExtKey(String dictionaryId, int listIndex, String key) {
        this.dictionaryId = dictionaryId;
        this.listIndex = listIndex;
        this.key = key;
    }

    public static TMetadataExtKey parse(String s) {
        // String.split drops trailing empty strings. A serialized key whose last part is empty,
        // such as id__DLMTR__3__DLMTR__, yields two components and so throws.
        String[] components = s.split("__DLMTR__");
        if (components.length != 3) {
            throw new IllegalArgumentException("Failed split '" + s + "'. Current result is '" + Arrays.toString(components) + "'");
        }
        // For example, a__DLMTR__2__DLMTR__b gives dictionary id a, list index 2 and key b. A
        // non-numeric middle part makes Integer.parseInt throw NumberFormatException.
        return new TMetadataExtKey(urlDecode(components[0]), Integer.parseInt(components[1]), urlDecode(components[2]));
    }

    /**
     * URLDecoder turns each plus sign into a space and throws IllegalArgumentException on a
     * malformed percent escape.
     */
    private static String urlDecode(String s) {
        String result = "";
        try {
            result = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * URLEncoder writes a space as a plus sign, which urlDecode turns back into a space. A null
     * argument makes it throw NullPointerException, so serialize fails when either string field is
     * null.
     */
    private static String urlEncode(String s) {
        String result = "";
        try {
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    
    /**
     * Joins the URL-encoded fields with the "__DLMTR__" delimiter, the format read by {@link #parse(String)}.
     *
     * @return serialized key
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(urlEncode(dictionaryId));
        sb.append("__DLMTR__");
        sb.append(listIndex);
        sb.append("__DLMTR__");
        sb.append(urlEncode(key));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null fields as equal, so keys with null strings can still
        // match.
        return o instanceof TMetadataExtKey
                && Objects.equals(((TMetadataExtKey) o).dictionaryId, dictionaryId)
                && ((TMetadataExtKey) o).listIndex == listIndex
                && Objects.equals(((TMetadataExtKey) o).key, key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dictionaryId, listIndex, key);
    }

    @Override
    public String toString() {
        return "{ dictId : " + dictionaryId + " listIdx : " + listIndex + " key : " + key + " }";
    }
}
