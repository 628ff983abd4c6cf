// Stand-in for the news server (news.server.url): a JDK HttpServer on 127.0.0.1 that answers the news list it is given.
package shdd.android.components.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class NewsServerStub implements HttpHandler {
    private final HttpServer server;
    private final String news;
    public final List<String> queries = new ArrayList<String>();

    /** news: the JSON array of news ({"id", "title", "text"}) the server answers with. */
    public NewsServerStub(String news) throws IOException {
        this.news = news;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        synchronized (queries) {
            queries.add(exchange.getRequestURI().getQuery());
        }
        byte[] bytes = ("{\"news\":" + news + "}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
