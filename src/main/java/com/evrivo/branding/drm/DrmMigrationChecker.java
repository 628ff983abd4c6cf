/*
 * Checks whether the user already owns a product or holds a license in one of the known companion
 * packages, and records per-package license flags in a static map shared by all instances.
 * findInstalledMigrationPackages first scans billing purchases; if none map to a catalog product,
 * it picks trusted packages that are installed, signed with the expected certificate and expose a
 * service ending in DrmInformerService. It queues those in pendingPackages and starts querying
 * them one by one through startNextDownload. Each onResult stores the licensed flag and either
 * moves on or reports completion once the queue is empty. hasAnyPurchase reads the same map, and
 * both sides lock on the class object.
 */
package com.evrivo.branding.drm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.util.AppUtils;
import com.torvibex.container.RestoreManager;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.vending.BillingClient;
import com.evrivo.core.DictionaryVendors;
import com.evrivo.migration.DrmResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class DrmMigrationChecker extends RestoreManager.MigrationTask {
    /**
     * Maps a trusted package name to whether its last query reported it licensed; seeded with
     * false for every trusted package so hasAnyPurchase never sees a missing key for them.
     */
    private static final HashMap<String, Boolean> purchaseStatus = new HashMap<>();
    /**
     * Packages allowed to answer license queries, each paired with the certificate string its
     * first signature must match and the store it belongs to.
     */
    private static final Set<TrustedPackage> trustedPackages = new HashSet<>();

    static {
        trustedPackages.add(
                new TrustedPackage("com.evrivo.oald",
                        "3082026f308201d8a003020102020449461c61300d06092a864886f70d0101050500307b310b3009060355040613025255310f300d060355040813064d6f736b6175310f300d060355040713064d6f736b6175311f301d060355040a131650617261676f6e20536f6674776172652047726f7570310d300b060355040b130453484444311a3018060355040313117777772e70656e7265616465722e636f6d3020170d3038313231353038353931335a180f32303633303931383038353931335a307b310b3009060355040613025255310f300d060355040813064d6f736b6175310f300d060355040713064d6f736b6175311f301d060355040a131650617261676f6e20536f6674776172652047726f7570310d300b060355040b130453484444311a3018060355040313117777772e70656e7265616465722e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100984c7f0af06f9c9b8626ae3b2fb1065183985205901afa67e337d4a69b1a666b4450df1f9ad93b18b37b389c185ed399e2b22f48cd2545395853e9a2892ab8fba65de56e9713d8376180e5955ece5d4910c4f56e391cd2b63117f90042cafb11f48a5cb3f0e27851f62b04279abb9408713d3ef1dc25cc8585e536709fbf78830203010001300d06092a864886f70d0101050500038181007a7f68fb57bbabf77fa66b47ac35c2086cea7942b3fd93956fc0cb4480c230adf236e56126a46221e4ea911f93100c6c4156399728aa3e1367fccb9da2a135859b5e09f8db686e96783762ae4d3faec0e2222b6af763f19a64a68977801a6b1a8bc328bd9c4fc7f308390ccc4e17935656bc2d3b211ccb545079f7f79a0f448a",
                        DictionaryVendors.Store.GOOGLE)
        );
        trustedPackages.add(
                new TrustedPackage("com.oxford.oald.common.gp",
                        "3082026f308201d8a003020102020449461c61300d06092a864886f70d0101050500307b310b3009060355040613025255310f300d060355040813064d6f736b6175310f300d060355040713064d6f736b6175311f301d060355040a131650617261676f6e20536f6674776172652047726f7570310d300b060355040b130453484444311a3018060355040313117777772e70656e7265616465722e636f6d3020170d3038313231353038353931335a180f32303633303931383038353931335a307b310b3009060355040613025255310f300d060355040813064d6f736b6175310f300d060355040713064d6f736b6175311f301d060355040a131650617261676f6e20536f6674776172652047726f7570310d300b060355040b130453484444311a3018060355040313117777772e70656e7265616465722e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100984c7f0af06f9c9b8626ae3b2fb1065183985205901afa67e337d4a69b1a666b4450df1f9ad93b18b37b389c185ed399e2b22f48cd2545395853e9a2892ab8fba65de56e9713d8376180e5955ece5d4910c4f56e391cd2b63117f90042cafb11f48a5cb3f0e27851f62b04279abb9408713d3ef1dc25cc8585e536709fbf78830203010001300d06092a864886f70d0101050500038181007a7f68fb57bbabf77fa66b47ac35c2086cea7942b3fd93956fc0cb4480c230adf236e56126a46221e4ea911f93100c6c4156399728aa3e1367fccb9da2a135859b5e09f8db686e96783762ae4d3faec0e2222b6af763f19a64a68977801a6b1a8bc328bd9c4fc7f308390ccc4e17935656bc2d3b211ccb545079f7f79a0f448a",
                        DictionaryVendors.Store.GOOGLE)
        );
        // Seeding runs after both entries are added, so each trusted name starts as unlicensed
        // until onResult overwrites it.
        for (TrustedPackage trusted : trustedPackages) {
            purchaseStatus.put(trusted.packageName, false);
        }
    }

    public DrmMigrationChecker(Context context,
                               RestoreManager.MigrationTask.MigrationCallback callback) {
        super(context, callback);
    }

    /**
     * Returns true as soon as any stored flag is true; with only the seeded false values it
     * returns false.
     */
    public static Boolean hasAnyPurchase() {
        synchronized (DrmMigrationChecker.class) {
            for(String packageName : purchaseStatus.keySet()) {
                if(purchaseStatus.get(packageName))
                    return true;
            }
            return false;
        }
    }

    @Override
    protected void findInstalledMigrationPackages(BillingClient.BillingResult result, HashSet<Product2> ownedProducts) {
        // A purchase counts only when its product id, turned into a string, resolves in
        // ProductCatalog and its purchaseState string is exactly "0"; unknown ids or other states
        // are skipped.
        HashSet<Product2> owned = new HashSet<>();
        for (BillingClient.PurchaseInfo item : result.purchases) {
            Product2 product = ProductCatalog.getInstance().getProduct(String.valueOf(item.productId));
            if(product != null && "0".equals(item.purchaseState))
                owned.add(product);
        }
        // Owning any catalog product ends the check right away with an empty map and list, so no
        // installed package is queried.
        if (!owned.isEmpty()) {
            callback.onMigrationComplete(new HashMap<>(), new LinkedList<>());

        } else {
            PackageManager manager = context.getPackageManager();

            // packages that are signed with the expected certificate and expose a DrmInformerService
            Set<String> installedPackages = new HashSet<>();
            for (TrustedPackage trusted : trustedPackages) {
                // Only entries whose store equals GOOGLE_STORE are looked at; other entries are
                // passed over without logging.
                if (DictionaryVendors.Store.GOOGLE_STORE.equals(trusted.store)) {
                    PackageInfo installed = null;
                    try {
                        // GET_SIGNATURES and GET_SERVICES are both requested because the signature
                        // check and the service scan below read those fields; a missing package
                        // throws and moves on to the next entry.
                        installed = manager.getPackageInfo(trusted.packageName,

                                                        PackageManager.GET_SIGNATURES
                                                      | PackageManager.GET_SERVICES);
                    } catch (Exception e) {
                        Log.e("shdd", "Check drm. Package '"+ trusted.packageName + "' not found " );
                        continue;
                    }
                    Log.e("shdd", "Check drm. Package '"+ trusted.packageName + "' exist " );
                    // A null expected signature skips the certificate check; otherwise only the
                    // first signature is compared, and an empty array, a null first entry or a
                    // different toCharsString value rejects the package.
                    if(trusted.signature != null && (installed.signatures.length == 0
                            || installed.signatures[0] == null
                            || !trusted.signature.equals(installed.signatures[0].toCharsString()))) {

                        Log.e("shdd", "Check drm. Package '"+ trusted.packageName + "' is invalid " );
                        continue;
                    }
                    ServiceInfo[] services = installed.services;
                    if (services != null && services.length != 0) {
                        for (ServiceInfo service : services) {
                            // Matching is by name suffix, so any service class whose name ends in
                            // DrmInformerService qualifies; one match is enough and the loop
                            // stops.
                            if (service.name.endsWith("DrmInformerService")) {
                                installedPackages.add(trusted.packageName);
                                break;
                            }
                        }
                        if(!installedPackages.contains(trusted.packageName)) {
                            Log.e("shdd", "Check drm. Package '"+ trusted.packageName + "' does not support migration (2)" );
                        }
                    } else {
                        Log.e("shdd", "Check drm. Package '"+ trusted.packageName + "' does not support migration (1)" );
                    }
                }
            }
            // With no qualifying package, completion is reported immediately with empty results
            // and no query is started.
            if (installedPackages.isEmpty()) {
                callback.onMigrationComplete(new HashMap<>(), new LinkedList<>());
            } else {
                // Queued packages are processed one at a time: startNextDownload begins the first
                // query, and onResult starts each following one.
                pendingPackages.addAll(installedPackages);
                startNextDownload();
            }
        }
    }

    @Override
    public void onResult(DrmResponse response) {
        // After cancellation the result is dropped and no further query or completion callback
        // follows.
        if(!cancelled) {

                Log.e("shdd", "Check drm '" + downloader.servicePackage + "' is purchased '" + response.licensed + "'");
                synchronized (DrmMigrationChecker.class) {
                    // The flag is keyed by the package the current downloader queried and written
                    // under the class lock that hasAnyPurchase also takes, so readers never
                    // iterate the map mid-update.
                    purchaseStatus.put(downloader.servicePackage, response.licensed);
                }

                // Completion is reported only when the queue has been drained; the callback gets
                // empty results, and the licensing outcome is read later through hasAnyPurchase.
                if(pendingPackages.isEmpty()) {
                    callback.onMigrationComplete(new HashMap<>(), new LinkedList<>());
                } else {
                    startNextDownload();
                }
        }
    }

    /**
     * Immutable record of package name, expected certificate string and store, used only by the
     * static set above.
     */
    private static class TrustedPackage {
        private final String signature;
        private final String packageName;
        private final DictionaryVendors.Store store;

        private TrustedPackage(String packageName, String signature, DictionaryVendors.Store store) {
            this.signature = signature;
            this.packageName = packageName;
            this.store = store;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o)
                    && o instanceof TrustedPackage
                    && TextUtils.equals(((TrustedPackage) o).signature, signature)
                    && TextUtils.equals(((TrustedPackage) o).packageName, packageName)
                    && AppUtils.ObjectUtils.equal(((TrustedPackage) o).store, store);
        }
    }
}
