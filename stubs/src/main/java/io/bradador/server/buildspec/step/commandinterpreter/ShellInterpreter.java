package io.bradador.server.buildspec.step.commandinterpreter;

/**
 * Stand-in for the host's shell interpreter: runs the commands with bash.
 */
public class ShellInterpreter extends Interpreter {

	private static final long serialVersionUID = 1L;

	@Override
	public String getShell() {
		return "bash";
	}
	
}
