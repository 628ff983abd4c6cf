// Stand-in for the catalogue's download server (download.server.url): a JDK HttpServer on 127.0.0.1 that serves component files by name.
package com.torvibex.container;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class DownloadServerStub implements HttpHandler {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** When set, a file is sent in two halves with a wait on this gate between them. */
    public volatile CountDownLatch gate;
    /** The Range header of the last request, null when it had none. */
    public volatile String range;

    public DownloadServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base address the catalogue's file names are appended to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void put(String name, byte[] data) {
        files.put(name, data);
    }

    public void stop() {
        // a download still waiting on the gate would keep the server from stopping
        if (gate != null) gate.countDown();
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath().substring(1));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // "Range: bytes=N-" continues a partial file.
        String range = this.range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from >= data.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        OutputStream out = exchange.getResponseBody();
        int half = gate == null ? data.length : (from + data.length) / 2;
        out.write(data, from, half - from);
        out.flush();
        try {
            if (gate != null) gate.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(data, half, data.length - half);
        out.close();
    }
}
