/*
 * Registers the connector's seven recurring Quartz jobs on a given scheduler, one job per call.
 * create maps a type key to a private builder. Each builder names the JobDetail after that key,
 * pairs it with a cron trigger built from the matching Config field, and schedules the pair in its
 * own group, grupo01 to grupo07. The cron fields are read at call time, so Config.setUpConfig must
 * have loaded them first.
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

	/**
	 * Type keys accepted by create. Each also becomes the name of its JobDetail, so a key plus its
	 * group identifies that job in the scheduler.
	 */
	public static final String JOB_SYNC_TALLEZO = "JOB_SYNC_TALLEZO";
	public static final String JOB_ENVIA_AFD = "JOB_ENVIA_AFD";
	public static final String JOB_SYNC_RELOGIO = "JOB_SYNC_RELOGIO";
	public static final String JOB_BUSCA_AFD = "JOB_BUSCA_AFD";
	public static final String JOB_REMOVE_BACKUP = "JOB_REMOVE_BACKUP";
	public static final String JOB_PING_RELOGIO = "JOB_PING_RELOGIO";
	public static final String JOB_UPDATE_INFO_FUNCIONARIO = "JOB_UPDATE_INFO_FUNCIONARIO";

	/**
	 * A type that matches no key falls through the switch and schedules nothing, with no log. A
	 * null type throws NullPointerException, because a switch on a String dereferences it.
	 */
	public static void create(Scheduler scheduler, String type) {
		switch (type) {
			case JOB_SYNC_TALLEZO:
				createSincronizaTallezoJob(scheduler);
				break;
			case JOB_ENVIA_AFD:
				createEnviaAFDJob(scheduler);
				break;
			case JOB_SYNC_RELOGIO:
				createSincronizarRelogiosJob(scheduler);
				break;
			case JOB_BUSCA_AFD:
				createBuscarAFDsJob(scheduler);
				break;
			case JOB_REMOVE_BACKUP:
				createApagaBackupJob(scheduler);
				break;
			case JOB_PING_RELOGIO:
				createPingRelogioJob(scheduler);
				break;
			case JOB_UPDATE_INFO_FUNCIONARIO:
				createBuscaInfoFuncionariosREPJob(scheduler);
				break;
		}
	}

	/**
	 * Every builder below follows the same steps. Calling one twice on the same scheduler makes
	 * scheduleJob reject the duplicate job identity with a SchedulerException, which is only
	 * logged.
	 */
	private static void createBuscaInfoFuncionariosREPJob(Scheduler scheduler) {
		try {
			log.info("Criando JOB_UPDATE_INFO_FUNCIONARIO: " + Config.CRON_ATUALIZA_INFO_FUNCIONARIO);
			//Instancia do buscaInfoFuncionariosREP
			JobDetail job = JobBuilder.newJob(buscaInfoFuncionariosREPJob.class)
					.withIdentity(JOB_UPDATE_INFO_FUNCIONARIO, "grupo07").build();

			//Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("AtualizaREPsTallezoTrigger", "grupo07")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_ATUALIZA_INFO_FUNCIONARIO)).build();

			// scheduleJob stores the job and the trigger together and links the trigger to this
			// job. The job fires only while the scheduler is started, which this class never does.
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			// Only SchedulerException is caught here. cronSchedule throws an unchecked exception
			// for a null or malformed Config expression, and that exception escapes to the caller
			// of create.
			log.error(e.getMessage(), e);
		}
	}


	private static void createPingRelogioJob(Scheduler scheduler) {
		try {
			// The expression is logged before it is parsed, so a bad or null value appears in the
			// log just ahead of the exception it causes.
			log.info("Criando JOB_PING_RELOGIO: " + Config.CRON_PING_RELOGIO);
			//Instancia do PingRelogio
			JobDetail job = JobBuilder.newJob(PingRelogioJob.class).withIdentity(JOB_PING_RELOGIO, "grupo06").build();

			//Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("PingRelogioTrigger", "grupo06")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_PING_RELOGIO)).build();

			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}
	}

	private static void createApagaBackupJob(Scheduler scheduler) {
		try {
			log.info("Criando JOB_REMOVE_BACKUP: " + Config.CRON_APAGA_BACKUP);
			//Instancia do ApagaBackup
			JobDetail job = JobBuilder.newJob(ApagaBackupJob.class).withIdentity(JOB_REMOVE_BACKUP, "grupo05").build();

			//Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("ApagaBackupTrigger", "grupo05")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_APAGA_BACKUP)).build();

			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}
	}

	private static void createBuscarAFDsJob(Scheduler scheduler) {
		try {
			// For example, if the key is absent from the file, this logs "Criando JOB_BUSCA_AFD:
			// null" and cronSchedule then throws.
			log.info("Criando JOB_BUSCA_AFD: " + Config.CRON_BUSCAR_AFDS);
			// Instancia do BuscarAFD
			JobDetail job = JobBuilder.newJob(BuscarAFDsJob.class).withIdentity(JOB_BUSCA_AFD, "grupo04").build();

			// Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("BuscarAFDsTrigger", "grupo04")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_BUSCAR_AFDS)).build();

			scheduler.scheduleJob(job, trigger);

		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * A trigger name must be unique within its group. Reusing SincronizarRelogiosTrigger in
	 * grupo03 for another registration would make scheduleJob fail.
	 */
	private static void createSincronizarRelogiosJob(Scheduler scheduler) {
		try {
			log.info("Criando JOB_SYNC_RELOGIO: " + Config.CRON_SINCRONIZAR_RELOGIOS);
			// Instancia do SincronizarRelogios
			JobDetail job = JobBuilder.newJob(SincronizarRelogiosJob.class).withIdentity(JOB_SYNC_RELOGIO, "grupo03").build();

			// Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("SincronizarRelogiosTrigger", "grupo03")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_SINCRONIZAR_RELOGIOS)).build();

			scheduler.scheduleJob(job, trigger);

		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}

	}

	private static void createEnviaAFDJob(Scheduler scheduler) {
		try {
			log.info("Criando JOB_ENVIA_AFD: " + Config.CRON_ENVIA_AFD_TALLEZO);
			// Instancia do EnviaAFD
			// identidade grupo02
			JobDetail job = JobBuilder.newJob(EnviaAFDJob.class).withIdentity(JOB_ENVIA_AFD, "grupo02").build();

			// Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("EnviaAFDTrigger", "grupo02")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_ENVIA_AFD_TALLEZO)).build();

			scheduler.scheduleJob(job, trigger);

		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}

	}

	/**
	 * The trigger is built without an explicit start time, so it starts from when it is built and
	 * fires at the first cron match after that.
	 */
	private static void createSincronizaTallezoJob(Scheduler scheduler) {
		try {
			log.info("Criando JOB_SYNC_TALLEZO: " + Config.CRON_SINCRONIZAR_TALLEZO);
			//Instancia do SincronizaTallezo
			JobDetail job = JobBuilder.newJob(SincronizaTallezoJob.class).
					withIdentity(JOB_SYNC_TALLEZO, "grupo01").build();
			
			//Trigger responsável por chamar o Job conforme o cron configurado
			Trigger trigger = TriggerBuilder.newTrigger()
					.withIdentity("SincronizaTallezoTrigger", "grupo01")
					.withSchedule(CronScheduleBuilder.cronSchedule(Config.CRON_SINCRONIZAR_TALLEZO)).build();
			
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			// The exception is logged rather than rethrown, so create returns normally after a
			// failed registration and its caller cannot tell that the job is missing.
			log.error(e.getMessage(), e);
		}
	}

}
