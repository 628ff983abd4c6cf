package com.evrivo.core;

import android.content.Context;
import android.util.Log;

import com.torvibex.container.BaseDownloadManager;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.FeatureFlag;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.AppUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.SpellStatistics;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;

/**
 * Opens the native dictionary engines for the current product and builds the DictionarySet that
 * the rest of the app reads through getDictionary().
 */
public class DictionaryLoader {

    /**
     * Contains result of openning dictionaries
     */
    public enum OpenResult{
        /**
         * There was an error while opening
         */
        ERROR_COMMON,
        /**
         * An error in native code
         */
        ERROR_JNI,
        /**
         * All is ok.
         */
        ERROR_NO
    }

    private Context context;
    private DictionarySet dictionary;

    public DictionaryLoader(Context context){
        this.context = context;
    }

    /**
     * Creates JNI engine instance
     */
    public static JNIEngine openEngine(Context ctx, String base) throws Exception {
        Product2 product = LaunchApplication.getCurrentProduct();
        Component type = Product2.findGame(product, base);
        if (type != null) {
            // A base still held in the APK assets is addressed by its SDC file name; otherwise the
            // downloaded file's location path is used.
            base = BaseDownloadManager.getInstance().getStatus(product, type) == BaseDownloadManager.DownloadState.ASSETS ? type.getSdcFileName()
                    : BaseDownloadManager.getInstance().getLocation(type).path;
            JNIEngine result = new JNIEngine();
            if (openWordBase(ctx, base, result, type))
                return result;
        }
        // Null when the base is not a component of the current product or could not be opened.
        return null;
    }

    /**
     * Opens the given {@link JNIEngine} with the product's dictionary base
     * @return false if the base could not be opened
     */
    public static boolean openEngineFor(final Context ctx, final Product2 product, boolean demo, final String base, final JNIEngine result) throws Exception {
        Component type = product.getDictionary(demo);
        return openWordBase(ctx, base, result, type);
    }

    /**
     * Opens the base embedded in the APK if it is available there,
     * otherwise the file at the passed location.
     * @return true - if base has been opened
     */
    public static boolean openWordBase(final Context ctx,
                                       final String baseIn,
                                       final JNIEngine jni,
                                       final Component type) throws Exception {
        // A base packed inside the APK is opened straight from the APK file at its start offset
        // and length, so no separate file is needed.
        if (Component.isAvailable(ctx, type)) {
            jni.openDictionary(AppUtils.getApkPath(ctx), Component.getStartOffset(ctx, type), Component.getLength(ctx, type));
            return true;
        } else {
            //	open real file in external storage
            File file;
            if (baseIn != null) {
                file = new File(baseIn);
            } else {
                Log.d("shdd", "|\tStartThread.openWordBase; base == null");
                return false;
            }
            // The file must exist and match the component's expected size exactly; a partly
            // downloaded or truncated base is refused.
            if (!(file.isFile() && file.length() == type.getSize())) {
                Log.d("shdd", "|\tStartThread.openWordBase; " +
                        "file.isFile():" + file.isFile() + "; " +
                        "file.length():" + file.length() + "; " +
                        "type.getBaseSize(product):" + type.getSize() + "; " +
                        "base:" + baseIn);
                return false;
            }
            // A file on a volume that is not currently in storage is refused even though it exists
            // and has the right size.
            if (StorageVolumes.isInStorage(file.getAbsolutePath())) {
                // Zero offset and zero length are passed for a standalone base file.
                jni.openDictionary(file.getAbsolutePath(), 0, 0);
                return true;
            } else {
                Log.e("shdd", "|\tStartThread.openWordBase file:" + file.getCanonicalPath() + " in UNMONTED storage");
                return false;
            }
        }
    }

    /**
     * Checks whether the product has one of the brand's morphology component types
     * and morphology may be shown for it.
     */
    public static boolean isAvailableForProduct(Product2 product) {
        // The flag is read once before the loop; no component type can yield true while it is
        // false.
        boolean availableMorph = FeatureFlag.shouldShowMorphology(product);
        for (Component.ComponentType type: BrandSpecs.getInstance().getMorphologyComponentTypes())
            if (product.hasItemOfType(type) && availableMorph) return true;

        return false;
    }

    private boolean openAllEngines(JNIEngine jni) throws Exception {
        return openEngineFor(context, LaunchApplication.getCurrentProduct(), LaunchApplication.isDemoMode(), LaunchApplication.getCurrentBase(), jni);
    }

    private void initState() {
        SearchSettings.setReady(isAvailableForProduct(LaunchApplication.getCurrentProduct()));
        claimStorage();
    }

    private LookupManager createSession() throws Exception {
        if (claimStorage()) {
            return new LookupManager(context, LaunchApplication.getCurrentProduct());
        }
        return null;
    }

    /**
     * Returns true only when search settings are ready, and marks them as changed as a side
     * effect.
     */
    private boolean claimStorage(){
        if (SearchSettings.isReady()) {
            SearchSettings.setChanged(true);
            return SearchSettings.isChanged();
        }

        return false;
    }



    public DictionarySet getDictionary() {
        return dictionary;
    }

    /**
     * Function opens dictionaries
     * @return result of opening as {@link OpenResult}
     */
    public OpenResult createDictionary(){
        // Must run before createSession, which depends on the ready flag that initState sets.
        initState();
        // All five engines open the same current base; DictionarySet takes them as five separate
        // instances.
        JNIEngine engines[] = new JNIEngine[5];
        engines[0] = new JNIEngine();
        engines[1] = new JNIEngine();
        engines[2] = new JNIEngine();
        engines[3] = new JNIEngine();
        engines[4] = new JNIEngine();
        LookupManager session;
        try {
            for(JNIEngine mEngine : engines){
                // The first engine that fails to open ends loading, and the engines already opened
                // are not released here.
                if(!openAllEngines(mEngine))
                    return OpenResult.ERROR_COMMON;
            }
            session = createSession();
        } catch (Exception e) {
            e.printStackTrace();
            return OpenResult.ERROR_COMMON;
        }

        // The previous core is released only after every new engine has opened, so a failed reload
        // leaves the old dictionary in place.
        if (dictionary!=null) dictionary.release();
        dictionary = new DictionarySet(context, engines[0], engines[1], engines[2], engines[3], engines[4], session);
        // History, favorites and spell statistics are synced against the new core only after it
        // has been assigned.
        HistoryStore.syncHistory(context, dictionary, false);
        FavoritesStore.syncFavorites(context, dictionary, false);
        SpellStatistics.migrateChineseIfNeeded(context, dictionary);

        return OpenResult.ERROR_NO;
    }
}
