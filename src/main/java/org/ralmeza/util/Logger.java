/*
 * Static logging calls in which info forwards a message at INFORMATION level with a fixed prefix
 * to log.
 */
package org.ralmeza.util;

public class Logger {
	
	public static enum LogLevel {
		
		INFORMATION, DEBUG, ERROR, VERBOSE, WARNING
	}
	
	public static void info(String msg) {
		
		log(LogLevel.INFORMATION, "BarcodeScanner Log", msg);
	}
	
	// logging is disabled: messages are discarded
	@SuppressWarnings({"static-method", "unused"})
	public static void log(LogLevel logLevel, String prefix, String msg) {
		
	}
	
}
