/*
 * Checks the job that writes local employees to the clocks. After syncing and pinging, the test
 * adds local templates, runs the job, then reads users back from a clock by PIS through
 * ControlIdRestClient, using login followed by obtemUsuario. The first case checks that templates
 * are merged, that active employees are present and that demitidos are removed, and that only
 * clocks the ping found online get a sync time. The second case shows that a demitido record stays
 * on the clock when another record with the same PIS is active.
 */
package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.connect.model.dao.BiometriasFuncionarioDAO;
import com.tallezo.connect.model.dao.FuncionarioDAO;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dto.StatusUsuarioREPDTO;
import com.tallezo.connect.model.entity.BiometriasFuncionario;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.TallezoConnectApi;
import com.tallezo.connect.rest.client.impl.ControlIdRestClient;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SincronizarRelogiosTest extends StandIns {

    /**
     * Talks to the stubbed clocks directly, apart from the job, to inspect what the job wrote.
     */
    private final ControlIdRestClient clock = new ControlIdRestClient();

    private StatusUsuarioREPDTO onClock(long repCode, String pis) {
        REP rep = new REPDAO().findByCode(repCode);
        // Each lookup logs in again and passes the session returned by login together with the
        // clock's ip.
        return clock.obtemUsuario(rep.getIp(), clock.login(rep), pis);
    }

    /**
     * The sync fills the local tables and the ping marks which clocks are online; the job needs
     * both.
     */
    private static void syncAndPing() {
        TallezoConnectApi.sincronizarTallezoAction();
        TallezoConnectApi.pingRelogioAction();
    }

    @Test
    void writesEmployeesWithTheirTemplatesAndRemovesDemitidos() {
        syncAndPing();
        BiometriasFuncionario template = new BiometriasFuncionario();
        template.setCodeFuncionario(2L);
        template.setTemplate("QlJVTk8tVEVNUExBVEU=");
        new BiometriasFuncionarioDAO().saveOrUpdate(template);
        BiometriasFuncionario notOnTheClock = new BiometriasFuncionario();
        notOnTheClock.setCodeFuncionario(1L);
        notOnTheClock.setTemplate("QU5BLUxPQ0FM");
        new BiometriasFuncionarioDAO().saveOrUpdate(notOnTheClock);

        TallezoConnectApi.sincronizarRelogiosAction();

        // The two templates employee 1 already had on the clock come first, followed by the one
        // stored only locally.
        assertEquals(Arrays.asList("SUNSUi1URU1QTEFURS1BTkEtMQ==", "SUNSUi1URU1QTEFURS1BTkEtMg==", "QU5BLUxPQ0FM"),
                onClock(101, "12345678901").getTemplate());
        assertEquals(Collections.singletonList("QlJVTk8tVEVNUExBVEU="), onClock(102, "23456789012").getTemplate());
        assertTrue(onClock(102, "45678901234").isExists());
        // Employee 3, with PIS 34567890123, arrives demitido from the sync, so the job removes him
        // from clock 101.
        assertFalse(onClock(101, "34567890123").isExists());
        assertNotNull(new REPDAO().findByCode(101L).getDataHoraUltimaSincronizacao());
        // Clock 103 stays offline after the ping, so the job skips it and it never gets a sync
        // time.
        assertEquals(null, new REPDAO().findByCode(103L).getDataHoraUltimaSincronizacao());
    }

    @Test
    void keepsADemitidoOnTheClockWhenAnotherRecordWithHisPisIsActive() {
        syncAndPing();
        Funcionario carla = new FuncionarioDAO().findByCode(3L);
        // Code 3 is saved as active first; then the same object, with code 30 and marked demitido,
        // becomes a second record with the same PIS.
        carla.setDemitido(false);
        new FuncionarioDAO().saveOrUpdate(carla);
        carla.setCode(30L);
        carla.setDemitido(true);
        new FuncionarioDAO().saveOrUpdate(carla);

        TallezoConnectApi.sincronizarRelogiosAction();

        // The active record keeps the PIS on clock 101, despite the demitido one.
        assertTrue(onClock(101, "34567890123").isExists());
    }
}
