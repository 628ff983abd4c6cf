/*
 * Stream helpers: read a UTF-8 stream into a String line by line, and copy bytes from one stream
 * to another.
 */
package com.torvibex.container.util;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {

    public static String readText(InputStream iss) throws IOException {
        return readLines(false, iss);
    }

    /**
     * readLine drops line terminators. With insertNL false the lines are joined with no separator,
     * so "a\nb" gives "ab"; with true a newline goes before every line, giving "\na\nb". Closing
     * the reader also closes iss.
     */
    public static String readLines(boolean insertNL, InputStream iss) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(iss, "UTF-8"));
        try {
            for (String sz = br.readLine(); sz != null; sz = br.readLine()) {
                if (insertNL) {
                    sb.append("\n");
                }
                sb.append(sz);
            }
        } finally {
            AppUtils.closeReader(br);
        }
        return sb.toString();
    }

    /**
     * Copies in 8 KB chunks until the end of the stream and flushes out, but leaves both streams
     * open for the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        out.flush();
    }
}
