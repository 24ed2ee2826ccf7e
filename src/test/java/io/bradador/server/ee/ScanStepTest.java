/*
 * Expands the Trivy and OSV scan steps into their actions and checks the generated shell commands,
 * the images and the publish-step settings. The tests toggle the shared subscription manager
 * first. @After turns the subscription off again so that state does not leak into later tests. The
 * last test runs bean validation directly on an unconfigured step.
 */
package io.bradador.server.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.k8shelper.ExecuteCondition;
import io.bradador.server.BradaDor;
import io.bradador.server.buildspec.step.CommandStep;
import io.bradador.server.buildspec.step.CompositeStep;
import io.bradador.server.buildspec.step.commandinterpreter.ShellInterpreter;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.ee.osvscanner.DependencyScannerStep;
import io.bradador.server.ee.osvscanner.PublishOsvScannerReportStep;
import io.bradador.server.ee.subscription.EESubscriptionManager;
import io.bradador.server.ee.trivy.ImageScannerStep;
import io.bradador.server.ee.trivy.LicenseSetting;
import io.bradador.server.ee.trivy.PublishTrivyReportStep;
import io.bradador.server.ee.trivy.SecretSetting;
import io.bradador.server.model.Build;
import io.bradador.server.subscription.DefaultSubscriptionManager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;

import org.junit.After;
import org.junit.Test;

public class ScanStepTest {

	/**
	 * The composite's action is unwrapped to reach its child actions. Only the Build and its
	 * workspace directory are given; the other arguments stay null.
	 */
	private static List<Action> expand(CompositeStep step) {
		Action action = step.getAction(new Build(new File(".")), null, null, null);
		return ((CompositeStep.Composite) action.getExecutable()).getActions();
	}
	
	/**
	 * The manager is a shared instance. The cast works only when the registered implementation is
	 * DefaultSubscriptionManager.
	 */
	private static void setSubscriptionActive(boolean active) {
		((DefaultSubscriptionManager) BradaDor.getInstance(EESubscriptionManager.class)).setSubscriptionActive(active);
	}
	
	@After
	public void after() {
		setSubscriptionActive(false);
	}
	
	@Test
	public void trivyStepExpandsIntoScanAndReport() {
		setSubscriptionActive(true);
		ImageScannerStep step = new ImageScannerStep();
		// Leading and trailing slashes in the scan path are dropped, so "/out/" resolves to
		// "out/index.json" under the workspace.
		step.setScanPath("/out/");
		step.setSecretSetting(new SecretSetting());
		step.getSecretSetting().setSecretConfigFile("secret.yaml");
		step.setLicenseSetting(new LicenseSetting());
		step.getLicenseSetting().setIgnoredLicenses("GPL-3.0");
		// The skip list is split on runs of spaces. "vendor  dist" becomes two --skip-dirs flags.
		step.setSkipDirs("vendor  dist");
		step.setIgnorePath(".trivyignore");
		step.setFailThreshold(CodeProblem.Severity.CRITICAL);
		step.setReportName("trivy");
		List<Action> actions = expand(step);
		assertEquals(2, actions.size());
		
		CommandStep scan = (CommandStep) actions.get(0).getExecutable();
		assertEquals("1dev/trivy:1.0.2", scan.getImage());
		assertTrue(scan.getInterpreter() instanceof ShellInterpreter);
		String commands = scan.getInterpreter().getCommands();
		// With an ignore path set, the script starts by checking the ignore file before anything
		// else.
		assertTrue(commands.startsWith("set -e\nignore_file=\"/bradador-build/workspace/.trivyignore\"\nif [ ! -f \"$ignore_file\" ]"));
		assertTrue(commands.contains("index_file=\"/bradador-build/workspace/out/index.json\"\nplatforms=\"\"\n"));
		assertTrue(commands.contains("trivy image --db-repository public.ecr.aws/aquasecurity/trivy-db "
				+ "--java-db-repository public.ecr.aws/aquasecurity/trivy-java-db --offline-scan -f json --exit-code 0 "
				+ "--skip-dirs vendor --skip-dirs dist --ignorefile /bradador-build/workspace/.trivyignore "
				+ "--secret-config /bradador-build/workspace/secret.yaml --ignored-licenses GPL-3.0 "
				+ "--scanners vuln,secret,license --input .@$hash -o $outputs_dir/$hash.json"));
		
		Action report = actions.get(1);
		// The report step runs only when the scan succeeded, and it carries the threshold and the
		// report name.
		assertEquals(ExecuteCondition.ALL_PREVIOUS_STEPS_WERE_SUCCESSFUL, report.getCondition());
		PublishTrivyReportStep publishStep = (PublishTrivyReportStep) report.getExecutable();
		assertEquals(".trivy-outputs/*.json", publishStep.getFilePatterns());
		assertEquals(CodeProblem.Severity.CRITICAL, publishStep.getFailThreshold());
		assertEquals("trivy", publishStep.getReportName());
		
		// Settings present without options turn their scanners on and add no flag
		step.setDetectVulnerabilities(false);
		step.setSecretSetting(new SecretSetting());
		step.setLicenseSetting(new LicenseSetting());
		step.setSkipDirs(null);
		step.setIgnorePath(null);
		commands = ((CommandStep) expand(step).get(0).getExecutable()).getInterpreter().getCommands();
		// Without an ignore path the ignore-file check is left out, so the script begins with the
		// outputs directory.
		assertTrue(commands.startsWith("set -e\noutputs_dir="));
		assertTrue(commands.contains("--exit-code 0 --scanners secret,license --input"));
	}
	
