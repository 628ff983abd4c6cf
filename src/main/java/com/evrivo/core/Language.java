package com.evrivo.core;

import android.app.Activity;
import android.content.Context;

import com.torvibex.container.util.DictionaryUtils;

import java.util.Locale;

/**
 * Languages the engine knows. The id is the packed FourCC code as the engine's header ints hold it;
 * code is the ISO alpha-2 code the catalogue and the UI use. Unknown codes fall back to English.
 */
public enum Language {
    English("en", "engl", "English"),
    English_British("en_GB", "enbr", "English (UK)"),
    English_American("en_US", "enam", "English (US)"),
    German("de", "germ", "German"),
    French("fr", "fren", "French"),
    Spanish("es", "span", "Spanish"),
    Italian("it", "ital", "Italian"),
    Dutch("nl", "dutc", "Dutch"),
    Portuguese("pt", "port", "Portuguese"),
    Polish("pl", "poli", "Polish"),
    Russian("ru", "russ", "Russian"),
    Ukrainian("uk", "ukra", "Ukrainian"),
    Turkish("tr", "turk", "Turkish"),
    Greek("el", "gree", "Greek"),
    Arabic("ar", "arab", "Arabic"),
    Hebrew("he", "hebr", "Hebrew"),
    Persian("fa", "fars", "Persian"),
    Persian2("fa_AF", "pers", "Dari"),
    Urdu("ur", "urdu", "Urdu"),
    Hindi("hi", "hind", "Hindi"),
    Thai("th", "thai", "Thai"),
    Vietnamese("vi", "viet", "Vietnamese"),
    Chinese("zh", "chin", "Chinese"),
    Japanese("ja", "japa", "Japanese"),
    Korean("ko", "kore", "Korean");

    public final String code;
    public final String shortCode;
    public final String fourCc;
    public final String nameKey;
    public final int index;
    public final int id;
    private final String title;

    Language(String code, String fourCc, String title) {
        this.code = code;
        // The first two chars of the code: "en_GB" gives "en", so region variants share a compact
        // name.
        this.shortCode = code.substring(0, 2);
        this.fourCc = fourCc;
        // Lower-cased, so English_British has the key "en_gb" and getFlagName gives "flag_en_gb".
        this.nameKey = code.toLowerCase(Locale.US);
        // id and index always hold the same packed value, and getId returns it.
        this.index = DictionaryUtils.packFourCc(fourCc);
        this.id = index;
        this.title = title;
    }

    public int getId() {
        return index;
    }

    public String getCode() {
        return code;
    }

    public String getLanguageCode() {
        return code;
    }

    public String getFourCc() {
        return fourCc;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getName() {
        return title;
    }

    public String getFlagName() {
        return "flag_" + nameKey;
    }

    public String getCompactName() {
        return shortCode;
    }

    /**
     * Takes the packed FourCC id; an unknown id gives English.
     */
    public static Language fromId(int id) {
        for (Language language : values()) {
            if (language.index == id) {
                return language;
            }
        }
        // Never null: an unknown id and English's own id both give English.
        return English;
    }

    public static Language fromCode(int id) {
        return fromId(id);
    }

    /**
     * Takes an alpha-2 code (with or without region, "de" or "en_GB") or a FourCC; an unknown code
     * gives English.
     */
    public static Language fromCode(String code) {
        Language language = find(code);
        return language == null ? English : language;
    }

    public static Language getLanguageCode(String code) {
        return fromCode(code);
    }

    /**
     * Also matches the English name of the language, as engine headers and favourites files hold it.
     */
    public static Language fromName(String name) {
        for (Language language : values()) {
            // Matches the title or the constant name, ignoring case, so "english (uk)" and
            // "English_British" both work.
            if (language.title.equalsIgnoreCase(name) || language.name().equalsIgnoreCase(name)) {
                return language;
            }
        }
        // A name matching nothing goes on to the code lookup, which still ends in English, never
        // null.
        return fromCode(name);
    }

    private static Language find(String code) {
        if (code != null) {
            // "en-GB" and "en_GB" match alike; the FourCC comparison uses the text as given.
            String normalized = code.replace('-', '_');
            for (Language language : values()) {
                // The whole code is tried first, so "en_GB" gives English_British rather than
                // English.
                if (language.code.equalsIgnoreCase(normalized) || language.fourCc.equalsIgnoreCase(code)) {
                    return language;
                }
            }
            // An unknown region falls back to the bare language: "fa_IR" gives Persian, "en_AU"
            // gives English.
            if (normalized.length() > 2 && normalized.charAt(2) == '_') {
                return find(normalized.substring(0, 2));
            }
        }
        return null;
    }

    /**
     * The UI language: the language of the default locale.
     */
    public static Language current() {
        // Locale.getLanguage carries no region, so this never returns a regional variant such as
        // English_British.
        return fromCode(Locale.getDefault().getLanguage());
    }

    public static Language fromContext(Context context) {
        // A null locale falls back to the default locale.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? current() : fromCode(locale.getLanguage());
    }

    /**
     * The id of the UI language, as the engine takes it for localized header strings.
     */
    public static int codeOf(Context context) {
        return fromContext(context).index;
    }

    public static int getCode(Context context) {
        return codeOf(context);
    }

}
