package io.bradador.server.codequality;

import java.io.Serializable;

/**
 * Stand-in for the host's code problem of a report.
 */
public class CodeProblem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Severity severity;
	
	private final ProblemTarget target;
	
	private final String message;
	
	public CodeProblem(Severity severity, ProblemTarget target, String message) {
		this.severity = severity;
		this.target = target;
		this.message = message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public ProblemTarget getTarget() {
		return target;
	}

	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		return severity + " " + target + " " + message;
	}

	/**
	 * Severer levels come first.
	 */
	public static enum Severity {
		CRITICAL, HIGH, MEDIUM, LOW;
		
		/**
		 * By the CVSS ratings: 9.0 and above is critical, 7.0 high, 4.0 medium, below that low.
		 */
		public static Severity ofCvssScore(double score) {
			if (score >= 9.0)
				return CRITICAL;
			else if (score >= 7.0)
				return HIGH;
			else if (score >= 4.0)
				return MEDIUM;
			else
				return LOW;
		}
	}
	
}
