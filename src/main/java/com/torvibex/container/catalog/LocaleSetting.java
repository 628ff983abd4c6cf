/*
 * Reads the fallback locale name ("" if absent) and the use_system flag (false if absent).
 */
package com.torvibex.container.catalog;

import org.json.JSONObject;

class LocaleSetting {
  final String defaultName;
  final boolean useSystem;
  LocaleSetting(JSONObject json) {
    this.defaultName = json.optString("default");
    this.useSystem = json.optBoolean("use_system");
  }
}
