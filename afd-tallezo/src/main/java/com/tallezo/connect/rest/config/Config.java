/*
 * Loads three settings (TALLEZO_HEADER, CRON_CRIA_AFD_TALLEZO and DIRETORIO) from
 * config.properties under TALLEZO_CONNECTION_HOME into public static fields that other code reads.
 * setUpConfig first writes that file from the bundled default-config.properties when it is absent,
 * then reads it back. An existing file is never rewritten. Errors are only logged, so any field
 * that could not be loaded stays null.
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
   * Only these keys are copied from the defaults into a new local file. A key missing from the
   * defaults is written as the literal text "null", which is later read back as that string.
   */
  private final static List<String> keys = Arrays.asList("TALLEZO_HEADER", "CRON_CRIA_AFD_TALLEZO", "DIRETORIO");
  private static final String PATH_TO_LOCAL_CONFIG = Constantes.TALLEZO_CONNECTION_HOME + "config.properties";

  public static String version = "20200706160000";
  public static String header;
  public static String CRON_CRIA_AFD_TALLEZO;
  public static String diretorio;

  public static void setUpConfig() {

    //Inicializando config local
    Config.createConfigFileIfNotExists();

    //Carregando config local para objetos
    try (InputStream input = new FileInputStream(Config.PATH_TO_LOCAL_CONFIG)) {
      final Properties prop = new Properties();
      prop.load(input);
      // A key absent from the local file leaves its field null.
      Config.header = prop.getProperty("TALLEZO_HEADER");
      Config.CRON_CRIA_AFD_TALLEZO = prop.getProperty("CRON_CRIA_AFD_TALLEZO");
      Config.diretorio = prop.getProperty("DIRETORIO");

    } catch (final IOException ex) {
      log.error(ex.getMessage(), ex);
    }

  }

  private static void createConfigFileIfNotExists() {
    final File file = new File(Config.PATH_TO_LOCAL_CONFIG);
    // An existing file is kept as it is, so keys added to the defaults afterwards never reach it.
    if (!file.exists()) {
      try (InputStream input = Config.class.getClassLoader().getResourceAsStream("default-config.properties")) {
        //Inicializando arquivo de configuração padrão
        final Properties prop = new Properties();
        // If the default resource is missing, input is null and load throws, which the catch below
        // only logs. The file is then not created, and the read in setUpConfig fails as well.
        prop.load(input);
        final Map<String, String> configs = new HashMap<>();
        for (final String key : Config.keys) {
          configs.put(key, prop.getProperty(key));
        }
        // Lines come out in HashMap iteration order, so the key order in the written file is not
        // fixed.
        final List<String> lines = configs.entrySet().stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        FileUtils.writeLines(file, lines);
        log.info("Create Local Config File Success!");
      } catch (final Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }
}
