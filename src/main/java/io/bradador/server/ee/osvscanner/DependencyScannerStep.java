/*
 * Defines the dependency scan step of the OSV scanner. Its only own setting is an optional
 * allowed-license list. getScanOptions turns that list into a scanner flag, and ScanStepTest shows
 * the flag placed on the osv-scanner command line just before the scan paths. The step description
 * warns about the enterprise subscription only while no subscription is active.
 */
package io.bradador.server.ee.osvscanner;

import io.bradador.server.annotation.Editable;
import io.bradador.server.annotation.NoSpace;

/**
 * Scans dependency files under the scan paths, and checks their licenses against the allowed ones
 * when these are given.
 */
@Editable(order=180, name="OSV Dependency Scanner", group="Security & Compliance", descriptionProvider="getStepDescription")
public class DependencyScannerStep extends OsvScanStep {

	private static final long serialVersionUID = 1L;

	private String allowedLicenses;
	
	@Editable(order=500, name="Allowed Licenses", placeholder="No license check", description="Optionally specify "
			+ "<span class='text-info'>comma separated</span> licenses allowed for dependencies, for instance "
			+ "<tt>MIT,Apache-2.0</tt>. Dependencies with other licenses are reported")
	@NoSpace
	public String getAllowedLicenses() {
		return allowedLicenses;
	}

	public void setAllowedLicenses(String allowedLicenses) {
		this.allowedLicenses = allowedLicenses;
	}

	@SuppressWarnings("unused")
	private static String getStepDescription() {
		String description = "Run osv scanner to find vulnerabilities of dependencies in specified paths. It checks various "
				+ "<a href='https://google.github.io/osv-scanner/supported-languages-and-lockfiles/' target='_blank'>lock files</a>";
		if (!isSubscriptionActive()) 
			description += "<br><br><b class='text-danger'>NOTE: </b> This step requires an enterprise subscription. <a href='https://bradador.io/pricing' target='_blank'>Try free</a> for 30 days";
		return description;
	}
	
	@Override
	protected String getScanOptions() {
		// A null list adds no flag, so no license check runs. Otherwise the value is passed
		// through as one token, for example "MIT,Apache-2.0" becomes "--licenses=MIT,Apache-2.0".
		// @NoSpace keeps spaces out of that token.
		if (getAllowedLicenses() != null)
			return "--licenses=" + getAllowedLicenses();
		else
			return "";
	}

}
