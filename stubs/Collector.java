/*
 * Stand-in for the analytics collection server, which can't be had here: a small HTTP server on
 * 127.0.0.1 port 80 that answers GET /__utm.gif with 200 and prints and keeps each hit's query.
 * stubs/hosts maps www.google-analytics.com to 127.0.0.1 for the test JVM.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Collector {
    public final BlockingQueue<String> hits = new LinkedBlockingQueue<String>();
    private final HttpServer server;

    public Collector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/__utm.gif", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getRawQuery();
                System.out.println("collector: " + query);
                hits.add(query);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
