/*
 * Starts real processes from copies of /bin/sleep inside temporary install folders, asks an Agent
 * to evaluate a selector class against a folder, and checks the severity, code and message of the
 * returned IStatus. The install and copyPlugin helpers build the folders, and every started
 * process goes into a list that is force-killed after each test. Each test opens its own Agent in
 * try-with-resources so the framework stops. The cases cover agent switches, the opt-out property,
 * the script's permissions, repeated locations and a plug-in without its script.
 */
package com.ibm.ws.detect.running.process.v80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cic.agent.core.Agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the selectors in the stand-in agent, on install folders with processes started from copies
 * of /bin/sleep. A new location or a new agent for each case, so the throttle doesn't answer.
 */
class DetectRunningProcessSelectorTest {

	/**
	 * Agent.evaluate loads the selector by this name through the plug-in bundle, so these must be
	 * fully qualified class names.
	 */
	static final String SELECTOR = DetectRunningProcessSelector.class.getName();
	static final String JDK7_SELECTOR = JDK7DetectRunningProcessSelector.class.getName();

	@TempDir
	Path temp;

	/**
	 * Every process started by install, so stopProcesses can kill it.
	 */
	final List<Process> processes = new ArrayList<>();

	@AfterEach
	void stopProcesses() {
		// Each sleep was started for 60 seconds, so without this it would outlive its test.
		processes.forEach(Process::destroyForcibly);
	}

	/** A new install folder with a process running from each of the given files in it. */
	String install(String name, String... running) throws IOException {
		Path install = temp.resolve(name);
		// Calling install again with the same name reuses the folder, as the throttle test does
		// for "a".
		Files.createDirectories(install);
		for (String file : running) {
			Path program = install.resolve(file);
			// Nested paths such as java/jre/bin/java need their parent folders before the copy.
			Files.createDirectories(program.getParent());
			Files.copy(Paths.get("/bin/sleep"), program);
			// Runs the copy rather than /bin/sleep, so the running executable's path lies inside
			// the install folder.
			processes.add(new ProcessBuilder(program.toString(), "60").start());
		}
		return install.toString();
	}

	/** A copy of the root plug-in folder, with the named file left out. */
	Path copyPlugin(String leftOut) throws IOException {
		// Both folders are created at once so MANIFEST.MF has somewhere to go; sources are read
		// relative to the working directory, which must be the project's root.
		Path plugin = Files.createDirectories(temp.resolve("plugin/META-INF"));
		for (String file : new String[] { "META-INF/MANIFEST.MF", "argslist.properties", "detectprocess.sh" }) {
			// A null leftOut copies all three files.
			if (!file.equals(leftOut)) {
				Files.copy(Paths.get(file), temp.resolve("plugin").resolve(file));
			}
		}
		return temp.resolve("plugin");
	}

	static Agent agent(String... commands) throws Exception {
		return new Agent(Arrays.asList(commands), Agent.PLUGINS);
	}

	static void assertRunning(IStatus status) {
		// Running processes give ERROR with code 0, unlike the code 2 returned when detection is
		// impossible.
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(0, status.getCode());
		assertTrue(status.getMessage().startsWith("Processes are running"), status.getMessage());
	}

	@Test
	void silentCheckAnswersErrorWhileAProcessRuns() throws Exception {
		try (Agent agent = agent("-silent")) {
			assertRunning(agent.evaluate(SELECTOR, install("bin", "java/bin/java")));
			assertRunning(agent.evaluate(SELECTOR, install("jre", "java/jre/bin/java")));
			assertTrue(agent.evaluate(SELECTOR, install("idle")).isOK());
			// A location that does not exist answers OK, not an error.
			assertTrue(agent.evaluate(SELECTOR, temp.resolve("missing").toString()).isOK());
		}
	}

