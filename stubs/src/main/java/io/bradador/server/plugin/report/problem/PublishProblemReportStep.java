package io.bradador.server.plugin.report.problem;

import io.bradador.commons.utils.StringUtils;
import io.bradador.commons.utils.TaskLogger;
import io.bradador.k8shelper.Action;
import io.bradador.server.buildspec.param.ParamCombination;
import io.bradador.server.buildspec.step.Step;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.model.Build;
import io.bradador.server.model.support.administration.jobexecutor.JobExecutor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Stand-in for the host's step that publishes a problem report. The files that match the
 * patterns are copied, under their workspace paths, into a fresh input folder for
 * {@link #process}; the problems are logged, and the step fails when one is at or above the fail
 * threshold. The report pages are not rebuilt, so the report folder stays empty.
 */
public abstract class PublishProblemReportStep extends Step implements Action.Executable {

	private static final long serialVersionUID = 1L;

	private String reportName;
	
	private String filePatterns;
	
	private CodeProblem.Severity failThreshold = CodeProblem.Severity.HIGH;
	
	@NotEmpty
	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * Space separated globs, relative to the job workspace.
	 */
	@NotEmpty
	public String getFilePatterns() {
		return filePatterns;
	}

	public void setFilePatterns(String filePatterns) {
		this.filePatterns = filePatterns;
	}

	@NotNull
	public CodeProblem.Severity getFailThreshold() {
		return failThreshold;
	}

	public void setFailThreshold(CodeProblem.Severity failThreshold) {
		this.failThreshold = failThreshold;
	}

	@Override
	public Action getAction(Build build, JobExecutor jobExecutor, String jobToken, ParamCombination paramCombination) {
		return new Action(getName(), this, getCondition());
	}

	@Override
	public boolean execute(File workspace, TaskLogger logger) {
		Path workDir = null;
		try {
			workDir = Files.createTempDirectory("report");
			Path inputDir = Files.createDirectory(workDir.resolve("input"));
			Path reportDir = Files.createDirectory(workDir.resolve("report"));
			Path workspacePath = workspace.toPath();
			List<PathMatcher> matchers = new ArrayList<>();
			for (String pattern: StringUtils.splitAndTrim(getFilePatterns(), " "))
				matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern));
			try (Stream<Path> files = Files.walk(workspacePath)) {
				for (Path file: (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					Path relative = workspacePath.relativize(file);
					if (matchers.stream().anyMatch(it->it.matches(relative))) {
						Files.createDirectories(inputDir.resolve(relative).getParent());
						Files.copy(file, inputDir.resolve(relative));
					}
				}
			}
			List<CodeProblem> problems = process(new Build(workspace), inputDir.toFile(), reportDir.toFile(), logger);
			logger.log("Report \"" + getReportName() + "\": " + problems.size() + " problem(s)");
			boolean failed = false;
			for (CodeProblem problem: problems) {
				logger.log(problem.toString());
				if (problem.getSeverity().compareTo(getFailThreshold()) <= 0)
					failed = true;
			}
			if (failed) 
				logger.log(TaskLogger.wrapWithAnsiError("There are problems with or severer than " + getFailThreshold() + " severity"));
			return !failed;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (workDir != null) {
				try (Stream<Path> paths = Files.walk(workDir)) {
					paths.sorted(Comparator.reverseOrder()).forEach(it->it.toFile().delete());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}
	
	protected abstract List<CodeProblem> process(Build build, File inputDir, File reportDir, TaskLogger logger);
	
}
