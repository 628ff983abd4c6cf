/*
 * Pairs localized help text and URL from the "help" and "url" objects; null JSON gives empty
 * texts.
 */
package com.torvibex.container.catalog;

import org.json.JSONObject;

class HelpUrls {
  final LocalizedText help;
  final LocalizedText url;

  HelpUrls(JSONObject json) {
    help = new LocalizedText(json == null ? null : json.optJSONObject("help"));
    url = new LocalizedText(json == null ? null : json.optJSONObject("url"));
  }
}
