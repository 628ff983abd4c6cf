/*
 * Turns a product's JSON block into catalog components and locates their bundled .sdc files.
 * fromJson visits each top-level key. parseList expands a "penreader" object into one
 * PenreaderComponent per inner key, and for any other key createComponent picks a subclass by the
 * key name. The base constructor reads id, url, size and version for every subclass, and
 * subclasses override the language and asset-directory lookups. The static helpers combine
 * getAssetDir and getSdcFileName to find the bundled asset, then test that it exists or read its
 * length and offset.
 */
package com.torvibex.container.catalog;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.torvibex.container.StorageVolumes;
import com.torvibex.container.util.AssetUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Language;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Catalog component described by its JSON entry
 */
abstract public class Component implements Serializable {

    static public enum ComponentType {
        DICT, PICT, SOUND, WORDFORM, GAME, MORPHO, PENREADER
    }

    /**
     * The returned list is unmodifiable. Any key that createComponent does not know throws
     * IllegalArgumentException and aborts the whole parse, so no partial list is returned.
     */
    static List<Component> fromJson(final Product2 product, JSONObject json) {
        final List<Component> components = new ArrayList<Component>();

        final JsonUtils.KeyVisitor keyVisitor = new JsonUtils.KeyVisitor() {
            @Override
            public void visit(String key, JSONObject value) {
                // The component's own entry is read from value under key before it is parsed.
                components.addAll(parseList(product, key, value.optJSONObject(key)));
            }
        };

        JsonUtils.forEachKey(json, keyVisitor);
        return Collections.unmodifiableList(components);
    }

    private static List<Component> parseList(Product2 product, String key, JSONObject value) {
        List<Component> list;

        switch (key) {
            case "penreader":
                final List<Component> penreaders = list = new ArrayList<Component>();
                JsonUtils.forEachKey(value, new JsonUtils.KeyVisitor() {

                    @Override
                    public void visit(String innerKey, JSONObject innerValue) {
                        // The inner key becomes the penreader's name, which getLanguage later
                        // returns in place of a language code.
                        penreaders.add(new PenreaderComponent(innerKey, innerValue.optJSONObject(innerKey)));
                    }
                });
                break;
            default:
                // Each key other than "penreader" yields exactly one component.
                list = Collections.singletonList(createComponent(product, key, value));
                break;
        }

        return list;
    }

    private static class SoundComponent extends Component {

        /**
         * Because this field is transient it is not serialized, and after deserialization only
         * cachedLanguage keeps the resolved language.
         */
        transient private String languageCode;

        private String cachedLanguage;

        private SoundComponent(JSONObject jsonParseContext, boolean isDemo) {
            super(jsonParseContext, ComponentType.SOUND, isDemo);

            this.languageCode = jsonParseContext.optString("lang");
        }

        @Override
        public String getLanguage() {
            // The first call resolves the language through BrandSpecs from the raw "lang" value
            // and the id, and caches the answer. The raw code is then dropped because later calls
            // return the cached value.
            if (cachedLanguage == null) {
                cachedLanguage = BrandSpecs.getInstance().getSoundLanguage(languageCode, getId());
                languageCode = null;
            }
            return cachedLanguage;
        }
    }

    private static class PictComponent extends Component {

        private PictComponent(JSONObject jsonParseContext, boolean isDemo) {
            super(jsonParseContext, ComponentType.PICT, isDemo);
        }
    }

    /**
     * This component is always built as non-demo, and its files are searched in the "full"
     * directory; the language it reports is the target language.
     */
    private static class WordformComponent extends Component {

        private final String toLanguage;

        private WordformComponent(Product2 product, JSONObject jsonParseContext) {
            super(jsonParseContext, ComponentType.WORDFORM, false);
            toLanguage = jsonParseContext.optString("to_lang");
        }

        @Override
        public String getLanguage() {
            return toLanguage;
        }

        @Override
        public String getAssetDir() {
            return "full";
        }
    }

    /**
     * getLanguage reports the source language ("from_lang"), and getToLanguage reports the target
     * language ("to_lang").
     */
    private static class DictComponent extends Component {

        private final String toLanguage;
        private final String fromLanguage;

