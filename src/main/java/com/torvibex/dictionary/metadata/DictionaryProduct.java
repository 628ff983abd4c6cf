package com.torvibex.dictionary.metadata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.torvibex.dictionary.metadata.MetaDataReader.MetaKey;
import com.torvibex.dictionary.metadata.MetaDataReader.MetaType;
import com.torvibex.dictionary.metadata.products.Product;
import com.evrivo.core.Language;

import java.util.HashMap;
import java.util.Locale;

/**
 * Representation of an installed dictionary.
 *
 */
public final class DictionaryProduct implements Product {
    private String packageName;
    private String dictId;
    private String dictVariant;
    private String languageCode;
    private String key;
    private int wordCount;
    private String version;
    private boolean rightToLeft;
    private HashMap<String, String> fullName;
    private HashMap<String, String> shortName;
    private HashMap<String, String> languageName;
    private HashMap<String, String> pairFullName;
    private HashMap<String, String> pairShortName;
    private HashMap<String, String> authorName;
    private HashMap<String, String> authorWeb;
    private HashMap<String, String> productName;
    private boolean imageTranslationSupported;
    private boolean textTranslationSupported;
    private Context context;
    private TranslationPair pair;
    private MorphoInfo morpho;
    private DictionaryProduct reverse;

    ProductRegistry host;
    private Handler handler;

    /**
     * Variant "1" is this dictionary. If the same package also declares a variant "2" ID, that
     * variant becomes the reverse. initPair must run after attachReverse, because the target
     * language comes from the reverse.
     */
    DictionaryProduct(Context context, ProductRegistry host, ApplicationInfo info) {
        // Must be set before loadFields, which passes prod.context to MorphoInfo.
        this.context = context;
        this.host = host;
        // new Handler() binds to the constructing thread's Looper, so products must be created on
        // a thread that has one.
        this.handler = new Handler();
        loadFields(this, info, "1");
        if (MetaDataReader.hasValue(info, MetaType.DICT, "2", MetaKey.ID)) {
            attachReverse(info);
        }
        initPair();
    }

    /**
     * Builds the variant "2" counterpart from the same package, copying context before loadFields.
     * It never looks for a reverse itself; attachReverse links it and sets its pair.
     */
    private DictionaryProduct(DictionaryProduct prod, ProductRegistry host, ApplicationInfo info) {
        this.context = prod.context;
        this.host = host;
        this.handler = new Handler();
        loadFields(this, info, "2");
    }

    /**
     * Returns the specified map's value matching the specified locale. Defaults are returned if there is no value for supplied locale.
     * 
     * @param map The map to look into.
     * @param locale The desired locale.
     * @return The matching value.
     */
    private String pickLocalized(HashMap<String, String> map, Locale locale) {
        // Looks up by bare language code, e.g. Locale.GERMANY uses "de". Falls back to "default"
        // and returns null if neither key exists; a null locale goes straight to the default.
        String res = (locale != null) ? map.get(locale.getLanguage()) : null;
        if (res == null) {
            res = map.get("default");
        }
        return res;
    }

    /**
     * Starts an activity with word translation as the main purpose.
     * 
     * @param context Context to start the activity with.
     * @param word The word for translation.
     * @param request The request code to pass the activity output. Can be null.
     */
    private void startTranslateActivity(Context context, String word, Integer request) {
        if (word == null) {
            throw new IllegalArgumentException("\"word\" param must not be null");
        }

        // The action is the target package name plus ".StartTranslateActivity".
        Intent intent = new Intent(packageName + ".StartTranslateActivity");
        intent.putExtra("value", word);
        Uri query = Uri.parse("query://translate/?dictId=" + dictId);
        intent.putExtra("query", query.toString());
        attachClientInfo(intent);

        // A result is only requested when a request code is given and the context is an Activity.
        // Otherwise the activity is started without one.
        if (request == null || !(context instanceof Activity)) {
            context.startActivity(intent);
        } else {
            ((Activity) context).startActivityForResult(intent, request);
        }
    }

    private void attachReverse(ApplicationInfo info) {
        reverse = new DictionaryProduct(this, host, info);
        // Both sides now reference each other, and the reverse's pair is set after the link. E.g.
        // variant "1" "en" and variant "2" "de" give en -> de here and de -> en on the reverse.
        reverse.reverse = this;
        reverse.initPair();
    }

