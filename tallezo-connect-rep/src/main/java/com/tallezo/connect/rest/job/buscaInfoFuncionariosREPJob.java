/*
 * Quartz job that TallezoJobFactory registers as JOB_UPDATE_INFO_FUNCIONARIO on the
 * CRON_ATUALIZA_INFO_FUNCIONARIO schedule; each firing logs and calls
 * TallezoConnectApi.buscaInfoFuncionarioAction, ignoring the execution context.
 */
package com.tallezo.connect.rest.job;

import com.tallezo.connect.rest.TallezoConnectApi;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class buscaInfoFuncionariosREPJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(buscaInfoFuncionariosREPJob.class);

    public void execute(JobExecutionContext context) {
        log.info("Executando JOB_UPDATE_INFO_FUNCIONARIOS...");
        TallezoConnectApi.buscaInfoFuncionarioAction();
    }
}
