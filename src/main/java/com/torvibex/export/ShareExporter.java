package com.torvibex.export;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.langenscheidt.german.phrasebooks.R;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.catalog.ProductCatalog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.SortedWordAdapter;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.WordListStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * The class responsible for exporting History\Favorites lists as HTML to sharing targets.
 */
public class ShareExporter {

    /**
     * Represents set of features specific for History and Favorites session of creating list
     * for export.
     */
    private enum ExportType {
        HISTORY {
            @Override
            String getChooserTitle() {
                return ResourceUtils.getStringByName("history_export_chooser");
            }

            @Override
            String titleFor(final String date) {
                return ResourceUtils.getFormattedStringByName("history_export_title", date);
            }

            @Override
            String getWorkerName() {
                return "HistoryExportWorker";
            }

            // History is always exported newest first, while favorites use the sort order saved by
            // FavoritesActivity.
            @Override
            FavoritesActivity.SortOrder getSortOrder() {
                return FavoritesActivity.SortOrder.DATE_SORT_DESC;
            }

            @Override
            String getDisplayName() {
                return ResourceUtils.getString(R.string.shdd_history);
            }

            @Override
            String getAttachmentPlaceholder() {
                return ResourceUtils.getStringByName("history_attachment_placeholder");
            }
        },
        FAVORITES {
            @Override
            String getChooserTitle() {
                return ResourceUtils.getStringByName("favorites_export_chooser");
            }

            @Override
            String titleFor(final String date) {
                return ResourceUtils.getFormattedStringByName("favorites_export_title", date);
            }

            @Override
            String getWorkerName() {
                return "FavoritesExportWorker";
            }

            @Override
            FavoritesActivity.SortOrder getSortOrder() {
                return FavoritesActivity.loadSortOrder(LaunchApplication.getInstance());
            }

            @Override
            String getDisplayName() {
                return ResourceUtils.getString(R.string.shdd_favorites_title);
            }

            @Override
            String getAttachmentPlaceholder() {
                return ResourceUtils.getStringByName("favorites_attachment_placeholder");
            }
        };

        /**
         * FavoritesStore is tested first, so a store that is both kinds exports as favorites. Any
         * other store type throws, which makes the ShareExporter constructor throw.
         */
        static ExportType forPersistObject(final WordListStore persistObject) {
            if (persistObject instanceof FavoritesStore) {
                return FAVORITES;
            }
            if (persistObject instanceof HistoryStore) {
                return HISTORY;
            }
            throw new  IllegalArgumentException("Not supported instance of persist object");
        }

        abstract String getChooserTitle();

        abstract String titleFor(final String date);

        abstract String getWorkerName();

        abstract FavoritesActivity.SortOrder getSortOrder();

        abstract String getDisplayName();

        abstract String getAttachmentPlaceholder();
    }
    /**
     * DateFormat is not thread-safe. It is only used in exportItems, on the calling thread.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance();
    private final Activity activity;
    /**
     * Holds Uris granted to other packages on API < 16. It is drained when the result for request
     * 17283 arrives.
     */
    private final Queue<Uri> pendingUris = new LinkedList<Uri>();
    private final WordListStore persistObject;
    private final ExportType exportType;
    /**
     * Null when no export runs. Each exportItems call replaces it.
     */
    private HandlerThread worker;

    public ShareExporter(Activity activity, WordListStore persistObject) {
        this.activity = activity;
        this.persistObject = persistObject;
        this.exportType = ExportType.forPersistObject(persistObject);
    }

