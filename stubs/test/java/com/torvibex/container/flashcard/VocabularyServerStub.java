// Stand-in for the vocabulary service (vocab.server.url): a JDK HttpServer on 127.0.0.1 that logs in and takes uploads.
package com.torvibex.container.flashcard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VocabularyServerStub implements HttpHandler {
    private static final String TOKEN = "t-1";
    private final HttpServer server;
    private final String login;
    private final String passHash;
    public final List<JSONObject> uploads = new ArrayList<JSONObject>();

    public VocabularyServerStub(String login, String passHash) throws IOException {
        this.login = login;
        this.passHash = passHash;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/auth.json")) {
                // A known login gets a token, anything else is refused.
                if (login.equals(body.optString("login")) && passHash.equals(body.optString("password"))) {
                    answer(exchange, 200, new JSONObject().put("token", new JSONObject().put("token", TOKEN)).toString());
                } else {
                    answer(exchange, 403, "{}");
                }
            } else if (path.endsWith("/vocabulary_import.json")) {
                // Without the token the upload is refused with 401, so the client logs in and sends it again.
                if (!TOKEN.equals(exchange.getRequestHeaders().getFirst("X-AuthToken"))) {
                    answer(exchange, 401, "{}");
                } else {
                    synchronized (uploads) {
                        uploads.add(body);
                    }
                    answer(exchange, 200, "{}");
                }
            } else {
                answer(exchange, 404, "{}");
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{}");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
