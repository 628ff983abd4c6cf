/*
 * Stores each product's flashcard data as a JSON file in a "flashcards" folder under the app's
 * files directory. Reads and writes run on one shared single-thread executor, so they run in the
 * order they were submitted. A read blocks the caller for at most 500 ms and returns an empty
 * object if anything goes wrong. A write returns at once and, if it succeeds, sends an ordered
 * broadcast limited to this app's own package. Each product has two files: the regular file and an
 * "unavailable_" copy selected by StorageMode.
 */
package com.torvibex.container.flashcard;

import android.content.Intent;

import com.torvibex.container.catalog.Product2;
import com.torvibex.container.util.FileUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashcardFiles {
    /**
     * With a single thread, a readJson submitted after a writeJson runs only after that write has
     * finished.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final String INVALIDATE_ACTION = LaunchApplication.getInstance().getPackageName() + ".INVALIDATE_FLASHCARDS";

    public static JSONObject readJson(Product2 product, StorageMode mode) {
        FileReadTask reader = new FileReadTask(product, mode);
        Future<JSONObject> resultHandler = executor.submit(reader);
        JSONObject result;
        try {
            // A timeout, an interruption or an exception inside the task all give an empty
            // JSONObject. The future is not cancelled, so a slow read still runs to the end on the
            // executor.
            result = resultHandler.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            result = new JSONObject();
        }
        return result;
    }

    public static void writeJson(JSONObject jsonResult, Product2 product, StorageMode mode) {
        final String filePath = fileFor(product, mode);
        // The text is built on the caller's thread, so changes made to jsonResult after this call
        // do not affect what gets written.
        final String text = jsonResult.toString();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (FileUtils.writeTextFile(text, filePath)) {
                    LaunchApplication app = LaunchApplication.getInstance();
                    // The intent carries the writing process's name as PROCESS_ID. It is sent only
                    // when writeTextFile reports success.
                    app.sendOrderedBroadcast(
                            new Intent(INVALIDATE_ACTION)
                                    .setPackage(app.getPackageName())
                                    .putExtra("PROCESS_ID", LaunchApplication.getInstance().getCurrentProcessName())
                            , null);
                }
            }
        });
    }

    public enum StorageMode {
        UNAVAILABLE,
        REGULAR
    }

    private static String fileFor(Product2 product, FlashcardFiles.StorageMode mode) {
        File filesDir = LaunchApplication.getInstance().getFilesDir();
        File goalDir = new File(filesDir, "flashcards");
        if (!goalDir.isDirectory()) {
            goalDir.mkdir();
        }
        String cardsFile = "cards_product_" + product.code + ".json";
        // For example, product code "en" gives cards_product_en.json in REGULAR mode and
        // unavailable_cards_product_en.json in UNAVAILABLE mode.
        if (mode == FlashcardFiles.StorageMode.UNAVAILABLE) {
            cardsFile = "unavailable_" + cardsFile;
        }

        return new File(goalDir, cardsFile).getAbsolutePath();
    }

    private static class FileReadTask implements Callable<JSONObject> {
        private Product2 product;
        private FlashcardFiles.StorageMode mode;

        public FileReadTask(Product2 product, FlashcardFiles.StorageMode mode) {
            this.product = product;
            this.mode = mode;
        }

        public JSONObject readFile() {
            JSONObject result;
            String path = fileFor(product, mode);
            File f = new File(path);
            // A missing file and a file that fails to parse both give an empty object, so callers
            // see the same result in both cases.
            if (!f.exists()) {
                result = new JSONObject();
            } else {
                String data = FileUtils.readFile(f);
                try {
                    result = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = new JSONObject();
                }
            }
            return result;
        }

        @Override
        public JSONObject call() throws Exception {
            return readFile();
        }
    }
}