        private DictComponent(Product2 product, JSONObject jsonParseContext, boolean isDemo) {
            super(jsonParseContext, ComponentType.DICT, isDemo);
            toLanguage = jsonParseContext.optString("to_lang");
            fromLanguage = jsonParseContext.optString("from_lang");
        }

        @Override
        public String getLanguage() {
            return fromLanguage;
        }

        @Override
        public String getToLanguage() {
            return toLanguage;
        }

        @Override
        public String getAssetDir() {
            // Demo dictionaries use the base rule, which gives "demo"; full dictionaries use
            // "full" instead of the root "".
            return isDemo() ? super.getAssetDir() : "full";
        }
    }

    private static class PenreaderComponent extends Component {

        private final String name;
        private final String fileName;
        private final boolean inAssets;

        /**
         * name is the inner key of the "penreader" object.
         */
        private PenreaderComponent(String name, JSONObject jsonParseContext) {
            super(jsonParseContext, ComponentType.PENREADER, false);
            this.name = name;
            this.fileName = jsonParseContext.optString("file_name");
            inAssets = jsonParseContext.optBoolean("in_assets", false);
        }

        @Override
        public String getLocalFileName() {
            // The local name is taken as-is from "file_name", not built from the id and version.
            return fileName;
        }

        @Override
        public String getLanguage() {
            return name;
        }

        @Override
        public String getAssetDir() {
            // The asset directory is the root "" when in_assets is true. It is null when in_assets
            // is false or missing.
            return inAssets ? "" : null;
        }
    }

    private static class MorphoComponent extends Component {

        private final String language;

        private MorphoComponent(JSONObject jsonParseContext) {
            super(jsonParseContext, ComponentType.MORPHO, false);
            language = jsonParseContext.optString("lang");
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String getAssetDir() {
            return "morpho";
        }
    }

    /**
     * No asset-directory override, and the component is built as non-demo, so the base rule
     * searches the root "".
     */
    private static class GameComponent extends Component {

        private final String toLanguage;

        private GameComponent(JSONObject jsonParseContext) {
            super(jsonParseContext, ComponentType.GAME, false);
            toLanguage = jsonParseContext.optString("to_lang");
        }

        @Override
        public String getLanguage() {
            return toLanguage;
        }
    }

    public static boolean isAvailable(Context context, Component component) {
        // Returns true when AssetUtils finds the component's .sdc file under its asset directory.
        return AssetUtils.findAssetPath(context, component.getAssetDir(), component.getSdcFileName()) != null;
    }

