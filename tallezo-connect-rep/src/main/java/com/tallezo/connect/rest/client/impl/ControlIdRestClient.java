/*
 * Talks to a time clock (REP) over HTTPS on port 443 through its .fcgi endpoints. The session
 * token from login is passed on each later call, either appended to the URL or as a session query
 * parameter, and logoutRelogio ends it. Between those calls the client adds, updates, removes and
 * loads users, reads device information, writes the employer record and downloads AFD content as
 * text. Most failures are reported through logs or neutral results, such as an empty session,
 * null, or a status with exists false.
 */
package com.tallezo.connect.rest.client.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jayway.jsonpath.JsonPath;
import com.tallezo.abstractions.client.BasicResponse;
import com.tallezo.abstractions.client.RequestBuilder;
import com.tallezo.abstractions.util.SistemaUtil;
import com.tallezo.connect.model.dto.CompanyDTO;
import com.tallezo.connect.model.dto.FilterAFDDTO;
import com.tallezo.connect.model.dto.InfoREPDTO;
import com.tallezo.connect.model.dto.ListUserDTO;
import com.tallezo.connect.model.dto.LoginDTO;
import com.tallezo.connect.model.dto.StatusUsuarioREPDTO;
import com.tallezo.connect.model.dto.UserDTO;
import com.tallezo.connect.model.entity.Empregador;
import com.tallezo.connect.model.entity.Funcionario;
import com.tallezo.connect.model.entity.REP;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlIdRestClient {
    private static final Logger log = LoggerFactory.getLogger(ControlIdRestClient.class);

    /**
     * A single shared instance, used here only to parse responses into DTOs.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Posts the REP's login and password as JSON and returns the session field of the first
     * successful response. It tries up to four times back to back, with no pause, and logs the
     * status and body of each failure. After four failures it returns an empty string, so callers
     * must treat that result as having no session.
     */
    public String login(REP rep){
        log.info("===================== LOGIN =============================");
        LoginDTO body = LoginDTO
                .builder()
                .login(rep.getLogin())
                .password(rep.getPassword())
                .build();
        for (int tentativas = 0; tentativas < 4; tentativas++) {
            BasicResponse<String> response = new RequestBuilder()
                    .post("https://" + rep.getIp() + ":443/login.fcgi")
                    .header("Content-type", "application/json")
                    .body(body)
                    .ignoreSSL()
                    .asJson();
            if (response.isSuccess()) {
                log.info("Login realizado com sucesso");
                // JsonPath reads the top-level session field. A success body without that field
                // makes JsonPath throw, and nothing here catches it.
                return JsonPath.read(response.getContent(), "$.session");
            } else {
                log.info(response.getStatus().toString());
                log.info("Conteudo da resposta: " + response.getContent());
            }
        }
        return "";
    }

    public void logoutRelogio(String ip, String session){
        log.info("===================== LOGOUT =============================");
        new RequestBuilder()
                .post("https://" + ip + ":443/logout.fcgi?session=" + session)
                .header("Content-type", "application/json")
                .asJson();
    }

    /**
     * Builds one user from the employee record, with PIS and RFID converted by
     * SistemaUtil.tryParseLong, and posts it wrapped as a users array holding a single entry.
     * templates must not be null, since its size is read, and an empty list leaves the templates
     * field unset. The outcome is only logged, so the caller cannot tell that an insert was
     * rejected.
     */
    public void insertUsuarioREP(String ip, String session, Funcionario funcionario,  List<String> templates){
        log.info("===================== CADASTRAR USUARIO =============================");
        Map<String, List<UserDTO>> body = new HashMap<>();
        UserDTO user = UserDTO.builder()
                .admin(funcionario.isAdmin())
                .bars(funcionario.getBars())
                .code(funcionario.getCodeREP())
                .name(funcionario.getName())
                .password(funcionario.getPassword())
                .pis(SistemaUtil.tryParseLong(funcionario.getPis()))
                .rfid(SistemaUtil.tryParseLong(funcionario.getRfid()))
                .build();

        if (templates.size() > 0) {
            user.setTemplates(templates);
        }

        body.put("users", Collections.singletonList(user));

        BasicResponse<String> response = new RequestBuilder()
                .post("https://" + ip + ":443/add_users.fcgi?session=" + session)
                .header("Content-type", "application/json")
                .body(body)
                .asJson();

        if (response.isSuccess()){
            log.info("Funcionario cadastrado no REP");
        } else {
            log.info("Erro ao cadastrar: " +response.getContent());
        }
    }

    /**
     * Sends the same user shape as insertUsuarioREP, but to update_users.fcgi. Templates are
     * attached only when the list is non-empty and templateAlreadyExists is false. For example,
     * with two templates and templateAlreadyExists true, the user is updated with no templates in
     * the body. As with insert, the result is only logged.
     */
    public void updateUsuarioREP(String ip, String session, Funcionario funcionario,  boolean templateAlreadyExists, List<String> templates) {
        log.info("===================== ALTERAR USUARIO =============================");
        Map<String, List<UserDTO>> body = new HashMap<>();
        UserDTO user = UserDTO.builder()
                .admin(funcionario.isAdmin())
                .bars(funcionario.getBars())
                .name(funcionario.getName())
                .code(funcionario.getCodeREP())
                .pis(SistemaUtil.tryParseLong(funcionario.getPis()))
                .password(funcionario.getPassword())
                .rfid(SistemaUtil.tryParseLong(funcionario.getRfid()))
                .build();
        if (templates.size() > 0 && !templateAlreadyExists) {
            user.setTemplates(templates);
        }
        body.put("users", Collections.singletonList(user));
        BasicResponse<String> response = new RequestBuilder()
                .post("https://" + ip + ":443/update_users.fcgi?session=" + session)
                .header("Content-type", "application/json")
                .body(body)
                .asJson();

        if (response.isSuccess()){
            log.info("Funcionario atualizado no REP");
        } else {
            log.info("Erro ao atualizar: " +response.getContent());
        }
    }

    /**
     * Identifies the user to remove by the numeric PIS alone, sent as a users array with one
     * value. The response is not examined, and any exception is logged and swallowed.
     */
    public void removeUsuarioREP(String ip, String session, Funcionario funcionario){
        try {
            log.info("===================== REMOVER USUARIO =============================");
            Map<String, List<Long>> body = new HashMap<>();
            body.put("users", Collections.singletonList(SistemaUtil.tryParseLong(funcionario.getPis())));
            new RequestBuilder()
                    .post("https://" + ip + ":443/remove_users.fcgi")
                    .query("session", session)
                    .header("Content-type", "application/json")
                    .body(body)
                    .asJson();
        }catch (Exception e){
            log.info("Funcionario removido no REP");
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Loads one user by PIS with templates included. When the response succeeds and the user list
     * is non-empty, exists is true. Any non-success, empty list or exception yields exists false
     * with no other field set.
     */
    public StatusUsuarioREPDTO obtemUsuario(String ip, String session, String pis) {
        try {
            log.info("===================== BUSCANDO USUARIO =============================");
            Map<String, Object> body = new HashMap<>();
            body.put("users_pis", Collections.singletonList(SistemaUtil.tryParseLong(pis)));
            body.put("templates", Boolean.TRUE);
            BasicResponse<String> response = new RequestBuilder()
                    .post("https://" + ip + ":443/load_users.fcgi")
                    .query("session", session)
                    .header("Content-type", "application/json")
                    .body(body)
                    .asJson();
            if(response.isSuccess()) {
                ListUserDTO users = GSON.fromJson(response.getContent(), ListUserDTO.class);
                if (users != null && SistemaUtil.isNotEmpty(users.getUsers())){
                    StatusUsuarioREPDTO result = StatusUsuarioREPDTO
                            .builder()
                            .exists(true)
                            .build();

                    users
                            .getUsers()
                            .stream()
                            .findFirst()
                            .ifPresent(it -> result.setCode(it.getCode()));

                    users
                            .getUsers()
                            .stream()
                            .findFirst()
                            .ifPresent(it -> result.setPassword(it.getPassword()));

                    users
                            .getUsers()
                            .stream()
                            .findFirst()
                            .ifPresent(it -> result.setAdmin(it.isAdmin()));

                    // Code, password, admin and RFID all come from the first user. The template,
                    // however, comes from the first user whose template list is non-empty, which
                    // can be a later entry than the one those fields came from.
                    users
                            .getUsers()
                            .stream()
                            .filter(it -> SistemaUtil.isNotEmpty(it.getTemplates()))
                            .findFirst()
                            .ifPresent(it -> result.setTemplate(it.getTemplates()));

                    users
                            .getUsers()
                            .stream()
                            .findFirst()
                            .ifPresent(it -> result.setRfid(it.getRfid()));

                    return result;
                }
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return StatusUsuarioREPDTO
                        .builder()
                        .exists(false)
                        .build();
        }
        log.info("Resposta sem sucesso!!");
        return StatusUsuarioREPDTO
                .builder()
                .exists(false)
                .build();
    }

    /**
     * Requests device information with an empty JSON object as the body. It retries up to six
     * times in a row, with no pause, and parses the first successful response into InfoREPDTO. It
     * returns null when all six attempts fail or when anything throws, so callers must null-check
     * the result.
     */
    public InfoREPDTO findInfoREP(String ip, String session) {
        try{
            log.info("===================== INFORMACAO REP =============================");
            for (int tentativas = 0; tentativas < 6; tentativas++) {
                BasicResponse<String> response = new RequestBuilder()
                        .post("https://" + ip + ":443/get_about.fcgi")
                        .query("session", session)
                        .header("Content-type", "application/json")
                        .body("{}")
                        .ignoreSSL()
                        .asJson();
                if (response.isSuccess()){
                    return GSON.fromJson(response.getContent(), InfoREPDTO.class);
                }
            }
            return null;
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * With a known NSR, the request starts at the next one: nsr 120 sends initial_nsr 121, so the
     * record already held is not fetched again. With no NSR, it filters by today's date instead.
     * Any exception gives null.
     */
    public String buscarAFDRelogio(String ip, String session, Integer nsr) {
        try {
            log.info("===================== BUSCAR AFD =============================");
            if (nsr != null){
                FilterAFDDTO body = FilterAFDDTO.builder().initial_nsr(nsr+1).build();
                return getAFDSendBody(ip, session, body);
            }

            // The date filter is nested under an initial_date key, while the NSR filter above is
            // sent as the top-level body. Calendar.MONTH counts from zero, hence the +1: March
            // reads as 2 and is sent as 3.
            Map<String, FilterAFDDTO> body = new HashMap<>();
            body.put("initial_date", FilterAFDDTO.builder()
                    .day(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                    .month(Calendar.getInstance().get(Calendar.MONTH) + 1)
                    .year(Calendar.getInstance().get(Calendar.YEAR))
                    .build());
            return getAFDSendBody(ip, session, body);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Requests the AFD with no filter and an explicit zero Content-length. It returns whatever
     * asText yields when given a newline argument.
     */
    public String buscarAFDCompletoRelogio(String ip, String session){
        return new RequestBuilder()
                .post("https://" + ip + ":443/get_afd.fcgi")
                .query("session", session)
                .header("Content-length", "0")
                .asText("\n");
    }

    /**
     * Shared by both filtered paths of buscarAFDRelogio. The body may be a DTO or a map and is
     * passed to the request builder unchanged.
     */
    private String getAFDSendBody(String ip, String session, Object body){
        return new RequestBuilder()
                .post("https://" + ip + ":443/get_afd.fcgi")
                .query("session", session)
                .header("Content-type", "application/json")
                .body(body)
                .asText("\n");
    }


    /**
     * Writes the employer into the REP under a company key, with tipoDoc fixed at 1, cpfCnpj taken
     * from getCnpj, and CEI, name and address copied as they are. When the employer has no CPF, a
     * fixed literal is sent in its place. The response body is logged but not checked.
     */
    public void saveEmpregadorREP(String ip, String session, Empregador empregador) {
        log.info("===================== CADASTRAR EMPREGADOR =============================");
        Map<String, CompanyDTO> body = new HashMap<>();
        body.put("company", CompanyDTO
                    .builder()
                    .tipoDoc(1)
                    .cpfCnpj(empregador.getCnpj())
                    .cei(empregador.getCei())
                    .cpf(empregador.getCpf() == null ? 12345678912L : empregador.getCpf())
                    .name(empregador.getName())
                    .address(empregador.getAddress())
                    .build()
        );

        BasicResponse<String> response = new RequestBuilder()
                .post("https://" + ip + ":443/edit_company.fcgi?session=" + session)
                .header("Content-type", "application/json")
                .body(body)
                .asJson();

        log.info(response.getContent());
    }

}
