/*
 * Keeps local employee records in step with Tallezo and with the clocks. syncFuncionarioTallezo
 * pulls employees from Tallezo and inserts or updates them by code. buscaInfoFuncionarioREP reads
 * every REP from findAllControlIDsREPsAndOnline in parallel and copies each employee's RFID, clock
 * code, password, admin flag and new fingerprint templates into the local tables.
 * atualizaFuncionarioNoTallezo pushes local employees back to Tallezo. New employees get
 * placeholder values that the clock read never copies over, and all REP tasks share one employee
 * list, which they change and save under a lock on that list.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.business.BaseBusiness;
import com.tallezo.abstractions.dao.BaseDAO;
import com.tallezo.abstractions.injection.Inject;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dao.BiometriasFuncionarioDAO;
import com.tallezo.connect.model.dao.FuncionarioDAO;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dto.StatusUsuarioREPDTO;
import com.tallezo.connect.model.entity.BiometriasFuncionario;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.client.impl.ControlIdRestClient;
import com.tallezo.connect.rest.client.impl.TallezoRestClient;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuncionarioBusiness extends BaseBusiness<Funcionario> {
    private static final Logger log = LoggerFactory.getLogger(FuncionarioBusiness.class);
    @Inject
    private TallezoRestClient tallezoRestClient;
    @Inject
    private ControlIdRestClient controlIdRestClient;
    @Inject
    private FuncionarioDAO funcionarioDAO;
    @Inject
    private BiometriasFuncionarioDAO biometriasFuncionarioDAO;
    @Inject
    private REPDAO repDAO;

    @Override
    protected BaseDAO<Funcionario> getDAO() { return funcionarioDAO;}

    /**
     * Returns false when Tallezo sends no employees or when any save throws. A throw stops the
     * loop at that employee, and the employees saved before it stay saved. Returns true only after
     * every employee was inserted or updated.
     */
    public boolean syncFuncionarioTallezo(){
        log.info("Iniciando sincronizacao de funcionarios...");

        List<Funcionario> funcionarios = tallezoRestClient.findAllUsuarios();
        if(SistemaUtil.isEmpty(funcionarios)){
            log.info("Lista de funcionarios esta vazia!");
            return false;
        }

        log.info("Percorrendo lista de funcionarios...");

        for(Funcionario funcionario: funcionarios) {
            try {
                Funcionario entity = funcionarioDAO.findByCode(funcionario.getCode());
                // An existing row takes only name, PIS, bars and the dismissed flag from Tallezo.
                // RFID, clock code, password and admin keep their stored values, which
                // buscaInfoFuncionario fills from the clocks.
                if(entity != null && entity.getCode() != null){
                    entity.setName(funcionario.getName());
                    entity.setPis(funcionario.getPis());
                    entity.setBars(funcionario.getBars());
                    entity.setDemitido(funcionario.isDemitido());

                    log.info("Atualizando Dados do Funcionario:" + funcionario.toString());
                    funcionarioDAO.saveOrUpdate(entity);
                }else{
                    // These placeholders are exactly the values buscaInfoFuncionario refuses to
                    // copy from a clock, so a clock reporting RFID 0 leaves "0" in place.
                    funcionario.setRfid("0");
                    funcionario.setCodeREP(0L);
                    funcionario.setPassword("000000");

                    log.info("Inserindo Dados do Funcionario:" + funcionario.toString());
                    funcionarioDAO.saveOrUpdate(funcionario);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                log.info("Nao foi possivel inserir ou alterar funcionario: "+ e.getMessage());
                return false;
            }
        }

        log.info("Finalizado sincronizacao de funcionarios!");

        return true;
    }

    public void buscaInfoFuncionarioREP(){
        log.info("Iniciando sincronizacao de templates do REP...");

        List<REP> reps = repDAO.findAllControlIDsREPsAndOnline();
        if(SistemaUtil.isEmpty(reps)){
            log.warn("Nenhum REP Encontrado! :(");
            return;
        }

        List<Funcionario> funcionarios = funcionarioDAO.findAllWithPis();
        if(funcionarios.size() <= 0){
            log.info("Lista de funcionarios está vazia!");
            return;
        }else{
            log.info("Foram encontrados " + funcionarios.size() + " funcionarios!");
            log.info(funcionarios.toString());
        }

        // Uses one thread per REP, so all clocks are read at the same time, each task working on
        // the same employee objects.
        ExecutorService executor = Executors.newFixedThreadPool(reps.size());

        for(REP rep : reps){
            Runnable worker = () -> {
                log.info(Thread.currentThread().getName() + " (Start) message = " + rep.getIp());

                buscaInfoFuncionario(funcionarios,  rep);

                log.info(Thread.currentThread().getName() + " (End) message = " + rep.getIp());
            };

            executor.execute(worker);
        }

        executor.shutdown();

        // Spins until every task has ended, so the method returns only after all REPs were read.
        while (!executor.isTerminated()) {}

        log.info("Finished all threads");
    }

    /**
     * Runs inside one REP's task. A blank session ends the work for this REP only, while the other
     * REPs go on in their own tasks.
     */
    private void buscaInfoFuncionario(List<Funcionario> funcionarios, REP rep){
        log.info("Realizando login no REP: " + rep.getIp());

        String session = controlIdRestClient.login(rep);

        if (Strings.isBlank(session)) {
            log.info("Falhou ao Logar no REP - " + rep.toString());
            return;
        }

        log.info("Percorrendo lista de funcionarios...");

        for(Funcionario funcionario: funcionarios){
            log.info(funcionario.toString());

            // There is no try here, so an exception from obtemUsuario ends the loop for this REP
            // and leaves its remaining employees unread.
            StatusUsuarioREPDTO statusDTO = controlIdRestClient.obtemUsuario(rep.getIp(), session, funcionario.getPis());
            boolean status = statusDTO.isExists();

            if(!status){
                log.warn("Funcionario não existe no relogio!!!");
                continue;
            }

            // os funcionarios sao os mesmos objetos em todas as threads: um relogio por vez altera e grava
            synchronized (funcionarios) {
                // Clock values replace stored ones only when they carry data; a null or 0 RFID or
                // code and a null, empty or "000000" password are ignored. Example: the clock
                // reports code 57 and RFID 0, so codeREP becomes 57 and the stored RFID stays.
                if(statusDTO.getRfid() != null && !statusDTO.getRfid().equals(0L)){
                    funcionario.setRfid(String.valueOf(statusDTO.getRfid()));
                }
                if(statusDTO.getCode() != null && !statusDTO.getCode().equals(0L)){
                    funcionario.setCodeREP(statusDTO.getCode());
                }
                if(statusDTO.getPassword() != null && !statusDTO.getPassword().isEmpty() && !statusDTO.getPassword().equals("000000")){
                    funcionario.setPassword(statusDTO.getPassword());
                }

                funcionario.setAdmin(statusDTO.isAdmin());

                // With no template list the record is saved at once and the rest of the loop body
                // is skipped.
                if(statusDTO.getTemplate() == null){
                    log.info("Template nulo ou vazio");
                    funcionarioDAO.saveOrUpdate(funcionario);
                    continue;
                }else{
                    for(String biometria: statusDTO.getTemplate()){
                        // A template is inserted only when checkIfTemplateExist finds no row for
                        // this employee code and template, so a template reported by two clocks is
                        // stored once. The lock keeps two REP tasks from both passing the check
                        // before either saves.
                        if(biometriasFuncionarioDAO.checkIfTemplateExist(funcionario.getCode(), biometria)){
                            log.info("Biometria ja cadastrada!!");
                            continue;
                        }else{
                            log.info("Biometria não existe no banco");
                            BiometriasFuncionario novaBiometria = new BiometriasFuncionario();

                            novaBiometria.setTemplate(biometria);
                            novaBiometria.setCodeFuncionario(funcionario.getCode());

                            biometriasFuncionarioDAO.saveOrUpdate(novaBiometria);
                        }
                    }
                }

                // This save runs after the templates are handled, so the RFID, code, password and
                // admin changes reach the database even when every template was already stored.
                funcionarioDAO.saveOrUpdate(funcionario);

                log.info("Busca de funcionario completa!!");
            }
        }
    }

    /**
     * Sends each employee from findAllWithPis through updateUsuario. A false result is only
     * logged, the loop carries on, and the caller gets no result.
     */
    public void atualizaFuncionarioNoTallezo(){
        log.info("Iniciando sincronizacao de templates no tallezo...");

        List<Funcionario> funcionarios = funcionarioDAO.findAllWithPis();
        if(funcionarios.size() <= 0){
            log.info("Lista de funcionarios esta vazia!");
            return;
        }

        log.info("Percorrendo lista de funcionarios com template...");

        for(Funcionario funcionario: funcionarios){
            if(tallezoRestClient.updateUsuario(funcionario)){
                log.info("Funcionario atualizado no tallezo com sucesso!");
            }else{
                log.error("Erro ao atualizar funcionario tallezo");
            }
        }
    }

    public List<Funcionario> findAllFuncionarios(){
        return funcionarioDAO.findAll();
    }
}
