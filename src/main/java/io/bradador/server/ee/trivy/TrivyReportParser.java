/*
 * Converts one trivy JSON report into code problems with HTML messages. For each entry under
 * Results it reads the vulnerability, secret and license findings and picks a target for each.
 * That target is a container target when the report carries image os and architecture, otherwise a
 * workspace blob when the location resolves, otherwise a general target. Trivy severities are
 * mapped onto the problem severity enum, and every piece of report text is HTML-escaped before it
 * enters the message markup.
 */
package io.bradador.server.ee.trivy;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;

import io.bradador.server.codequality.BlobTarget;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.codequality.ContainerTarget;
import io.bradador.server.codequality.GeneralTarget;
import io.bradador.server.codequality.ProblemTarget;
import io.bradador.server.model.Build;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.unbescape.html.HtmlEscape;

public class TrivyReportParser {
	
    /**
     * Joins the scan path and a report location into a workspace-relative path and lets the build
     * resolve it; null means the build has no blob for it. For example, scan path \src\ becomes
     * src and location /app/pom.xml gives src/app/pom.xml.
     */
    @Nullable
    private static String getBlobPath(Build build, @Nullable String scanPath, String location) {
		if (scanPath != null) 
			scanPath = StringUtils.strip(scanPath.replace('\\', '/'), "/");
		var normalizedLocation = StringUtils.stripStart(location, "/");
		String fromWorkspaceFile;
		// A blank scan path, including one made only of slashes and stripped to empty, means
		// locations are taken as already workspace-relative.
		if (StringUtils.isNotBlank(scanPath)) {
			fromWorkspaceFile = StringUtils.stripEnd(scanPath, "/") 
					+ "/" + normalizedLocation;
		} else {
			fromWorkspaceFile = normalizedLocation;				
		}
		return build.getBlobPath(fromWorkspaceFile);
    }
    
