// Stand-in for the serial licence server (license.server.url): a JDK HttpServer on 127.0.0.1 that refuses every serial.
package com.evrivo.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServerStub implements HttpHandler {
    private final HttpServer server;
    /** The query of each request, as sent. */
    public final List<String> queries = new CopyOnWriteArrayList<String>();

    public LicenseServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base address the request's query is appended to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcgid/sld1_android.fcg?";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        queries.add(exchange.getRequestURI().getRawQuery());
        byte[] body = "<response><serial num=\"0\" status=\"rejected\" reject_reason=\"invalid\"/></response>".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
