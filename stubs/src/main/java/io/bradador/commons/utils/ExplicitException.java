package io.bradador.commons.utils;

/**
 * Stand-in for the host's exception whose message is shown to the user as is.
 */
public class ExplicitException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExplicitException(String message) {
		super(message);
	}

}
