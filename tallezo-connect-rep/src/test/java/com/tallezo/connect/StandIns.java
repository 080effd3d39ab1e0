package com.tallezo.connect;

import com.google.gson.JsonParser;
import com.jayway.jsonpath.JsonPath;
import com.tallezo.abstractions.client.RequestBuilder;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.util.Constantes;
import com.tallezo.connect.model.dao.BiometriasFuncionarioDAO;
import com.tallezo.connect.model.dao.EmpregadorDAO;
import com.tallezo.connect.model.dao.FuncionarioDAO;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dao.SincronizacaoTallezoDAO;
import com.tallezo.connect.rest.TallezoConnectApi;
import com.tallezo.stubs.Stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stubs in-process with the sample stubs/data.json moved to 127.0.1.x (the Tallezo hosts resolve to
 * 127.0.1.1 through the tests' hosts file), builds the TallezoConnectApi so that its static actions are injected, and
 * empties the local tables and folders: each test starts from the sample data.
 */
public abstract class StandIns extends TemporaryHome {

    private Stubs stubs;

    @BeforeEach
    void startStandIns() throws Exception {
        // Only the injection of the static actions matters here, not the instance.
        new TallezoConnectApi();
        for (BaseDAO<?> dao : Arrays.asList(new REPDAO(), new EmpregadorDAO(), new FuncionarioDAO(), new BiometriasFuncionarioDAO(), new SincronizacaoTallezoDAO())) {
            dao.deleteAll();
        }
        // Files left by an earlier test would change counts such as afds().length.
        FileUtils.cleanDirectory(new File(Constantes.TALLEZO_CONNECTION_AFDS));
        FileUtils.cleanDirectory(new File(Constantes.TALLEZO_CONNECTION_BACKUPS));
        // Resolved against the working directory, so tests must run from the module folder.
        String data = new String(Files.readAllBytes(Paths.get("../stubs/data.json")), StandardCharsets.UTF_8);
        // Every sample address moves to 127.0.1.x, clock IPs included, and the Tallezo hosts
        // listen on 127.0.1.1.
        stubs = Stubs.start(JsonParser.parseString(data.replace("127.0.0.", "127.0.1.")).getAsJsonObject(), "127.0.1.1");
    }

    @AfterEach
    void stopStandIns() {
        stubs.stop();
    }

    /** What the Tallezo replacement holds for a REP: field of the watch with that code. */
    protected static <T> List<T> watchField(long code, String field) {
        String watchs = new RequestBuilder().get("https://api.timeclock.example/api/employer/electronic-watch/watchs").asJson().getContent();
        // The filter yields a list, empty when no watch has that code. The code is numeric, so it
        // is not quoted.
        return JsonPath.read(watchs, "$[?(@.code == " + code + ")]." + field);
    }
}
