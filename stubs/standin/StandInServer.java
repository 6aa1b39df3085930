/*
 * Stand-in for the servers the app and the SDK talk to (the app's backend, the maps server and the
 * SDK's server), which can't be had here. One small HTTP and HTTPS server on free loopback ports:
 * the start harness and the tests start it; each job adds its endpoints with route(). Starting it sets
 * the one setting, the system property "server.url", through which every server URL of the code
 * points at it, and makes this JVM trust its certificate (stubs/standin/standin.p12), as a device
 * would trust its server's.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    /** The setting that points every server URL of the code at this server. */
    public static final String SETTING = "server.url";

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    /** What a client sent. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** What the server answers. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object json) {
            return json(200, json);
        }
    }

    private static StandInServer running;

    private final HttpServer http;
    private final HttpsServer https;
    private final Map<String, Endpoint> routes = Collections.synchronizedMap(new LinkedHashMap<String, Endpoint>());
    /** Every request received, in order, for a look at what the code sent. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    private StandInServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        SSLContext ssl = sslContext();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        installEndpoints();
        http.createContext("/", this::serve);
        https.createContext("/", this::serve);
        // each request on its own thread, so that a slow answer doesn't hold up the others
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        https.start();
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.setProperty(SETTING, httpsUrl());
    }

    /** Each job's endpoints, one line each (a class beside this one with a static install(server)). */
    private void installEndpoints() {
        AppBackend.install(this);
        MapsBackend.install(this);
        AppVersions.install(this);
        PlacesBackend.install(this);
        SdkBackend.install(this);
        SdkAuthBackend.install(this);
    }

    /** Starts the server once for this JVM (or class loader) and returns it. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server: " + e, e);
            }
        }
        System.setProperty(SETTING, running.httpsUrl());
        return running;
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Answers every request whose path starts with the given prefix (the longest prefix wins). */
    public StandInServer route(String pathPrefix, Endpoint endpoint) {
        routes.put(pathPrefix, endpoint);
        return this;
    }

    private Endpoint find(String path) {
        Endpoint best = null;
        int bestLength = -1;
        synchronized (routes) {
            for (Map.Entry<String, Endpoint> e : routes.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
        }
        return best;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(),
                    readAll(exchange.getRequestBody()));
            received.add(request);
            Endpoint endpoint = find(request.path);
            reply = endpoint == null ? Reply.json(404, "{\"error\":\"no endpoint " + request.path + "\"}")
                    : endpoint.handle(request);
        } catch (Exception e) {
            reply = Reply.json(500, "{\"error\":\"" + String.valueOf(e).replace("\"", "'") + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key (ids[]=a&ids[]=b) keeps all its values, joined by ",".
            query.merge(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"), (a, b) -> a + "," + b);
        }
        return query;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }
}
