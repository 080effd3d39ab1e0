/*
 * Boots the connector service. When the web layer creates this API, it logs a startup banner with
 * the stored employer and the counts of configured clocks and employees. It then registers a
 * health-check route, starts a Quartz scheduler and adds seven jobs to it. Each static action
 * method wraps one call into the injected business objects, with a start and a finish log line
 * around it. The business objects and the scheduler are held in static fields, so every instance
 * and every action method share them.
 */
package com.tallezo.connect.rest;

import com.tallezo.abstractions.injection.Inject;
import com.tallezo.abstractions.rest.BaseApi;
import com.tallezo.abstractions.rest.HttpRequestType;
import com.tallezo.connect.model.business.AFDBusiness;
import com.tallezo.connect.model.business.AlertaBusiness;
import com.tallezo.connect.model.business.EmpregadorBusiness;
import com.tallezo.connect.model.business.FuncionarioBusiness;
import com.tallezo.connect.model.business.REPBusiness;
import com.tallezo.connect.model.business.RelogioBusiness;
import com.tallezo.connect.model.business.SincronizacaoTallezoBusiness;
import com.tallezo.connect.model.entity.Empregador;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.client.impl.ControlIdRestClient;
import com.tallezo.connect.rest.config.Config;
import com.tallezo.connect.rest.job.TallezoJobFactory;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TallezoConnectApi extends BaseApi {
    private static final Logger log = LoggerFactory.getLogger(TallezoConnectApi.class);

    /**
     * The collaborators are injected into static fields, so all instances and the static actions
     * below use the same objects. They must be set before onCreateApi or any action runs, or the
     * first call on them throws a NullPointerException.
     */
    @Inject private static FuncionarioBusiness funcionarioBusiness;
    @Inject private static EmpregadorBusiness empregadorBusiness;
    @Inject private static REPBusiness repBusiness;
    @Inject private static RelogioBusiness relogioBusiness;
    @Inject private static AFDBusiness afdBusiness;
    @Inject private static SincronizacaoTallezoBusiness sincronizacaoTallezoBusiness;
    @Inject private static ControlIdRestClient controlIdRestClient;
    @Inject private AlertaBusiness alertaBusiness;

    private static Scheduler scheduler;
    private static SchedulerFactory schedulerFactory;

    /**
     * Runs three pulls in a fixed order: clocks, then the employer, then employees. Each result
     * flag is captured instead of stopping on a false, so a failed clock sync still lets the
     * employer and employee syncs run. All three flags are then passed together to record the sync
     * outcome. A thrown exception, unlike a false, skips the remaining steps.
     */
    public static void sincronizarTallezoAction(){
        log.info("Executando sincronizarTallezoAction...");
        boolean successSyncReps = repBusiness.sincronizarREPs();
        boolean successSyncEmpregador = empregadorBusiness.sincronizarEmpregador();
        boolean successSyncFuncionario = funcionarioBusiness.syncFuncionarioTallezo();
        sincronizacaoTallezoBusiness.atualizarDataSyncTallezo(successSyncReps, successSyncEmpregador, successSyncFuncionario);
        log.info("Finalizado sincronizarTallezoAction!!!");
    }

    /**
     * Like the other single-call actions in this class, this only logs around one business call
     * and lets any exception propagate to its caller.
     */
    public static void enviaAFDAction(){
        log.info("Executando enviaAFDAction...");
        afdBusiness.enviaAFDs();
        log.info("Finalizado enviaAFDAction!!!");
    }

    public static void sincronizarRelogiosAction(){
        log.info("Executando sincronizarRelogiosAction...");
        relogioBusiness.sincronizarRelogios();
        log.info("Finalizado sincronizarRelogiosAction!!!");
    }

    public static void buscarAFDsAction(){
        log.info("Executando buscarAFDsAction...");
        afdBusiness.buscarAFDs();
        log.info("Finalizado buscarAFDsAction!!!");
    }

    public static void apagaBackupsAction(){
        log.info("Executando apagaBackupsAction...");
        afdBusiness.apagaBackup();
        log.info("Finalizado apagaBackupsAction!!!");
    }

    public static void pingRelogioAction(){
        log.info("Executando pingRelogioAction...");
        relogioBusiness.pingREPs();
        log.info("Finalizado pingRelogioAction!!!");
    }

    public static void buscaInfoFuncionarioAction(){
        log.info("Executando buscaInfoFuncionarioAction...");
        funcionarioBusiness.buscaInfoFuncionarioREP();
        log.info("Finalizado buscaInfoFuncionarioAction!!!");
    }

    /**
     * The steps run in order: banner, health-check route, scheduler start, then job creation, so
     * each job is added to a scheduler that is already running. Everything sits in one try block,
     * so an exception is only logged and the API still comes up, but the later steps are skipped.
     * If the banner throws, the health-check route is never registered. A failure creating
     * JOB_BUSCA_AFD leaves JOB_ENVIA_AFD, JOB_UPDATE_INFO_FUNCIONARIO and JOB_REMOVE_BACKUP
     * unscheduled.
     */
    @Override
    public void onCreateApi(Router router) {
        try {
            screenShow();

            log.info("Registrando endpoints...");
            registerEndpoint(router, HttpRequestType.GET, "health-check", this::healthCheck);

            log.info("Iniciando Quartz...");
            schedulerFactory = new StdSchedulerFactory();
            scheduler = schedulerFactory.getScheduler();
            scheduler.start();
            log.info("Quartz iniciado!");

            log.info("Criando Jobs...");
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_PING_RELOGIO);
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_SYNC_TALLEZO);
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_SYNC_RELOGIO);
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_BUSCA_AFD);
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_ENVIA_AFD);
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_UPDATE_INFO_FUNCIONARIO);
            TallezoJobFactory.create(scheduler, TallezoJobFactory.JOB_REMOVE_BACKUP);
            log.info("Jobs criados!");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Logs the current time as day/month/year with 24-hour clock time, the configured version, the
     * employer name and the counts of REPs and employees. Each lookup is null-checked, so a
     * missing employer or an absent list logs the word null instead of throwing. It reads the
     * injected static business objects, so injection must already be done.
     */
    private void screenShow() {
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        log.info("------------------------------------------");
        log.info("TALLEZO CONNECTION");
        log.info("Iniciando API: " + simpleDateFormat.format(now));
        log.info("Versao: " + Config.version);
        log.info("------------------------------------------");
        Empregador empregador = empregadorBusiness.getEmpregador();
        if (empregador != null){
            log.info("Empregador: " + empregador.getName());
        }else {
            log.info("Empregador: null");
        }
        List<REP> reps = repBusiness.getReps();
        if (reps != null){
            log.info("Total de reps configurados: " + reps.size());
        }else {
            log.info("Total de reps configurados: null");
        }
        List<Funcionario> funcionarios = funcionarioBusiness.findAllFuncionarios();
        if (funcionarios != null){
            log.info("Total de funcionarios configurados: " + funcionarios.size());
        }else {
            log.info("Total de funcionarios configurados: null");
        }
        log.info("------------------------------------------");
    }

    /**
     * Endpoint de HealthCheck do serviço
     */
    public void healthCheck(RoutingContext context) {
        // Replies with a fixed body without consulting any business object or the scheduler. It
        // shows that the process answers requests, not that the jobs are healthy.
        responseOk(context, "ok");
    }

}
