/*
 * Builds the job actions for a dependency vulnerability scan. When the subscription check passes,
 * a shell step runs osv-scanner and writes JSON to a fixed workspace file, and a report step then
 * parses that file and publishes problems. Otherwise a single step fails the build with an error
 * message. Subclasses supply extra scanner flags through getScanOptions, which getActions splices
 * into the command line. Scan paths, recursion, fail threshold and report name are editable
 * settings that getActions copies into the generated steps.
 */
package io.bradador.server.ee.osvscanner;

import io.bradador.commons.codeassist.InputSuggestion;
import io.bradador.commons.utils.StringUtils;
import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.k8shelper.ExecuteCondition;
import io.bradador.server.BradaDor;
import io.bradador.server.annotation.Editable;
import io.bradador.server.annotation.Interpolative;
import io.bradador.server.annotation.PathSegment;
import io.bradador.server.buildspec.BuildSpec;
import io.bradador.server.buildspec.param.ParamCombination;
import io.bradador.server.buildspec.step.CommandStep;
import io.bradador.server.buildspec.step.CompositeStep;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.ee.subscription.EESubscriptionManager;
import io.bradador.server.model.Build;
import io.bradador.server.model.support.administration.jobexecutor.JobExecutor;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public abstract class OsvScanStep extends CompositeStep {

	private static final long serialVersionUID = 1L;

	/**
	 * Workspace-relative JSON output path. The scan command writes it and
	 * PublishOsvScannerReportStep reads it back, so both sides depend on this one constant.
	 */
	static final String OUTPUT_FILE = ".osv-scanner-vulners.json";
	
	private String scanPaths;
	
	/**
	 * True appends the -r flag to the scan command.
	 */
	private boolean recursive = true;
	
	/**
	 * Passed unchanged to the report step, which decides build failure from it; defaults to HIGH.
	 */
	private CodeProblem.Severity failThreshold = CodeProblem.Severity.HIGH;
	
	private String reportName;

	@Editable(order=20, placeholder="Job workspace", description="Optionally specify relative paths "
			+ "under <a href='https://docs.bradador.io/concepts#job-workspace'>job workspace</a> to scan dependency vulnerabilities. Multiple paths "
			+ "can be specified and should be separated with space. Leave empty to use job workspace itself")
	@Interpolative(variableSuggester="suggestVariables")
	public String getScanPaths() {
		return scanPaths;
	}

	public void setScanPaths(String scanPaths) {
		this.scanPaths = scanPaths;
	}

	@Editable(order=30, description="Whether or not to scan recursively in above paths")
	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	@Editable(order=1000, name="Fail Threshold", description="Fail build if there are vulnerabilities "
			+ "with or severer than specified severity level")
	@NotNull
	public CodeProblem.Severity getFailThreshold() {
		return failThreshold;
	}

	public void setFailThreshold(CodeProblem.Severity failThreshold) {
		this.failThreshold = failThreshold;
	}

	@Editable(order=1100, description = "Specify name of the report to be displayed in build detail page")
	@PathSegment
	@NotEmpty
	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	static List<InputSuggestion> suggestVariables(String matchWith) {
		return BuildSpec.suggestVariables(matchWith, false, false, false);
	}
	
	protected static boolean isSubscriptionActive() {
		return BradaDor.getInstance(EESubscriptionManager.class).isSubscriptionActive();
	}

	/**
	 * Returns two actions in order, scan then report, when the subscription is active, or one
	 * failing check action otherwise. The order matters because the report step only runs when all
	 * previous steps succeeded.
	 */
	protected List<Action> getActions(Build build, JobExecutor jobExecutor, 
			String jobToken, ParamCombination paramCombination) {
		List<Action> actions = new ArrayList<>();
		if (isSubscriptionActive()) {
			CommandStep commandStep = new CommandStep();
			commandStep.setName("scan");
			commandStep.setImage("1dev/osv-scanner:1.0.0");
			StringBuilder commands = new StringBuilder("osv-scanner scan --skip-git --no-call-analysis=go --no-call-analysis=rust -f json --output " + OUTPUT_FILE);
			if (isRecursive()) 
				commands.append(" -r");
			// getScanOptions is appended after a space even when it returns an empty string.
			commands.append(" " + getScanOptions());
			// Each space-separated path becomes a ./-prefixed argument, so "app lib" adds " ./app
			// ./lib". With no paths set, the workspace root "." is scanned.
			if (getScanPaths() != null) {
				for (String scanPath: StringUtils.splitAndTrim(getScanPaths(), " ")) 
					commands.append(" ./" + scanPath);
			} else {
				commands.append(" .");
			}
			// Exit codes 0, 1 and 128 become success and any other code becomes failure. Without
			// this, those nonzero scanner exits would make the report step, gated on prior
			// success, skip publishing.
			commands.append("\nexit_code=$?\n"
					+ "if [ $exit_code -eq 0 ] || [ $exit_code -eq 1 ] || [ $exit_code -eq 128 ]\n"
					+ "then\n"
					+ "  exit 0\n"
					+ "else\n"
					+ "  exit 1\n"
					+ "fi");
			commandStep.getInterpreter().setCommands(commands.toString());
			actions.add(commandStep.getAction(build, jobExecutor, jobToken, paramCombination));
			
			PublishOsvScannerReportStep publishStep = new PublishOsvScannerReportStep();
			publishStep.setName("report");
			publishStep.setCondition(ExecuteCondition.ALL_PREVIOUS_STEPS_WERE_SUCCESSFUL);
			publishStep.setReportName(getReportName());
			publishStep.setFilePatterns(OUTPUT_FILE);
			publishStep.setFailThreshold(getFailThreshold());
			actions.add(publishStep.getAction(build, jobExecutor, jobToken, paramCombination));
		} else {
			CommandStep commandStep = new CommandStep();
			commandStep.setName("check");
			commandStep.setImage("alpine");
			// Prints the message in error colouring and exits 1, failing the build without
			// scanning.
			commandStep.getInterpreter().setCommands("echo \"" + TaskLogger.wrapWithAnsiError("This step requires an enterprise subscription. "
					+ "Visit https://bradador.io/pricing to get a 30-days trial license") + "\"\nexit 1");
			actions.add(commandStep.getAction(build, jobExecutor, jobToken, paramCombination));
		}
		return actions;
	}
	
	protected abstract String getScanOptions();

}
