/*
 * Turns osv-scanner JSON output into code problems attached to the scanned source files. parse
 * walks results, then packages, then vulnerabilities. It produces one problem per vulnerability,
 * with an HTML message of advisory link, description, package and fix versions, plus one HIGH
 * problem per package with license violations. Results whose source path does not map to a build
 * blob are skipped. Severity comes from getSeverity, which takes the highest CVSS base score among
 * a vulnerability's severity entries.
 */
package io.bradador.server.ee.osvscanner;

import com.fasterxml.jackson.databind.JsonNode;

import io.bradador.commons.utils.StringUtils;
import io.bradador.server.codequality.BlobTarget;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.model.Build;
import io.bradador.server.util.SemanticVersion;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.unbescape.html.HtmlEscape;

import us.springett.cvss.Cvss;

public class OsvScannerReportParser {

	/**
	 * Entries whose vector Cvss.fromVector cannot parse are ignored, and a missing severity node
	 * yields MEDIUM. For example, base scores 5.3 and 9.8 give the severity for 9.8.
	 */
	private static CodeProblem.Severity getSeverity(@Nullable JsonNode severityNode) {
		if (severityNode != null) {
			double maxScore = -1;
			for (JsonNode severityItemNode: severityNode) {
				Cvss cvss = Cvss.fromVector(severityItemNode.get("score").asText());
				if (cvss != null) {
					double score = cvss.calculateScore().getBaseScore();
					if (score > maxScore)
						maxScore = score;
				}
			}
			return CodeProblem.Severity.ofCvssScore(maxScore);
		} else {
			return CodeProblem.Severity.MEDIUM;
		}
	}
	
