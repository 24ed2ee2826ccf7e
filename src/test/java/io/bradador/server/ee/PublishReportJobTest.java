/*
 * Runs jobs made of the two report-publishing steps against a temporary workspace and checks the
 * process exit code. A report finding at or above a step's fail threshold gives 1, and an invalid
 * step gives 2.
 */
package io.bradador.server.ee;

import static org.junit.Assert.assertEquals;

import io.bradador.server.BradaDor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublishReportJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private int runJob(String steps) throws Exception {
		File stepsFile = folder.newFile();
		// Steps can be written with single quotes. They are turned into double quotes here so the
		// file is valid JSON.
		Files.writeString(stepsFile.toPath(), steps.replace('\'', '"'));
		return BradaDor.runJob(folder.getRoot(), stepsFile);
	}
	
	private static String publishSteps(String trivyThreshold, String osvThreshold) {
		return "[{'type':'io.bradador.server.ee.trivy.PublishTrivyReportStep','name':'trivy','reportName':'trivy',"
				+ "'filePatterns':'.trivy-outputs/*.json','failThreshold':'" + trivyThreshold + "'},"
				+ "{'type':'io.bradador.server.ee.osvscanner.PublishOsvScannerReportStep','name':'osv','reportName':'osv',"
				+ "'filePatterns':'.osv-scanner-vulners.json','failThreshold':'" + osvThreshold + "','condition':'ALWAYS'}]";
	}
	
	@Test
	public void failsAtThreshold() throws Exception {
		// No report files exist yet, so neither step finds anything and the job succeeds.
		assertEquals(0, runJob(publishSteps("HIGH", "HIGH")));
		
		folder.newFolder(".trivy-outputs");
		Files.writeString(folder.newFile(".trivy-outputs/a.json").toPath(), "{\"Results\":[{\"Target\":\"img\",\"Class\":\"os-pkgs\","
				+ "\"Vulnerabilities\":[{\"PkgIdentifier\":{\"PURL\":\"pkg:deb/a@1\"},\"PrimaryURL\":\"u\",\"Severity\":\"HIGH\"}]}]}");
		folder.newFile("package-lock.json");
		Files.writeString(folder.newFile(".osv-scanner-vulners.json").toPath(), "{\"results\":[{\"source\":{\"path\":\"package-lock.json\"},"
				+ "\"packages\":[{\"package\":{\"ecosystem\":\"npm\",\"name\":\"a\",\"version\":\"1.0.0\"},\"license_violations\":[\"GPL-3.0\"]}]}]}");
		// Both reports hold one HIGH finding. The OSV license violation counts as HIGH, matching
		// OsvScannerReportParserTest. A CRITICAL threshold therefore passes, and a HIGH threshold
		// on either step fails the job.
		assertEquals(0, runJob(publishSteps("CRITICAL", "CRITICAL")));
		assertEquals(1, runJob(publishSteps("HIGH", "CRITICAL")));
		assertEquals(1, runJob(publishSteps("CRITICAL", "HIGH")));
	}
	
	@Test
	public void refusesInvalidStep() throws Exception {
		// A step that fails validation, here one with an empty report name, ends with code 2.
		assertEquals(2, runJob("[{'type':'io.bradador.server.ee.osvscanner.DependencyScannerStep','reportName':''}]"));
	}
	
}
