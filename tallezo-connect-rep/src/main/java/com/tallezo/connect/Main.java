/*
 * Loads the configuration first, then deploys TallezoConnectApi on a new Vert.x instance and adds
 * the system tray icons.
 */
package com.tallezo.connect;

import com.tallezo.abstractions.util.SystemTrayIconManager;
import com.tallezo.connect.rest.TallezoConnectApi;
import com.tallezo.connect.rest.config.Config;

import io.vertx.core.Vertx;

public class Main {

    public static void main(String[] args) {
        Config.setUpConfig();
        Vertx.vertx().deployVerticle(new TallezoConnectApi());
        new SystemTrayIconManager().addIcons();
    }
}
