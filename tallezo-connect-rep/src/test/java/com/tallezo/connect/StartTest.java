package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.connect.rest.TallezoConnectApi;
import com.tallezo.connect.rest.config.Config;

import io.vertx.core.Vertx;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class StartTest extends TemporaryHome {

    /**
     * Sends a request to the deployed API and returns the body as UTF-8; any status other than 200
     * fails the test.
     */
    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5000" + path).openConnection();
        connection.setRequestMethod(method);
        // Output is enabled only when there is a body, because enabling it on HttpURLConnection
        // turns a GET into a POST.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    void deployedApiAnswersHealthCheckAndCrud() throws Exception {
        // Configuration is loaded before the verticle is built and deployed.
        Config.setUpConfig();
        Vertx vertx = Vertx.vertx();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        // The deploy callback completes the future, so the test thread can block on it.
        vertx.deployVerticle(new TallezoConnectApi(), result -> {
            if (result.succeeded()) {
                deployed.complete(result.result());
            } else {
                deployed.completeExceptionally(result.cause());
            }
        });
        try {
            // Waits up to 60 seconds; a failed deploy rethrows its cause wrapped in an
            // ExecutionException.
            deployed.get(60, TimeUnit.SECONDS);
            assertEquals("\"ok\"", call("GET", "/api/health-check", null));

            call("POST", "/api/rep", "{\"code\":77,\"ip\":\"127.0.0.9\",\"location\":\"Portaria\"}");
            // Responses are pretty-printed with " : " between key and value and "[ ]" for an empty
            // list, so the expected text includes those spaces.
            assertTrue(call("GET", "/api/rep/77", null).contains("\"location\" : \"Portaria\""));
            assertTrue(call("GET", "/api/rep", null).contains("\"code\" : 77"));
            // The delete answers true, and the list that follows is empty.
            assertEquals("true", call("DELETE", "/api/rep/77", null));
            assertEquals("[ ]", call("GET", "/api/rep", null));
        } finally {
            // Closes Vert.x even when an assertion fails, which releases port 5000.
            vertx.close();
        }
    }
}
