/*
 * Stand-in for the installer agent that hosts the plug-in, which can't be had here; it is the
 * program's start and plays the agent's part and no more. It starts the Eclipse runtime found on
 * the classpath as an Equinox framework (Atomos), installs the plug-in folders by reference, loads
 * each selection expression through the plug-in bundle and evaluates it with a context that adapts
 * to the profile (the install location), the agent and the job.
 *
 * Run from the project's root:
 *   Agent <selector class> <install location> [<selector class> <install location>]...
 *         [-silent] [-prerequisites] [-uninstall] [-fix] [-debug]
 */
package com.ibm.cic.agent.core;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.ISelectionExpression;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Agent implements IAgent, AutoCloseable {

	/** The plug-in folders installed by default: the project's root and the JDK 7.1 plug-in. */
	public static final String[] PLUGINS = { ".", "com.ibm.ws.detect.running.process.jdk.v71" };

	private static final String PLUGIN_ID = "com.ibm.ws.detect.running.process.v80";

	private final List<String> commands;
	private final Framework framework;

	/**
	 * Starts a framework with the given plug-in folders installed.
	 *
	 * @param commands the agent's arguments; its switches set the job and the logging
	 */
	public Agent(List<String> commands, String... plugins) throws Exception {
		this.commands = commands;
		// As the Eclipse launcher does: its arguments, one a line.
		System.setProperty("eclipse.commands", String.join("\n", commands) + "\n");
		IMLogger.getGlobalLogger().setDebugLoggable(commands.contains("-debug"));

		Map<String, String> properties = new HashMap<>();
		properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("agent").toString());
		properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ibm.cic.agent.core.api,com.ibm.cic.common.core.model");
		// The plug-in folders hold no classes: they find them in the build's output.
		properties.put("osgi.dev", new File("target/classes").getAbsolutePath());
		framework = Atomos.newAtomos().newFramework(properties);
		framework.start();
		for (String plugin : plugins) {
			framework.getBundleContext().installBundle("reference:" + new File(plugin).getCanonicalFile().toURI()).start();
		}
	}

	@Override
	public boolean isCheckingPrerequisites() {
		return commands.contains("-prerequisites");
	}

	/**
	 * Evaluates a new instance of the selection expression for a profile at the install location.
	 */
	public IStatus evaluate(String selector, String installLocation) throws Exception {
		ISelectionExpression expression = (ISelectionExpression) Platform.getBundle(PLUGIN_ID).loadClass(selector).getDeclaredConstructor().newInstance();
		return expression.evaluate(new Job(installLocation));
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		framework.waitForStop(0);
	}

	/** The job, its profile, and the context the expression is evaluated in. */
	private class Job implements ISelectionExpression.EvaluationContext, IAdaptable, IProfile, IAgentJob {

		private final String installLocation;

		Job(String installLocation) {
			this.installLocation = installLocation;
		}

		@Override
		public String getInstallLocation() {
			return installLocation;
		}

		@Override
		public boolean isUninstall() {
			return commands.contains("-uninstall");
		}

		@Override
		public Object getOffering() {
			// A fix has no offering; otherwise the job stands for its own.
			return commands.contains("-fix") ? null : this;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			Object adapted = adapter == IAgent.class ? Agent.this : this;
			return adapter.isInstance(adapted) ? adapter.cast(adapted) : null;
		}
	}

	/**
	 * Evaluates each pair of selector class and install location in turn and prints a line for
	 * each; exits 1 when a status is an error, else 0.
	 */
	public static void main(String[] args) throws Exception {
		int rc = 0;
		try (Agent agent = new Agent(Arrays.asList(args), PLUGINS)) {
			for (int i = 0; i + 1 < args.length && !args[i].startsWith("-"); i += 2) {
				IStatus status = agent.evaluate(args[i], args[i + 1]);
				System.out.println(args[i + 1] + ": " + status);
				if (status.getSeverity() == IStatus.ERROR) {
					rc = 1;
				}
			}
		}
		System.exit(rc);
	}
}