	@ParameterizedTest
	@CsvSource({ "'', true", "-prerequisites, false", "-uninstall, false", "-uninstall -prerequisites, true",
			"-fix, false", "-fix -prerequisites, true" })
	void eachJobIsCheckedInOnePass(String flags, boolean checked) throws Exception {
		// The empty case splits to one empty argument, which matches no switch; "-uninstall
		// -prerequisites" splits to two arguments and is checked.
		try (Agent agent = agent(flags.split(" "))) {
			IStatus status = agent.evaluate(SELECTOR, install("i", "java/bin/java"));
			assertEquals(checked ? IStatus.ERROR : IStatus.OK, status.getSeverity());
		}
	}

	@Test
	void sameLocationAfterAnOkIsNotCheckedForASecond() throws Exception {
		try (Agent agent = agent("-silent")) {
			String a = install("a");
			// The first answer for a is OK; after a process starts there, the same agent still
			// answers OK, while the new location b is checked.
			assertTrue(agent.evaluate(SELECTOR, a).isOK());
			install("a", "java/bin/java");
			assertTrue(agent.evaluate(SELECTOR, a).isOK());
			assertRunning(agent.evaluate(SELECTOR, install("b", "java/bin/java")));
		}
		// A location that answered running is checked again and stays running.
		try (Agent agent = agent("-silent")) {
			String c = install("c", "java/bin/java");
			assertRunning(agent.evaluate(SELECTOR, c));
			assertRunning(agent.evaluate(SELECTOR, c));
		}
	}

	@Test
	void optOutPropertySkipsTheCheck() throws Exception {
		System.setProperty("was.install.disable.detect.running.process", "true");
		try (Agent agent = agent("-silent")) {
			assertTrue(agent.evaluate(SELECTOR, install("i", "java/bin/java")).isOK());
		} finally {
			// The property is JVM-wide, so clearing it in finally keeps later tests checking.
			System.clearProperty("was.install.disable.detect.running.process");
		}
	}

	@Test
	void scriptWithoutItsPermissionIsSetTo775AndUsed() throws Exception {
		Path plugin = copyPlugin(null);
		Path script = plugin.resolve("detectprocess.sh");
		// Clears every execute bit before the agent uses the script.
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rw-r--r--"));
		try (Agent agent = new Agent(List.of("-silent"), plugin.toString())) {
			assertRunning(agent.evaluate(SELECTOR, install("i", "java/bin/java")));
		}
		// After the evaluation, the permissions are owner and group rwx and others r-x, that is
		// 775.
		assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(script)));
	}

	@Test
	void jdk7SelectorChecksTheJdk7Files() throws Exception {
		try (Agent agent = agent("-silent")) {
			assertRunning(agent.evaluate(JDK7_SELECTOR, install("jdk7", "java_1.7.1_64/bin/java")));
			// The JDK 7 selector ignores a plain java/bin/java.
			assertTrue(agent.evaluate(JDK7_SELECTOR, install("jdk", "java/bin/java")).isOK());
		}
	}

	@Test
	void eachSelectorKeepsItsOwnPlugin() throws Exception {
		try (Agent agent = agent("-silent")) {
			assertTrue(agent.evaluate(JDK7_SELECTOR, install("a")).isOK());
			// Evaluating the JDK 7 selector first does not stop the default selector from
			// detecting at another location.
			assertRunning(agent.evaluate(SELECTOR, install("b", "java/bin/java")));
		}
	}

	@Test
	void pluginWithoutDetectProcessCannotDetect() throws Exception {
		try (Agent agent = new Agent(List.of("-silent"), copyPlugin("detectprocess.sh").toString())) {
			IStatus status = agent.evaluate(SELECTOR, install("i", "java/bin/java"));
			assertEquals(IStatus.ERROR, status.getSeverity());
			// Without detectprocess.sh, the check answers ERROR with code 2 instead of running or
			// OK.
			assertEquals(2, status.getCode());
			assertTrue(status.getMessage().contains("cannot be detected"), status.getMessage());
		}
	}
}
