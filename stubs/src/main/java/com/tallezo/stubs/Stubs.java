/*
 * Stand-ins for hosts this machine lacks (not product code): starts the Tallezo cloud replacement
 * (TallezoCloudStub) on <address>:443 and a Control iD clock stand-in (ControlIdClockStub) on <ip>:443 for each
 * clock of the data file, all over HTTPS with the certificate in stub-tls.p12. Loopback addresses only.
 *
 *   java -jar stubs/target/tallezo-stubs-1.0.0.jar stubs/data.json [address, default 127.0.0.1]
 */
package com.tallezo.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {

    private static final char[] PASSWORD = "tallezo".toCharArray();

    private final List<HttpServer> servers = new ArrayList<>();
    private final SSLContext tls;

    public static void main(String[] args) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        start(JsonParser.parseString(json).getAsJsonObject(), args.length > 1 ? args[1] : "127.0.0.1");
    }

    public static Stubs start(JsonObject data, String address) throws Exception {
        Stubs stubs = new Stubs();
        stubs.serve(address, new TallezoCloudStub(data)::handle);
        System.out.println("Tallezo cloud replacement on https://" + address + ":443");
        for (JsonElement clock : data.getAsJsonArray("clocks")) {
            String ip = clock.getAsJsonObject().get("ip").getAsString();
            stubs.serve(ip, new ControlIdClockStub(clock.getAsJsonObject())::handle);
            System.out.println("Control iD clock stand-in on https://" + ip + ":443");
        }
        return stubs;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private Stubs() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Stubs.class.getResourceAsStream("/stub-tls.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
    }

    private void serve(String address, Handler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        servers.add(server);
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return params;
    }

    static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    static void answer(HttpExchange exchange, int status, Object content) throws IOException {
        byte[] bytes = String.valueOf(content).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", content instanceof JsonElement ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
