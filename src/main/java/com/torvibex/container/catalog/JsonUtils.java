/*
 * Helpers for reading org.json structures: a string-list copy and a key visitor.
 */
package com.torvibex.container.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonUtils {
  /**
   * A null array gives null, not an empty list; elements go through optString and the result is
   * unmodifiable.
   */
  static List<String> toStringList(JSONArray array) {
    if (array != null) {
      final List<String> tmp = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        tmp.add(array.optString(i));
      }
      return Collections.unmodifiableList(tmp);
    }
    return null;
  }

  /**
   * A null object visits nothing; the visitor receives the same object with each key.
   */
  static void forEachKey(JSONObject json, KeyVisitor visitor) {
    if (json != null) {
      for (Iterator<String> it = json.keys(); it.hasNext(); ) {
        visitor.visit(it.next(), json);
      }
    }
  }

  static interface KeyVisitor {
    void visit(String key, JSONObject result);
  }
}
