package io.bradador.server.buildspec.step;

import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.server.buildspec.param.ParamCombination;
import io.bradador.server.buildspec.step.commandinterpreter.Interpreter;
import io.bradador.server.model.Build;
import io.bradador.server.model.support.administration.jobexecutor.JobExecutor;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host's command step. No container is started: in place of the docker executor
 * the commands run with the interpreter's shell in the job workspace, and the image is only shown.
 */
public class CommandStep extends Step implements Action.Executable {

	private static final long serialVersionUID = 1L;

	private String image;
	
	private Interpreter interpreter = new Interpreter();
	
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Interpreter getInterpreter() {
		return interpreter;
	}

	public void setInterpreter(Interpreter interpreter) {
		this.interpreter = interpreter;
	}

	@Override
	public Action getAction(Build build, JobExecutor jobExecutor, String jobToken, ParamCombination paramCombination) {
		return new Action(getName(), this, getCondition());
	}

	@Override
	public boolean execute(File workspace, TaskLogger logger) {
		logger.log("Image: " + getImage());
		try {
			Process process = new ProcessBuilder(getInterpreter().getShell(), "-c", getInterpreter().getCommands())
					.directory(workspace).inheritIO().start();
			return process.waitFor() == 0;
		} catch (IOException e) {
			logger.log(TaskLogger.wrapWithAnsiError(e.getMessage()));
			return false;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
}
