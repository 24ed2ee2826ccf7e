/*
 * Base for trivy scan steps that expand into a scan command step followed by a report publishing
 * step. Subclasses supply the scan shell script through getScanCommand and may expose a scan path.
 * This class holds the shared detection and reporting settings, turns them into trivy command line
 * options and checks that at least one detector is enabled. Without an active subscription the
 * step expands instead into a single command that prints an error and exits 1. Scan scripts write
 * reports into OUTPUT_DIR, where the publish step, which also receives the fail threshold, reads
 * them back.
 */
package io.bradador.server.ee.trivy;

import com.google.common.base.Joiner;

import io.bradador.commons.codeassist.InputSuggestion;
import io.bradador.commons.utils.ExplicitException;
import io.bradador.commons.utils.StringUtils;
import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.k8shelper.ExecuteCondition;
import io.bradador.server.BradaDor;
import io.bradador.server.annotation.ClassValidating;
import io.bradador.server.annotation.Editable;
import io.bradador.server.annotation.Interpolative;
import io.bradador.server.annotation.NoSpace;
import io.bradador.server.annotation.PathSegment;
import io.bradador.server.buildspec.BuildSpec;
import io.bradador.server.buildspec.param.ParamCombination;
import io.bradador.server.buildspec.step.CommandStep;
import io.bradador.server.buildspec.step.CompositeStep;
import io.bradador.server.buildspec.step.commandinterpreter.ShellInterpreter;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.ee.subscription.EESubscriptionManager;
import io.bradador.server.model.Build;
import io.bradador.server.model.support.administration.jobexecutor.JobExecutor;
import io.bradador.server.validation.Validatable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@ClassValidating
public abstract class TrivyScanStep extends CompositeStep implements Validatable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must match the directory written by the scan scripts,
	 * /bradador-build/workspace/.trivy-outputs, and the publish file pattern.
	 */
	static final String OUTPUT_DIR = ".trivy-outputs";
	
	/**
	 * Vulnerability detection is on by default, while secret and license detection are enabled
	 * only by setting their objects, so a new step detects vulnerabilities alone.
	 */
	private boolean detectVulnerabilities = true;
	
	private SecretSetting secretSetting;
	
	private LicenseSetting licenseSetting;
	
	private String skipDirs;
	
	private String ignorePath;
	
	/**
	 * Handed unchanged to the publish step; HIGH is the default.
	 */
	private CodeProblem.Severity failThreshold = CodeProblem.Severity.HIGH;
	
	private String reportName;

	@Editable(order=20)
	public boolean isDetectVulnerabilities() {
		return detectVulnerabilities;
	}

	public void setDetectVulnerabilities(boolean detectVulnerabilities) {
		this.detectVulnerabilities = detectVulnerabilities;
	}

	@Editable(order=30, name="Detect Secrets")
	public SecretSetting getSecretSetting() {
		return secretSetting;
	}

	public void setSecretSetting(SecretSetting secretSetting) {
		this.secretSetting = secretSetting;
	}

	@Editable(order=40, name="Detect Licenses")
	public LicenseSetting getLicenseSetting() {
		return licenseSetting;
	}
	
	public void setLicenseSetting(LicenseSetting licenseSetting) {
		this.licenseSetting = licenseSetting;
	}

	/**
	 * Space separated; getScanOptions emits one --skip-dirs per token, so vendor node_modules
	 * becomes --skip-dirs vendor --skip-dirs node_modules.
	 */
	@Editable(order=8000, name="Directories to Skip", placeholder="No directories to skip", group="More Settings", description="Optionally specify directories or glob patterns inside scan path to skip. "
			+ "Multiple skips should be separated by space")
	public String getSkipDirs() {
		return skipDirs;
	}

	public void setSkipDirs(String skipDirs) {
		this.skipDirs = skipDirs;
	}

	/**
	 * Used twice: the script first exits 1 if the file is missing, then getScanOptions passes the
	 * same path under the workspace mount as --ignorefile.
	 */
	@Editable(order=8100, name="Ignore File", placeholder="No ignore file", group="More Settings", description="Optionally specify path relative to "  
			+ "<a href='https://docs.bradador.io/concepts#job-workspace'>job workspace</a> to be used as trivy "
			+ "<a href='https://aquasecurity.github.io/trivy/v0.50/docs/configuration/filtering/#by-finding-ids' target='_blank'>ignore file</a>")
	@Interpolative(variableSuggester="suggestVariables")
	@NoSpace
	public String getIgnorePath() {
		return ignorePath;
	}

	public void setIgnorePath(String ignorePath) {
		this.ignorePath = ignorePath;
	}
	
	@Editable(order=1150, name="Fail Threshold", description="Fail build if there are vulnerabilities with or severer than specified severity level")
	@NotNull
	public CodeProblem.Severity getFailThreshold() {
		return failThreshold;
	}

	public void setFailThreshold(CodeProblem.Severity failThreshold) {
		this.failThreshold = failThreshold;
	}

	@Editable(order=1200, description="Specify name of the report to be displayed in build detail page")
	@PathSegment
	@NotEmpty
	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * Referenced by name from the variableSuggester attribute of the interpolative fields.
	 */
	protected static List<InputSuggestion> suggestVariables(String matchWith) {
		return BuildSpec.suggestVariables(matchWith, false, false, false);
	}
	
	/**
	 * The publish step runs only if all previous steps succeeded, so a failed scan script
	 * publishes nothing; its file pattern matches the OUTPUT_DIR the scripts write to.
	 */
	protected PublishTrivyReportStep newPublishStep() {
		var publishStep = new PublishTrivyReportStep();
		publishStep.setName("report");
		publishStep.setScanPath(getScanPath());
		publishStep.setCondition(ExecuteCondition.ALL_PREVIOUS_STEPS_WERE_SUCCESSFUL);
		publishStep.setReportName(getReportName());
		publishStep.setFilePatterns(TrivyScanStep.OUTPUT_DIR + "/*.json");
		publishStep.setFailThreshold(getFailThreshold());
		return publishStep;
	}
	
	/**
	 * Null by default; ImageScannerStep overrides it so the parser can resolve report locations
	 * relative to that path.
	 */
	@Nullable
	protected String getScanPath() {
		return null;
	}
	
	@Override
	protected List<Action> getActions(Build build, JobExecutor jobExecutor, String jobToken, ParamCombination paramCombination) {
		List<Action> actions = new ArrayList<>();
		if (isSubscriptionActive()) {
			CommandStep scanStep = new CommandStep();
			scanStep.setName("scan");
			scanStep.setImage("1dev/trivy:1.0.2");
			// With set -e the script stops at the first failing command, and the ignore file check
			// comes first so a missing file stops the step before any scan runs.
			String command = "set -e\n";
			if (getIgnorePath() != null) {
				command += "" +
						"ignore_file=\"/bradador-build/workspace/" + getIgnorePath() + "\"\n" +
						"if [ ! -f \"$ignore_file\" ]; then\n" + 
						"   echo \"\u001b[1;31mIgnore file not found: $ignore_file\u001b[0m\"\n" + 
						"   exit 1\n" + 
						"fi\n";  					
			}
			command += getScanCommand();
			// Make trivy cache readable and list cached fanal entries
			command += "" 
					+ "\nchmod -R +r /root/.cache/trivy && if [ -e /root/.cache/trivy/fanal ]; then ls /root/.cache/trivy/fanal; fi";
			scanStep.setInterpreter(new ShellInterpreter());
			scanStep.getInterpreter().setCommands(command);
			// The scan action must precede the publish action, which reads the reports it writes.
			actions.add(scanStep.getAction(build, jobExecutor, jobToken, paramCombination));			
			actions.add(newPublishStep().getAction(build, jobExecutor, jobToken, paramCombination));
		} else {
			// Without a subscription a lone check step replaces both actions and ends with exit 1.
			CommandStep commandStep = new CommandStep();
			commandStep.setName("check");
			commandStep.setImage("alpine");
			commandStep.getInterpreter().setCommands("echo \""
					+ TaskLogger.wrapWithAnsiError("This step requires an enterprise subscription. Visit "
							+ "https://bradador.io/pricing to get a 30-days trial license" )
					+ "\"\nexit 1");
			actions.add(commandStep.getAction(build, jobExecutor, jobToken, paramCombination));
		}
		return actions;
	}
	
	protected abstract String getScanCommand();
	
	/**
	 * With --exit-code 0, findings alone do not end the script, and the fail threshold goes to the
	 * publish step instead; --offline-scan together with the mirror repositories sets where the
	 * databases come from.
	 */
	protected String getScanOptions() {
		StringBuilder options = new StringBuilder("--db-repository public.ecr.aws/aquasecurity/trivy-db --java-db-repository public.ecr.aws/aquasecurity/trivy-java-db --offline-scan -f json --exit-code 0");
		if (getSkipDirs() != null) {
			for (String token: StringUtils.splitAndTrim(getSkipDirs(), " ")) 
				options.append(" --skip-dirs ").append(token);
		}
		if (getIgnorePath() != null)
			options.append(" --ignorefile /bradador-build/workspace/").append(getIgnorePath());
		// Scanner names are added in a set order, so vulnerabilities and licenses give --scanners
		// vuln,license; an empty list throws the same message isValid reports, at the point where
		// actions are built.
		List<String> scanners = new ArrayList<>();
		if (isDetectVulnerabilities())
			scanners.add("vuln");
		if (secretSetting != null) {
			scanners.add("secret");
			String secretOption = secretSetting.getSecretOptions();
			if (secretOption.length() != 0)
				options.append(" ").append(secretOption);
		}
		if (licenseSetting != null) {
			scanners.add("license");
			String licenseOption = licenseSetting.getLicenseOptions();
			if (licenseOption.length() != 0)
				options.append(" ").append(licenseOption);
		}
		if (scanners.isEmpty())
			throw new ExplicitException("At least one detect option should be specified");
		options.append(" --scanners ").append(Joiner.on(",").join(scanners));
		return options.toString();
	}
	
	/**
	 * Looks up the subscription manager on each call, so the result follows the current
	 * subscription state.
	 */
	protected static boolean isSubscriptionActive() {
		return BradaDor.getInstance(EESubscriptionManager.class).isSubscriptionActive();
	}

	/**
	 * The default violation is disabled only when this class-level check fails, so the detector
	 * message replaces the generic one.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = true;
		if (!isDetectVulnerabilities() && getSecretSetting() == null && getLicenseSetting() == null) {
			context.buildConstraintViolationWithTemplate("At least one detect option should be specified")
					.addConstraintViolation();
			isValid = false;
		}
		if (!isValid)
			context.disableDefaultConstraintViolation();
		return isValid;
	}

}