	public static List<CodeProblem> parse(Build build, JsonNode rootNode) {
		var problems = new ArrayList<CodeProblem>();
		var resultsNode = rootNode.get("results");
		if (resultsNode != null) {
			for (var resultNode: resultsNode) {
				var sourceNode = resultNode.get("source");
				if (sourceNode != null) {
					// A null blob path drops the whole result, including all its packages.
					var blobPath = build.getBlobPath(sourceNode.get("path").asText());
					if (blobPath != null) {
						for (var packageNode: resultNode.get("packages")) {
							var packageDetailNode = packageNode.get("package");
							var ecoSystem = packageDetailNode.get("ecosystem").asText();
							var packageName = packageDetailNode.get("name").asText();
							var packageVersion = packageDetailNode.get("version").asText();
							var dependencyGroupsNode = packageNode.get("dependency_groups");
							List<String> dependencyGroups = new ArrayList<>();
							if (dependencyGroupsNode != null) {
								for (var dependencyGroupNode: dependencyGroupsNode)
									dependencyGroups.add(dependencyGroupNode.asText());
							}
							var packageDetail = packageName + "@" + packageVersion;
							if (!dependencyGroups.isEmpty()) 
								packageDetail += " (" + StringUtils.join(dependencyGroups, ", ") + ")";
							var vulnersNode = packageNode.get("vulnerabilities");
							if (vulnersNode != null) {
								for (var vulnerNode: vulnersNode) {
									var vulnerId = vulnerNode.get("id").asText();
									String vulnerUrl;
									// GHSA identifiers link to the GitHub advisory database, all
									// others to osv.dev.
									if (vulnerId.startsWith("GHSA-"))
										vulnerUrl = "https://github.com/advisories/" + vulnerId;
									else
										vulnerUrl = "https://osv.dev/" + vulnerId;
									// Prefers the summary, then details cut to 120 characters,
									// then the advisory URL. The result is escaped here because it
									// enters the message unescaped later.
									String description;
									var summaryNode = vulnerNode.get("summary");
									if (summaryNode != null) {
										description = summaryNode.asText();
									} else {
										var detailsNode = vulnerNode.get("details");
										if (detailsNode != null) 
											description = StringUtils.abbreviate(detailsNode.asText(), 120);
										else 
											description = vulnerUrl; 
									}
									description = HtmlEscape.escapeHtml5(description);																					

									// Fixed versions from entries matching both ecosystem and package name
									List<String> fixedVersions = new ArrayList<>();
									for (var affectedNode: vulnerNode.get("affected")) {
										var affectedPackageNode = affectedNode.get("package");
										if (ecoSystem.equals(affectedPackageNode.get("ecosystem").asText())
												&& packageName.equals(affectedPackageNode.get("name").asText())) {
											// Records whether the installed version is explicitly
											// listed as affected in this entry.
											boolean versionFound = false;
											var versionsNode = affectedNode.get("versions");
											if (versionsNode != null) {
												for (var versionNode: versionsNode) {
													if (packageVersion.equals(versionNode.asText())) {
														versionFound = true;
														break;
													}
												}
											}
											// When listed, every fixed and limit event in the
											// entry's ranges counts as a fix version.
											if (versionFound) {
												for (var rangeNode: affectedNode.path("ranges")) {
													for (var eventNode: rangeNode.get("events")) {
														var fixedNode = eventNode.get("fixed");
														if (fixedNode != null) 
															fixedVersions.add(fixedNode.asText());
														var limitNode = eventNode.get("limit");
														if (limitNode != null)
															fixedVersions.add(limitNode.asText());
													}
												}
											} else {
												// Otherwise only SEMVER ranges count, keeping fixed
												// versions newer than the installed one. For
												// installed 1.2.3 with fixed events 1.2.0 and 1.3.0,
												// only 1.3.0 is kept.
												for (var rangeNode: affectedNode.path("ranges")) {
													if (rangeNode.get("type").asText().equals("SEMVER")) {
														try {
															var parsedCurrentVersion = new SemanticVersion(packageVersion);
															for (var eventNode: rangeNode.get("events")) {
																var fixedNode = eventNode.get("fixed");
																if (fixedNode != null) {
																	var fixedVersion = fixedNode.asText();
																	var parsedFixedVersion = new SemanticVersion(fixedVersion);
																	if (parsedFixedVersion.compareTo(parsedCurrentVersion) > 0)
																		fixedVersions.add(fixedVersion);
																}
															}
														} catch (ParseException e) {
															// A version that does not parse as semantic
															// versioning aborts the whole parse with an
															// unchecked exception.
															throw new RuntimeException(e);
														}
													}
												}
											}
										}
									}
									// Fall back to all fixed/limit events of the same package
									if (fixedVersions.isEmpty()) {
										for (var affectedNode: vulnerNode.get("affected")) {
											var affectedPackageNode = affectedNode.get("package");
											if (ecoSystem.equals(affectedPackageNode.get("ecosystem").asText())
													&& packageName.equals(affectedPackageNode.get("name").asText())) {
												for (var rangeNode: affectedNode.path("ranges")) {
													for (var eventNode: rangeNode.get("events")) {
														var fixedNode = eventNode.get("fixed");
														if (fixedNode != null)
															fixedVersions.add(fixedNode.asText());
														var limitNode = eventNode.get("limit");
														if (limitNode != null)
															fixedVersions.add(limitNode.asText());
													}
												}
											}
										}
									}
									// Fall back to fixes of other packages in the same ecosystem
									if (fixedVersions.isEmpty()) {
										for (var affectedNode: vulnerNode.get("affected")) {
											var affectedPackageNode = affectedNode.get("package");
											if (ecoSystem.equals(affectedPackageNode.get("ecosystem").asText())) {
												for (var rangeNode: affectedNode.path("ranges")) {
													for (var eventNode: rangeNode.get("events")) {
														var fixedNode = eventNode.get("fixed");
														if (fixedNode != null)
															fixedVersions.add(affectedPackageNode.get("name").asText() + "@" + fixedNode.asText());
													}
												}
											}
										}
									}
									
									// Fix versions are joined in the order found, and repeats
									// across entries are kept. The joined text is escaped because
									// it comes from the report.
									String fixedInfo;
									if (fixedVersions.isEmpty())
										fixedInfo = "No fixes available yet";
									else
										fixedInfo = "\u2705 \ufe0eFixed in " + HtmlEscape.escapeHtml5(StringUtils.join(fixedVersions, ", "));
									// vulnerUrl and packageDetail are escaped here, while
									// description and fixedInfo were escaped earlier, so each text
									// is escaped once.
									var message = String.format(
											"<a href='%s' target='_blank' style='font-weight:bold'>%s</a>"
													+ "<br>"
													+ "<span class='mr-3'>%s</span>"
													+ "%s", 
													HtmlEscape.escapeHtml5(vulnerUrl), 
													description, 
													HtmlEscape.escapeHtml5(packageDetail),
													fixedInfo);
									problems.add(new CodeProblem(getSeverity(vulnerNode.get("severity")), 
											new BlobTarget(blobPath, null), message));
								}
							}
							// Each package with any license violation gets one HIGH problem
							// listing the licenses comma-separated, whether or not it also has
							// vulnerabilities.
							var violatedLicenses = new ArrayList<String>();
							var licenseViolationsNode = packageNode.get("license_violations");
							if (licenseViolationsNode != null) {
								for (var licenseViolationNode: licenseViolationsNode) {
									violatedLicenses.add(licenseViolationNode.asText());
								}
							}
							if (!violatedLicenses.isEmpty()) {
								var message = HtmlEscape.escapeHtml5(packageDetail) + " is licensed with " 
										+ HtmlEscape.escapeHtml5(StringUtils.join(violatedLicenses, ","));
								problems.add(new CodeProblem(CodeProblem.Severity.HIGH, new BlobTarget(blobPath, null), message));
							}
						}
					}
				}
			}
		}
		return problems;
	}
	
}
