/*
 * Binds each public static String field to the same-named key of the messages bundle, loaded once
 * at class initialization.
 */
package com.ibm.ws.detect.running.process.v80;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.ws.detect.running.process.v80.messages";

	public static String running_process_message;
	public static String cannot_detect_running_process_message;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
