/*
 * Feeds hand-written Trivy JSON to TrivyReportParser and checks how each finding is mapped to a
 * severity, a target and an HTML message. A finding maps to a workspace file when one exists, to a
 * general target otherwise, and to a container target when the report carries image metadata.
 */
package io.bradador.server.ee.trivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.bradador.server.codequality.BlobTarget;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.codequality.ContainerTarget;
import io.bradador.server.codequality.GeneralTarget;
import io.bradador.server.model.Build;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrivyReportParserTest {

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();
	
	/**
	 * The scan path is joined with each result's target to locate files. Tests that scan an image
	 * pass null.
	 */
	private List<CodeProblem> parse(String json, String scanPath) throws Exception {
		ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		return TrivyReportParser.parse(new Build(workspace.getRoot()), mapper.readTree(json), scanPath);
	}
	
	/**
	 * Every vulnerability built here shares one package identifier and primary URL, and callers
	 * append the remaining fields after a leading comma.
	 */
	private static String vulner(String fields) {
		return "{'PkgIdentifier':{'PURL':'pkg:npm/a@1.0'},'PrimaryURL':'https://x/1'" + fields + "}";
	}
	
	@Test
	public void mapsVulnerabilitiesToFilesOrGeneralTargets() throws Exception {
		new File(workspace.newFolder("app"), "go.sum").createNewFile();
		List<CodeProblem> problems = parse("{'Results':["
				+ "{'Target':'go.sum','Class':'lang-pkgs','Vulnerabilities':["
				+ vulner(",'PkgPath':'','Severity':'CRITICAL','Title':'a<b','FixedVersion':'1.1'") + ","
				+ vulner(",'PkgPath':'/missing.jar','Severity':'UNKNOWN','Description':'" + "d".repeat(130) + "'") + "]},"
				+ "{'Target':'img','Class':'os-pkgs','Type':'debian','Vulnerabilities':["
				+ "{'PkgIdentifier':{'PURL':'pkg:deb/a@1.0'},'PrimaryURL':'https://x/2?a=1&b=2'}]}]}", "\\app\\");
		assertEquals(3, problems.size());
		
		CodeProblem problem = problems.get(0);
		assertEquals(CodeProblem.Severity.CRITICAL, problem.getSeverity());
		assertTrue(problem.getTarget() instanceof BlobTarget);
		assertEquals("app/go.sum", problem.getTarget().toString());
		// The title is HTML-escaped, the package label drops the "pkg:" prefix of the PURL, and
		// FixedVersion supplies the fix text.
		assertEquals("<a href='https://x/1' target='_blank' style='font-weight:bold'>a&lt;b</a>"
				+ "<br><span class='mr-3'>npm/a@1.0</span>\u2705 \ufe0eFixed in 1.1", problem.getMessage());
		
		problem = problems.get(1);
		// UNKNOWN severity maps to MEDIUM. A non-empty PkgPath replaces the target, and because no
		// such file exists it becomes a GeneralTarget. The description, with no title present, is
		// cut to 117 characters plus "...".
		assertEquals(CodeProblem.Severity.MEDIUM, problem.getSeverity());
		assertTrue(problem.getTarget() instanceof GeneralTarget);
		assertEquals("/missing.jar", problem.getTarget().toString());
		assertTrue(problem.getMessage().contains(">" + "d".repeat(117) + "...</a>"));
		assertTrue(problem.getMessage().endsWith("No fixes available yet"));
		
		problem = problems.get(2);
		// A missing severity gives MEDIUM. An OS-package result uses "Class:Type" as its target,
		// and with no title the escaped URL serves as the link text.
		assertEquals(CodeProblem.Severity.MEDIUM, problem.getSeverity());
		assertEquals("os-pkgs:debian", problem.getTarget().toString());
		assertTrue(problem.getMessage().startsWith("<a href='https://x/2?a=1&amp;b=2' target='_blank' style='font-weight:bold'>https://x/2?a=1&amp;b=2</a>"));
	}
	
	@Test
	public void mapsImageFindingsToContainerTargets() throws Exception {
		// Image metadata turns every target into a container target, suffixed with
		// "(os/architecture)".
		List<CodeProblem> problems = parse("{'Metadata':{'ImageConfig':{'os':'linux','architecture':'arm64'}},'Results':["
				+ "{'Target':'usr/app','Class':'lang-pkgs','Vulnerabilities':[" + vulner(",'Severity':'LOW'") + "],"
				+ "'Secrets':[{'Category':'AWS','Title':'Key','Severity':'HIGH'}],"
				+ "'Licenses':[{'PkgName':'a','Name':'GPL-3.0','Category':'restricted','FilePath':'usr/lib/a','Severity':'CRITICAL'}]}]}", null);
		assertEquals(3, problems.size());
		for (CodeProblem problem: problems)
			assertTrue(problem.getTarget() instanceof ContainerTarget);
		assertEquals("usr/app (linux/arm64)", problems.get(0).getTarget().toString());
		assertEquals(CodeProblem.Severity.LOW, problems.get(0).getSeverity());
		assertEquals(CodeProblem.Severity.HIGH, problems.get(1).getSeverity());
		// A secret message joins category and title with colons. A license message joins package,
		// license and category with " :: " and targets the license's FilePath.
		assertEquals("<span style='font-weight:bold'>AWS:Key</span>", problems.get(1).getMessage());
		assertEquals("usr/lib/a (linux/arm64)", problems.get(2).getTarget().toString());
		assertEquals("<span style='font-weight:bold'>a :: GPL-3.0 :: restricted</span>", problems.get(2).getMessage());
	}
	
	@Test
	public void mapsSecretsAndLicensesToFiles() throws Exception {
		workspace.newFile(".env");
		List<CodeProblem> problems = parse("{'Results':[{'Target':'.env','Class':'secret',"
				+ "'Secrets':[{'Category':'GitHub','RuleID':'github-pat','Title':'Token'}],"
				+ "'Licenses':[{'Name':'MIT','FilePath':''}]}]}", null);
		// A RuleID is placed between category and title when present. A secret without severity
		// gets MEDIUM.
		assertEquals("<span style='font-weight:bold'>GitHub:github-pat:Token</span>", problems.get(0).getMessage());
		assertEquals(CodeProblem.Severity.MEDIUM, problems.get(0).getSeverity());
		assertTrue(problems.get(0).getTarget() instanceof BlobTarget);
		// An empty FilePath falls back to the result's target, which exists as a workspace file
		// here.
		assertEquals(".env", problems.get(1).getTarget().toString());
		assertTrue(problems.get(1).getTarget() instanceof BlobTarget);
	}
	
}
