// Stand-in for the trial server (trial.server.url): a JDK HttpsServer on 127.0.0.1 that refuses every trial request (403).
package com.torvibex.security.trial;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torvibex.container.ivs.SignInServerStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class TrialServerStub implements HttpHandler {
    private final HttpsServer server;
    private final KeyStore keys;
    /** "METHOD path security-key body" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public TrialServerStub() throws Exception {
        keys = SignInServerStub.makeKeys();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SignInServerStub.serverContext(keys)));
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public SSLContext trustingContext() throws Exception {
        return SignInServerStub.trusting(keys);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b = in.read(); b != -1; b = in.read()) {
            body.write(b);
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("security-key") + " " + body.toString("UTF-8"));
        exchange.sendResponseHeaders(403, -1);
        exchange.close();
    }
}
