/*
 * Records the time of the last successful Tallezo sync of REPs, employer and users in the single
 * row with primary key 1. Each true flag stamps its field with the same current time, and a false
 * flag leaves the earlier value. Example: (true, false, true) sets the REP and user times to now
 * and keeps the employer time.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.connect.model.dao.SincronizacaoTallezoDAO;
import com.tallezo.connect.model.entity.SincronizacaoTallezo;
import com.tallezo.connect.rest.client.impl.ControlIdRestClient;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SincronizacaoTallezoBusiness extends BaseBusiness<SincronizacaoTallezo> {
    private static final Logger log = LoggerFactory.getLogger(SincronizacaoTallezoBusiness.class);

    @Inject
    private ControlIdRestClient controlIdRestClient;

    @Inject
    private SincronizacaoTallezoDAO sincronizacaoTallezoDAO;

    @Override
    protected BaseDAO<SincronizacaoTallezo> getDAO() { return sincronizacaoTallezoDAO; }

    public void atualizarDataSyncTallezo(boolean successSyncRep, boolean successSyncEmpregador, boolean successSyncFuncionario){
        log.info("================Iniciando atualização de data de sincronização tallezo============");

        SincronizacaoTallezo sync = sincronizacaoTallezoDAO.findByPK(1);
        // With no row yet, a new empty one is saved first; the dates are then set on it and it is
        // saved again at the end.
        if(sync == null){
            sync = new SincronizacaoTallezo();
            sincronizacaoTallezoDAO.saveOrUpdate(sync);
        }

        Date now = new Date();

        if(successSyncRep){
            sync.setDataHoraSincronizacaoREP(now);
        }

        if(successSyncEmpregador){
            sync.setDataHoraSincronizacaoEmpregador(now);
        }

        if(successSyncFuncionario){
            sync.setDataHoraSincronizacaoUsuario(now);
        }

        sincronizacaoTallezoDAO.saveOrUpdate(sync);

        log.info("Gravado para o banco de dados as datas de sincronização tallezo!");
    }
}
