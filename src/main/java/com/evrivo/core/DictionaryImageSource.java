/*
 * Serves picture bytes from a dictionary file opened on its own engine. openStream parses a URI
 * into a metadata key. loadImage finds that key's word in the key's list and reads the picture
 * attached to that exact word, rendering markup (SVG) data to an image first. The bytes are then
 * wrapped in a stream. Lookups and reads hold a lock on the engine because a lookup moves the
 * engine's current list and position. close releases the engine.
 */
package com.evrivo.core;

import android.text.TextUtils;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.FileUtils;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Provides access to dictionary images.
 */
public class DictionaryImageSource implements ContentSource {
    private final JNIEngine engine;
    private final String name;
    /**
     * When true, each loaded image is also written to a debug dump file named after the serialized
     * key, with a .jpg or .svg suffix.
     */
    boolean dumpEnabled = false;

    private DictionaryImageSource(JNIEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    /**
     * Returns null instead of throwing when the engine cannot open the file at the given catalog
     * and slot offsets, so callers must check the result.
     */
    public static DictionaryImageSource open(String name, File file, long catalogOffset, long slotOffset) {
        JNIEngine jniEngine = new JNIEngine();
        try {
            jniEngine.openDictionary(file.getAbsolutePath(), catalogOffset, slotOffset);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return new DictionaryImageSource(jniEngine, name);
    }

    private byte[] readBytes(int index) {
        // Java monitors are reentrant, so loadImage can call this while it already holds the same
        // lock.
        synchronized (engine) {
            return engine.getWordPictureByIndex(index, -1);
        }
    }

    @Override
    public InputStream openStream(String uri) {
        // Stays null when no picture is found, so a missed key gives a null stream rather than an
        // empty one.
        InputStream result = null;
        TMetadataExtKey headerKey = TMetadataExtKey.parse(uri);
        byte[] imageBytes = loadImage(headerKey);
        if (imageBytes != null) {
            if (dumpEnabled) {
                FileUtils.DebugDump.saveDebugBytes(imageBytes, "-" + headerKey.serialize() + ".jpg");
            }
            result = new ByteArrayInputStream(imageBytes);
        }
        return result;
    }

    @Override
    public String getContentType() {
        // The same type is reported for every stream, including pictures rendered from SVG.
        return "image/jpg";
    }

    public byte[] loadImage(TMetadataExtKey headerKey) {
        byte[] result = null;
        int imageIndex;
        // The lookup changes the engine's current list and catalog. It and the read stay under one
        // lock, so the word index, picture index and picture bytes match.
        synchronized (engine) {
            engine.setCurrentWordlist(headerKey.listIndex);
            engine.clearCatalog();
            int mostSimilarWordIndex = engine.getMostSimilarWordByText(headerKey.key);
            // A negative index means the engine found no similar word; this case and every miss
            // below return null.
            if (mostSimilarWordIndex < 0) {
                return result;
            }
            int realVariantIndex = engine.getRealVariantIndexByTypeVariant(0);
            if (realVariantIndex == -1) {
                return result;
            }
            // The nearest word must equal the key's text exactly. For example, a key "cat" whose
            // closest word is "cats" gets no picture.
            if (!TextUtils.equals(headerKey.key, engine.getWordByIndex(mostSimilarWordIndex, realVariantIndex))) {
                return result;
            }
            imageIndex = engine.getCurrentWordPictureIndex();
            if (imageIndex < 0) {
                return result;
            }
            result = readBytes(imageIndex);
        }

        // Markup data is dumped as .svg before it is rendered, so the dump holds the raw source.
        // Rendering runs outside the engine lock.
        if (AppUtils.hasMarkupHeader(result)) {
            if (dumpEnabled) {
                FileUtils.DebugDump.saveDebugBytes(result, "-" + headerKey.serialize() + ".svg");
            }
            result = Dictionary.renderSvg(result, 0, 0);
        }

        return result;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public void close() {
        engine.closeDictionary();
    }
}
