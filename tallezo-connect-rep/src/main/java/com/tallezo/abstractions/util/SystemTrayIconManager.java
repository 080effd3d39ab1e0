/*
 * Puts an icon with a popup menu in the desktop system tray; the menu items trigger the
 * application's sync, ping, restart and exit actions. The constructor builds the menu and icon but
 * does not show them, so addIcons must be called afterwards to place the icon in the tray. If the
 * platform has no system tray, the constructor returns early and leaves systemTray null, and
 * addIcons then does nothing. Each sync or ping item calls a static TallezoConnectApi operation
 * from the AWT event thread and shows a confirmation dialog once that call returns. Restart
 * launches a new JVM on the running archive and then exits the current one.
 */
package com.tallezo.abstractions.util;

import com.tallezo.abstractions.injection.Inject;
import com.tallezo.connect.rest.TallezoConnectApi;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemTrayIconManager {

	private static final Logger log = LoggerFactory.getLogger(SystemTrayIconManager.class);

	private SystemTray systemTray;
	private TrayIcon trayIcon;

	@Inject
	private static TallezoConnectApi tallezoConnectApi;

	/**
	 * Items are created in one order but added to the popup in another, so database sync appears
	 * first and exit last.
	 */
	public SystemTrayIconManager() {
		if (!SystemTray.isSupported()) {
			return;
		}

		systemTray = SystemTray.getSystemTray();

		logAppInfo();

		final PopupMenu popup = new PopupMenu("Tallezo Connect - REP");

		MenuItem itemAtualizaInfoFuncionario = new MenuItem("Buscar info de Funcionarios");
		itemAtualizaInfoFuncionario.addActionListener(this::actionBuscaInfoFuncionario);

		MenuItem itemEnviarAFD = new MenuItem("Enviar AFDs");
		itemEnviarAFD.addActionListener(this::actionEnviaAFD);
		
		MenuItem itemSincronizarRelogios = new MenuItem("Sincronizar Relogios");
		itemSincronizarRelogios.addActionListener(this::actionSyncRelogios);

		MenuItem itemSincronizaBanco = new MenuItem("Sincronizar Banco");
		itemSincronizaBanco.addActionListener(this::actionSyncBanco);
		
		MenuItem itemPingREP = new MenuItem("Ping REP");
		itemPingREP.addActionListener(this::actionPingREP);
		
		MenuItem itemRestart = new MenuItem("Reiniciar");
		itemRestart.addActionListener(this::actionRestart);

		MenuItem itemExit = new MenuItem("Fechar");
		itemExit.addActionListener(this::actionExit);

		popup.add(itemSincronizaBanco);
		popup.add(itemEnviarAFD);
		popup.add(itemAtualizaInfoFuncionario);
		popup.add(itemSincronizarRelogios);
		popup.add(itemPingREP);
		popup.add(itemRestart);
		popup.add(itemExit);

		// The image is read from the classpath root. If reading fails with an IOException, the
		// error is only logged and trayIcon is not set.
		try (InputStream resourceAsStream = SystemTrayIconManager.class.getResourceAsStream("/tallezo.png")) {
			trayIcon = new TrayIcon(getSystemTrayImage(resourceAsStream), "Tallezo Connect", popup);
			trayIcon.setImageAutoSize(true);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

	}
	
	/**
	 * Logs where the running code was loaded from, which is the same path that actionRestart
	 * checks and relaunches.
	 */
	private void logAppInfo(){
		try {
			log.info(getApplicationPath());
		} catch (URISyntaxException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Call this after the constructor. If the tray refuses the icon, the user sees a dialog and
	 * the JVM exits with status -1.
	 */
	public void addIcons() {
		if (systemTray != null) {
			try {
				log.info("...Criando menu no Systray!");
				systemTray.add(trayIcon);
			} catch (AWTException e) {
				log.error(e.getMessage(), e);
				showMessageAndExit();
			}
		}
	}

	private Image getSystemTrayImage(InputStream inputStream) throws IOException {
		return ImageIO.read(inputStream);
	}

	private void showMessageAndExit() {
		JOptionPane.showMessageDialog(null, "Recurso ainda não esta disponível pra o seu sistema");
		System.exit(-1);
	}

	private void actionExit(ActionEvent event) {
		log.info("Saindo...");
		System.exit(0);
	}

	private void actionSyncBanco(ActionEvent actionEvent) {
		log.info("Systray action: Atualizando Banco");
		TallezoConnectApi.sincronizarTallezoAction();
		JOptionPane.showMessageDialog(null, "Banco atualizado");
	}
	
	private void actionPingREP(ActionEvent actionEvent) {
		log.info("Systray action: Pingando reps");
		TallezoConnectApi.pingRelogioAction();
		JOptionPane.showMessageDialog(null, "Ping realizado");
	}
	
	private void actionSyncRelogios(ActionEvent actionEvent) {
		log.info("Systray action: Sincroniza Relogios");
		TallezoConnectApi.sincronizarRelogiosAction();
		JOptionPane.showMessageDialog(null, "Sincroniação dos relógios realizado");
	}

	private void actionBuscaInfoFuncionario(ActionEvent actionEvent) {
		log.info("Systray action: Buscando Info de Funcionarios");
		TallezoConnectApi.buscaInfoFuncionarioAction();
		JOptionPane.showMessageDialog(null, "Busca de informação de funcionario realizado");
	}

	/**
	 * The fetch action is called before the send action, so the send runs only after the fetch has
	 * returned.
	 */
	private void actionEnviaAFD(ActionEvent actionEvent) {
		log.info("Systray action: enviar AFD");
		TallezoConnectApi.buscarAFDsAction();
		TallezoConnectApi.enviaAFDAction();
		JOptionPane.showMessageDialog(null, "Ação de enviar AFD realizada");
	}
	
	/**
	 * Only a path ending in .jar or .exe is relaunched. When running from a class directory such
	 * as target/classes, the method logs the path and returns without exiting.
	 */
	private void actionRestart(ActionEvent event) {
		log.info("Reiniciando...");
		try {
			String javaHome = getJavaHome();
			String currentArchive = getApplicationPath();
			if (!currentArchive.endsWith(".jar") && !currentArchive.endsWith(".exe")) {
				log.info("Tipo de arquivo incompativel!");
				log.info(currentArchive);
				return;
			}
			
			buildCommand(currentArchive, javaHome);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Starts "java -jar <archive>" as a separate process and exits at once without waiting for it,
	 * so the new instance keeps running after this one ends.
	 */
	private void buildCommand(String currentArchive, String javaHome) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(javaHome);
		command.add("-jar");
		command.add(currentArchive);
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.start();
		System.exit(0);
	}

	/**
	 * The code source URL is converted through a URI, so escaped characters such as %20 become
	 * literal spaces in the returned path.
	 */
	private String getApplicationPath() throws URISyntaxException {
		return new File(SystemTrayIconManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
	
	/**
	 * Builds the path to the java launcher of the JVM that is running now, as
	 * <java.home>/bin/java.
	 */
	private String getJavaHome() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

}
