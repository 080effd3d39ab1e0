/*
 * Moves AFD files between ControlID time clocks, the local disk and the Tallezo service.
 * buscarAFDs logs into each online ControlID REP in parallel, downloads its AFD using the REP's
 * lastNsrSync and writes one AFD_<code>_<timestamp>.txt file per clock. enviaAFDs uploads up to
 * ten such files, moves each accepted one to the backup folder and advances the REP's lastNsrSync
 * from the server's answer, which the next download then uses. apagaBackup deletes old backups,
 * and getTallezoAfd writes the current month's Tallezo AFD to disk and stores the last NSR found
 * in it.
 */
package com.tallezo.connect.model.business;

import com.tallezo.abstractions.injection.Inject;
import com.tallezo.abstractions.util.Constantes;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dao.ControleNsrTallezoDAO;
import com.tallezo.connect.model.dao.REPDAO;
import com.tallezo.connect.model.dto.StatusAndNSRDTO;
import com.tallezo.connect.model.dto.StatusSyncDTO;
import com.tallezo.connect.model.entity.ControleNsrTallezo;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.client.impl.ControlIdRestClient;
import com.tallezo.connect.rest.client.impl.TallezoRestClient;
import com.tallezo.connect.rest.config.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AFDBusiness {
  private static final Logger log = LoggerFactory.getLogger(AFDBusiness.class);

  /**
   * SimpleDateFormat holds mutable state and is not thread-safe, and buscaAFD runs on several pool
   * threads at once, so each thread gets its own formatter.
   */
  private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));

  @Inject
  private TallezoRestClient tallezoRestClient;
  @Inject
  private ControlIdRestClient controlIdRestClient;
  @Inject
  private REPDAO repDAO;
  @Inject
  private ControleNsrTallezoDAO controleNsrTallezoDAO;

  public StatusSyncDTO buscarAFDs() {
    log.info("===================== BUSCANDO AFDs DOS REPs ============================");

    final List<REP> reps = repDAO.findAllControlIDsREPsAndOnline();

    // Returning here also avoids building a pool of zero threads, which newFixedThreadPool rejects
    // with IllegalArgumentException.
    if (SistemaUtil.isEmpty(reps)) {
      return StatusSyncDTO.builder().message("Lista de REPs esta vazia!").build();
    }

    log.info("Foram encontrados " + reps.size() + " relogios");

    log.info("Percorrendo lista de REPs...");
    // All workers share this one status object. It starts as a success, and any failing worker
    // flips it and overwrites the message, so with several failures the last one written is what
    // gets reported.
    final StatusSyncDTO status = StatusSyncDTO.builder().success(true).message("Sucesso!").build();
    // The pool has one thread per REP, so every clock is queried at the same time.
    ExecutorService executor = Executors.newFixedThreadPool(reps.size());
    for (REP rep : reps) {
      Runnable worker = () -> {
        log.info(Thread.currentThread().getName() + " (Start) message = " + rep.getIp());
        buscaAFD(status, rep);
        log.info(Thread.currentThread().getName() + " (End) message = " + rep.getIp());
      };
      executor.execute(worker);
    }
    // shutdown lets the workers already submitted run to the end. The loop below keeps this method
    // from returning until every one of them has terminated.
    executor.shutdown();
    while (!executor.isTerminated()) {
    }

    log.info("Finished all threads");
    return status;
  }

  private void buscaAFD(StatusSyncDTO status, REP rep) {
    try {
      // A missing IP or a failed login returns without touching status, so such REPs do not make
      // the overall result fail.
      if (StringUtils.isBlank(rep.getIp())) {
        log.info("REP esta sem IP Preenchido:" + rep.toString());
        return;
      }
      log.info("Realizando login no REP: " + rep.getIp());
      String session = login(rep);
      if (Strings.isBlank(session)) {
        log.info("Falhou ao Logar no REP - " + rep.toString());
        return;
      }
      log.info("Buscando AFDs...");
      // The session and the REP's lastNsrSync are passed along. enviaAFDs advances lastNsrSync
      // after a successful upload.
      String afd = controlIdRestClient.buscarAFDRelogio(rep.getIp(), session, rep.getLastNsrSync());
      if (StringUtils.isBlank(afd)) {
        log.error("AFD em branco");
        logout(rep.getIp(), session);
        return;
      }
      // For a REP with code 7 this gives AFD_7_ followed by a 14-digit yyyyMMddHHmmss stamp and
      // .txt. enviaAFDs later reads the code back from between the first two underscores.
      String path = Constantes.TALLEZO_CONNECTION_AFDS + "AFD_" + rep.getCode() + "_" + DATE_FORMAT.get().format(new Date()) + ".txt";
      log.info("Criando arquivo no caminho " + path);
      try (BufferedWriter bw = new BufferedWriter(new FileWriter(path))) {
        // The serial number line is written ahead of the AFD content, so the file itself names the
        // clock it came from.
        bw.write("SERIAL_NUMBER:" + rep.getSerialNumber());
        bw.newLine();
        bw.write(afd);
      } catch (IOException e) {
        log.error(e.getMessage(), e);
        // A write failure marks the whole run as failed but still logs out, which closes the clock
        // session before returning.
        status.setSuccess(false);
        status.setMessage("IOException " + e.getMessage());
        logout(rep.getIp(), session);
        return;
      }
      log.info("Salvando data do AFD local");
      // The local AFD time is saved only after the file has been written completely.
      rep.setDataHoraAFDLocal(new Date());
      repDAO.saveOrUpdate(rep);
      log.info("Realizando logout do REP: " + rep.getIp());
      logout(rep.getIp(), session);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      status.setSuccess(false);
      status.setMessage("Error " + e.getMessage());
    }
  }

  public StatusSyncDTO enviaAFDs() {
    log.info("======BUSCANDO AFDs no DISCO======");
    StatusSyncDTO status = StatusSyncDTO.builder().message("Sucesso!").success(true).build();

    try {
      File pathFile = new File(Constantes.TALLEZO_CONNECTION_AFDS);
      // Only regular files are listed. listFiles returns null when the folder is missing or
      // unreadable, and ArrayUtils.isEmpty treats that null like an empty array.
      File[] files = pathFile.listFiles(File::isFile);

      if (ArrayUtils.isEmpty(files))
        return StatusSyncDTO.builder().message("lista de arquivos vazia!!").build();

      int count = 0;
      for (File file : files) {

        // Files over 900000 bytes are skipped before the counter below, so they are neither sent
        // nor counted against the ten-file limit.
        if (file.length() > 900000) {
          log.warn("Não é possivel enviar " + file.getName() + ", arquivo muito grande");
          continue;
        }

        StatusAndNSRDTO response = tallezoRestClient.sendAFD(file);

        // A rejected upload leaves the file where it is, so it is tried again on the next run.
        if (!response.isSuccess()) {
          status.setSuccess(false);
          status.setMessage("Falha ao enviar AFD ou arquivo em BRANCO!!");
        } else {
          try {
            log.info("Envio de AFDs com sucesso!");
            log.info("Movendo para Backup: " + file.getName());
            // The file is moved before the REP is updated. If the update then fails, the file is
            // already in the backup folder and will not be resent.
            Files.move(Paths.get(file.getPath()), Paths.get(Constantes.TALLEZO_CONNECTION_BACKUPS + file.getName()));

            // Takes the REP code from the name buscaAFD wrote. For example, AFD_7_<stamp>.txt
            // splits into AFD, 7 and <stamp>.txt, which gives code 7.
            Long codeREP = Long.valueOf(file.getName().split("_")[1]);
            REP rep = repDAO.findByCode(codeREP);

            log.info("Atualizando ultimo NSR enviado");
            if (updateLastNSR(response, rep)) {
              rep.setLastNsrSync(response.getLastSuccessNsr());
            }
            rep.setDataHoraAFDRemoto(new Date());
            repDAO.saveOrUpdate(rep);

          } catch (Exception e) {
            log.error(e.getMessage(), e);
            status.setSuccess(false);
            status.setMessage("Falha ao mover arquivo!!");
          }

        }

        // no máximo 10 arquivos enviados por execução
        if (++count == 10) {
          // The counter rises for every upload attempt, failed or not, so one run sends at most
          // ten files.
          break;
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      log.info("Pasta sem arquivo!!");
      status.setSuccess(false);
      status.setMessage("Error " + e.getMessage());
    }
    return status;
  }

  /**
   * Only ever moves lastNsrSync forward. With 100 stored, an answer of 120 returns true and 90
   * returns false. A null stored value accepts any non-null answer, and a null response or null
   * NSR never updates it.
   */
  private boolean updateLastNSR(StatusAndNSRDTO response, REP rep) {
    return response != null && response.getLastSuccessNsr() != null &&
            (rep.getLastNsrSync() == null || rep.getLastNsrSync().intValue() < response.getLastSuccessNsr().intValue());
  }

  public StatusSyncDTO apagaBackup() {
    try {

      File pathFile = new File(Constantes.TALLEZO_CONNECTION_BACKUPS);
      File[] files = pathFile.listFiles(File::isFile);

      if (ArrayUtils.isEmpty(files))
        return StatusSyncDTO.builder().message("lista de arquivos vazia!!").build();

      for (File file : files) {
        Date dateFile = new Date(file.lastModified());
        long diffInMillis = new Date().getTime() - dateFile.getTime();
        // convert truncates toward zero, so a file 5 days and 23 hours old counts as 5 and is
        // kept. Only files at least 6 full days old pass the check below.
        int diffInDays = (int) TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);

        if (diffInDays > 5) {
          log.info("Documento tem mais de 5 dias");
          log.info(file.delete() ? "Arquivo Deletado" : "Falha ao tentar Deletar Arquivo!");
        } else {
          log.info("Documento tem menos de 5 dias");
        }
      }

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // On failure the result carries only the error message. Files deleted before the error stay
      // deleted.
      return StatusSyncDTO.builder().message("Error: " + e.getMessage()).build();
    }
    return StatusSyncDTO.builder().success(true).message("Sucesso!").build();
  }

  private String login(REP rep) {
    return controlIdRestClient.login(rep);
  }

  private void logout(String ip, String session) {
    controlIdRestClient.logoutRelogio(ip, session);
  }

  public void getTallezoAfd() {
    // The control row always uses id 42. An existing row is updated, and otherwise a new one is
    // given that id.
    ControleNsrTallezo controleNsr = controleNsrTallezoDAO.findByPK(42) == null ? new ControleNsrTallezo() : controleNsrTallezoDAO.findByPK(42);
    controleNsr.setId(42L);

    Calendar calendario = Calendar.getInstance();
    Date endDate = calendario.getTime();
    // Moves the calendar back to the first day of the current month at 00:00:00.000, so the window
    // runs from the start of the month to now. Both ends are sent as epoch milliseconds.
    calendario.set(Calendar.DAY_OF_MONTH, 1);
    calendario.set(Calendar.HOUR_OF_DAY, 0);
    calendario.set(Calendar.MINUTE, 0);
    calendario.set(Calendar.SECOND, 0);
    calendario.set(Calendar.MILLISECOND, 0);
    Date startDate = calendario.getTime();

    // Each match is a 9-digit number, a literal 3, a 12-digit date-time shaped ddMM20yyHHmm and
    // then 11 or 12 more digits. Only the 9-digit group is used.
    final Pattern pattern = Pattern.compile("(\\d{9})3([0-3]\\d[0-1]\\d20[1-2]\\d[0-2]\\d[0-5]\\d)(\\d{11,12})", Pattern.MULTILINE);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    log.info("Data inicio: " + startDate);
    log.info("Data fim: " + endDate);
    String afd = tallezoRestClient.getTallezoAfd(Long.toString(startDate.getTime()), Long.toString(endDate.getTime()), "false");


    if (StringUtils.isEmpty(afd)) {
      log.error("AFD em branco");
      return;
    }
    final Matcher matcher = pattern.matcher(afd);

    // Each match overwrites the NSR, so the last matching line in the AFD wins. With no match, the
    // row keeps its stored NSR.
    while (matcher.find()) {
      controleNsr.setNsr(Long.parseLong(matcher.group(1)));
    }

    log.info("Criando diretorio!");
    String path;
    if (StringUtils.isNotEmpty(Config.diretorio)) {
      // Backslashes in the configured folder become the platform separator, so a Windows-style
      // setting works on other systems too. An empty setting falls back to the AFD folder that
      // enviaAFDs uploads from.
      String dir = Config.diretorio.replace("\\", System.getProperty("file.separator"));
      path = dir + System.getProperty("file.separator") + "AFD_TALLEZO_" + sdf.format(new Date()) + ".txt";
    } else {
      path = Constantes.TALLEZO_CONNECTION_AFDS + "AFD_TALLEZO_" + sdf.format(new Date()) + ".txt";
    }

    log.info("Criado arquivo no caminho " + path);

    try (BufferedWriter bw = new BufferedWriter(new FileWriter(path))) {
      bw.write(afd);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      return;
    }

    // The NSR is saved only after the file is written. A write failure returns earlier and leaves
    // the stored row unchanged.
    controleNsrTallezoDAO.saveOrUpdate(controleNsr);
  }
}
