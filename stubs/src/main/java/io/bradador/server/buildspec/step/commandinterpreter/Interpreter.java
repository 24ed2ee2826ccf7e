package io.bradador.server.buildspec.step.commandinterpreter;

import java.io.Serializable;

/**
 * Stand-in for the host's command interpreter: the default one runs the commands with sh.
 */
public class Interpreter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String commands;

	public String getCommands() {
		return commands;
	}

	public void setCommands(String commands) {
		this.commands = commands;
	}
	
	public String getShell() {
		return "sh";
	}
	
}
