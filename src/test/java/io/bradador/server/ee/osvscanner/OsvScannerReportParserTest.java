/*
 * Feeds a hand-built osv-scanner JSON report to OsvScannerReportParser and checks the problems it
 * returns. Each test shows how severity, link, title, package label, and fixed-version text are
 * chosen for a vulnerability, or how a license violation is reported. A further test shows that an
 * unparsable installed version makes a SEMVER range fail the parse.
 */
package io.bradador.server.ee.osvscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.model.Build;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OsvScannerReportParserTest {

	/**
	 * The parser scores CVSS vectors. This one yields CRITICAL and the next one MEDIUM in
	 * choosesSeverityAndFixedVersions.
	 */
	private static final String CRITICAL_VECTOR = "CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:U/C:H/I:H/A:H";
	
	private static final String MEDIUM_VECTOR = "CVSS:3.1/AV:N/AC:L/PR:L/UI:R/S:U/C:L/I:L/A:N";
	
	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();
	
	/**
	 * The lock file is created so that the third result maps to a real workspace file. The two
	 * results before it, one without a source and one naming an absent file, have no packages and
	 * must not break parsing.
	 */
	private List<CodeProblem> parse(String packages) throws Exception {
		workspace.newFile("package-lock.json");
		ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		String json = "{'results':[{'packages':[]},{'source':{'path':'missing.lock'},'packages':[]},"
				+ "{'source':{'path':'package-lock.json'},'packages':[" + packages + "]}]}";
		return OsvScannerReportParser.parse(new Build(workspace.getRoot()), mapper.readTree(json));
	}
	
	/**
	 * The severity fragment must end with a comma or be empty, because it is pasted in just before
	 * "affected".
	 */
	private static String vulner(String id, String severity, String affected) {
		return "{'id':'" + id + "'," + severity + "'affected':[" + affected + "]}";
	}
	
	private static String affected(String name, String fields) {
		return "{'package':{'ecosystem':'npm','name':'" + name + "'}," + fields + "}";
	}
	
	/**
	 * Keeps only the fix text after the package label's closing span.
	 */
	private static String fixInfo(CodeProblem problem) {
		return problem.getMessage().substring(problem.getMessage().lastIndexOf("</span>") + "</span>".length());
	}
	
	@Test
	public void choosesSeverityAndFixedVersions() throws Exception {
		String semverRange = "'ranges':[{'type':'SEMVER','events':[{'introduced':'0'},{'fixed':'1.0.0'},{'fixed':'1.4.0'}]}]";
		List<CodeProblem> problems = parse("{'package':{'ecosystem':'npm','name':'lodash','version':'1.2.3'},'dependency_groups':['dev'],'vulnerabilities':["
				// the installed version is listed: every fixed and limit event counts
				+ vulner("GHSA-1", "'severity':[{'score':'" + MEDIUM_VECTOR + "'},{'score':'" + CRITICAL_VECTOR + "'}],'summary':'a<b',", 
						affected("lodash", "'versions':['1.2.3'],'ranges':[{'type':'GIT','events':[{'fixed':'abc'},{'limit':'def'}]}]")) + ","
				// otherwise newer SEMVER fixes only
				+ vulner("CVE-2", "'severity':[{'score':'not a vector'}],'details':'" + "d".repeat(130) + "',", 
						affected("lodash", semverRange) + "," + affected("other", semverRange)) + ","
				// no newer fix: all events of the package
				+ vulner("CVE-3", "", affected("lodash", "'ranges':[{'type':'SEMVER','events':[{'fixed':'1.0.0'},{'limit':'1.1.0'}]}]")) + ","
				// none for the package: fixes of other packages of the ecosystem
				+ vulner("CVE-4", "", affected("other", "'ranges':[{'type':'ECOSYSTEM','events':[{'fixed':'2.0'}]}]")) + ","
				// the installed version is listed without ranges
				+ vulner("CVE-5", "", affected("lodash", "'versions':['1.2.3']"))
				+ "]}");
		// There is one problem per vulnerability. The "other" entry in CVE-2 only adds fix
		// candidates and does not create a problem of its own.
		assertEquals(5, problems.size());
		
		// With two scores, the higher one wins: MEDIUM and CRITICAL give CRITICAL. The summary is
		// HTML-escaped, a GHSA id links to the GitHub advisory, and dependency groups appear in
		// parentheses.
		assertEquals(CodeProblem.Severity.CRITICAL, problems.get(0).getSeverity());
		assertEquals("package-lock.json", problems.get(0).getTarget().toString());
		assertEquals("<a href='https://github.com/advisories/GHSA-1' target='_blank' style='font-weight:bold'>a&lt;b</a>"
				+ "<br><span class='mr-3'>lodash@1.2.3 (dev)</span>\u2705 \ufe0eFixed in abc, def", problems.get(0).getMessage());
		
		// An unparsable score gives LOW. With no summary the details are used, cut from 130
		// characters to 117 plus "...", and a non-GHSA id links to its OSV page.
		assertEquals(CodeProblem.Severity.LOW, problems.get(1).getSeverity());
		assertTrue(problems.get(1).getMessage().startsWith("<a href='https://osv.dev/CVE-2' target='_blank' style='font-weight:bold'>" 
				+ "d".repeat(117) + "...</a>"));
		// The installed 1.2.3 is not listed in the versions, so only newer SEMVER fixes count.
		// 1.0.0 is older and dropped, leaving 1.4.0.
		assertEquals("\u2705 \ufe0eFixed in 1.4.0", fixInfo(problems.get(1)));
		
		// No severity gives MEDIUM. Neither 1.0.0 nor 1.1.0 is newer than 1.2.3, so every event of
		// the package is shown instead.
		assertEquals(CodeProblem.Severity.MEDIUM, problems.get(2).getSeverity());
		assertEquals("\u2705 \ufe0eFixed in 1.0.0, 1.1.0", fixInfo(problems.get(2)));
		assertEquals("\u2705 \ufe0eFixed in other@2.0", fixInfo(problems.get(3)));
		// Listed versions without ranges give no fixes. With no title at all, the link's own
		// address serves as the title.
		assertEquals("No fixes available yet", fixInfo(problems.get(4)));
		assertTrue(problems.get(4).getMessage().contains("style='font-weight:bold'>https://osv.dev/CVE-5</a>"));
	}
	
	@Test
	public void reportsLicenseViolations() throws Exception {
		List<CodeProblem> problems = parse("{'package':{'ecosystem':'npm','name':'left-pad','version':'1.0.0'},"
				+ "'license_violations':['GPL-3.0','AGPL-3.0']}");
		assertEquals(1, problems.size());
		// A license violation is always HIGH, and the licenses are joined by commas in the order
		// given.
		assertEquals(CodeProblem.Severity.HIGH, problems.get(0).getSeverity());
		assertEquals("left-pad@1.0.0 is licensed with GPL-3.0,AGPL-3.0", problems.get(0).getMessage());
	}
	
	/**
	 * "not-semver" cannot be compared against the SEMVER fix, so parsing throws.
	 */
	@Test(expected=RuntimeException.class)
	public void failsOnUnparsableSemanticVersion() throws Exception {
		parse("{'package':{'ecosystem':'npm','name':'a','version':'not-semver'},'vulnerabilities':["
				+ vulner("CVE-1", "", affected("a", "'ranges':[{'type':'SEMVER','events':[{'fixed':'1.0.0'}]}]")) + "]}");
	}
	
}
