package io.bradador.k8shelper;

/**
 * Stand-in for the host's step condition.
 */
public enum ExecuteCondition {
	ALWAYS, ALL_PREVIOUS_STEPS_WERE_SUCCESSFUL
}
