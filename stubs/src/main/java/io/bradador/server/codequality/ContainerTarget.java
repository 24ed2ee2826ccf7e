package io.bradador.server.codequality;

/**
 * Stand-in for the host's problem target of a path inside a container image of some platform.
 */
public class ContainerTarget implements ProblemTarget {

	private static final long serialVersionUID = 1L;

	private final String path;
	
	private final String platform;
	
	public ContainerTarget(String path, String platform) {
		this.path = path;
		this.platform = platform;
	}

	@Override
	public String toString() {
		return path + " (" + platform + ")";
	}
	
}
