/*
 * Runs the AFD Tallezo job against the stubs. configure points user.home at a temporary folder,
 * writes a config file there and sets up the API once for all tests. Each test then starts stubs
 * holding its own punches and calls criaAfdTallezoAction. It stops the stubs in a finally block,
 * even if the job throws. Last, it checks the files in the output folder and the NSR kept in
 * ControleNsrTallezo row 42.
 */
package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallezo.connect.model.dao.ControleNsrTallezoDAO;
import com.tallezo.connect.model.entity.ControleNsrTallezo;
import com.tallezo.connect.rest.TallezoConnectApi;
import com.tallezo.connect.rest.config.Config;
import com.tallezo.stubs.Stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AFD Tallezo's job against the Tallezo replacement, started in-process on 127.0.1.1 (see the tests' hosts file). */
class CriaAfdTallezoTest {

    private static Path home;
    private static File diretorio;

    @BeforeAll
    static void configure() throws Exception {
        home = Files.createTempDirectory("afd-tallezo-home");
        System.setProperty("user.home", home.toString());
        diretorio = home.resolve("saida").toFile();
        // Setup fails here if the output folder cannot be created, before any test runs.
        assertTrue(diretorio.mkdirs());
        File config = home.resolve(".tallezo-connect/config.properties").toFile();
        // DIRETORIO names the output folder that emptyDiretorio clears and the tests list
        // afterwards.
        FileUtils.writeStringToFile(config, "TALLEZO_HEADER=token\nCRON_CRIA_AFD_TALLEZO=0 0 * * * ?\nDIRETORIO=" + diretorio + "\n", StandardCharsets.UTF_8);
        Config.setUpConfig();
        // Created but not deployed on Vert.x, unlike in Main; the tests call the job's action
        // directly.
        new TallezoConnectApi();
    }

    @BeforeEach
    void emptyDiretorio() throws Exception {
        // Clearing before each test makes the file counts below start from zero.
        FileUtils.cleanDirectory(diretorio);
    }

    /** The sample data with the Tallezo replacement holding these punches (REP code, NSR, time). */
    private static Stubs startStubs(Object[]... punches) throws Exception {
        // The path is relative to the working directory, so the tests must run from a folder
        // beside stubs.
        String sample = new String(Files.readAllBytes(Paths.get("../stubs/data.json")), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(sample.replace("127.0.0.", "127.0.1.")).getAsJsonObject();
        JsonArray held = new JsonArray();
        for (Object[] punch : punches) {
            JsonObject json = new JsonObject();
            // Each punch is {REP code, NSR, time}; toString on a LocalDateTime gives ISO text, and
            // every punch gets the same PIS.
            json.addProperty("watch", (Number) punch[0]);
            json.addProperty("nsr", (Number) punch[1]);
            json.addProperty("time", punch[2].toString());
            json.addProperty("pis", "12345678901");
            held.add(json);
        }
        // The given punches replace whatever punches the sample file held.
        data.add("punches", held);
        return Stubs.start(data, "127.0.1.1");
    }

    private static Long nsr() {
        return new ControleNsrTallezoDAO().findByPK(42L).getNsr();
    }

    @Test
    void buscarAfdTallezoWritesThisMonthsAfdAndKeepsItsLastNsr() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // the job asks from 00:00 of the 1st of the month
        assumeTrue(now.minusMinutes(2).getMonth() == now.getMonth());
        // The punches are REP 102 NSR 7 at now-2min, REP 101 NSR 9 at now-1min, REP 101 NSR 5 at
        // 00:00 on the 1st, and REP 101 NSR 3 on the previous month's last day. NSR 3 falls
        // outside the month, so three lines remain, ordered by time: 5, 7, 9.
        Stubs stubs = startStubs(new Object[]{102, 7, now.minusMinutes(2)}, new Object[]{101, 9, now.minusMinutes(1)},
                new Object[]{101, 5, now.toLocalDate().withDayOfMonth(1).atStartOfDay()},
                new Object[]{101, 3, now.withDayOfMonth(1).minusDays(1)});
        try {
            TallezoConnectApi.criaAfdTallezoAction();
        } finally {
            stubs.stop();
        }

        File[] files = diretorio.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("AFD_TALLEZO_\\d{14}\\.txt"));
        List<String> lines = FileUtils.readLines(files[0], StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        // NSR 000000005, type 3, day 01, any MMyyyy, time 0000, then the PIS padded to twelve
        // digits.
        assertTrue(lines.get(0).matches("000000005301\\d{6}0000012345678901"));
        // The second line is NSR 7, REP 102's punch, with any twelve-digit timestamp.
        assertTrue(lines.get(1).matches("0000000073\\d{12}012345678901"));
        // 9 is the NSR of the newest punch, the third line.
        assertEquals(Long.valueOf(9), nsr());
    }

    @Test
    void anEmptyOrFailedDownloadWritesNoFileAndKeepsTheNsr() throws Exception {
        // Seeds row 42 with NSR 5, so the test can see that neither run changes it.
        ControleNsrTallezo controle = new ControleNsrTallezo();
        controle.setId(42L);
        controle.setNsr(5L);
        new ControleNsrTallezoDAO().saveOrUpdate(controle);

        // The first run fails to connect; the second finds the server but no punches. Neither may
        // write a file.
        TallezoConnectApi.criaAfdTallezoAction(); // nothing answers at 127.0.1.1
        Stubs stubs = startStubs();
        try {
            TallezoConnectApi.criaAfdTallezoAction();
        } finally {
            stubs.stop();
        }

        assertEquals(0, diretorio.listFiles().length);
        assertEquals(Long.valueOf(5), nsr());
    }
}
