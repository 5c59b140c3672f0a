/*
 * Stand-in for the SDK's config and events backend, which can't be had here: a small JDK HTTP
 * server to try and test the SDK against. It listens on 127.0.0.1 only.
 *   java stubs/StandInServer.java <port> <config folder>      (e.g. 8089 stubs/config)
 *
 * PUT  /config  with header x-jiny-api-key: K answers 200 and the file <folder>/K.json with an ETag;
 *               with header x-jiny-deployment-ids: ["D"] the file <folder>/K.D.json instead.
 *               304 when If-None-Match is that ETag, 401 for an unknown key, 404 for an unknown
 *               deployment, 500 when the file holds no JSON object. Request bodies are kept.
 * POST /events  a JSON array of events, stored;   GET /events  every event stored so far.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private static final String ID = "[A-Za-z0-9_-]+";

    /** The bodies of the config requests, in the order they came. */
    public final List<String> configRequests = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path folder;

    /** Port 0 takes a free port; see port(). */
    public StandInServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", this::config);
        server.createContext("/events", this::events);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/StandInServer.java <port> <config folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server at http://127.0.0.1:" + server.port() + " serving " + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        if (!"PUT".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
            return;
        }
        configRequests.add(body);
        String key = exchange.getRequestHeaders().getFirst("x-jiny-api-key");
        if (key == null || !key.matches(ID) || !Files.isRegularFile(folder.resolve(key + ".json"))) {
            send(exchange, 401, null);
            return;
        }
        String name = key;
        String deployment = exchange.getRequestHeaders().getFirst("x-jiny-deployment-ids");
        if (deployment != null) {
            deployment = deployment.replaceAll("[\\[\\]\" ]", "");
            if (!deployment.matches(ID)) {
                send(exchange, 404, null);
                return;
            }
            name += "." + deployment;
        }
        Path file = folder.resolve(name + ".json");
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, null);
            return;
        }
        String config = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (!config.trim().startsWith("{")) {
            send(exchange, 500, null);
            return;
        }
        String eTag = "\"" + Integer.toHexString(config.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, config);
    }

    private void events(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody()).trim();
        if ("GET".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, "[" + String.join(",", events) + "]");
        } else if ("POST".equals(exchange.getRequestMethod()) && body.startsWith("[") && body.endsWith("]")) {
            String items = body.substring(1, body.length() - 1).trim();
            if (!items.isEmpty()) events.add(items);
            send(exchange, 200, null);
        } else {
            send(exchange, 400, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
