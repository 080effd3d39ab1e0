/*
 * Quartz job that TallezoJobFactory registers as JOB_BUSCA_AFD on the CRON_BUSCAR_AFDS schedule;
 * each firing logs and calls TallezoConnectApi.buscarAFDsAction, ignoring the context.
 */
package com.tallezo.connect.rest.job;

import com.tallezo.connect.rest.TallezoConnectApi;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuscarAFDsJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(BuscarAFDsJob.class);

    public void execute(JobExecutionContext context) {
        log.info("Executando BuscarAFDJob...");
        TallezoConnectApi.buscarAFDsAction();
    }
}
