package io.bradador.k8shelper;

import io.bradador.commons.utils.TaskLogger;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the host's job action: a named thing to run in the job workspace, and the
 * condition under which it runs.
 */
public class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	
	private final Executable executable;
	
	private final ExecuteCondition condition;
	
	public Action(String name, Executable executable, ExecuteCondition condition) {
		this.name = name;
		this.executable = executable;
		this.condition = condition;
	}

	public String getName() {
		return name;
	}

	public Executable getExecutable() {
		return executable;
	}

	public ExecuteCondition getCondition() {
		return condition;
	}

	/**
	 * Runs the actions in order, skipping those whose condition asks for successful previous
	 * steps after one failed. Returns whether all that ran were successful.
	 */
	public static boolean execute(List<Action> actions, File workspace, TaskLogger logger) {
		boolean successful = true;
		for (Action action: actions) {
			if (action.getCondition() == ExecuteCondition.ALWAYS || successful) {
				logger.log("Running step \"" + action.getName() + "\"...");
				if (!action.getExecutable().execute(workspace, logger)) {
					logger.log(TaskLogger.wrapWithAnsiError("Step \"" + action.getName() + "\" failed"));
					successful = false;
				}
			} else {
				logger.log("Skipping step \"" + action.getName() + "\"");
			}
		}
		return successful;
	}
	
	public static interface Executable extends Serializable {
		
		boolean execute(File workspace, TaskLogger logger);
		
	}
	
}
