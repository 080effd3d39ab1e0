/*
 * Tests the jobs that work with the Tallezo server: pulling REPs, employers and employees into
 * local tables, uploading AFD files and deleting old backups. Before any test, the class creates a
 * rep table in the old layout, so the jobs run through the column migrations first. The afd helper
 * writes files straight into the AFD folder. The assertions then check which files move to backups
 * and which stay, the NSR and upload time stored for the clock, and which backups survive by age.
 */
package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.abstractions.util.Constantes;
import com.tallezo.connect.model.dao.EmpregadorDAO;
import com.tallezo.connect.model.dao.FuncionarioDAO;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dao.SincronizacaoTallezoDAO;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.model.entity.SincronizacaoTallezo;
import com.tallezo.connect.rest.TallezoConnectApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TallezoJobsTest extends StandIns {

    /**
     * The header line that matches clock 101's serial; a file whose serial matches no known clock
     * is not uploaded.
     */
    private static final String SERIAL_101 = "SERIAL_NUMBER:00004003750012345";

    /** The jobs run on the database of an older version, whose rep table lacks the columns that the migrations add. */
    @BeforeAll
    static void olderDatabase() throws Exception {
        // This runs once, before the per-test setup, in the new home, where the database folder
        // may not exist yet.
        new File(Constantes.TALLEZO_CONNECTION_DATABASE).mkdirs();
        // This is plain JDBC, so the table exists before the application opens the database.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + Constantes.TALLEZO_CONNECTION_DATABASE + "db.sqlite")) {
            // The column list has no lastNsrSync, so that column must come from a migration.
            connection.createStatement().execute("CREATE TABLE rep (code BIGINT PRIMARY KEY, ip VARCHAR, location VARCHAR,"
                    + " serialNumber VARCHAR, employerCode BIGINT, dataHoraAFDRemoto TIMESTAMP, dataHoraAFDLocal TIMESTAMP,"
                    + " dataHoraUltimaComunicacao TIMESTAMP, dataHoraUltimaSincronizacao TIMESTAMP, status BOOLEAN,"
                    + " login VARCHAR, password VARCHAR, mac VARCHAR, versionFW BIGINT, versionMRP BIGINT)");
        }
    }

    @Test
    void sincronizarBancoFillsAndThenUpdatesTheLocalTables() {
        TallezoConnectApi.sincronizarTallezoAction();
        REP rep = new REPDAO().findByCode(101L);
        // A local rename that the second sync must overwrite with the server's value.
        rep.setLocation("renomeado localmente");
        new REPDAO().saveOrUpdate(rep);

        TallezoConnectApi.sincronizarTallezoAction();

        assertEquals(3, new REPDAO().findAll().size());
        assertEquals("Recepcao", new REPDAO().findByCode(101L).getLocation());
        assertEquals("Padaria Pao Quente Ltda", new EmpregadorDAO().findByCode(1L).getName());
        // Five employees, demitidos included; employee 3 arrives with demitido set.
        assertEquals(5, new FuncionarioDAO().findAll().size());
        assertTrue(new FuncionarioDAO().findByCode(3L).isDemitido());
        // A single sync record with key 1 holds the time of each pull: REP, employer and user.
        SincronizacaoTallezo sync = new SincronizacaoTallezoDAO().findByPK(1L);
        assertNotNull(sync.getDataHoraSincronizacaoREP());
        assertNotNull(sync.getDataHoraSincronizacaoEmpregador());
        assertNotNull(sync.getDataHoraSincronizacaoUsuario());
    }

    @Test
    void enviarAfdsUploadsAcceptedFilesAndKeepsRefusedOnes() throws Exception {
        TallezoConnectApi.sincronizarTallezoAction();
        // A known serial with two punch lines, so lastNsrSync for 101 ends at 2.
        File accepted = afd("AFD_101_20261210080000.txt", SERIAL_101,
                "00000000131012202600020123456789011021", "0000000023101220260003034567890123FAF4");
        // An unknown serial: the file stays, and clock 102's lastNsrSync stays null.
        File unknownSerial = afd("AFD_102_20261210080000.txt", "SERIAL_NUMBER:99999999999999999",
                "00000000131012202600020123456789011021");
        // One line of 900001 zeros makes a file that the test expects the job to refuse and leave
        // in place.
        char[] big = new char[900001];
        Arrays.fill(big, '0');
        File tooBig = afd("AFD_101_20261210100000.txt", SERIAL_101, new String(big));

        TallezoConnectApi.enviaAFDAction();

        // An accepted file is moved to the backups folder, not simply deleted.
        assertFalse(accepted.exists());
        assertTrue(new File(Constantes.TALLEZO_CONNECTION_BACKUPS, accepted.getName()).exists());
        assertTrue(unknownSerial.exists());
        assertTrue(tooBig.exists());
        REP rep = new REPDAO().findByCode(101L);
        assertEquals(Integer.valueOf(2), rep.getLastNsrSync());
        assertNotNull(rep.getDataHoraAFDRemoto());
        assertEquals(null, new REPDAO().findByCode(102L).getLastNsrSync());
    }

    @Test
    void apagaBackupDeletesOnlyFilesOlderThanFiveDays() throws Exception {
        File old = new File(Constantes.TALLEZO_CONNECTION_BACKUPS, "AFD_101_old.txt");
        File recent = new File(Constantes.TALLEZO_CONNECTION_BACKUPS, "AFD_101_recent.txt");
        FileUtils.writeStringToFile(old, SERIAL_101, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(recent, SERIAL_101, StandardCharsets.UTF_8);
        // Six days plus a minute puts this file past the five-day limit; the four days below keep
        // the other file inside it.
        assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6) - 60000));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)));

        TallezoConnectApi.apagaBackupsAction();

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    private static File afd(String name, String... lines) throws Exception {
        // The file goes into the AFD folder that StandIns empties before each test, so only these
        // files are seen by the job.
        File file = new File(Constantes.TALLEZO_CONNECTION_AFDS, name);
        FileUtils.writeLines(file, Arrays.asList(lines));
        return file;
    }
}