	@Test
	public void osvStepExpandsIntoScanAndReport() {
		setSubscriptionActive(true);
		DependencyScannerStep step = new DependencyScannerStep();
		// Surrounding and repeated spaces are dropped, and each path becomes a "./" argument.
		step.setScanPaths(" web  api ");
		step.setAllowedLicenses("MIT,Apache-2.0");
		step.setFailThreshold(CodeProblem.Severity.MEDIUM);
		step.setReportName("deps");
		List<Action> actions = expand(step);
		assertEquals(2, actions.size());
		
		CommandStep scan = (CommandStep) actions.get(0).getExecutable();
		assertEquals("1dev/osv-scanner:1.0.0", scan.getImage());
		// Scanner exit codes 0, 1 and 128 are mapped to success, so findings alone never fail the
		// scan step. The fail threshold is applied only by the publish step.
		assertEquals("osv-scanner scan --skip-git --no-call-analysis=go --no-call-analysis=rust -f json "
				+ "--output .osv-scanner-vulners.json -r --licenses=MIT,Apache-2.0 ./web ./api\n"
				+ "exit_code=$?\n"
				+ "if [ $exit_code -eq 0 ] || [ $exit_code -eq 1 ] || [ $exit_code -eq 128 ]\n"
				+ "then\n  exit 0\nelse\n  exit 1\nfi", scan.getInterpreter().getCommands());
		
		Action report = actions.get(1);
		assertEquals(ExecuteCondition.ALL_PREVIOUS_STEPS_WERE_SUCCESSFUL, report.getCondition());
		PublishOsvScannerReportStep publishStep = (PublishOsvScannerReportStep) report.getExecutable();
		assertEquals(".osv-scanner-vulners.json", publishStep.getFilePatterns());
		assertEquals(CodeProblem.Severity.MEDIUM, publishStep.getFailThreshold());
		assertEquals("deps", publishStep.getReportName());

		// No paths scans the workspace, and no allowed licenses adds no flag
		step.setScanPaths(null);
		step.setRecursive(false);
		step.setAllowedLicenses(null);
		String commands = ((CommandStep) expand(step).get(0).getExecutable()).getInterpreter().getCommands();
		// The empty recursive and license options leave two spaces, and "." then scans the whole
		// workspace.
		assertTrue(commands.startsWith("osv-scanner scan --skip-git --no-call-analysis=go --no-call-analysis=rust -f json "
				+ "--output .osv-scanner-vulners.json  .\n"));
	}
	
	@Test
	public void stepsFailCheckWithoutSubscription() {
		ImageScannerStep imageScannerStep = new ImageScannerStep();
		imageScannerStep.setScanPath("out");
		// Without a subscription, each step expands to a single "check" action on the alpine
		// image. The action prints a red notice and fails, so Action.execute returns false.
		for (CompositeStep step: List.of(imageScannerStep, new DependencyScannerStep())) {
			List<Action> actions = expand(step);
			assertEquals(1, actions.size());
			assertEquals("check", actions.get(0).getName());
			CommandStep check = (CommandStep) actions.get(0).getExecutable();
			assertEquals("alpine", check.getImage());
			assertTrue(check.getInterpreter().getCommands().startsWith("echo \"\u001b[1;31mThis step requires an enterprise subscription."));
			assertFalse(Action.execute(actions, new File("."), new TaskLogger()));
		}
	}
	
	@Test
	public void refusesTrivyStepWithoutDetectOption() {
		ImageScannerStep step = new ImageScannerStep();
		step.setDetectVulnerabilities(false);
		List<String> messages = Validation.buildDefaultValidatorFactory().getValidator().validate(step).stream()
				.map(ConstraintViolation::getMessage).sorted().collect(Collectors.toList());
		// Messages are sorted so that a fixed order can be compared. The two "must not be empty"
		// entries come from fields this bare step leaves unset.
		assertEquals(List.of("At least one detect option should be specified", "must not be empty", "must not be empty"), messages);
	}
	
}
