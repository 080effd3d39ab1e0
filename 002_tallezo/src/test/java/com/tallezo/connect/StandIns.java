package com.tallezo.connect;

import com.google.gson.JsonParser;
import com.jayway.jsonpath.JsonPath;
import com.tallezo.abstractions.client.RequestBuilder;
import com.tallezo.connect.rest.TallezoConnectApi;
import com.tallezo.stubs.Stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stubs in-process with the sample stubs/data.json moved to 127.0.1.x (the Tallezo hosts resolve to
 * 127.0.1.1 through the tests' hosts file), and builds the TallezoConnectApi so that its static actions are injected.
 */
public abstract class StandIns extends TemporaryHome {

    private static Stubs stubs;

    @BeforeAll
    static void startStandIns() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("../stubs/data.json")), StandardCharsets.UTF_8);
        stubs = Stubs.start(JsonParser.parseString(data.replace("127.0.0.", "127.0.1.")).getAsJsonObject(), "127.0.1.1");
        new TallezoConnectApi();
    }

    @AfterAll
    static void stopStandIns() {
        stubs.stop();
    }

    /** What the Tallezo replacement holds for a REP: field of the watch with that code. */
    protected static <T> List<T> watchField(long code, String field) {
        String watchs = new RequestBuilder().get("https://api.timeclock.example/api/employer/electronic-watch/watchs").asJson().getContent();
        return JsonPath.read(watchs, "$[?(@.code == " + code + ")]." + field);
    }
}
