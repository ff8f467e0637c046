/*
 * Stand-in for the installer agent's selection expression API, which can't be had here: only the
 * members that the plug-in calls.
 */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

/**
 * An expression that the agent evaluates to decide whether a job may go ahead.
 */
public interface ISelectionExpression {

	/**
	 * What the agent hands to an expression; the agent's context is also IAdaptable.
	 */
	interface EvaluationContext {
	}

	IStatus evaluate(EvaluationContext context);
}
