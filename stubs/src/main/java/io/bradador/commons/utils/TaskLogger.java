package io.bradador.commons.utils;

/**
 * Stand-in for the host's job log: lines go to standard output.
 */
public class TaskLogger {

	public static String wrapWithAnsiError(String text) {
		return "\u001b[1;31m" + text + "\u001b[0m";
	}

	public void log(String message) {
		System.out.println(message);
	}

}
