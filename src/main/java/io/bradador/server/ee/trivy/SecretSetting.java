/*
 * Holds the optional secret-scanner config file of the Trivy step and turns it into a command-line
 * option.
 */
package io.bradador.server.ee.trivy;

import io.bradador.server.annotation.Editable;
import io.bradador.server.annotation.NoSpace;

import java.io.Serializable;

@Editable
public class SecretSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private String secretConfigFile;

	@Editable(name="Secret Config File", placeholder="Default secret rules", description="Optionally specify path relative to "
			+ "<a href='https://docs.bradador.io/concepts#job-workspace'>job workspace</a> of the trivy secret config file")
	@NoSpace
	public String getSecretConfigFile() {
		return secretConfigFile;
	}

	public void setSecretConfigFile(String secretConfigFile) {
		this.secretConfigFile = secretConfigFile;
	}

	/**
	 * The path is relative to the job workspace, so it is prefixed with the workspace location
	 * inside the scan container. For example, "secret.yaml" becomes "--secret-config
	 * /bradador-build/workspace/secret.yaml". A null path yields no option, and Trivy then uses
	 * its default rules.
	 */
	public String getSecretOptions() {
		if (getSecretConfigFile() != null)
			return "--secret-config /bradador-build/workspace/" + getSecretConfigFile();
		else
			return "";
	}
	
}
