package io.bradador.server.ee.osvscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.k8shelper.ExecuteCondition;
import io.bradador.server.BradaDor;
import io.bradador.server.buildspec.step.CommandStep;
import io.bradador.server.buildspec.step.CompositeStep;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.ee.subscription.EESubscriptionManager;
import io.bradador.server.model.Build;
import io.bradador.server.subscription.DefaultSubscriptionManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DependencyScannerStepTest {

	private static List<Action> expand(OsvScanStep step) {
		Action action = step.getAction(new Build(new File(".")), null, null, null);
		return ((CompositeStep.Composite) action.getExecutable()).getActions();
	}
	
	private static void setSubscriptionActive(boolean active) {
		((DefaultSubscriptionManager) BradaDor.getInstance(EESubscriptionManager.class)).setSubscriptionActive(active);
	}
	
	@After
	public void after() {
		setSubscriptionActive(false);
	}
	
	@Test
	public void expandsIntoScanAndReport() {
		setSubscriptionActive(true);
		DependencyScannerStep step = new DependencyScannerStep();
		step.setScanPaths(" web  api ");
		step.setAllowedLicenses("MIT,Apache-2.0");
		step.setFailThreshold(CodeProblem.Severity.MEDIUM);
		step.setReportName("deps");
		List<Action> actions = expand(step);
		assertEquals(2, actions.size());
		
		CommandStep scan = (CommandStep) actions.get(0).getExecutable();
		assertEquals("1dev/osv-scanner:1.0.0", scan.getImage());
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
		assertTrue(commands.startsWith("osv-scanner scan --skip-git --no-call-analysis=go --no-call-analysis=rust -f json "
				+ "--output .osv-scanner-vulners.json  .\n"));
	}
	
	@Test
	public void failsCheckWithoutSubscription() {
		List<Action> actions = expand(new DependencyScannerStep());
		assertEquals(1, actions.size());
		assertEquals("check", actions.get(0).getName());
		CommandStep check = (CommandStep) actions.get(0).getExecutable();
		assertEquals("alpine", check.getImage());
		assertTrue(check.getInterpreter().getCommands().startsWith("echo \"\u001b[1;31mThis step requires an enterprise subscription."));
		assertFalse(Action.execute(actions, new File("."), new TaskLogger()));
	}
	
}
