/*
 * Checks that pulling user data back from the clocks updates local employees. Employee 1 takes the
 * clock's rfid, code on the REP, password, admin flag and two templates, and employee 2 gets no
 * templates. The local rfid and password set on employee 3 beforehand are expected to survive the
 * fetch. The fetch runs twice, so any duplicate template would raise the count.
 */
package com.tallezo.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.connect.model.dao.BiometriasFuncionarioDAO;
import com.tallezo.connect.model.dao.FuncionarioDAO;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.rest.TallezoConnectApi;

import org.junit.jupiter.api.Test;

class BuscaInfoFuncionarioTest extends StandIns {

    @Test
    void bringsTheClocksUserDataBackAndStoresEachTemplateOnce() {
        TallezoConnectApi.sincronizarTallezoAction();
        TallezoConnectApi.pingRelogioAction();
        Funcionario carla = new FuncionarioDAO().findByCode(3L);
        // These local values are written before the fetch, and the final assertions require them
        // unchanged.
        carla.setRfid("556677");
        carla.setPassword("2468");
        new FuncionarioDAO().saveOrUpdate(carla);

        TallezoConnectApi.buscaInfoFuncionarioAction();
        // The second run must not add the same templates again, so the count below stays at 2.
        TallezoConnectApi.buscaInfoFuncionarioAction();

        Funcionario ana = new FuncionarioDAO().findByCode(1L);
        assertEquals("998877", ana.getRfid());
        assertEquals(Long.valueOf(11), ana.getCodeREP());
        assertEquals("4321", ana.getPassword());
        assertTrue(ana.isAdmin());
        assertEquals(2, new BiometriasFuncionarioDAO().findAllTemplatesByFuncionario(1L).size());
        // Employee 2 has no templates on any clock, so none are stored.
        assertEquals(0, new BiometriasFuncionarioDAO().findAllTemplatesByFuncionario(2L).size());
        carla = new FuncionarioDAO().findByCode(3L);
        assertEquals("556677", carla.getRfid());
        assertEquals("2468", carla.getPassword());
    }
}
