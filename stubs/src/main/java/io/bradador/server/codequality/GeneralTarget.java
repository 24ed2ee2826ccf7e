package io.bradador.server.codequality;

/**
 * Stand-in for the host's problem target that is no file of the repository.
 */
public class GeneralTarget implements ProblemTarget {

	private static final long serialVersionUID = 1L;

	private final String name;
	
	public GeneralTarget(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
	
}
