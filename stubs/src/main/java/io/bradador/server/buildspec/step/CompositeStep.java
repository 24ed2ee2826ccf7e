package io.bradador.server.buildspec.step;

import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.server.buildspec.param.ParamCombination;
import io.bradador.server.model.Build;
import io.bradador.server.model.support.administration.jobexecutor.JobExecutor;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the host's step made of other steps: its action runs theirs in order.
 */
public abstract class CompositeStep extends Step {

	private static final long serialVersionUID = 1L;

	@Override
	public Action getAction(Build build, JobExecutor jobExecutor, String jobToken, ParamCombination paramCombination) {
		List<Action> actions = getActions(build, jobExecutor, jobToken, paramCombination);
		return new Action(getName(), new Composite(actions), getCondition());
	}
	
	protected abstract List<Action> getActions(Build build, JobExecutor jobExecutor, String jobToken, ParamCombination paramCombination);
	
	public static class Composite implements Action.Executable {

		private static final long serialVersionUID = 1L;
		
		private final List<Action> actions;
		
		public Composite(List<Action> actions) {
			this.actions = actions;
		}
		
		public List<Action> getActions() {
			return actions;
		}

		@Override
		public boolean execute(File workspace, TaskLogger logger) {
			return Action.execute(actions, workspace, logger);
		}
		
	}
	
}
