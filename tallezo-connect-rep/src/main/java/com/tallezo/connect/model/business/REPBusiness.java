/*
 * Copies the REP list from Tallezo into the local database, matching rows by code. A known REP
 * gets its connection, location and serial fields refreshed, and an unknown one is inserted as
 * received. A failure on one REP is logged and the loop goes on with the rest.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dao.SincronizacaoTallezoDAO;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.client.impl.TallezoRestClient;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class REPBusiness extends BaseBusiness<REP> {
    private static final Logger log = LoggerFactory.getLogger(REPBusiness.class);
    @Inject
    private TallezoRestClient tallezoRestClient;
    @Inject
    private REPDAO repDAO;
    @Inject
    private SincronizacaoTallezoDAO sincronizacaoTallezoDAO;

    @Override
    protected BaseDAO<REP> getDAO() {
        return repDAO;
    }

    public boolean sincronizarREPs(){
        log.info("Iniciando sincronizacao de REPs...");

        List<REP> reps = tallezoRestClient.findAllREPs();
        if(SistemaUtil.isEmpty(reps)){
            log.info("Nenhum REP Cadastrado no Tallezo!");
            return false;
        }

        log.info("Percorrendo lista de reps...");

        // Starts true and turns false on any failed REP without stopping the loop. Example: with
        // three REPs where the second throws, the first and third are saved and the method returns
        // false.
        boolean sucesso = true;
        for (REP rep: reps){
            try {
                REP entity = repDAO.findByCode(rep.getCode());
                // Fields not copied here, such as status, MAC and firmware versions, keep the
                // values that ping in RelogioBusiness stored.
                if(entity != null && entity.getCode() != null){
                    entity.setIp(rep.getIp());
                    entity.setLogin(rep.getLogin());
                    entity.setPassword(rep.getPassword());
                    entity.setLocation(rep.getLocation());
                    entity.setSerialNumber(rep.getSerialNumber());
                    // A null or whitespace-only Firebase token is stored as an empty string on
                    // both the update and the insert path.
                    if(StringUtils.isNotBlank(rep.getTokenFirebase()))
                        entity.setTokenFirebase(rep.getTokenFirebase());
                    else
                        entity.setTokenFirebase("");

                    repDAO.saveOrUpdate(entity);

                    log.info("Atulizando REP na Base Local: " + rep.toString());
                }else{
                    if(StringUtils.isBlank(rep.getTokenFirebase()))
                        rep.setTokenFirebase("");

                    repDAO.saveOrUpdate(rep);

                    log.info("Inserindo REP na Base Local: " + rep.toString());
                }
            } catch (Exception e) {
                log.error("Erro ao Tentar Sincronizar REP: " + rep.getCode() + " - " + e.getMessage(), e);
                sucesso = false;
            }
        }

        log.info("Finalizado sincronizacao de reps!");

        return sucesso;
    }

    public List<REP> getReps(){
        return repDAO.findAll();
    }
}
