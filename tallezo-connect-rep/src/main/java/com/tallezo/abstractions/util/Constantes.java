/*
 * Builds the per-user folder paths the application writes to, all under a hidden directory in the
 * user's home.
 */
package com.tallezo.abstractions.util;

public class Constantes {

	// DIRETORIOS
	private static final String SEPARATOR = System.getProperty("file.separator");

	private static final String USER_HOME = System.getProperty("user.home");
	
	/**
	 * Each path ends with the platform separator, so callers append a bare file name, as
	 * AFDBusiness does with AFDS + "AFD_...txt".
	 */
	public static final String TALLEZO_CONNECTION_HOME = USER_HOME + SEPARATOR + ".tallezo-connect" + SEPARATOR;
	public static final String TALLEZO_CONNECTION_DATABASE = TALLEZO_CONNECTION_HOME+ "database" + SEPARATOR;
	public static final String TALLEZO_CONNECTION_AFDS = TALLEZO_CONNECTION_HOME + "afds" + SEPARATOR;
	public static final String TALLEZO_CONNECTION_BACKUPS = TALLEZO_CONNECTION_HOME+ "backups" + SEPARATOR;
	
}
