/*
 * Names the loggers that ping output, door-log sending and door events are routed to.
 */
package com.tallezo.connect;

public class ConfigLogger {
	
	public static final String PING_LOGGER = "com.tallezo.smartlocker.ping";
	
	public static final String SEND_LOG_DOOR_LOGGER = "com.tallezo.smartlocker.sendlogdoor";
	
	public static final String DOOR_LOGGER = "com.tallezo.smartlocker.door";

}
