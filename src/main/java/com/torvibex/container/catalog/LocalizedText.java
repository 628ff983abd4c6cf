/*
 * Maps locale codes to strings from a JSON object and picks one by a fallback chain. It tries the
 * system locale when enabled, then the configured default, then "en", then any value. The map is
 * built lazily on the first lookup.
 */
package com.torvibex.container.catalog;

import android.content.Context;

import com.langenscheidt.german.phrasebooks.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LocalizedText {
  private JSONObject source;
  private Map<String, String> translations;

  public LocalizedText(JSONObject source) {
    // A null source gets an immutable empty map up front, so lookup never builds one and every
    // lookup yields null.
    if (source == null) {
      translations = Collections.emptyMap();
    } else {
      this.source = source;
    }
  }

  /**
   * Runs only after a lookup, so translations is set; HashMap order is unspecified, so which value
   * comes back is arbitrary.
   */
  private String firstValue() {
    final Iterator<String> i = translations.values().iterator();
    return i.hasNext() ? i.next() : null;
  }

  private String lookup(String locale) {
    if (translations == null) {
      translations = new HashMap<>();
      JsonUtils.forEachKey(source, new JsonUtils.KeyVisitor() {
        @Override
        public void visit(String key, JSONObject result) {
          translations.put(key, result.optString(key));
        }
      });
    }
    return translations.get(locale);
  }

  String getLocalized(Context context, LocaleSetting localeConfig) {
    if (localeConfig.useSystem) {
      final String result = lookup(context.getString(R.string.locale));
      if (result != null) {
        return result;
      }
    }
    return getForLocale(localeConfig);
  }

  String getForLocale(LocaleSetting localeSetting) {
    String result = lookup(localeSetting.defaultName);
    if (result != null) {
      return result;
    }
    result = lookup("en");
    if (result != null) {
      return result;
    }
    return firstValue();
  }
}
