/*
 * Pushes the local employer and employees to the clocks and checks whether the clocks answer.
 * sincronizarRelogios loads the REPs from findAllControlIDsREPsAndOnline, the first employer and
 * the employees with PIS, then runs syncREPLocal for each REP in its own thread. Each task logs
 * in, sends the employer, then inserts, updates or removes each employee on that clock. That
 * choice depends on the dismissed flag and on whether the clock already has the PIS. pingREPs runs
 * ping in parallel for every REP from findAllControlIDsREPs, recording status and device data
 * locally and in Tallezo.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dao.BiometriasFuncionarioDAO;
import com.tallezo.connect.model.dao.EmpregadorDAO;
import com.tallezo.connect.model.dao.FuncionarioDAO;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dto.InfoREPDTO;
import com.tallezo.connect.model.dto.StatusSyncDTO;
import com.tallezo.connect.model.dto.StatusUsuarioREPDTO;
import com.tallezo.connect.model.entity.BiometriasFuncionario;
import com.tallezo.connect.model.entity.Empregador;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.client.impl.ControlIdRestClient;
import com.tallezo.connect.rest.client.impl.TallezoRestClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelogioBusiness extends BaseBusiness<REP> {
    private static final Logger log = LoggerFactory.getLogger(RelogioBusiness.class);
    @Inject
    private ControlIdRestClient controlIdRestClient;
    @Inject
    private TallezoRestClient tallezoRestClient;
    @Inject
    private REPDAO repDAO;
    @Inject
    private FuncionarioDAO funcionarioDAO;
    @Inject
    private EmpregadorDAO empregadorDAO;
    @Inject
    private BiometriasFuncionarioDAO biometriasFuncionarioDAO;

    @Override
    protected BaseDAO<REP> getDAO() {
        return repDAO;
    }

    /**
     * Early returns carry only a message naming what was missing. Once the tasks have run the
     * result is always success, since syncREPLocal catches its own errors and a failed REP is only
     * logged.
     */
    public StatusSyncDTO sincronizarRelogios(){
        List<REP> reps = repDAO.findAllControlIDsREPsAndOnline();
        if(SistemaUtil.isEmpty(reps)){
            return StatusSyncDTO.builder().message("Nenhum REP Encontrado! :(").build();
        }

        log.info("Foram encontrados " + reps.size() +  " relogios");

        log.info("Buscando empregador...");
        List<Empregador> empregadores = empregadorDAO.findAll();
        if(SistemaUtil.isEmpty(empregadores)){
            return StatusSyncDTO.builder().message("Nenhum Empregador Encontrado! :(").build();
        }
        // Only the first employer in the list is sent to the clocks, and it must have a code.
        Empregador empregador = empregadores.get(0);

        if(empregador == null || empregador.getCode() == null){
            return StatusSyncDTO.builder().message("Empregador nao localizado!").build();
        }

        log.info("Buscando lista de funcionarios...");
        List<Funcionario> funcionarios = funcionarioDAO.findAllWithPis();
        if (SistemaUtil.isEmpty(funcionarios)){
            return StatusSyncDTO.builder().message("Nenhum Funcionario Encontrado! :(").build();
        }
        log.info("Total de funcionarios: " + funcionarios.size());

        // Uses one thread per REP; all tasks share the same employer and employee objects, which
        // syncREPLocal only reads.
        ExecutorService executor = Executors.newFixedThreadPool(reps.size());

        for(REP rep : reps){
            Runnable worker = () -> {
                log.info(Thread.currentThread().getName() + " (Start) message = " + rep.getIp());

                syncREPLocal(empregador, funcionarios,  rep);

                log.info(Thread.currentThread().getName() + " (End) message = " + rep.getIp());
            };

            executor.execute(worker);
        }

        executor.shutdown();

        // Spins until every task has ended, so the result is built only after all REPs are done.
        while (!executor.isTerminated()) {}

        log.info("Finished all threads");

        return StatusSyncDTO.builder().success(true).message("Sucesso!").build();
    }

    /**
     * A blank session ends this REP before anything is sent. Logout and the last-sync timestamp
     * happen only when the whole employee loop completes; an exception is logged and skips both.
     */
    private void syncREPLocal(Empregador empregador, List<Funcionario> funcionarios, REP rep){
        try {
            log.info("Realizando Login no REP: " + rep.getIp());

            String session = login(rep);
            if (Strings.isBlank(session)) {
                log.info("Falhou ao Logar no REP - " + rep.toString());
                return;
            }
            updateEmpregadorREP(rep.getIp(), session, empregador);

            for(Funcionario funcionario: funcionarios) {
                // The locally stored templates become plain strings for the clock client; with
                // none stored the list stays empty.
                List<BiometriasFuncionario> bioBanco = biometriasFuncionarioDAO.findAllTemplatesByFuncionario(funcionario.getCode());
                List<String> biometriasTallezo = new ArrayList<>();
                if (bioBanco.size() > 0) {
                    for (BiometriasFuncionario bio : bioBanco) {
                        biometriasTallezo.add(bio.getTemplate());
                    }
                }

                StatusUsuarioREPDTO status = existsByPis(rep.getIp(), session, funcionario.getPis());
                boolean cadastrado = status.isExists();

                // Active and absent is inserted with the local templates. Active and present is
                // updated with the templates the clock lacks. Dismissed and present is removed
                // unless checkReadimitido is true for the PIS. Dismissed and absent is left alone.
                if(!funcionario.isDemitido() && !cadastrado) {
                    cadastrarUsuario(rep.getIp(), session, funcionario, biometriasTallezo);
                    log.info("Cadastrando Funcionario no REP");
                }else if(!funcionario.isDemitido() && cadastrado) {
                    atualizarUsuario(rep.getIp(), session, funcionario, status.getTemplate(), biometriasTallezo);
                    log.info("Atualizado Funcionario no rep");
                }else if(funcionario.isDemitido() && cadastrado){
                    if(!checkReadimitido(funcionario.getPis())){
                        removerUsuarios(rep.getIp(), session, funcionario);
                        log.info("Removido Funcionario no rep");
                    }
                }
            }

            log.info("Realizando logout do REP: " + rep.getIp());
            logout(rep.getIp(), session);

            // The timestamp goes on the REP object this task owns, so each clock records its own
            // last completed sync.
            Date now = new Date();

            rep.setDataHoraUltimaSincronizacao(now);
            repDAO.saveOrUpdate(rep);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    private boolean checkReadimitido(String pis){
        return funcionarioDAO.checkIfReadimitido(pis);
    }

    /**
     * Takes REPs from findAllControlIDsREPs rather than the list the sync uses. Returns false only
     * when there are no REPs; a failed ping still gives true.
     */
    public boolean pingREPs(){
        log.info("Iniciando verificação dos REPs");

        List<REP> reps = repDAO.findAllControlIDsREPs();
        if(SistemaUtil.isEmpty(reps)){
            log.warn("Nenhum REP Encontrado! :(");
            return false;
        }

        ExecutorService executor = Executors.newFixedThreadPool(reps.size());

        for(REP rep : reps){
            Runnable worker = () -> {
                log.info(Thread.currentThread().getName() + " (Start) message = " + rep.getIp());

                ping(rep);

                log.info(Thread.currentThread().getName() + " (End) message = " + rep.getIp());
            };

            executor.execute(worker);
        }

        executor.shutdown();

        while (!executor.isTerminated()) {}

        log.info("Finished all threads");

        return true;
    }

    /**
     * A blank session marks the REP offline, saves it and reports it to Tallezo. A null info or
     * blank serial marks it offline and saves it locally without calling updateStatusREP.
     * Otherwise serial, MAC, firmware and MRP versions and the communication time are stored with
     * status true and reported. Logout runs only when a session was obtained.
     */
    private void ping(REP rep){
        try {
            String session = controlIdRestClient.login(rep);

            if (Strings.isBlank(session)) {

                rep.setStatus(false);

                repDAO.saveOrUpdate(rep);

                log.info("Falhou ao Logar no REP - " + rep.toString());

                tallezoRestClient.updateStatusREP(rep);

                return;
            }

            InfoREPDTO info = controlIdRestClient.findInfoREP(rep.getIp(), session);
            if(info == null || StringUtils.isBlank(info.getNSerie())){

                rep.setStatus(false);
                repDAO.saveOrUpdate(rep);
                log.info("Falhou ao Conectar no REP - " + rep.toString());
            }else{

                rep.setSerialNumber(info.getNSerie());
                rep.setMac(info.getMac());
                rep.setVersionFW(info.getVersionFW());
                rep.setVersionMRP(info.getVersionMRP());
                rep.setDataHoraUltimaComunicacao(new Date());
                rep.setStatus(true);

                repDAO.saveOrUpdate(rep);
                tallezoRestClient.updateStatusREP(rep);
                log.info("Sucesso!");
            }

            controlIdRestClient.logoutRelogio(rep.getIp(), session);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    private String login(REP rep){
        return controlIdRestClient.login(rep);
    }

    private void logout(String ip, String session){
        controlIdRestClient.logoutRelogio(ip, session);
    }

    /**
     * A failed employer push is logged and does not stop the employee loop.
     */
    private void updateEmpregadorREP(String ip, String session, Empregador empregador){
        try {
            log.info("Enviando empregador para o REP: " + ip + " - " + empregador.toString());
            controlIdRestClient.saveEmpregadorREP(ip, session, empregador);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Errors are logged and swallowed, so the caller goes on with the next employee;
     * removerUsuarios does the same.
     */
    private void cadastrarUsuario(String ip, String session, Funcionario funcionario, List<String> templates){
        try{
            log.info("Enviando funcionario para o REP: " + ip + " - " + funcionario.toString());
            controlIdRestClient.insertUsuarioREP(ip, session, funcionario, templates);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Sends only the local templates the clock lacks, skipping empty strings; if the clock gave no
     * list, every local template is sent, empty ones included. Example: clock [A, B] and local [B,
     * C, ""] send [C] with templateAlreadyExists false; clock [A] and local [A] send an empty list
     * with the flag true.
     */
    private void atualizarUsuario(String ip, String session, Funcionario funcionario, List<String> bioREP, List<String> bioTallezo){
        try{
            List<String> biometriaNaoCadastradas = new ArrayList<>();

            log.info("Enviando funcionario para o REP: " + ip + " - " + funcionario.toString());

            boolean templateAlreadyExists = true;

            if(bioREP != null){
                // The loop variable walks bioTallezo, the local templates, despite its name.
                for(String templateREP: bioTallezo){
                    if(StringUtils.isEmpty(templateREP)){
                        continue;
                    }else{
                        if(!bioREP.contains(templateREP)){
                            biometriaNaoCadastradas.add(templateREP);
                        }
                    }
                }
            }else{
                biometriaNaoCadastradas.addAll(bioTallezo);
            }

            if(biometriaNaoCadastradas.size() > 0){
                templateAlreadyExists = false;
            }

            controlIdRestClient.updateUsuarioREP(ip, session, funcionario, templateAlreadyExists, biometriaNaoCadastradas);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    private void removerUsuarios(String ip, String session, Funcionario funcionario){
        try{
            log.info("Enviando funcionario para o REP: " + ip + " - " + funcionario.toString());
            controlIdRestClient.removeUsuarioREP(ip, session, funcionario);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /**
     * On any client exception it returns an empty DTO from the builder instead of throwing, so
     * syncREPLocal goes on using that result.
     */
    protected StatusUsuarioREPDTO existsByPis(String ip, String session, String pis){
        try {
            log.info("Verificando Funcionario com PIS: " + pis + " no REP: " + ip);
            return controlIdRestClient.obtemUsuario(ip, session, pis);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return StatusUsuarioREPDTO.builder().build();
        }
    }

}