    private static void loadFields(DictionaryProduct prod, ApplicationInfo info, String dictVariant) {
        prod.packageName = info.packageName;
        // The ID value must have at least two elements: the dictionary ID, then the variant.
        String[] dictInfo = MetaDataReader.getStringArray(info, MetaType.DICT, dictVariant, MetaKey.ID);
        prod.dictId = dictInfo[0];
        prod.dictVariant = dictInfo[1];
        prod.languageCode = MetaDataReader.getString(info, MetaType.DICT, dictVariant, MetaKey.LANG);
        // Identity key for equals and hashCode: package name, "/", dictionary ID.
        prod.key = prod.packageName + "/" + prod.dictId;
        prod.wordCount = MetaDataReader.getInt(info, MetaType.DICT, dictVariant, MetaKey.WORDS_COUNT);
        prod.version = MetaDataReader.getString(info, MetaType.DICT, dictVariant, MetaKey.VERSION);
        prod.rightToLeft = MetaDataReader.getBoolean(info, MetaType.DICT, dictVariant, MetaKey.IS_RTL);
        prod.fullName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.NAME_FULL);
        prod.shortName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.NAME_SHORT);
        prod.languageName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.LANGUAGE_NAME);
        prod.pairFullName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.LANGUAGES_PAIR_NAME_FULL);
        prod.pairShortName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.LANGUAGES_PAIR_NAME_SHORT);
        prod.authorName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.AUTHOR_NAME);
        prod.authorWeb = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.AUTHOR_WEB);
        prod.productName = MetaDataReader.getProperties(info, MetaType.DICT, dictVariant, MetaKey.PRODUCT_NAME);
        prod.imageTranslationSupported = MetaDataReader.getBoolean(info, MetaType.DICT, dictVariant, MetaKey.TRANSLATION_AS_IMAGE_SUPPORTED);
        prod.textTranslationSupported = MetaDataReader.getBoolean(info, MetaType.DICT, dictVariant, MetaKey.TRANSLATION_AS_TEXT_SUPPORTED);

        // Morphology is only attached when the variant declares its own morpho ID, and
        // prod.context must already be set.
        if (MetaDataReader.hasValue(info, MetaType.MORPHO, dictVariant, MetaKey.ID)) {
            prod.morpho = new MorphoInfo(prod.context, prod, info, dictVariant);
        }
    }

    /**
     * Only an Intent or a Bundle receives the "client" value; other objects are ignored. If the
     * package info cannot be read, the error is logged and nothing is added.
     */
    private void attachClientInfo(Object o) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            String s = Uri.parse(
                "client://open dictionary api/?packageName=" + pi.packageName + "&versionCode=" + pi.versionCode + "&versionName=" + pi.versionName
                    + "&open_dictionary_api_version_code=4&open_dictionary_api_version_name=1.2.3").toString();
            if (o instanceof Intent) {
                ((Intent) o).putExtra("client", s);
            } else if (o instanceof Bundle) {
                ((Bundle) o).putString("client", s);
            }
        } catch (Exception e) {
            Log.e("Open Dictionary API", "[" + context.getPackageName() + "] " + "Can't get a package info of \"" + context.getPackageName() + "\"", e);
        }
    }

    private void initPair() {
        // Without a reverse, the pair maps the language to itself. Language.fromCode must not
        // return null, since TranslationPair rejects null languages.
        pair = new TranslationPair(Language.fromCode(languageCode), Language.fromCode(hasReverse() ? reverse.languageCode : languageCode));
        if (morpho != null) {
            // This also sets the morpho key, which MorphoInfo's equals and hashCode need.
            morpho.setLanguage(pair.from);
        }
    }

    /**
     * Returns the language pair of the dictionary.
     */
    public TranslationPair getPair() {
        return pair;
    }

    /**
     * Returns the full name of the dictionary for the given locale. Defaults if there's no name for the given locale.
     */
    public String getLocalizedName(Locale locale) {
        return pickLocalized(fullName, locale);
    }

    /**
     * Opens the translation of the word in this dictionary's package.
     * 
     * @param word The word for translation.
     */
    public void translateWord(String word) {
        startTranslateActivity(context, word, null);
    }

    @Override
    public void send(String word) {
        translateWord(word);
    }

    /**
     * Returns {@code true} if the dictionary has a reverse counterpart and {@code false} otherwise.
     */
    public boolean hasReverse() {
        return reverse != null;
    }

    /**
     * Returns the reverse counterpart. Get it first with hasReverse() method.
     */
    public DictionaryProduct getReverse() {
        // Null when there is no reverse.
        return reverse;
    }

    /**
     * Returns {@code true} if the dictionary has morphology support and {@code false} otherwise.
     */
    public boolean hasMorpho() {
        return morpho != null;
    }

    /**
     * Returns the language particular morphology supplemental. Get it first with hasMorpho() method.
     */
    public MorphoInfo getMorpho() {
        return morpho;
    }

    /**
     * The same as getLocalizedName(Locale locale) for the default locale.
     */
    public String getName() {
        return getLocalizedName(Locale.getDefault());
    }

    /**
     * The package name of the dictionary package.
     */
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by key only, so two products of the same package with the same dictionary ID
        // are equal.
        return o == this || o instanceof DictionaryProduct && this.key.equals(((DictionaryProduct) o).key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        // May be null when no name exists for the locale or as the default.
        return getName();
    }
}
