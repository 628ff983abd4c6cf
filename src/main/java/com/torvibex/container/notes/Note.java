/*
 * Carries one word note between JSON and the notes table. fromJson and toJson pass the text
 * through BinaryEncoder as a string field, while NotesStore reads and writes the raw bytes
 * directly.
 */
package com.torvibex.container.notes;

import com.evrivo.core.BinaryEncoder;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's note on one word, keyed by the word's global id and its dictionary id; the text is kept
 * as UTF-8 bytes.
 */
public class Note {
    private final int globalId;
    private final int dictionaryId;
    /**
     * Package-private so NotesStore can store the bytes as a BLOB without decoding them to a
     * String.
     */
    final byte[] text;

    public Note(int globalId, int dictionaryId, byte[] text) {
        this.globalId = globalId;
        this.dictionaryId = dictionaryId;
        this.text = text;
    }

    /**
     * An IllegalArgumentException from the decoder is rethrown as Base64DecoderException, so
     * callers catch only checked types. A missing key or a non-integer id throws JSONException.
     */
    public static Note fromJson(JSONObject json) throws JSONException, Base64DecoderException {
        byte[] text;
        try {
            text = BinaryEncoder.decode(json.getString("text"));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
        return new Note(json.getInt("globalId"), json.getInt("dictionaryId"), text);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("globalId", globalId)
                .put("dictionaryId", dictionaryId)
                .put("text", BinaryEncoder.encode(text));
    }

    public int getGlobalId() {
        return globalId;
    }

    public int getDictionaryId() {
        return dictionaryId;
    }

    public String getText() throws UnsupportedEncodingException {
        return new String(text, "UTF-8");
    }
}
