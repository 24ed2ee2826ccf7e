/*
 * Holds optional license exclusions, and its mere presence on a scan step is what turns license
 * scanning on.
 */
package io.bradador.server.ee.trivy;

import io.bradador.server.annotation.Editable;
import io.bradador.server.annotation.NoSpace;

import java.io.Serializable;

@Editable
public class LicenseSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ignoredLicenses;

	@Editable(name="Ignored Licenses", placeholder="No ignored licenses", description="Optionally specify comma separated licenses to be ignored")
	@NoSpace
	public String getIgnoredLicenses() {
		return ignoredLicenses;
	}

	public void setIgnoredLicenses(String ignoredLicenses) {
		this.ignoredLicenses = ignoredLicenses;
	}

	/**
	 * Returns an empty string when unset, which getScanOptions treats as nothing to append; for
	 * example GPL-3.0,MIT gives --ignored-licenses GPL-3.0,MIT.
	 */
	public String getLicenseOptions() {
		if (getIgnoredLicenses() != null)
			return "--ignored-licenses " + getIgnoredLicenses();
		else
			return "";
	}
	
}
