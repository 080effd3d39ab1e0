/*
 * Tallezo cloud replacement (not product code), written from TallezoRestClient's calls: the employer, REPs and
 * employees of the data file, the REPs' status reports, AFD uploads (lite host) and the AFD export (staging host).
 * Its world lives in memory.
 */
package com.tallezo.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class TallezoCloudStub {

    private static final String WATCH = "/api/employer/electronic-watch/";
    private static final Pattern STATUS = Pattern.compile(WATCH + "watchs/(\\d+)/status");
    private static final Pattern SERIAL = Pattern.compile("SERIAL_NUMBER:(\\d{17})");

    private final JsonObject data;
    /** Punches held for each REP code, by NSR. */
    private final Map<Long, TreeMap<Long, Punch>> punches = new HashMap<>();

    TallezoCloudStub(JsonObject data) {
        this.data = data;
        for (JsonElement punch : data.getAsJsonArray("punches")) {
            keep(punch.getAsJsonObject().get("watch").getAsLong(), Punch.of(punch.getAsJsonObject()));
        }
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher status = STATUS.matcher(path);
        if ("GET".equals(method) && path.equals(WATCH + "employer")) {
            Stubs.answer(exchange, 200, data.get("employer"));
        } else if ("GET".equals(method) && path.equals(WATCH + "watchs")) {
            Stubs.answer(exchange, 200, data.get("watchs"));
        } else if ("GET".equals(method) && path.equals(WATCH + "employees")) {
            Stubs.answer(exchange, 200, data.get("employees"));
        } else if ("PUT".equals(method) && status.matches()) {
            updateStatus(exchange, Long.parseLong(status.group(1)));
        } else if ("POST".equals(method) && path.equals("/api/punch-request/afd")) {
            receiveAfd(exchange);
        } else if ("GET".equals(method) && path.equals("/api/afd/afd")) {
            exportAfd(exchange);
        } else {
            Stubs.answer(exchange, 404, "Not found");
        }
    }

    private JsonObject watch(String field, String value) {
        for (JsonElement watch : data.getAsJsonArray("watchs")) {
            JsonElement element = watch.getAsJsonObject().get(field);
            if (element != null && !element.isJsonNull() && element.getAsString().equals(value)) {
                return watch.getAsJsonObject();
            }
        }
        return null;
    }

    private void updateStatus(HttpExchange exchange, long code) throws IOException {
        JsonObject watch = watch("code", String.valueOf(code));
        JsonObject status = Stubs.jsonBody(exchange);
        if (watch == null) {
            Stubs.answer(exchange, 404, "REP " + code + " not found");
            return;
        }
        watch.add("online", status.get("online"));
        for (String field : new String[]{"mac", "serialNumber"}) {
            if (status.has(field)) {
                watch.add(field, status.get(field));
            }
        }
        Stubs.answer(exchange, 200, new JsonObject());
    }

    /** The body is the AFD's 31-character SERIAL_NUMBER line and its 38-character punch records, concatenated. */
    private void receiveAfd(HttpExchange exchange) throws IOException {
        String body = Stubs.body(exchange);
        Matcher serial = SERIAL.matcher(body);
        JsonObject watch = serial.lookingAt() ? watch("serialNumber", serial.group(1)) : null;
        int received = 0;
        if (watch != null) {
            long code = watch.get("code").getAsLong();
            for (int start = serial.end(); start + 38 <= body.length(); start += 38) {
                Punch punch = Punch.parse(body.substring(start, start + 38));
                if (punch != null) {
                    keep(code, punch);
                    received++;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", received > 0);
        if (received > 0) {
            answer.addProperty("lastSuccessNsr", punches.get(watch.get("code").getAsLong()).lastKey());
        }
        Stubs.answer(exchange, received > 0 ? 200 : 400, answer);
    }

    private void exportAfd(HttpExchange exchange) throws IOException {
        Map<String, String> query = Stubs.query(exchange);
        LocalDateTime start = time(query.get("startDate"));
        LocalDateTime end = time(query.get("endDate"));
        String afd = punches.values().stream()
                .flatMap(byNsr -> byNsr.values().stream())
                .filter(punch -> !punch.time.isBefore(start) && !punch.time.isAfter(end))
                .sorted(Comparator.comparing((Punch punch) -> punch.time).thenComparing(punch -> punch.nsr))
                .map(punch -> punch.record() + "\n")
                .collect(Collectors.joining());
        Stubs.answer(exchange, 200, afd);
    }

    private static LocalDateTime time(String epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(epochMillis)), ZoneId.systemDefault());
    }

    private void keep(long code, Punch punch) {
        punches.computeIfAbsent(code, key -> new TreeMap<>()).put(punch.nsr, punch);
    }
}
