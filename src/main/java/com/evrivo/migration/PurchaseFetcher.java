/*
 * Fetches an account's old-store purchases over HTTP and turns them into MigrationEntry objects.
 * fetchPurchases reads the server address from the system property migration.server.url and adds
 * the account as a query parameter. It requires an HTTP 200 reply, then maps each item of the JSON
 * body's products array to a product id and a package name. The call blocks on network I/O.
 */
package com.evrivo.migration;

import com.torvibex.container.util.StreamUtils;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Asks the purchase server which products an account bought in the old store. The server's
 * address is the setting "migration.server.url".
 */
public class PurchaseFetcher {

    public static class Purchases {
        private final Collection<MigrationEntry> products;

        Purchases(Collection<MigrationEntry> products) {
            this.products = products;
        }

        public Collection<MigrationEntry> getProducts() {
            return products;
        }
    }

    public Purchases fetchPurchases(String accountName) throws IOException, JSONException {
        final String server = System.getProperty("migration.server.url");
        if (server == null) {
            throw new IOException("no purchase server set");
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(Uri.parse(server).buildUpon()
                .appendQueryParameter("account", accountName).build().toString()).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // A missing products, product_id or package_name key throws JSONException, so no
            // partial list is returned.
            final JSONArray array = new JSONObject(StreamUtils.readText(connection.getInputStream())).getJSONArray("products");
            final ArrayList<MigrationEntry> products = new ArrayList<MigrationEntry>(array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                products.add(new MigrationEntry(item.getInt("product_id"), item.getString("package_name")));
            }
            return new Purchases(products);
        } finally {
            // Runs both on success and when any exception is thrown.
            connection.disconnect();
        }
    }
}
