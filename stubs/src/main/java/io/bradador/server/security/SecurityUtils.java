package io.bradador.server.security;

import io.bradador.server.model.Project;

/**
 * Stand-in for the host's security checks. Sign-in is not rebuilt: the one user may read every
 * project's code.
 */
public class SecurityUtils {

	public static boolean canReadCode(Project project) {
		return true;
	}
	
}