    public static long getLength(Context context, Component component) {
        try {
            // Any exception from the lookup or from openFd is rethrown unchecked as
            // IllegalStateException.
            final AssetFileDescriptor fd = context.getAssets().openFd(AssetUtils.findAssetPath(context, component.getAssetDir(), component.getSdcFileName()));

            final long result = fd.getLength();
            fd.close();
            // AssetFileDescriptor reports -1 when the length is unknown, and that case is returned
            // as 0.
            return result != -1 ? result : 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Together with getLength, this gives the byte range the asset occupies inside the file that
     * holds it.
     */
    public static long getStartOffset(Context context, Component component) {
        try {
            final AssetFileDescriptor fd = context.getAssets().openFd(AssetUtils.findAssetPath(context, component.getAssetDir(), component.getSdcFileName()));

            final long result = fd.getStartOffset();
            fd.close();
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Numbered key variants such as "sound_1" to "sound_4" map to the same class. The "demo_"
     * prefix sets the demo flag. For example, "demo_sound_2" gives a SoundComponent whose asset
     * directory is "demo".
     */
    private static Component createComponent(Product2 product, String key, JSONObject jsonValue) {
        final Component component;
        switch (key) {
            case "dict":
                component = new DictComponent(product, jsonValue, false);
                break;

            case "demo_dict":
                component = new DictComponent(product, jsonValue, true);
                break;

            case "pict":
                component = new PictComponent(jsonValue, false);
                break;

            case "demo_pict":
                component = new PictComponent(jsonValue, true);
                break;

            case "sound_1":
            case "sound_2":
            case "sound_3":
            case "sound_4":
                component = new SoundComponent(jsonValue, false);
                break;

            case "demo_sound_1":
            case "demo_sound_2":
            case "demo_sound_3":
            case "demo_sound_4":
                component = new SoundComponent(jsonValue, true);
                break;

            case "wordform_1":
            case "wordform_2":
                component = new WordformComponent(product, jsonValue);
                break;

            case "game_1":
            case "game_2":
            case "game_3":
            case "game_4":
            case "game_5":
            case "game_6":
                component = new GameComponent(jsonValue);
                break;

            case "morpho_1":
            case "morpho_2":
                component = new MorphoComponent(jsonValue);
                break;

            default:
                throw new IllegalArgumentException();
        }
        return component;
    }

    private final String id;
    private final String url;
    private final long size;
    private final String version;
    private final boolean demo;
    private final ComponentType type;

    private Component(JSONObject jsonParseContext, ComponentType type, boolean demo) {
        // The id prefers "prc_id" and falls back to "sdc_id", and it is null when neither is
        // present. The url falls back from "url" to "short_url" and then to "". A missing size
        // reads as 0, and a missing version reads as "".
        this.id = jsonParseContext.optString("prc_id", jsonParseContext.optString("sdc_id", null));
        this.url = jsonParseContext.optString("url", jsonParseContext.optString("short_url"));
        this.size = jsonParseContext.optLong("size");
        this.version = jsonParseContext.optString("version");
        this.type = type;
        this.demo = demo;
    }

    public ComponentType getType() {
        return type;
    }

    /**
     * Returns true when the type equals any argument. With no arguments it returns false.
     */
    public boolean isType(ComponentType... types) {
        for (ComponentType t : types)
            if (this.type == t)
                return true;
        return false;
    }

    public boolean isDemo() {
        return demo;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        // The setting download.server.url, when given, stands in for the catalogue's download server.
        final String server = System.getProperty("download.server.url");
        // Only the last path segment of url is kept, and it is appended to the server with no
        // separator. For example, server "S/" and url "a/b/x.sdc" give "S/x.sdc", so the server
        // value needs its trailing slash.
        return server == null ? url : server + url.substring(url.lastIndexOf('/') + 1);
    }

    public long getSize() {
        return size;
    }

    public String getSdcFileName() {
        // If the id is null, string concatenation gives "null.sdc".
        return getId() + ".sdc";
    }

    public String getLocalFileName() {
        // For example, id "abc" and version "3" give "abc_3.sdc", or "abc_3_demo.sdc" for a demo.
        return demo ? String.format(Locale.US, "%s_%s_demo.sdc", id, version) : String.format(Locale.US, "%s_%s.sdc", id, version);
    }

    public String getVersion() {
        return version;
    }

    public long getRemainingBytes(StorageVolumes.StorageVolume volume) {
        // File.length is 0 for a missing file, so nothing downloaded yields the full size. For
        // example, a size of 1000 with 400 bytes on disk gives 600. A local file larger than size
        // gives a negative result.
        return getSize() - new File(volume.path, getLocalFileName()).length();
    }

    public String getLanguage() {
        // Only components that carry a language override this
        throw new IllegalArgumentException();
    }

    public String getToLanguage() {
        // Only dictionary components override this
        throw new IllegalArgumentException();
    }

    // Asset directory searched for the bundled .sdc file
    public String getAssetDir() {
        // Demo files are searched in "demo" and others in the root; several subclasses override
        // this.
        return demo ? "demo" : "";
    }

    /**
     * A game is looked up by its id or by its language code.
     */
    public boolean fromIdMatch(String id) {
        // The id is checked first, so a PICT component matching by id returns true without
        // reaching getLanguage, which would throw for it. TextUtils.equals treats two nulls as
        // equal.
        return TextUtils.equals(id, getId()) || TextUtils.equals(id, getLanguage());
    }

    public int getLanguageId() {
        // Like matchesLanguage, this depends on getLanguage, so it throws for components that do
        // not override that method.
        return Language.fromCode(getLanguage()).getId();
    }

    public boolean matchesLanguage(String selectedLanguage) {
        // The comparison is made against the code of the Language resolved by Language.fromCode,
        // not against the raw stored string.
        return TextUtils.equals(selectedLanguage, Language.fromCode(getLanguage()).code);
    }
}
