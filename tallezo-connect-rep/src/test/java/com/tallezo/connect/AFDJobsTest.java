/*
 * Exercises the AFD fetch and upload jobs against the stubbed clocks and server. Local tables are
 * filled by the Tallezo sync and the clocks are pinged first, because fetching writes one file for
 * each clock the ping found online. Uploading then empties the AFD folder and advances each
 * clock's last synced NSR. A later fetch asks only for newer punches and writes nothing.
 */
package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.abstractions.client.RequestBuilder;
import com.tallezo.abstractions.util.Constantes;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.rest.TallezoConnectApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class AFDJobsTest extends StandIns {

    private static File[] afds() {
        // StandIns cleans this folder before each test, so it exists and listFiles does not return
        // null.
        return new File(Constantes.TALLEZO_CONNECTION_AFDS).listFiles();
    }

    @Test
    void buscarAfdsWritesEachOnlineClocksPunchesOfToday() throws Exception {
        TallezoConnectApi.sincronizarTallezoAction();
        TallezoConnectApi.pingRelogioAction();

        TallezoConnectApi.buscarAFDsAction();

        File[] files = afds();
        // Two files, one for each of the clocks 101 and 102 that answer the ping; 103 does not
        // answer.
        assertEquals(2, files.length);
        File rep101 = Arrays.stream(files).filter(file -> file.getName().startsWith("AFD_101_")).findFirst().get();
        List<String> lines = FileUtils.readLines(rep101, StandardCharsets.UTF_8);
        // The header carries the serial number that the ping stored for clock 101.
        assertEquals("SERIAL_NUMBER:00004003750012345", lines.get(0));
        // The header plus two punch lines.
        assertEquals(3, lines.size());
        // A fixed prefix, twelve free digits, the PIS 12345678901 padded with a leading zero, then
        // four hex digits.
        assertTrue(lines.get(1).matches("0000000013\\d{12}012345678901[0-9A-F]{4}"));
    }

    @Test
    void enviarAfdsOfTheTrayUploadsThePunchesAndThenFetchesOnlyNewerOnes() {
        TallezoConnectApi.sincronizarTallezoAction();
        TallezoConnectApi.pingRelogioAction();

        TallezoConnectApi.buscarAFDsAction();
        TallezoConnectApi.enviaAFDAction();

        assertEquals(0, afds().length);
        // Both clocks end at 2, the number of punches each one served.
        assertEquals(Integer.valueOf(2), new REPDAO().findByCode(101L).getLastNsrSync());
        assertEquals(Integer.valueOf(2), new REPDAO().findByCode(102L).getLastNsrSync());
        // This reads back everything the staging server holds over a range wide enough to cover
        // any date; four lines means two punches from each clock arrived.
        String exported = new RequestBuilder().get("https://api.timeclock-staging.example/api/afd/afd")
                .query("startDate", "0").query("endDate", String.valueOf(Long.MAX_VALUE / 2)).asText("\n");
        assertEquals(4, exported.split("\n").length);

        // With lastNsrSync at 2, the fetch finds nothing newer and writes no file.
        TallezoConnectApi.buscarAFDsAction();

        assertEquals(0, afds().length);
    }
}
