/*
 * Stand-in for the installer agent's logger, which can't be had here: only the members that the
 * plug-in calls, and the switch the stand-in agent sets. Lines go to standard error.
 */
package com.ibm.cic.agent.core.api;

public class IMLogger {

	private static final IMLogger GLOBAL = new IMLogger();

	private boolean debug;

	public static IMLogger getGlobalLogger() {
		return GLOBAL;
	}

	public void setDebugLoggable(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebugLoggable() {
		return debug;
	}

	public void debug(String message) {
		if (debug) {
			System.err.println("DEBUG " + message);
		}
	}

	public void info(String message) {
		System.err.println("INFO " + message);
	}

	public void warning(String message) {
		System.err.println("WARNING " + message);
	}
}
