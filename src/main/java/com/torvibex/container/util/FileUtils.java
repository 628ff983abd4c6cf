/*
 * Reads and writes whole files. readFile and readFileWithCharset load a file into a String, and
 * writeTextFile replaces a file's contents with a String. DebugDump writes byte arrays into a tmp
 * folder under external storage. I/O errors are logged or printed instead of thrown, and streams
 * are closed in finally blocks.
 */
package com.torvibex.container.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static String readFile(File file) {
        return readFileWithCharset(file, Charset.forName("UTF-8"));
    }

    public static String readFileWithCharset(File file, Charset charset)
    {
        FileInputStream fis = null;
        // Stays empty when reading fails, so an unreadable file and an empty file give the same
        // result.
        String result = "";
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            // The whole file is buffered in memory before it is decoded with charset.
            StreamUtils.copyStream(fis, bos);
            result = bos.toString(charset.name());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    public static boolean writeTextFile(String text, String filePath) {
        File file = new File(filePath);
        // getBytes() with no argument encodes with the platform default charset. A null text
        // throws here, before the try block.
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(text.getBytes()));
        BufferedOutputStream out = null;
        boolean isSuccess = false;

        try {
            // With append set to false, any existing file is truncated. A missing parent directory
            // makes this throw, and the method then returns false.
            out = new BufferedOutputStream(new FileOutputStream(file, false));

            final byte[] buffer = new byte[8192];
            int n;

            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }

            // Flushed before success is set, so a failed final write reports failure.
            out.flush();
            isSuccess = true;

        } catch (IOException e) {
            Log.w("shdd", "Utils.textToFile", e);
        } finally {
            // Close failures are only printed and do not change the returned result.
            try {
                if (out != null) {
                    out.close();
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public static class DebugDump {
        public static void saveDebugBytes(byte[] bytes, String name) {
            saveDebugBytesTimestamped(bytes, name, true);
        }

        public static void saveDebugBytesTimestamped(byte[] bytes, String name, boolean timestamped) {
            // Locale.US keeps the digits and separators independent of the device locale.
            // Millisecond precision keeps names from consecutive calls apart in most cases.
            if (timestamped) {
                name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date()) + "-" + name;
            }
            File root = new File(Environment.getExternalStorageDirectory().getPath() + "/tmp/");
            // The result of mkdirs is not checked. If the folder cannot be created, the write
            // below fails and the error is only printed.
            if (!root.exists()) {
                root.mkdirs();
            }
            // An existing file with the same name is overwritten.
            File file = new File(root, name);

            FileOutputStream fileWriter = null;
            try {
                fileWriter = new FileOutputStream(file);
                fileWriter.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
