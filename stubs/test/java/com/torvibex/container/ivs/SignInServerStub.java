// Stand-in for the account (sign-in) server (backyard.server.url): a JDK HttpsServer on 127.0.0.1 with a key made at start; one known user, who owns no serials.
package com.torvibex.container.ivs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SignInServerStub implements HttpHandler {
    private final HttpsServer server;
    private final KeyStore keys;
    private final String login;
    private final String passHash;
    /** "METHOD path" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public SignInServerStub(String login, String passHash) throws Exception {
        this.login = login;
        this.passHash = passHash;
        keys = makeKeys();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext(keys)));
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/application/";
    }

    /** A TLS context that trusts this server's certificate, as a device would once its certificate is installed. */
    public SSLContext trustingContext() throws Exception {
        return trusting(keys);
    }

    /** A key pair for 127.0.0.1 with its self-signed certificate, made by the JDK's keytool. */
    public static KeyStore makeKeys() throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        store.delete();
        return keys;
    }

    public static SSLContext serverContext(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static SSLContext trusting(KeyStore keys) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        String user = exchange.getRequestHeaders().getFirst("login");
        if (user == null) {
            user = exchange.getRequestHeaders().getFirst("loginOrEmail");
        }
        String hash = exchange.getRequestHeaders().getFirst("pwd");
        if (hash == null) {
            hash = exchange.getRequestHeaders().getFirst("pwd-hash");
        }
        if (!login.equals(user)) {
            send(exchange, 401, "WRONG_LOGIN");
        } else if (!passHash.equals(hash)) {
            send(exchange, 401, "WRONG_PASSWORD");
        } else {
            send(exchange, 200, "GET".equals(exchange.getRequestMethod()) ? "{\"activatedCustomerSerialCodes\":[]}" : "");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
