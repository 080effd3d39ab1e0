/*
 * HTTP client for the remote time-clock service that uploads filtered AFD punch records, pushes
 * clock status and employee updates, and fetches employees, clocks, the employer and an AFD text
 * export. Every request except getTallezoAfd sends Config.header as its Authorization value, so
 * Config.setUpConfig must have run first or that header is null. JSON replies are parsed by one
 * shared Gson instance. Failures become fallback values (success=false, an empty list, a new empty
 * object or null) rather than exceptions.
 */
package com.tallezo.connect.rest.client.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tallezo.abstractions.client.BasicResponse;
import com.tallezo.abstractions.client.RequestBuilder;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dto.StatusAndNSRDTO;
import com.tallezo.connect.model.dto.StatusDTO;
import com.tallezo.connect.model.entity.Empregador;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.Pendencias;
import com.tallezo.connect.model.entity.REP;
import com.tallezo.connect.rest.config.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TallezoRestClient {

  private static final Logger log = LoggerFactory.getLogger(TallezoRestClient.class);

  /**
   * A single default Gson is shared by every method, both for parsing replies and for serializing
   * request bodies.
   */
  private static final Gson GSON = new GsonBuilder().create();


  /**
   * Uploads an AFD file as one concatenated body built from its valid record lines and returns the
   * service's parsed status and NSR. Every failure path returns a DTO with success=false.
   */
  public StatusAndNSRDTO sendAFD(final File file) {
    try {


      StringBuilder content = new StringBuilder();

      List<String> lines = FileUtils.readLines(file, "UTF-8");

      if (SistemaUtil.isNotEmpty(lines)) {
        for (String line : lines) {
          // Only lines of exactly 38 or 31 characters are kept, and they are appended with no
          // separator. For example, lines of length 38, 12 and 31 yield a 69-character body, with
          // the 12-character line dropped.
          if (line.length() == 38 || line.length() == 31) {
            content.append(line);
          }
        }
      }

      // When no line qualifies, the file is deleted before returning. An IOException, by contrast,
      // returns through the catch and leaves the file on disk.
      if (content.length() == 0) {
        log.info("Arquivo vazio!");
        file.delete();
        return StatusAndNSRDTO.builder().success(false).build();
      }

      final BasicResponse<String> response = new RequestBuilder()
              .post("https://lite.timeclock.example/api/punch-request/afd")
              .header("Authorization", Config.header)
              .header("Content-type", "application/json")
              .body(content.toString())
              .asJson();
      if (response.isSuccess()) {
        return TallezoRestClient.GSON.fromJson(response.getContent(), StatusAndNSRDTO.class);
      }
      // A non-success reply has its body logged as an error before the failure DTO is returned.
      log.error(response.getContent());
      return StatusAndNSRDTO.builder().success(false).build();
    } catch (final IOException e) {
      log.error(e.getMessage(), e);
      return StatusAndNSRDTO.builder().success(false).build();
    }

  }


  /**
   * Reports a clock's online state to a URL keyed by its code. For example, status true sends
   * message "REP online" with online=true, and false sends "REP offline". Only the success flag of
   * the call is returned.
   */
  public boolean updateStatusREP(final REP rep) {
    log.info("===================== Enviando status REP para tallezo ============================");
    final StatusDTO body = StatusDTO.builder()
            .message(rep.isStatus() ? "REP online" : "REP offline")
            .online(rep.isStatus())
            .mac(rep.getMac())
            .serialNumber(rep.getSerialNumber())
            .build();

    final BasicResponse<String> response = new RequestBuilder()
            .put("https://api.timeclock.example/api/employer/electronic-watch/watchs/" + rep.getCode() + "/status")
            .header("Authorization", Config.header)
            .header("Content-type", "application/json")
            .body(body).asJson();
    return response.isSuccess();
  }

  public List<Funcionario> findAllUsuarios() {
    log.info("===================== USUARIO TALLEZO ============================");
    final BasicResponse<String> response = new RequestBuilder()
            .get("https://api.timeclock.example/api/employer/electronic-watch/employees")
            .header("Authorization", Config.header)
            .header("Content-type", "application/json")
            .asJson();
    if (response.isSuccess()) {
      // The anonymous TypeToken subclass keeps the List<Funcionario> element type that erasure
      // would lose, so Gson builds Funcionario objects rather than generic maps.
      final Type listType = new TypeToken<List<Funcionario>>() {
      }.getType();
      return TallezoRestClient.GSON.fromJson(response.getContent(), listType);
    }
    // An error reply yields an empty list, so callers cannot tell a failed call from an empty
    // result.
    return new ArrayList<>();
  }

  public List<REP> findAllREPs() {
    log.info("===================== REPs TALLEZO ============================");
    final BasicResponse<String> response = new RequestBuilder()
            .get("https://api.timeclock.example/api/employer/electronic-watch/watchs")
            .header("Authorization", Config.header)
            .header("Content-type", "application/json")
            .asJson();
    if (response.isSuccess()) {
      final Type listType = new TypeToken<List<REP>>() {
      }.getType();
      return TallezoRestClient.GSON.fromJson(response.getContent(), listType);
    }
    // An error reply yields an empty list, the same fallback as findAllUsuarios.
    return new ArrayList<>();
  }

  public Empregador findEmpregador() {
    log.info("===================== EMPREGADOR TALLEZO ============================");
    final BasicResponse<String> response = new RequestBuilder()
            .get("https://api.timeclock.example/api/employer/electronic-watch/employer")
            .header("Authorization", Config.header)
            .header("Content-type", "application/json")
            .asJson();
    if (response.isSuccess()) {
      return TallezoRestClient.GSON.fromJson(response.getContent(), Empregador.class);
    }
    // A failed call returns a new, empty Empregador instead of null.
    return new Empregador();
  }

  /**
   * Sends the whole Funcionario, serialized by Gson, to a URL built from its code and returns only
   * whether the call succeeded.
   */
  public boolean updateUsuario(final Funcionario funcionario) {
    log.info("======ATUALIZANDO USUARIO NO TALLEZO======");
    return new RequestBuilder()
            .put("https://api.timeclock.example/api/employer/electronic-watch/employees/" + funcionario.getCode())
            .header("Authorization", Config.header)
            .header("Content-type", "application/json")
            .body(TallezoRestClient.GSON.toJson(funcionario))
            .asJson().isSuccess();
  }


  public Pendencias verifyPendency() {
    log.info("");
    final BasicResponse<String> response = new RequestBuilder()
            .get("")
            .header("Authorization", Config.header)
            .header("Content-type", "application/json")
            .asJson();
    if (response.isSuccess()) {
      return TallezoRestClient.GSON.fromJson(response.getContent(), Pendencias.class);
    }
    // An error reply gives a new, empty Pendencias.
    return new Pendencias();
  }


  /**
   * Fetches the AFD export as text, passing the three arguments as query parameters. Any exception
   * is logged and null is returned, so callers must check for null.
   */
  public String getTallezoAfd(final String startDate, final String endDate, final String originalPunchs) {
    try {
      return new RequestBuilder()
              .get("https://api.timeclock-staging.example/api/afd/afd")
              .query("startDate", startDate)
              .query("endDate", endDate)
              .query("originalPunchs", originalPunchs)
              .header("Content-length", "0")
              .header("Authorization", Config.header)
              .asText("\n");
    } catch (final Exception e) {
      log.error(e.getMessage(), e);
      return null;
    }
  }


}
