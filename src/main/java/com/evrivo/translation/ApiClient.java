/*
 * Finds a licensed product through its DRM informer service and relays messages to it. On creation
 * the fragment reads the brand's license provider package names and matches them to registry
 * products. It keeps those whose installed package declares a service ending in
 * "DrmInformerService", then binds to them one at a time until one answers licensed. That product
 * goes into the volatile product field that sendMessage uses, while stopped and migration let
 * onDestroy halt the chain and cancel the current binding.
 */
package com.evrivo.translation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torvibex.dictionary.metadata.products.Product;
import com.torvibex.dictionary.metadata.ProductRegistry;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.migration.DrmResponse;
import com.evrivo.migration.LicenseServiceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ApiClient extends Fragment {
    private volatile Product product;
    private LicenseServiceConnection migration;
    private volatile boolean stopped;

    /**
     * Matches come out in the order of the given names, then in registry order, so a name shared
     * by several registry products adds each of them. Returns null when the registry can't be
     * built, which checkServices treats as nothing to check.
     */
    private static List<Product> findProducts(Context context, String... names) {
        final ProductRegistry registry;
        try {
            registry = new ProductRegistry(context);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        final List<Product> products = new ArrayList<>();
        for (String name : names) {
            for (Product product : registry.getProducts()) {
                if (TextUtils.equals(name, product.getPackageName())) {
                    products.add(product);
                }
            }
        }
        return Collections.unmodifiableList(products);
    }

    private void checkServices(List<Product> products) {
        if (products == null) {
            return;
        }
        final Queue<Product> queue = new LinkedBlockingQueue<>();
        final PackageManager pm = getActivity().getPackageManager();
        for (Product product : products) {
            final PackageInfo info;
            try {
                // A package that isn't installed is skipped rather than ending the scan.
                info = pm.getPackageInfo(product.getPackageName(), PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException ignore) {
                continue;
            }
            final ServiceInfo[] services = info.services;
            if ((services == null) || (services.length == 0)) {
                continue;
            }
            for (ServiceInfo service : services) {
                if (service.name.endsWith("DrmInformerService")) {
                    queue.add(product);
                    // The break queues a product once even if several of its services match.
                    break;
                }
            }
        }
        // Binding starts only after every product has been examined, so tries follow the order
        // from findProducts.
        tryNextProduct(queue);
    }

    /**
     * Synchronized so the callback's retry and the first call don't overlap on migration. Each
     * call replaces migration with a connection for the next queued product. A null or unlicensed
     * response recurses into the rest of the queue, and an empty queue or the stopped flag ends
     * the chain with product left null.
     */
    private synchronized void tryNextProduct(final Queue<Product> queue) {
        if (stopped || queue.isEmpty()) {
            return;
        }
        final Product next = queue.poll();
        migration = new LicenseServiceConnection(getActivity(), next.getPackageName());
        migration.bind(new LicenseServiceConnection.Callback() {
            @Override
            public void onResult(DrmResponse response) {
                if ((response != null) && response.licensed) {
                    product = next;
                } else {
                    tryNextProduct(queue);
                }
            }
        });
    }

    private void scanProducts() {
        // get all "license service" in the device, check them
        checkServices(findProducts(getActivity(), BrandSpecs.getInstance().getLicenseProviderPackages()));
    }

    // android.support.v4.app.Fragment
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cancelling, so a callback that arrives afterwards won't bind another product.
        stopped = true;
        if (migration != null) {
            migration.cancel();
        }
    }

    // android.support.v4.app.Fragment
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        scanProducts();
        stopped = false;
    }

    /**
     * Returns true only once a licensed product has been found and its send didn't throw; any
     * exception clears product, so later calls return false.
     */
    public synchronized boolean sendMessage(String db, String message) {
        if (product != null) {
            try {
                product.send(message);
                return true;
            } catch (Exception ignore) {
                product = null;
            }
        }
        return false;
    }
}