	public static List<CodeProblem> parse(Build build, JsonNode rootNode, @Nullable String scanPath) {
		List<CodeProblem> problems = new ArrayList<>();
		
        // asText with a default returns the empty string for a missing path, so platform is set
        // only when both fields exist; for example linux and amd64 give linux/amd64.
        String os = rootNode.at("/Metadata/ImageConfig/os").asText("");
        String arch = rootNode.at("/Metadata/ImageConfig/architecture").asText("");
        String platform;
        if (os.length() != 0 && arch.length() != 0) 
        	platform = os + "/" + arch;
        else 
        	platform = null;            	
		
		var resultsNode = rootNode.get("Results");
		if (resultsNode != null) {
			for (JsonNode resultNode: resultsNode) {
				// Target and Class are read without null checks, so every result entry must carry
				// both.
				String target = resultNode.get("Target").asText();
				String clazz = resultNode.get("Class").asText();
				var typeNode = resultNode.get("Type");
				String type = typeNode != null? typeNode.asText(): "";
				var vulnersNode = resultNode.get("Vulnerabilities");
				if (vulnersNode != null) {
					for (JsonNode vulnerNode: vulnersNode) {
						String which;
						// Language package findings point at PkgPath when it is non-empty, else at
						// the result target; other classes are grouped by class and type, so Class
						// os-pkgs with Type alpine gives os-pkgs:alpine.
						if (clazz.equals("lang-pkgs")) { 
							var pkgPathNode = vulnerNode.get("PkgPath");
							if (pkgPathNode != null && pkgPathNode.asText().length() != 0) 
								which = pkgPathNode.asText();
							else 
								which = target;
						} else { 
							which = clazz + ":" + type;
						}

						ProblemTarget problemTarget;
						if (platform != null) {
							problemTarget = new ContainerTarget(which, platform);
						} else {
							String blobPath = getBlobPath(build, scanPath, which);
							if (blobPath != null) 
								problemTarget = new BlobTarget(blobPath, null);
							 else 
								problemTarget = new GeneralTarget(which);
						}
						
						String packageDetail = HtmlEscape.escapeHtml5(vulnerNode.get("PkgIdentifier").get("PURL").asText().substring("pkg:".length()));
						var primaryUrl = vulnerNode.get("PrimaryURL").asText();
						// Default remediation text, kept when the finding names no patched
						// version.
						String fixInfo = "No fixes available yet";
						var fixedVersionNode = vulnerNode.get("FixedVersion");
						if (fixedVersionNode != null) 
							fixInfo = "\u2705 \ufe0eFixed in " + HtmlEscape.escapeHtml5(fixedVersionNode.asText());
						
						CodeProblem.Severity severity = getSeverity(vulnerNode.get("Severity"));
						// The summary falls back from Title to Description cut to 120 characters
						// and then to the primary URL, so every branch yields link text.
						String vulnerSummary;
						var titleNode = vulnerNode.get("Title");
						if (titleNode != null) {
							vulnerSummary = titleNode.asText();
						} else {
							var descriptionNode = vulnerNode.get("Description");
							if (descriptionNode != null)
								vulnerSummary = io.bradador.commons.utils.StringUtils.abbreviate(descriptionNode.asText(), 120);
							else 
								vulnerSummary = primaryUrl;
						}
						vulnerSummary = HtmlEscape.escapeHtml5(vulnerSummary);
						String message = String.format("<a href='%s' target='_blank' style='font-weight:bold'>%s</a>"
								+ "<br><span class='mr-3'>%s</span>%s", HtmlEscape.escapeHtml5(primaryUrl), vulnerSummary, packageDetail, fixInfo);
						problems.add(new CodeProblem(severity, problemTarget, message));
					}
				}
				
				var secretsNode = resultNode.get("Secrets");
				if (secretsNode != null) {
					for (JsonNode secretNode: secretsNode) {
						ProblemTarget problemTarget;
						// Secrets are located by the result target alone, with no per-finding
						// path.
						if (platform != null) {
							problemTarget = new ContainerTarget(target, platform);
						} else {
							String blobPath = getBlobPath(build, scanPath, target);
							if (blobPath != null)
								problemTarget = new BlobTarget(blobPath, null);
							else 
								problemTarget = new GeneralTarget(target);
						}

						CodeProblem.Severity severity = getSeverity(secretNode.get("Severity"));
						List<String> secretInfos = new ArrayList<>();
						var categoryNode = secretNode.get("Category");
						if (categoryNode != null)
							secretInfos.add(categoryNode.asText());
						var ruleIdNode = secretNode.get("RuleID");
						if (ruleIdNode != null)
							secretInfos.add(ruleIdNode.asText());
						var titleNode = secretNode.get("Title");
						if (titleNode != null)
							secretInfos.add(titleNode.asText());
						// Missing parts are skipped, so a Category and a Title without a RuleID
						// join as Category:Title.
						String secretSummary = HtmlEscape.escapeHtml5(Joiner.on(":").join(secretInfos));
						String message = String.format("<span style='font-weight:bold'>%s</span>", secretSummary);
						problems.add(new CodeProblem(severity, problemTarget, message));
					}
				}
				
				var licensesNode = resultNode.get("Licenses");
				if (licensesNode != null) {
					for (JsonNode licenseNode: licensesNode) {
						String which;
						var filePathNode = licenseNode.get("FilePath");
						// Same location rule as language package vulnerabilities: a non-empty
						// FilePath wins over the result target.
						if (filePathNode != null && filePathNode.asText().length() != 0) 
							which = filePathNode.asText();
						else 
							which = target;

						ProblemTarget problemTarget;
						if (platform != null) {
							problemTarget = new ContainerTarget(which, platform);
						} else {
							String blobPath = getBlobPath(build, scanPath, which);
							if (blobPath != null) 
								problemTarget = new BlobTarget(blobPath, null);
							 else 
								problemTarget = new GeneralTarget(which);
						}
						
						CodeProblem.Severity severity = getSeverity(licenseNode.get("Severity"));
						List<String> licenseInfos = new ArrayList<>();
						var pkgNameNode = licenseNode.get("PkgName");
						if (pkgNameNode != null)
							licenseInfos.add(pkgNameNode.asText());
						var nameNode = licenseNode.get("Name");
						if (nameNode != null)
							licenseInfos.add(nameNode.asText());
						var categoryNode = licenseNode.get("Category");
						if (categoryNode != null)
							licenseInfos.add(categoryNode.asText());
						// Present parts join with " :: " in the order PkgName, Name, Category, and
						// absent ones drop out without leaving empty separators.
						String licenseSummary = HtmlEscape.escapeHtml5(Joiner.on(" :: ").join(licenseInfos));
						String message = String.format("<span style='font-weight:bold'>%s</span>", licenseSummary);
						problems.add(new CodeProblem(severity, problemTarget, message));
					}
				}
			}
		}
		return problems;
	}
	
	/**
	 * A null or UNKNOWN severity maps to MEDIUM; any other text goes through valueOf, so it must
	 * match an enum constant name such as HIGH exactly.
	 */
	private static CodeProblem.Severity getSeverity(@Nullable JsonNode severityNode) {
		if (severityNode != null && !severityNode.asText().equals("UNKNOWN")) 
			return CodeProblem.Severity.valueOf(severityNode.asText());
		else 
			return CodeProblem.Severity.MEDIUM;
	}
}
