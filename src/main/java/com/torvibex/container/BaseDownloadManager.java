/*
 * Tracks whether each catalog component (dictionary, sound, picture or game base) is bundled in
 * assets, downloading, on disk or missing, starts and cancels its downloads through a Downloader,
 * builds the status and notification texts, and deletes or moves base files across storage
 * volumes. A lazily created singleton keeps three maps keyed by component URL: stateCache,
 * statusCache and activeTasks. Every downloader event passes through the state listener, which
 * refreshes activeTasks and turns STATE events into a broadcast that the registered receiver hands
 * back to observers as DownloadArguments. getStatus resolves a component in a fixed order (assets,
 * active download, cached status, a file scan, then a saved path preference). Deleting methods
 * drop statusCache entries so that the next getStatus call scans the disk again.
 */
package com.torvibex.container;

import com.torvibex.container.util.AppUtils;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;
import android.widget.Toast;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.component.http_downloader.DownloadListener;
import com.torvibex.component.http_downloader.DownloadRequest;
import com.torvibex.component.http_downloader.DownloadTask;
import com.torvibex.component.http_downloader.Downloader;
import com.torvibex.component.http_downloader.NotificationStyle;
import com.torvibex.component.http_downloader.StorageStats;
import com.torvibex.container.catalog.Component;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.dialogs.ManageBasesDialog;
import com.torvibex.container.download.DownloadArguments;
import com.torvibex.container.util.AssetUtils;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.util.TextFormatter;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.LicenseVerifier;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Language;
import com.evrivo.core.UserAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BaseDownloadManager {

    /**
     * Created by the first getInstance call and reused afterwards; no method here resets it.
     */
    private static BaseDownloadManager INSTANCE;

    /**
     * Pairs a resolved state with where the file was found; getStatus stores a null location when
     * the state is MISSED.
     */
    public static final class DownloadStatus {
        public final DownloadState state;
        public final StorageInfo.StorageLocation location;

        private DownloadStatus(DownloadState state, StorageInfo.StorageLocation location) {
            this.state = state;
            this.location = location;
        }
    }

    /**
     * Holds only ASSETS or MISSED per URL, recording whether the asset check has already run; no
     * method clears it, so a component once found in assets stays ASSETS.
     */
    private HashMap<String, DownloadState> stateCache;

    /**
     * A missing entry makes getStatus scan the volumes again; entries are dropped when a task
     * becomes active, on deletion, and by clearStatuses and deleteAllBases.
     */
    private HashMap<String, DownloadStatus> statusCache;

    /**
     * Filled only from the downloader's state listener; an entry is removed when resumeTask finds
     * that the downloader no longer reports its URL as active, or when bases are deleted.
     */
    private HashMap<String, DownloadTask> activeTasks;

    private Downloader downloader;

    private Context context;

    /**
     * Notified only through the broadcast round trip in handleStatusIntent, not directly by
     * downloader events.
     */
    private List<com.torvibex.container.download.DownloadListener> observers = new ArrayList<>();

    /**
     * Listeners registered on the downloader that implement this get refresh after enqueue and
     * cancel calls, and setPaused after deletions.
     */
    public interface PausableListener extends DownloadListener {
        void setPaused(boolean paused);
        void refresh();
    }

    private BaseDownloadManager(Context context) {

        this.context = context;
        downloader = new Downloader(context, new NotificationProvider());
        // Runs for every downloader event: it calls startSoundDownload, records the task through
        // resumeTask, then forwards STATE events as a broadcast.
        downloader.setStateListener(new DownloadListener() {
            @Override
            public void onEvent(DownloadTask task, DownloadEvent action) {
                // The "product" and "base" extras are the ones enqueueDownload puts on each
                // request; the casts depend on that.
                Product2 product = (Product2) task.request.extras.get("product");
                Component component = (Component) task.request.extras.get("base");

                BrandSpecs.getInstance().startSoundDownload(product, component);
                // Passing the task stores it in activeTasks while the downloader reports its URL
                // active, and drops the entry once it no longer does.
                resumeTask(task.request.url, task);
                sendStateBroadcast(task, action);
            }
        });
        registerStatusReceiver(context);
        stateCache = new HashMap<String, DownloadState>(50);
        statusCache = new HashMap<String, DownloadStatus>(50);
        activeTasks = new HashMap<String, DownloadTask>(50);
    }

    /**
     * Uses the component's full size and no strikethrough.
     */
    public static SpannableStringBuilder downloadingText(Context context, Product2 product, Component b, TextView textview, Float textSize, Float alpha) {
        return buildStatusText(context, true, product, b, textview, textSize, alpha, false, b.getSize());
    }

    /**
     * Strikes through the whole text and shows the caller's size rather than the component size.
     */
    public static SpannableStringBuilder downloadedText(Context context, Product2 product, Component b, TextView textview, Float textSize, Float alpha, Long downloadedSize) {
    	return buildStatusText(context, false, product, b, textview, textSize, alpha, true, downloadedSize);
    }
    
    /**
     * Picks a template by component type and by the download flag (download or downloaded
     * wording), fills %size% with the formatted byte count, then styles only the size part unless
     * the strike spans everything.
     */
    private static SpannableStringBuilder buildStatusText(Context context, boolean download, Product2 product, Component b, TextView textview
    		, Float textSize, Float alpha, boolean useDrawThrough, Long downloadedSize) {
        String base;
        switch (b.getType()) {
            case DICT:
                base = context.getString(BrandSpecs.getInstance().getDownloadStringId(context, download, product));
                break;
            case SOUND:
                final String brandedDfltLang = BrandSpecs.getInstance().getSoundLanguageName(b);
                base = context.getString(download ? R.string.download_sound : R.string.downloaded_sound).replace("%lang%", brandedDfltLang);
                break;
            case PICT:
                base = ResourceUtils.getStringByName(download ? "download_pict" : "downloaded_pict");
                break;
            case GAME:
                base = context.getString(download ? R.string.download_game : R.string.downloaded_game)
                        .replace("%lang%", context.getString(ResourceUtils.getLangStringId(context.getResources(), Language.fromCode(b.getLanguage()).nameKey)));
                break;
            // Any other component type, such as WORDFORM, throws.
            default:
                throw new IllegalArgumentException();
        }

        // Taken before substitution; the text in front of the first %size% does not change, so
        // afterwards the size string starts at this index.
        int pos = base.indexOf("%size%");

        String size = TextFormatter.formatByteSize(downloadedSize);

        base = base.replace("%size%", size);

        SpannableStringBuilder builder = new SpannableStringBuilder(base);

        // Scales only the alpha byte of the TextView's current color; for example, color
        // 0xFF336699 with alpha 0.5 gives (int)(255 × 0.5) = 127, so 0x7F336699. A null alpha, or
        // one outside 0 to 1, adds no span.
        if (alpha != null && alpha <= 1 && alpha >= 0) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(
                    (int)((float)((textview.getCurrentTextColor()>>>24)&0xff) * alpha) << 24
                            | textview.getCurrentTextColor() & 0x00ffffff
            );
            builder.setSpan(fcs, pos, pos + size.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A relative factor of 0 to 1 shrinks just the size string, so 0.8 draws it at 80% of the
        // surrounding text.
        if (textSize != null && textSize <= 1 && textSize >= 0) {
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(textSize);
            builder.setSpan(sizeSpan, pos, pos + size.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(useDrawThrough){
        	StrikethroughSpan s = new StrikethroughSpan();
        	builder.setSpan(s, 0, base.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return builder;
    }

    /**
     * Uses the application instance from LaunchApplication as the context, so the manager does not
     * hold on to an Activity.
     */
    public static BaseDownloadManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BaseDownloadManager(LaunchApplication.getInstance());
        }
        return INSTANCE;
    }

    /**
     * Shows the destination dialog when the list is non-empty and either has more than one volume
     * or its single volume is non-removable and emulated. Otherwise it uses the single volume, or
     * internalVolume when the list is empty, straight away. For example, one removable card alone
     * skips the dialog.
     */
    public static void chooseStorage(final Activity activity, final Component base,
                                     final AppUtils.Converter<StorageVolumes.StorageVolume, Void> callback) {
        LinkedList<StorageVolumes.StorageVolume> volumes = StorageVolumes.loadVolumes(null);
        if (!volumes.isEmpty() && (volumes.size() != 1 || !volumes.getFirst().removable && volumes.getFirst().emulated)) {
            // Without a network, neither the dialog nor the callback runs.
            if (AppUtils.checkNetworkAvailable(activity)) {
                // Adds internal storage as a choice when every listed volume is removable and none
                // is emulated.
                if (!StorageVolumes.hasEmulated(volumes) && !StorageVolumes.hasNonRemovable(volumes)) {
                    volumes.add(StorageVolumes.internalVolume);
                }
                // The chosen volume is checked again because it may be removed or filled while the
                // dialog is open; the Boolean tells the dialog whether the choice was handled.
                ManageBasesDialog.createDestinationDialog(activity, base, volumes, new AppUtils.Converter<StorageVolumes.StorageVolume, Boolean>() {
                    @Override
                    public Boolean apply(StorageVolumes.StorageVolume volume) {
                        Boolean result;
                        if (StorageVolumes.isInStorage(volume.path)
                                && StorageStats.hasFreeSpace(new File(volume.path), base.getRemainingBytes(volume))) {
                            if (!AppUtils.checkNetworkAvailable(activity)) {
                                // Network lost after the choice: returns false and does not call
                                // the callback.
                                result = false;
                            } else {
                                callback.apply(volume);
                                result = true;
                            }
                        } else {
                            // the chosen storage is gone or too small: ask again
                            chooseStorage(activity, base, callback);
                            result = true;
                        }
                        return result;
                    }
                });
            }
        } else {
            StorageVolumes.StorageVolume volume;
            if (volumes.isEmpty()) {
                volume = StorageVolumes.internalVolume;
            } else {
                volume = volumes.getFirst();
            }
            // Calls the callback only if there is both space and a network; otherwise nothing
            // happens here.
            if (AppUtils.hasSpaceFor(activity, volume, base) && AppUtils.checkNetworkAvailable(activity)) {
                callback.apply(volume);
            }
        }
    }

    private void registerStatusReceiver(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleStatusIntent(intent);
            }
        };
        // Receives the broadcasts that sendStateBroadcast sends, closing the round trip from
        // downloader events to observers.
        context.registerReceiver(receiver, new IntentFilter(com.torvibex.container.download.DownloadListener.downloadAction));
    }

    private void sendStateBroadcast(DownloadTask task, DownloadListener.DownloadEvent action) {
        // Only STATE events are broadcast; other events reach the downloader's own listeners only.
        if (action == DownloadListener.DownloadEvent.STATE) {
            try {
                Intent intent = new Intent(com.torvibex.container.download.DownloadListener.downloadAction);
                DownloadArguments args = new DownloadArguments(task, action);
                intent.putExtras(args.getBundle());

                context.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only listeners that implement PausableListener are refreshed; the other registered listeners
     * are left alone.
     */
    private void notifyDownloadsChanged() {
        for (DownloadListener db : downloader.getListeners()) {
            if (db instanceof PausableListener) {
                PausableListener pb = (PausableListener) db;
                pb.refresh();
            }
        }
    }

    /**
     * Called with true after deleteAllBases removes files, and with false after a non-quiet
     * single-base deletion.
     */
    private void setDownloadsPaused(boolean paused) {
        for (DownloadListener db : downloader.getListeners()) {
            if (db instanceof PausableListener) {
                PausableListener pb = (PausableListener) db;
                pb.setPaused(paused);
            }
        }
    }

    /**
     * Supplies the downloader's notification layouts, view ids, texts and icons, reading the
     * product and component from the request extras.
     */
    private class NotificationProvider implements NotificationStyle {

        /**
         * Built once per provider on first use and then reused for every task.
         */
        private Bitmap largeIcon;

        @Override
        public int getViewId(ViewId viewId) {
            switch (viewId) {
                case LARGE_ICON:
                    return R.id.large_icon;
                case TITLE:
                    return R.id.title;
                case WHEN:
                    return R.id.when;
                case PROGRESS:
                    return R.id.progress;
                case TEXT:
                    // TEXT and INFO map to ids from the appcompat library, not the app's own R
                    // class.
                    return android.support.v7.appcompat.R.id.text;
                case SUB_TEXT:
                    return R.id.sub_text;
                case INFO:
                    return android.support.v7.appcompat.R.id.info;
                case SMALL_ICON:
                    return R.id.small_icon;
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public int getNotificationLayout(DownloadTask task, LayoutType layoutState) {
            switch (layoutState) {
                case NOTIFICATION:
                    // DOWNLOADING and CONNECTING get the active layout; a finished DICT gets the
                    // layout with a sub-text line, and every other status gets the plain message
                    // layout.
                    switch (task.status) {
                        case DOWNLOADING:
                        case CONNECTING:
                            return R.layout.http_downloader_notification_active;
                        // This block has no break, so a finished non-DICT component falls through
                        // to the default layout.
                        case SUCCESSFULL: {
                            Component comp = (Component) task.request.extras.get("base");
                            if (comp.getType() == Component.ComponentType.DICT) {
                                return R.layout.http_downloader_notification_message_with_subtext;
                            }
                        }
                        default:
                            return R.layout.http_downloader_notification_message;
                    }
                // Any layout type other than NOTIFICATION throws.
                default:
                    throw new IllegalArgumentException();
            }
        }

        @Override
        public PendingIntent createContentIntent(DownloadTask task, DownloadListener.DownloadEvent event) {
            // Relaunches the app's launch activity in a fresh task; the extras tell it the product
            // code, the component and the final status, which isSuccessfulIntent reads.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("base_from_notification", true);
            intent.putExtra("base_product", ((Product2) task.request.extras.get("product")).code);
            intent.putExtra("base", (Component) task.request.extras.get("base"));
            intent.putExtra("info_status", task.status);
            // The request code comes from the task id hash, so each task gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when the same task posts
            // again.
            return PendingIntent.getActivity(context, task.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Override
        public Bitmap getLargeIcon(DownloadTask task) {
            if (largeIcon != null) {
                return largeIcon;
            }
            Resources res = context.getResources();
            float ratio = res.getDisplayMetrics().density;
            // 48 density-independent pixels converted to pixels; at density 2.0 the icon is scaled
            // to 96×96. The size is fixed at first use.
            int largeIconSize = (int) (48 * ratio);
            largeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), largeIconSize, largeIconSize, true);
            return largeIcon;
        }

        @Override
        public String getNotificationText(DownloadTask task, TextType textType) {
            Product2 product = (Product2) task.request.extras.get("product");
            Component b = (Component) task.request.extras.get("base");
            String result;
            switch (textType) {
                case TITLE:
                    // The title depends only on status: in progress, succeeded, or every other
                    // status shown as an error.
                    switch (task.status) {
                        case DOWNLOADING:
                        case CONNECTING:
                            result = context.getString(R.string.downloading);
                            break;
                        case SUCCESSFULL:
                            result = context.getString(R.string.download_success);
                            break;
                        default:
                            result = context.getString(R.string.download_error);
                    }
                    break;
                case TEXT:
                    // Only DICT, SOUND and PICT have a text; any other type throws here.
                    switch (b.getType()) {
                        case DICT:
                            result = product.getText(" ", true);
                            break;
                        case SOUND:
                            final String brandedDfltLang = BrandSpecs.getInstance().getSoundLanguageName(b);
                            result = context.getString(R.string.download_sound_notification).replace("%lang%", brandedDfltLang);
                            break;
                        case PICT:
                            result = ResourceUtils.getStringByName("download_pict_notification");
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                    break;
                case SUB_TEXT:
                    // A sub-text exists only for a DICT component whose download succeeded; a null
                    // result means no sub-text.
                    if ((Component.ComponentType.DICT == b.getType())
                            && (com.torvibex.component.http_downloader.DownloadStatus.SUCCESSFULL.equals(task.status))) {
                        result = context.getString(R.string.app_ready_for_use);
                    } else {
                        result = null;
                    }
                    break;
                case SIZE:
                    result = context.getString(R.string.download_size_of, TextFormatter.formatByteSize(task.downloadedBytes), TextFormatter.formatByteSize(task.request.size));
                    break;
                case REMAINING:
                    // With speed in bytes per second, as SPEED shows it, remaining bytes × 1000 /
                    // speed gives milliseconds; for example, 3,000,000 bytes left at 500,000 B/s
                    // gives 6000.
                    result = context.getString(R.string.download_remaining, TextFormatter.formatDuration((task.request.size - task.downloadedBytes) * 1000L / task.speed));
                    break;
                case SPEED:
                    result = TextFormatter.formatByteSize(task.speed) + "/s";
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return result;
        }

        @Override
        public int getSmallIcon(DownloadTask task) {
            // In-progress statuses use the platform download icon, success uses the app icon, and
            // anything else shows the warning icon.
            switch (task.status) {
                case DOWNLOADING:
                case CONNECTING:
                    return android.R.drawable.stat_sys_download;
                case SUCCESSFULL:
                    return R.drawable.ic_status_bar_succes;
                default:
                    return android.R.drawable.stat_sys_warning;
            }
        }
    }

    /**
     * Called by downloadProduct's delete handler; its result is returned to the dialog unchanged.
     */
    public interface SelectionCallback {
        Boolean select(Product2 sourceProduct, StorageVolumes.StorageVolume[] inSources, Component b);
    }

    /**
     * The |= keeps the loop going after a success, so every DICT component is tried, and the
     * product is marked selected if at least one download was queued.
     */
    public static boolean downloadProductBases(final Activity activity, final Product2 p) {
        boolean result = false;
        for (Component c : p.getItemsOfTypes(true, Component.ComponentType.DICT)) {
            result |= downloadBaseIfReady(activity, p, c);
        }
        if (result) {
            ProductLauncher.setSelected(p);
        }
        return result;
    }

    /**
     * Queues the download on the first volume, in getAllVolumes order, that has room for the
     * remaining bytes. It returns false without the toast when there is no network, and shows the
     * insufficient-space toast when no volume fits or the list is empty.
     */
    public static boolean downloadBaseIfReady(Activity activity, Product2 p, Component c) {
        boolean result = false;
        List<StorageVolumes.StorageVolume> volumes = StorageVolumes.getAllVolumes(null);

            for (StorageVolumes.StorageVolume volume : volumes) {
                if (StorageStats.hasFreeSpace(new File(volume.path), c.getRemainingBytes(volume))) {

                    if (!AppUtils.checkNetworkAvailable(activity)) {
                        return false;
                    } else {
                        BaseDownloadManager.getInstance().enqueueDownload(p, c, volume);
                        result = true;
                        break;
                    }
                }
            }
            if (!result) {
                AppUtils.showInsufficientSpaceToast(activity);
            }
        return result;
    }

    /**
     * Dropping the entry makes the next getStatus call rescan the disk for this URL.
     */
    public DownloadStatus removeStatus(String key) {
        return statusCache.remove(key);
    }

    /**
     * A base lives directly in the volume root under the component's local file name; its presence
     * is judged by comparing file length with the component size.
     */
    public static File baseFile(Component base, StorageVolumes.StorageVolume volume) {
        return new File(volume.path, base.getLocalFileName());
    }

    public void addDownloadListener(final DownloadListener downloadListener) {
        downloader.addListener(downloadListener);
    }

    public void cancelTask(DownloadRequest request) {
        downloader.dismiss(request);
    }

    /**
     * Returns whether the downloader reports the URL active. If it is active, any cached status is
     * dropped so that a stale DOWNLOADED or MISSED is not returned later, and a non-null task is
     * stored. If not, the activeTasks entry is removed. getStatus passes null only to query.
     */
    private boolean resumeTask(String key, DownloadTask task) {
        if (downloader.isActive(DownloadRequest.forUrl(key))) {
            statusCache.remove(key);
            if (task != null) {
                activeTasks.put(key, task);
            }
            return true;
        } else {
            activeTasks.remove(key);
            return false;
        }
    }

    public void addObserver(com.torvibex.container.download.DownloadListener observer) {
        observers.add(observer);
    }

    private void handleStatusIntent(Intent intent) {
        // With no observers, or a broadcast without extras, nothing is parsed.
        if (!observers.isEmpty()) {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                try {
                    // Rebuilds the arguments from the bundle that sendStateBroadcast packed; a
                    // parse failure is printed and no observer is called.
                    DownloadArguments arguments = new DownloadArguments(extras);

                    for (com.torvibex.container.download.DownloadListener db : observers) {
                        db.onDownloadChanged(arguments);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds other versions of the component in a volume root: .sdc files starting with the
     * component id, excluding the current local file name. With id "abc" and local name
     * "abc_2.sdc", "abc_1.sdc" is returned and "abc_2.sdc" is not.
     */
    private Collection<File> listBaseFiles(final Component comp, StorageVolumes.StorageVolume fr) {
        final String localFileName = comp.getLocalFileName();
        final String id = comp.getId();
        File[] found = new File(fr.path).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.equals(localFileName) && filename.startsWith(id) && filename.endsWith(".sdc");
            }
        });
        // listFiles returns null when the directory is missing or unreadable; that is treated as
        // no files.
        if (found == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(found);
    }

    /**
     * Returns the saved path for the product, or null. A stored file whose name contains "demo" or
     * is exactly 8 characters long (the length of "xxxx.sdc") is deleted together with its
     * preference, and null is returned.
     */
    private static String getValidBasePath(Product2 product) {
        String result = null;
        String path = PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Bases).getString("llbf_" + product.code, null);
        if (!TextUtils.isEmpty(path)) {
            File base = new File(path);
            if (base.getName().contains("demo") || base.getName().length() == "xxxx.sdc".length()) {
                deleteBasePath(product);
                return result;
            }
        }
        result = path;
        return result;
    }

    /**
     * NORMAL marks a file found under a volume's base file name; UPDATE marks one found through
     * the saved path preference.
     */
    public static class StorageInfo {

        public static enum LocationType {
            NORMAL,
        	UPDATE;
        }

        public static class StorageLocation {
            public final  LocationType type;
            public final String path;

            public StorageLocation(LocationType type, String path) {
                this.type = type;
                this.path = path;
            }
        }
    }

    /**
     * MISSED means nothing usable was found, ASSETS shipped inside the app, DOWNLOADED a complete
     * file on disk, and DOWNLOADING an active download task.
     */
    public enum DownloadState {
        MISSED,
        ASSETS,
        DOWNLOADED,
        DOWNLOADING;

        /**
         * Called with no arguments, it returns false.
         */
        public boolean isAnyOf(DownloadState... states) {
            boolean result = false;
            for (DownloadState state : states) {
                if (this == state) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Needs a non-empty asset directory and a path from AssetUtils.findAssetPath for the
     * component's sdc file name.
     */
    private static boolean hasAssetBase(Component comp) {
        boolean result = false;
        String assetDir = comp.getAssetDir();
        if (assetDir != null && !"".equals(assetDir)) {
            String fileName = comp.getSdcFileName();
            String assetPath = AssetUtils.findAssetPath(LaunchApplication.getInstance(), assetDir, fileName);
            if (assetPath != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Answers from activeTasks only, which the downloader events and resumeTask calls keep up to
     * date.
     */
    public static boolean hasActiveDownload(List<Component> comps) {
        boolean result = false;
        for (Component comp : comps) {
            if (getInstance().activeTasks.containsKey(comp.getUrl())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when every component is shipped in the assets, so nothing needs downloading.
     */
    public static boolean isBundled(List<Component> comps) {
        for (Component comp : comps) {
            if (!hasAssetBase(comp)) {
                return false;
            }
        }
        // An empty list returns false rather than true.
        return !comps.isEmpty();
    }

    /**
     * Returns null when no active task is recorded for the component URL.
     */
    public DownloadTask getTask(Component component) {
        return activeTasks.get(component.getUrl());
    }

    public DownloadState getStatus(Product2 product, Component component) {
        // A null component gives a null state rather than MISSED.
        if (component == null) {
            return null;
        }
        String key = component.getUrl();
        // The asset check runs only once per URL; its result, ASSETS or MISSED, is remembered in
        // stateCache.
        if (!(stateCache.containsKey(key))) {
            if (hasAssetBase(component)) {
                stateCache.put(key, DownloadState.ASSETS);
                return DownloadState.ASSETS;
            }
            // MISSED here only records that the asset check ran; resolution continues with the
            // download and disk checks.
            stateCache.put(key, DownloadState.MISSED);
        } else if (stateCache.get(key) == DownloadState.ASSETS) {
            return DownloadState.ASSETS;

        }
        // An active download overrides any file on disk and clears the cached status.
        if (resumeTask(key, null)) {
            return DownloadState.DOWNLOADING;
        }
        // A cached status is returned as is, so files added or removed outside this class are not
        // noticed until the entry is dropped.
        if (!statusCache.containsKey(key)) {
            List<StorageVolumes.StorageVolume> list = StorageVolumes.getAllVolumes(null);

                for (StorageVolumes.StorageVolume volume : list) {
                    File base = baseFile(component, volume);
                    // A file counts only when its length equals the expected size exactly, so a
                    // partial download is not DOWNLOADED.
                    if (base.length() == component.getSize()) {
                        statusCache.put(key, new DownloadStatus(DownloadState.DOWNLOADED, new StorageInfo.StorageLocation(StorageInfo.LocationType.NORMAL, base.getAbsolutePath())));
                        return DownloadState.DOWNLOADED;
                    }
                    // Sound components may still lie under their sdc name; a complete one is
                    // renamed to the local name, and if the rename fails the status points at the
                    // sdc file instead. A wrong-sized one is deleted.
                    if (component.getType() == Component.ComponentType.SOUND) {
                        File sdcFile = new File(volume.path, component.getSdcFileName());
                        if (sdcFile.exists()) {
                            if (sdcFile.length() == component.getSize()) {
                                File locFile = new File(volume.path, component.getLocalFileName());
                                if (sdcFile.renameTo(locFile)) {
                                    sdcFile = locFile;
                                }
                                statusCache.put(key, new DownloadStatus(DownloadState.DOWNLOADED, new StorageInfo.StorageLocation(StorageInfo.LocationType.NORMAL, sdcFile.getAbsolutePath())));
                                return DownloadState.DOWNLOADED;
                            } else {
                                sdcFile.delete();
                            }
                        }
                    }
                }
                // For a non-demo dictionary with no file found on any volume, the path saved by
                // saveBasePath is tried and recorded as an UPDATE location.
                if (component.getType() == Component.ComponentType.DICT && !component.isDemo()) {
                    String path = getValidBasePath(product);
                    if (!TextUtils.isEmpty(path)) {
                        if (StorageVolumes.isInStorage(path)) {
                            File file = new File(path);
                            if (file.isFile()) {
                                statusCache.put(key, new DownloadStatus(DownloadState.DOWNLOADED, new StorageInfo.StorageLocation(StorageInfo.LocationType.UPDATE, file.getAbsolutePath())));
                                return DownloadState.DOWNLOADED;
                            }
                        }
                    }
                }

            // Caching MISSED means later calls skip the scan until the entry is removed.
            statusCache.put(key, new DownloadStatus(DownloadState.MISSED, null));
            return DownloadState.MISSED;
        }
        return statusCache.get(key).state;
    }

    public void cancelAllTasks() {
        // Entries stay in activeTasks; they are removed later when resumeTask finds them inactive.
        for (String key : activeTasks.keySet()) {
            downloader.cancel(DownloadRequest.forUrl(key));
        }
        notifyDownloadsChanged();
    }

    /**
     * Populated only after getStatus resolved the component as DOWNLOADED; otherwise it is null.
     */
    public StorageInfo.StorageLocation getLocation(Component component) {
    	DownloadStatus ds = statusCache.get(component.getUrl());
        return ds == null ? null : ds.location;
    }

    public boolean deleteAllBases() {
        // Active requests are removed first, so no download keeps writing into files that are
        // deleted next.
        for (String key : activeTasks.keySet()) {
            downloader.remove(DownloadRequest.forUrl(key));
        }
        activeTasks.clear();
        boolean result = false;

        List<StorageVolumes.StorageVolume> list = StorageVolumes.getAllVolumes(null);

            for (StorageVolumes.StorageVolume volume : list) {
                File root = new File(volume.path);
                // Matches every .sdc file in each volume root, not just the files of known
                // components.
                File[] files = root.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".sdc");
                    }
                });
                if (files != null && files.length != 0) {
                    for (File file : files) {
                        // The |= keeps deleting after a failure; the result is true if at least
                        // one file went.
                        result |= file.delete();
                    }
                }
            }

        statusCache.clear();
        // The saved base paths are cleared from preferences without deleting the files they point
        // to.
        clearBasePaths();
        // Listeners are paused only when something was actually deleted.
        if (result) {
            setDownloadsPaused(true);
        }
        return result;
    }

    /**
     * True when any component has a file of exactly the expected size on any volume; the volume
     * list is reloaded for each component.
     */
    public boolean hasCompleteBaseFile(List<Component> comps) {
        boolean result = false;
        for (Component comp : comps) {
            List<StorageVolumes.StorageVolume> list = StorageVolumes.getAllVolumes(null);
            for (StorageVolumes.StorageVolume volume : list) {
                File file = baseFile(comp, volume);
                if (file.length() == comp.getSize()) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Unlike hasCompleteBaseFile, a file of any size counts.
     */
    public boolean hasAnyBaseFileOf(List<Component> comps) {
        boolean result = false;
        for (Component comp : comps) {
            List<StorageVolumes.StorageVolume> list = StorageVolumes.getAllVolumes(null);
            for (StorageVolumes.StorageVolume volume : list) {
                File file = baseFile(comp, volume);
                if (file.isFile()) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Only for non-DICT components: it collects other-version files of this component across all
     * volumes and deletes those whose names match no local file name of any catalog component of
     * the same type. For example, a leftover "abc_1.sdc" is removed unless some product still
     * lists that name.
     */
    public void deleteOutdatedFiles(ProductCatalog catalog, Component ltype) {
        List<StorageVolumes.StorageVolume> list = StorageVolumes.getAllVolumes(null);
        if (catalog == null || ltype == null || list == null || list.isEmpty()
                || ltype.getType() == Component.ComponentType.DICT) {
            return;
        }
        List<File> unexpectedFiles = new ArrayList<>();
        for (StorageVolumes.StorageVolume volume : list) {
            unexpectedFiles.addAll(listBaseFiles(ltype, volume));
        }
        if (!unexpectedFiles.isEmpty()) {
            Set<String> expectedFileNames = new TreeSet<>();
            for (Product2 product2 : catalog.getProducts2()) {
                for (Component b : product2.getItemsOfTypes(false, ltype.getType())) {
                    expectedFileNames.add(b.getLocalFileName());
                }
            }
            for (File file : unexpectedFiles) {
                if (!expectedFileNames.contains(file.getName())) {
                    try {
                        if (!file.delete()) {
                            // A failed delete or a SecurityException is only logged; the remaining
                            // files are still processed.
                            Log.e("shdd", "Cant delete outdated database. file : " + file.getPath());
                        }
                    } catch (SecurityException e) {
                        Log.e("shdd", "Cant delete outdated database. file : " + file.getPath() + " Exception : " + e);
                    }
                }
            }
        }
    }


    /**
     * Refreshes pausable listeners after the cancel so their views pick up the change.
     */
    public void cancelComponent(Component component) {
        downloader.cancel(DownloadRequest.forUrl(component.getUrl()));
        notifyDownloadsChanged();
    }

    /**
     * The directory is created if needed, and the request carries the product and component in its
     * extras for the listener and notification code. The download is resumable and sized from the
     * component. Listeners are refreshed after enqueueing, then a license check runs.
     */
    public void enqueueDownload(Product2 product, Component base, StorageVolumes.StorageVolume volume) {
        File destDir = new File(volume.path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        final BrandSpecs brand = BrandSpecs.getInstance();
        brand.startSoundDownload(product, base);
        
        final DownloadRequest request = new DownloadRequest();
        request.extras.put("product", product);
        request.extras.put("base", base);
        request.url = base.getUrl();
        request.directory = destDir;
        request.fileName = base.getLocalFileName();
        request.size = base.getSize();
        request.allowResume = true;
        // WORDFORM and GAME components, as well as demo components, download without a
        // notification.
        request.showNotification = !Arrays.asList(Component.ComponentType.WORDFORM, Component.ComponentType.GAME).contains(base.getType()) && !base.isDemo();
        request.headers = new LinkedList<Pair<String, String>>();
        request.headers.add(new Pair<String, String>("User-Agent", UserAgent.build(context)));
        downloader.enqueue(request);
        notifyDownloadsChanged();
        LicenseVerifier.checkLicense(context, true);
    }

    /**
     * True when at least one given volume has a file of the exact expected size; used to check
     * that a move has a complete source.
     */
    public static boolean anyBaseFileComplete(StorageVolumes.StorageVolume[] volumes, Component component) {
        boolean result = false;
        for (StorageVolumes.StorageVolume volume : volumes) {
            File file = baseFile(component, volume);
            if (file.length() == component.getSize()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The background step only publishes each component, so getStatus and dismiss run on the main
     * thread in onProgressUpdate.
     */
    public void cancelProductDownloads(final Product2 product, final boolean onlyMissing) {
        new AsyncTask<Void, Component, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Component c : product.getItems()) {
                    publishProgress(c);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Component... values) {
                for (Component c : values) {
                    DownloadState status = BaseDownloadManager.getInstance().getStatus(product, c);
                    // Components currently downloading are left alone; with onlyMissing, only
                    // components resolved as MISSED are dismissed.
                    if (status != DownloadState.DOWNLOADING) {
                        if (!onlyMissing || status == DownloadState.MISSED) {
                            downloader.dismiss(DownloadRequest.forUrl(c.getUrl()));
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Uses downloaded wording with the full component size but, unlike downloadedText, no
     * strikethrough.
     */
    public static SpannableStringBuilder downloadedTextNoStrike(Context context, Product2 product,
                                                                Component comp, TextView textView,
                                                                Float relativeTextSize, Float alpha) {
        return buildStatusText(context, false, product, comp, textView,
                relativeTextSize, alpha, false, comp.getSize());
    }

    /**
     * Deletes across all volumes and, if anything was removed, unpauses listeners.
     */
    public boolean deleteBase(Product2 product, Component base) {
        return deleteBaseFiles(product, base, StorageVolumes.getAllVolumes(null));
    }

    /**
     * With quiet true, listeners are not unpaused after the deletion.
     */
    public boolean deleteBaseFilesQuietly(Product2 product, Component base, boolean quiet) {
        return deleteBaseFilesNotifying(product, base, StorageVolumes.getAllVolumes(null), quiet);
    }

    /**
     * Null entries are skipped; the result is true if at least one component was downloading and
     * got cancelled.
     */
    public boolean cancelDownloads(Product2 product, Component... b) {
        boolean result = false;
        for (Component bm : b) {
            if (bm != null && getStatus(product, bm) == DownloadState.DOWNLOADING) {
                cancelComponent(bm);
                result = true;
            }
        }
        return result;
    }

    /**
     * The |= makes every component of every product get a deletion attempt.
     */
    public boolean deleteBasesOf(List<Product2> prods) {
        boolean result = false;
        for (Product2 p : prods) {
            for (Component base : p.getItems()) {
                result |= deleteBase(p, base);
            }
        }
        return result;
    }

    /**
     * Reading the preference also removes it, so a second call for the same product returns null.
     */
    static String getBasePath(Product2 product) {
        String path = PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Bases).getString("llbf_" + product.code, null);
        if (!TextUtils.isEmpty(path)) {
            PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Bases).edit().remove("llbf_" + product.code).apply();
        }
        return path;
    }

    /**
     * The preference is gone even when the file delete fails; the result reflects only the file
     * deletion.
     */
    static boolean deleteBasePath(Product2 p) {
        String path = getBasePath(p);
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * Stored under "llbf_" plus the product code, the key getBasePath and clearBasePaths use.
     */
    static void saveBasePath(Product2 product, String path) {
        PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Bases).edit().putString("llbf_" + product.code, path).apply();
    }

    private static void clearBasePaths() {
        LinkedList<String> keys = new LinkedList<String>();
        // Keys are collected first and then removed through one editor, so the map being iterated
        // is not edited during the loop.
        for (Map.Entry<String, ?> e : PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Bases).getAll().entrySet()) {
            if (e.getKey() != null && e.getKey().startsWith("llbf_")) {
                keys.add(e.getKey());
            }
        }
        SharedPreferences.Editor editor = PreferenceGroup.getPrefs(LaunchApplication.getInstance(), PreferenceGroup.Bases).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static boolean isSuccessfulIntent(Intent i) {
        // Intents without "info_status", for example a normal launch, count as successful;
        // otherwise the status must be SUCCESSFULL.
        return !i.hasExtra("info_status") || com.torvibex.component.http_downloader.DownloadStatus.SUCCESSFULL == i.getSerializableExtra("info_status");
    }

    /**
     * Every component's disk state is resolved again on its next getStatus call.
     */
    public static void clearStatuses() {
        getInstance().statusCache.clear();
    }

    /**
     * Opens the manage dialog with the current volumes, adding internalVolume when no emulated or
     * non-removable volume is listed. When StorageVolumes.containsAll rejects the volumes of a
     * delete or move action, the dialog is dismissed and reopened with a fresh list.
     */
    public static void downloadProduct(final Activity activity, final Product2 product, final SelectionCallback selector, final Runnable dismissCallback) {
        LinkedList<StorageVolumes.StorageVolume> candidates = StorageVolumes.loadVolumes(null);
        if (!StorageVolumes.hasEmulated(candidates) && !StorageVolumes.hasNonRemovable(candidates)) {
            candidates.add(StorageVolumes.internalVolume);
        }

        ManageBasesDialog.showDialog(activity, product, candidates, dismissCallback, new ManageBasesDialog.DeleteHandler() {
            @Override
            public Boolean delete(ManageBasesDialog dialog, Product2 product, StorageVolumes.StorageVolume[] volumes, Component component) {
                Boolean result;
                if (StorageVolumes.containsAll(volumes)) {
                    // The selector's answer is returned to the dialog unchanged.
                    result = selector.select(product, volumes, component);
                } else {
                    dialog.dismiss();
                    downloadProduct(activity, product, selector, dismissCallback);
                    result = false;
                }
                return result;
            }
        }, new ManageBasesDialog.MoveHandler() {
            @Override
            public Boolean move(final ManageBasesDialog dialog, Product2 product, StorageVolumes.StorageVolume[] filteredSrcs, StorageVolumes.StorageVolume tgt, final Component component, AppUtils.Converter<Boolean, Void> callback) {
                Boolean result;

                // A null result signals that the dialog was reopened: a volume check failed, or no
                // source holds a complete file.
                if (!StorageVolumes.containsAll(filteredSrcs) || !StorageVolumes.containsAll(tgt) || !anyBaseFileComplete(filteredSrcs, component)) {
                    result = null;
                    dialog.dismiss();
                    downloadProduct(activity, product, selector, dismissCallback);
                } else if (!StorageStats.hasFreeSpace(new File(tgt.path), component.getRemainingBytes(tgt))) {
                    result = false;
                    Toast.makeText(activity, R.string.insufficient, Toast.LENGTH_SHORT).show();
                } else {
                    // Any file already at the target is deleted before the copy starts.
                    baseFile(component, tgt).delete();
                    // The copy runs as a parallel task; the dialog stays non-cancelable with
                    // progress visible between prepare and cleanup.
                    AppUtils.executeParallel(new FontCopyTask(component, filteredSrcs, tgt, callback) {
                        @Override
                        protected void prepare() {
                            dialog.setCancelable(false);
                            dialog.setProgressVisible(true);
                        }

                        @Override
                        protected void cleanup() {
                            dialog.setCancelable(true);
                            dialog.setProgressVisible(false);
                        }
                    });
                    result = true;
                }

                return result;
            }
        });
    }

    public boolean deleteBaseFiles(Product2 product, Component base, List<StorageVolumes.StorageVolume> volumes) {
        return deleteBaseFilesNotifying(product, base, volumes, false);
    }

    /**
     * Removes an active download for the component, deletes its base file on each given volume,
     * and drops its status. For a non-demo dictionary it also deletes the saved-path file. The
     * result is true if any deletion succeeded, and only then, unless quiet, are listeners
     * unpaused.
     */
    public boolean deleteBaseFilesNotifying(Product2 product, Component base, List<StorageVolumes.StorageVolume> volumes, boolean quiet) {
        boolean result = false;
        if (base != null) {
            String key = base.getUrl();
            if (activeTasks.containsKey(key)) {
                downloader.remove(DownloadRequest.forUrl(key));
                activeTasks.remove(key);
            }
            for (StorageVolumes.StorageVolume source : volumes) {
                result |= baseFile(base, source).delete();
            }
            statusCache.remove(key);
            if (base.getType() == Component.ComponentType.DICT && !base.isDemo()) {
                result |= deleteBasePath(product);
            }
            if (result && !quiet) {
                setDownloadsPaused(false);
            }
        }
        return result;
    }

	/**
	 * True as soon as any volume root holds a file ending in .sdc, whatever component it belongs
	 * to.
	 */
	public boolean hasAnyBaseFiles() {
        boolean result = false;
        for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
            File dir = new File(volume.path);
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return filename.endsWith(".sdc");
                }
            });
            if (files != null && files.length > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void removeDownloadListener(DownloadListener downloadListener) {
        downloader.removeListener(downloadListener);
    }

    public void removeObserver(com.torvibex.container.download.DownloadListener observer) {
        observers.remove(observer);
    }

}
