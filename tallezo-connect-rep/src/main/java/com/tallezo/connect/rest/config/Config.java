/*
 * Loads the connector's scheduling settings from a local config.properties into public static
 * fields that other code reads, such as the cron expressions TallezoJobFactory uses. setUpConfig
 * first seeds that file from the bundled default-config.properties if it is absent, then reads it.
 * So setUpConfig must run before any field is used; until then, and after a failed read, the
 * fields stay null.
 */
package com.tallezo.connect.rest.config;

import com.tallezo.abstractions.util.Constantes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

    private static final Logger log = LoggerFactory.getLogger(Config.class);

    /**
     * Only these keys are copied from the bundled defaults into a newly created local file; any
     * other key in the defaults is dropped.
     */
    private static final List<String> keys = Arrays.asList(
            "TALLEZO_HEADER",
            "CRON_PING_RELOGIO",
            "CRON_SINCRONIZAR_TALLEZO",
            "CRON_SINCRONIZAR_RELOGIOS",
            "CRON_BUSCAR_AFDS",
            "CRON_ENVIA_AFD_TALLEZO",
            "CRON_ATUALIZA_INFO_FUNCIONARIO",
            "CRON_APAGA_BACKUP"
    );

    /**
     * The home constant is concatenated directly with the file name, so it must already end with a
     * path separator for the file to land inside that directory.
     */
    private static final String PATH_TO_LOCAL_CONFIG = Constantes.TALLEZO_CONNECTION_HOME + "config.properties";


    public static String version = "20200706160000";
    public static String header;
    public static String CRON_PING_RELOGIO;
    public static String CRON_SINCRONIZAR_TALLEZO;
    public static String CRON_SINCRONIZAR_RELOGIOS;
    public static String CRON_BUSCAR_AFDS;
    public static String CRON_ENVIA_AFD_TALLEZO;
    public static String CRON_ATUALIZA_INFO_FUNCIONARIO;
    public static String CRON_APAGA_BACKUP;

    public static void setUpConfig () {
        createConfigFileIfNotExists();

        try (InputStream input = new FileInputStream(PATH_TO_LOCAL_CONFIG)) {
            Properties prop = new Properties();
            prop.load(input);
            // A key absent from the file yields null. TALLEZO_HEADER fills the lowercase header
            // field.
            header = prop.getProperty("TALLEZO_HEADER");
            CRON_PING_RELOGIO = prop.getProperty("CRON_PING_RELOGIO");
            CRON_SINCRONIZAR_TALLEZO = prop.getProperty("CRON_SINCRONIZAR_TALLEZO");
            CRON_SINCRONIZAR_RELOGIOS = prop.getProperty("CRON_SINCRONIZAR_RELOGIOS");
            CRON_BUSCAR_AFDS = prop.getProperty("CRON_BUSCAR_AFDS");
            CRON_ENVIA_AFD_TALLEZO = prop.getProperty("CRON_ENVIA_AFD_TALLEZO");
            CRON_ATUALIZA_INFO_FUNCIONARIO = prop.getProperty("CRON_ATUALIZA_INFO_FUNCIONARIO");
            CRON_APAGA_BACKUP = prop.getProperty("CRON_APAGA_BACKUP");

        } catch (IOException ex) {
            // A read failure is only logged, leaving every field at its previous value.
            log.error(ex.getMessage(), ex);
        }
    }

    private static void createConfigFileIfNotExists() {
        File file = new File(PATH_TO_LOCAL_CONFIG);
        if (!file.exists()) {
            // If the classpath resource is missing, the stream is null and prop.load throws. The
            // catch below logs it without creating the file, and the read in setUpConfig then
            // fails too.
            try (InputStream input = Config.class.getClassLoader().getResourceAsStream("default-config.properties")) {
                Properties prop = new Properties();

                // load a properties file
                prop.load(input);

                Map<String, String> configs = new HashMap<>();
                for (String key : keys) {
                    configs.put(key, prop.getProperty(key));
                }
                // HashMap keeps no fixed order, so the line order in the written file is
                // arbitrary. A key missing from the defaults is written as KEY=null.
                List<String> lines = configs.entrySet().stream()
                        .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue())).collect(Collectors.toList());
                FileUtils.writeLines(file, lines);
                log.info("Create Local Config File Success!");
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
            }
        }
    }
}
