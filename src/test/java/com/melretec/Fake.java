package com.melretec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The test's HTTP fake on 127.0.0.1: answers each call name with the reply a test set, and records
 * every request as "METHOD /name?query Cookie: ... | body".
 */
public class Fake {
    /**
     * Maps a path name such as "search.php" to {status, body, Location header or null}.
     */
    static final Map<String, String[]> replies = Collections.synchronizedMap(new HashMap<String, String[]>());
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static HttpServer server;
    /** While set, replies wait for it to open. */
    static volatile CountDownLatch gate;

    static {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Fake::handle);
            // A cached pool means a request held at the gate does not block the others.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            System.setProperty("melretec.domain", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void reset() {
        gate = null;
        replies.clear();
        requests.clear();
    }

    /** JSON fixtures may use single quotes. */
    static void reply(String name, String json) {
        // Every single quote becomes a double quote, so fixture text cannot contain an apostrophe.
        reply(name, 200, json.replace('\'', '"'), null);
    }

    static void reply(String name, int status, String body, String location) {
        replies.put(name, new String[] {"" + status, body, location});
    }

    static List<String> requests(String name) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            // A synchronized list still needs its lock held while iterating. Matching " /" + name
            // finds the name at the path start. A query with a trailing space, as in
            // "hint.php?type=mobile&term=ne ", pins the whole URI.
            for (String r : requests) if (r.contains(" /" + name)) found.add(r);
        }
        return found;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        // Logged before the gate wait, so a test can see a request that is still being held.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " Cookie: "
                + ex.getRequestHeaders().getFirst("Cookie") + " | " + body);
        try {
            // On a timeout, the reply goes out anyway after 10 seconds.
            if (gate != null) gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String[] reply = replies.getOrDefault(name, new String[] {"404", "", null});
        if (reply[2] != null) ex.getResponseHeaders().set("Location", reply[2]);
        byte[] bytes = reply[1].getBytes("UTF-8");
        // A length of -1 tells HttpServer there is no body, as for a 302 or the 404 of a name with
        // no reply.
        ex.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
