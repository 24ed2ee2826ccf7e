package io.bradador.server.codequality;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's problem target of a file in the repository.
 */
public class BlobTarget implements ProblemTarget {

	private static final long serialVersionUID = 1L;

	private final String blobPath;
	
	/**
	 * The location is for the host's source view, which is not rebuilt; the callers give none.
	 */
	public BlobTarget(String blobPath, @Nullable Object location) {
		this.blobPath = blobPath;
	}

	@Override
	public String toString() {
		return blobPath;
	}
	
}
