package com.torvibex.container.catalog;

import org.json.JSONObject;

/**
 * A catalogue description given by a brand as JSON.
 */
public class CatalogConfig {
    public final JSONObject json;

    public CatalogConfig(JSONObject json) {
        // Held as given: nothing here copies or parses it.
        this.json = json;
    }
}
