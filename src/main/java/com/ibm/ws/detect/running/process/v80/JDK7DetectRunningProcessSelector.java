package com.ibm.ws.detect.running.process.v80;

public class JDK7DetectRunningProcessSelector extends DetectRunningProcessSelector{

	private static String PLUGIN_ID_JDK7 = "com.ibm.ws.detect.running.process.jdk.v71";
	
	public JDK7DetectRunningProcessSelector() {
		super();

		// This instance resolves its files from the JDK7 plugin.
		PLUGIN_ID = PLUGIN_ID_JDK7;
	}

}
