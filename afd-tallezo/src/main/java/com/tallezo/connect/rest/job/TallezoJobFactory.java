/*
 * Registers Quartz jobs on a caller-supplied scheduler by type name: create switches on the type
 * string, and only JOB_CRIA_AFD_TALLEZO is handled, pairing a CriaAFDJob detail with a cron
 * trigger built from Config.CRON_CRIA_AFD_TALLEZO.
 */
package com.tallezo.connect.rest.job;

import com.tallezo.connect.rest.config.Config;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TallezoJobFactory {
	private static final Logger log = LoggerFactory.getLogger(TallezoJobFactory.class);
	public static final String JOB_CRIA_AFD_TALLEZO = "JOB_CRIA_AFD_TALLEZO";

	public static void create(Scheduler scheduler, String type) {

		// A null type throws NullPointerException from the string switch, while any unrecognised
		// type registers nothing.
		switch (type) {
		case JOB_CRIA_AFD_TALLEZO:
			createCriaAfdTallezoJob(scheduler);
			break;
		default:
			break;
		}
	}

	private static void createCriaAfdTallezoJob(Scheduler scheduler) {
		try {
			log.info("Criando CRIA_AFD_TALLEZO: " + Config.CRON_CRIA_AFD_TALLEZO);
			// Job and trigger share group grupo01, so a second registration reuses the same job
			// key, and scheduleJob then throws a SchedulerException that is caught below and only
			// logged.
			JobDetail job = JobBuilder.newJob(CriaAFDJob.class).withIdentity("CRIA_AFD_TALLEZO", "grupo01")
					.build();

			Trigger trigger = TriggerBuilder.newTrigger().withIdentity("CriaAfdTallezoTrigger", "grupo01")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_CRIA_AFD_TALLEZO)).build();
			scheduler.scheduleJob(job, trigger);

		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}
	}

}
