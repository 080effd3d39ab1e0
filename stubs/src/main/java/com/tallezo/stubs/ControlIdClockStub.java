/*
 * Control iD REP clock stand-in (a device, not product code), written from ControlIdRestClient's calls: login and
 * sessions, the about data, the company, the users with their templates, and the punches as AFD records.
 */
package com.tallezo.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class ControlIdClockStub {

    private final JsonObject clock;
    private final Set<String> sessions = new HashSet<>();
    /** The users the clock holds, by PIS. */
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final List<Punch> punches = new ArrayList<>();

    ControlIdClockStub(JsonObject clock) {
        this.clock = clock;
        clock.getAsJsonArray("users").forEach(user -> users.put(user.getAsJsonObject().get("pis").getAsLong(), user.getAsJsonObject()));
        clock.getAsJsonArray("punches").forEach(punch -> punches.add(Punch.of(punch.getAsJsonObject())));
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath();
        JsonObject body = Stubs.jsonBody(exchange);
        if (call.equals("/login.fcgi")) {
            login(exchange, body);
            return;
        }
        String session = Stubs.query(exchange).get("session");
        if (!sessions.contains(session)) {
            Stubs.answer(exchange, 401, "Invalid session");
            return;
        }
        JsonObject answer = new JsonObject();
        switch (call) {
            case "/logout.fcgi":
                sessions.remove(session);
                break;
            case "/get_about.fcgi":
                answer = clock.getAsJsonObject("about");
                break;
            case "/edit_company.fcgi":
                clock.add("company", body.get("company"));
                break;
            case "/add_users.fcgi":
            case "/update_users.fcgi":
                for (JsonElement element : body.getAsJsonArray("users")) {
                    JsonObject user = element.getAsJsonObject();
                    JsonObject held = users.get(user.get("pis").getAsLong());
                    // the templates given are added to those the clock holds
                    if (held != null && held.has("templates")) {
                        JsonArray templates = held.getAsJsonArray("templates").deepCopy();
                        if (user.has("templates")) {
                            user.getAsJsonArray("templates").forEach(template -> {
                                if (!templates.contains(template)) {
                                    templates.add(template);
                                }
                            });
                        }
                        user.add("templates", templates);
                    }
                    users.put(user.get("pis").getAsLong(), user);
                }
                break;
            case "/remove_users.fcgi":
                body.getAsJsonArray("users").forEach(pis -> users.remove(pis.getAsLong()));
                break;
            case "/load_users.fcgi":
                answer.add("users", loadUsers(body));
                break;
            case "/get_afd.fcgi":
                Stubs.answer(exchange, 200, afd(body));
                return;
            default:
                Stubs.answer(exchange, 404, "Not found");
                return;
        }
        Stubs.answer(exchange, 200, answer);
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        if (!clock.get("login").equals(body.get("login")) || !clock.get("password").equals(body.get("password"))) {
            Stubs.answer(exchange, 401, "Invalid login or password");
            return;
        }
        JsonObject answer = new JsonObject();
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        answer.addProperty("session", session);
        Stubs.answer(exchange, 200, answer);
    }

    private JsonArray loadUsers(JsonObject body) {
        boolean templates = body.has("templates") && body.get("templates").getAsBoolean();
        JsonArray found = new JsonArray();
        for (JsonElement pis : body.getAsJsonArray("users_pis")) {
            JsonObject user = pis.isJsonNull() ? null : users.get(pis.getAsLong());
            if (user != null) {
                JsonObject copy = user.deepCopy();
                if (!templates) {
                    copy.remove("templates");
                }
                found.add(copy);
            }
        }
        return found;
    }

    /** From {"initial_nsr": n} the punches from NSR n, from {"initial_date": {day, month, year}} those from that day. */
    private String afd(JsonObject body) {
        Predicate<Punch> from = punch -> true;
        if (body.has("initial_nsr")) {
            long nsr = body.get("initial_nsr").getAsLong();
            from = punch -> punch.nsr >= nsr;
        } else if (body.has("initial_date")) {
            JsonObject date = body.getAsJsonObject("initial_date");
            LocalDate day = LocalDate.of(date.get("year").getAsInt(), date.get("month").getAsInt(), date.get("day").getAsInt());
            from = punch -> !punch.time.toLocalDate().isBefore(day);
        }
        return punches.stream().filter(from).map(punch -> punch.recordWithCrc() + "\n").collect(Collectors.joining());
    }
}
