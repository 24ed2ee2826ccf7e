package io.bradador.server.util;

import java.text.ParseException;

import org.semver4j.Semver;

/**
 * Stand-in for the host's semantic version, on semver4j.
 */
public class SemanticVersion implements Comparable<SemanticVersion> {

	private final Semver semver;
	
	public SemanticVersion(String version) throws ParseException {
		semver = Semver.parse(version);
		if (semver == null)
			throw new ParseException("Invalid semantic version: " + version, 0);
	}

	@Override
	public int compareTo(SemanticVersion other) {
		return semver.compareTo(other.semver);
	}
	
}