    /**
     * Writes the html content into a file in the "export" cache directory.
     *
     * @param data Reference to the long html content.
     *
     * @return Reference to the Uri of the local file, or null if it could not be written.
     */
    private Uri saveHtmlToCache(final String data) {
        Uri uri = null;
        // If the "export" directory neither exists nor can be created, nothing is written and null
        // is returned.
        File cache = new File(activity.getCacheDir(), "export");
        if (cache.exists() || cache.mkdir()) {
            // The file name is the display name, so each export of a type overwrites the previous
            // file of that type.
            File tempFile = new File(cache, exportType.getDisplayName() + ".html");

            try {
                // false truncates any earlier file instead of appending to it.
                FileOutputStream out = new FileOutputStream(tempFile, false);
                try {
                    out.write(data.getBytes());
                } finally {
                    out.close();
                }
                // The authority must match a FileProvider declared with this package name plus
                // ".export", and the file must lie in a path that provider exposes.
                uri = FileProvider.getUriForFile(activity,
                        LaunchApplication.getInstance().getPackageName() + ".export", tempFile);
            } catch (IOException e) {
                // On a write failure the error is only printed and null is returned.
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * On API <= 15 grants read permission for the Uri to every application able to handle
     * the intent and adds the Uri to the pending queue.
     *
     * @param sendIntent {@link Intent} with set of all filled's in parameters.
     * @param uri Reference to {@link Uri} of some resource to be provided for reading.
     * @param pendingUris Reference to the {@link Queue} which receives the uri for later
     *                    revocation.
     */
    public static void grantUriPermissions(final Activity activity, final Intent sendIntent,
                                           final Uri uri, final Queue<Uri> pendingUris) {
        // From API 16 the read flag on the intent is enough. Earlier, every matching package needs
        // its own grant, which must be revoked later.
        if (Build.VERSION.SDK_INT < 16) {
            for (ResolveInfo resolveInfo  : activity.getPackageManager().queryIntentActivities(
                    sendIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Queued so revokeUriPermissions can withdraw the grant once the chooser returns.
            pendingUris.offer(uri);
        }
    }

    /**
     * Opens a chooser for sharing the html. Content longer than 50000 characters is
     * written to a cache file and attached as a stream.
     *
     * @param htmlData The html content to share.
     * @param title The subject of the shared content.
     * @param chooserTitle The title of the chooser dialog.
     */
    private void shareHtml(final Activity activity, final String htmlData,
                                   final String title, final String chooserTitle) {
        Intent sendIntent;
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
        builder.setType("text/html").setSubject(title);
        // Above 50000 characters the html is not put into the intent. It goes to a cache file, and
        // only its Uri plus a placeholder text is sent.
        if (htmlData.length() > 50000) {
            //Save html to local file in cache directory.
            //Then Uri to that local file will be added to Intent
            Uri uri = saveHtmlToCache(htmlData);
            builder.setStream(uri);
            builder.setHtmlText(exportType.getAttachmentPlaceholder());
            sendIntent = builder.getIntent();
            // Lets the chosen target read the content Uri. On API < 16 the explicit grants below
            // are needed as well.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantUriPermissions(activity, sendIntent, uri, pendingUris);
        } else {
            builder.setHtmlText(htmlData);
            sendIntent = builder.getIntent();
        }
        // If no activity handles the intent, nothing is shown, and any Uri queued above stays
        // queued until a later result with request code 17283.
        if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
            // This request code must match the one checked in onActivityResult, or the grants are
            // never revoked.
            activity.startActivityForResult(Intent.createChooser(sendIntent, chooserTitle),
                    17283);
        }
    }

    /**
     * On API <= 15 revokes the read permissions of all Uri's in the pending queue.
     *
     * @param pendingUris Reference to the {@link Queue} with the granted Uri's.
     */
    public static void revokeUriPermissions(final Activity activity, final Queue<Uri> pendingUris) {
        // Below API 16 only. Drains the whole queue; a SecurityException for one Uri is printed
        // and the remaining Uris are still revoked.
        if (Build.VERSION.SDK_INT < 16) {
            //Iterate through permissions which are granted
            while (!pendingUris.isEmpty()) {
                Uri uri = pendingUris.poll();
                try {
                    activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * It should be called in overridden {@link Activity#onActivityResult(int, int, Intent)} method.
     *
     * @param requestCode The request code of the result.
     * @param resultCode The result code.
     * @param data Reference to the {@link Intent} with data.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only results of the share chooser revoke grants. The hosting activity must forward its
        // results here.
        if (requestCode == 17283) {
            revokeUriPermissions(activity, pendingUris);
        }
    }

    /**
     * Performs export of all items using sharing via intent.
     *
     * @param interested Reference to the {@link List} of strings forming the path of the
     *                   folder to export.
     * @param dictionary Reference to the {@link Dictionary}. It is used to format word items.
     */
    public void exportItems(final List<String> interested, final Dictionary dictionary) {
        //Stop previous instance of worker if it's started
        stopWorker();
        //Create walker
        ExportWalker exportWalker = new ExportWalker(this, interested, dictionary);
        //Create worker thread
        worker = new HandlerThread(exportType.getWorkerName());
        // The walker was created on the calling thread and binds to its Looper, so this method
        // must run on a Looper thread. The builder runs on this new worker.
        worker.start();
        //Put linked data to worker
        exportWalker.currentLevel = new HtmlBuilder(worker.getLooper(), exportWalker,
                LaunchApplication.getCurrentProduct(), exportType.titleFor(dateFormat.format(new Date())));
        // The first step runs synchronously here. It loads the root level on the calling thread
        // and sends the first request to the builder, so currentLevel must already be set.
        exportWalker.advance();
    }

    public boolean isWorking() {
        return worker != null && worker.isAlive();
    }

    public void stopWorker() {
        if (worker != null) {
            // Either way the thread stops accepting messages, so an export still in progress never
            // completes.
            if (Build.VERSION.SDK_INT >= 18) {
                worker.quitSafely();
            } else {
                worker.quit();
            }
            // The thread ends asynchronously, but isWorking() reports false at once because the
            // reference is cleared.
            worker = null;
        }
    }

    /**
     * Responsible for creating valid structured HTML text.
     */
    private static class HtmlBuilder extends Handler {
        /**
         * Runs on the worker thread. html only grows; closingTags holds one closing string per
         * list still open, starting with the root list opened in the constructor.
         */
        private final StringBuilder html;
        private final LinkedList<String> closingTags;
        private final ExportWalker parent;
        private final Product2 formatter;
        private final String title;

        private HtmlBuilder(final Looper looper, final ExportWalker exportWalker,
                            final Product2 formatter, final String title) {
            super(looper);
            parent = exportWalker;
            this.formatter = formatter;
            this.title = title;
            html = new StringBuilder();
            closingTags = new LinkedList<String>();
            html.append("<html><head><meta http-equiv='Content-Type' content='text/html; " +
                    "charset=UTF-8'></head><body>")
                    .append("<h2>").append(title).append("</h2>")
                    .append("<ul style=\"padding-left:0px;list-style:none;list-style-type:none;\">");
            closingTags.add("</ul>");
        }

        /**
         * Append specified item to the end of chain of lists.
         *
         * @param item Reference to the item to be added into last of the opened tags.
         */
        private void appendItem(final String item) {
            // A folder becomes a title item followed by an item holding a nested list, which stays
            // open until closeLevel or COMPLETED. A null folder adds nothing and opens nothing.
            if (item != null) {
                html.append("<li>").append(item).append("</li>");
                html.append("<li style=\"list-style-type:none\"><ul style=\"" +
                        "list-style:none;list-style-type:none;\">");
                closingTags.add("</ul></li>");
            }
        }

        /**
         * Append group of items into list which is opened actually as last on the chain
         * of lists.
         *
         * @param children Reference to the set of items to be appended to opened list.
         */
        private void appendItems(final List<String> children) {
            // Children go into whichever list is innermost open. A null or empty list adds
            // nothing.
            if (children != null && !children.isEmpty()) {
                for (String subItem : children) {
                    html.append("<li>").append(subItem).append("</li>");
                }
            }
        }

        /**
         * Close level.
         *
         * @param up True if need to close a list level.
         */
        private void closeLevel(final boolean up) {
            // Takes one closing string from the tail of closingTags, closing the innermost list.
            if (up) {
                html.append(closingTags.pollLast());
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case ExportWalker.NEXT_LEVEL:
                    // The walker sends either a folder, optionally with "empty", or words with
                    // "level_up", never both. The close always comes after the append, so "empty"
                    // closes the folder list just opened.
                    appendItems(bundle.getStringArrayList("children"));
                    appendItem(bundle.getString("folder"));
                    closeLevel(bundle.getBoolean("level_up") || bundle.getBoolean("empty"));
                    // Each step is acknowledged, which makes the walker compute the next one. The
                    // two handlers alternate one message at a time.
                    Message.obtain(parent, ExportWalker.NEXT_LEVEL).sendToTarget();
                    break;
                // Closes every list still open, including the root one, then returns the finished
                // page and its title to the walker's thread.
                case ExportWalker.COMPLETED:
                    //Close all lists which are kept un-closed
                    while (!closingTags.isEmpty()) {
                        html.append(closingTags.poll());
                    }
                    //Append copyright footer
                    String footer = String.format("%s %s", formatter.getText("<br/>", true),
                            ProductCatalog.getInstance().getCopyright());
                    html.append("<h3>").append(footer).append("</h3>");

                    html.append("</body></html>");
                    Message msgRes = Message.obtain(parent, ExportWalker.COMPLETED);
                    msgRes.getData().putString("html", html.toString());
                    msgRes.getData().putString("header", title);
                    msgRes.sendToTarget();
                    break;
            }
        }
    }

    /**
     * Walks the folder tree depth-first, one step per message, on the thread that created it. The
     * no-argument Handler constructor binds to that thread's Looper and throws if it has none.
     */
    private static class ExportWalker extends Handler {
        /**
         * These are message codes. Do not confuse them with the state values in ExportLevel, where
         * COMPLETED is 2, not 1.
         */
        private static final int NEXT_LEVEL = 0;
        private static final int COMPLETED = 1;
        private final Stack<ExportLevel> levels;
        /**
         * Weak so the walker does not keep the exporter and its activity alive. Once the exporter
         * is collected, steps stop and nothing is shared.
         */
        private final WeakReference<ShareExporter> owner;
        private final List<String> words;
        private HtmlBuilder currentLevel;
        /**
         * Goes STARTED, then PROCEED while levels remain, then COMPLETED, using the values from
         * ExportLevel.
         */
        private int state;
        private final Dictionary dictionary;

        private ExportWalker(final ShareExporter thanks, final List<String> paths,
                             final Dictionary dictionary) {
            this.dictionary = dictionary;
            this.owner = new WeakReference<ShareExporter>(thanks);
            this.levels = new Stack<ExportLevel>();
            this.words = paths;
            state = ExportLevel.STARTED;
        }

        /**
         * Creates report about some folder content.
         * @param persistObject Reference to the {@link WordListStore}
         * @param currentPath The path to the folder.
         * @param sortOrder The sort order of the items.
         * @return {@link ExportLevel} with report.
         */
        private ExportLevel buildLevel(final WordListStore persistObject,
                                       final List<String> currentPath,
                                       final FavoritesActivity.SortOrder sortOrder) {
            List<WordItem> rawChildren =
                    SortedWordAdapter.loadWordItems(dictionary, persistObject, currentPath,
                            sortOrder);
            List<WordItem> items = new ArrayList<WordItem>();
            List<String> folders = new ArrayList<String>();
            // Leading folder entries are taken as subfolder names. From the first word on, all
            // remaining entries are word items. E.g. [F1, F2, w1, F3] gives folders [F1, F2] and
            // items [w1, F3].
            for (int i = 0; i < rawChildren.size(); i++) {
                if (!WordItem.isAccessor(rawChildren.get(i))) {
                    items.addAll(rawChildren.subList(i, rawChildren.size()));
                    break;
                } else {
                    folders.add(rawChildren.get(i).getHeadword());
                }
            }
            // The path is copied so the level does not change with the caller's list.
            return new ExportLevel(new LinkedList<String>(currentPath), items, folders);
        }

        /**
         * Factory method.
         * @param persistObject The persist data object.
         * @param folder The path of the parent folder.
         * @param item The name of the sub folder which content will be retrieved.
         * @param sortOrder The sort order of the items.
         * @return {@link ExportLevel} with report about the sub folder.
         */
        private ExportLevel buildSubLevel(final WordListStore persistObject,
                                          final List<String> folder, final String item,
                                          final FavoritesActivity.SortOrder sortOrder) {
            // Copies the parent path before appending, e.g. [A] plus B gives [A, B] and leaves [A]
            // unchanged.
            List<String> newParent = new LinkedList<String>(folder);
            newParent.add(item);
            return buildLevel(persistObject, newParent, sortOrder);
        }

        /**
         * Each call handles one subfolder, or the words of the innermost level. Example: a root
         * with folder A (word w) and word x takes four calls: open A, write w and level up, write
         * x and level up, then COMPLETED.
         */
        private void advance() {
            //Get reference to outer class
            ShareExporter outer = owner.get();
            if (outer != null) {
                switch (state) {
                    case ExportLevel.STARTED:
                        //Root level of whole export process!
                        //Start to retrieve all items from root, then it's sub-sets and etc.
                        ExportLevel level = buildLevel(outer.persistObject, words,
                                outer.exportType.getSortOrder());
                        // The root level is built from the path passed to exportItems.
                        levels.push(level);
                        state = ExportLevel.PROCEED;
                        break;
                    case ExportLevel.COMPLETED:
                        // The tree is done. This sends the message code COMPLETED (1) so the
                        // builder closes its lists and returns the page; no further step follows.
                        Message.obtain(currentLevel, COMPLETED).sendToTarget();
                        return;
                    case ExportLevel.PROCEED:
                        break;
                    default:
                        // In an unknown state nothing is sent, so the exchange stops.
                        return;
                }
                // Exactly one request goes out per step, filled by one of the three branches
                // below.
                Message request = Message.obtain(currentLevel, NEXT_LEVEL);
                ExportLevel level = levels.lastElement();
                // All subfolders of a level are visited before its words are written.
                if (level.children.hasNext()) {
                    String foldName = level.children.next();
                    Spannable boldFolder = new SpannableStringBuilder(foldName);
                    boldFolder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                            foldName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    request.getData().putString("folder", Html.toHtml(boldFolder));
                    ExportLevel sub = buildSubLevel(outer.persistObject, level.path, foldName,
                            outer.exportType.getSortOrder());
                    // A non-empty subfolder becomes the current level. An empty one is marked so
                    // the builder opens and closes it in the same step.
                    if (sub.hasMore()) {
                        levels.push(sub);
                    } else {
                        request.getData().putBoolean("empty", true);
                    }
                } else if (level.hasMore()) {
                    // All words of the level go in one message, and then the level is left.
                    ArrayList<String> elements = new ArrayList<String>();
                    for (WordItem wi : level.wordItems) {
                        elements.add(Html.toHtml((Spanned)
                                BrandSpecs.getInstance().getItemText(wi, outer.activity, dictionary)));
                    }
                    request.getData().putStringArrayList("children", elements);
                    request.getData().putBoolean("level_up", true);
                    levels.pop();
                } else {
                    // Nothing is left in this level, so it is only closed.
                    request.getData().putBoolean("level_up", true);
                    levels.pop();
                }
                request.sendToTarget();
                // Popping the root ends the walk. The builder's next reply then triggers
                // COMPLETED.
                if (levels.isEmpty()) {
                    state = ExportLevel.COMPLETED;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMPLETED:
                    ShareExporter shareExporter = owner.get();
                    // If the exporter was collected, the page is dropped.
                    if (shareExporter != null) {
                        String html = msg.getData().getString("html");
                        String header = msg.getData().getString("header");
                        // Runs on the walker's thread, so the chooser is started from there. The
                        // worker is stopped only after the page is handed over.
                        shareExporter.shareHtml(shareExporter.activity, html, header,
                                shareExporter.exportType.getChooserTitle());
                        shareExporter.stopWorker();
                    }
                    break;
                case NEXT_LEVEL:
                    advance();
                    break;
            }
        }

        /**
         * One folder being walked: its path, its word items, and an iterator over subfolders that
         * is consumed once.
         */
        private static class ExportLevel {
            /**
             * Walker states, kept separate from the message codes.
             */
            private static final int STARTED = 0;
            private static final int COMPLETED = 2;
            private static final int PROCEED = 1;
            private final LinkedList<String> path;
            private final List<WordItem> wordItems;
            private final Iterator<String> children;

            private ExportLevel(final LinkedList<String> path, final List<WordItem> wordItems,
                                final List<String> folders) {
                this.path = path;
                this.wordItems = wordItems;
                children = folders.iterator();
            }

            /**
             * Word items are never removed, so a level with words reports more until it is popped.
             */
            private boolean hasMore() {
                return children.hasNext() || !wordItems.isEmpty();
            }
        }
    }
}
