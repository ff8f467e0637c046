/*
 * Stand-in for the installer agent's API, which can't be had here: only the members that the
 * plug-in calls.
 */
package com.ibm.cic.agent.core.api;

public interface IAgent {

	/** True while the agent runs its prerequisite pass. */
	boolean isCheckingPrerequisites();
}
