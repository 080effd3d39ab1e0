package com.tallezo.connect;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Aponta user.home para uma pasta nova antes que Constantes seja carregada (cada classe de teste roda em sua JVM). */
public abstract class TemporaryHome {

    static {
        // If the folder cannot be created, class loading fails and no test runs against the real
        // home.
        try {
            System.setProperty("user.home", Files.createTempDirectory("tallezo-home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
