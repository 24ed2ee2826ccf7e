/*
 * Turns the JSON reports left by a trivy scan step into code problems for the build report. It
 * looks in the output directory under the input directory and parses each file ending in .json
 * with the shared ObjectMapper. It passes along the scan path set by the scan step, so the parser
 * can map findings to workspace files.
 */
package io.bradador.server.ee.trivy;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bradador.commons.utils.TaskLogger;
import io.bradador.server.BradaDor;
import io.bradador.server.codequality.CodeProblem;
import io.bradador.server.model.Build;
import io.bradador.server.plugin.report.problem.PublishProblemReportStep;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PublishTrivyReportStep extends PublishProblemReportStep {
	
	/**
	 * Stays null for steps without a scan path; the parser then resolves locations against the
	 * workspace root.
	 */
	private String scanPath;
	
	public void setScanPath(@Nullable String scanPath) {
		this.scanPath = scanPath;
	}
	
	@Override
	protected List<CodeProblem> process(Build build, File inputDir, File reportDir, TaskLogger logger) {
		List<CodeProblem> problems = new ArrayList<>();
		File outputDir = new File(inputDir, TrivyScanStep.OUTPUT_DIR);
		// A missing output directory yields an empty list rather than an error, and files without
		// the .json suffix are passed over.
		if (outputDir.exists()) {
			for (File file: outputDir.listFiles()) {
				if (file.getName().endsWith(".json")) {
					try {
						problems.addAll(TrivyReportParser.parse(build, BradaDor.getInstance(ObjectMapper.class).readTree(file), scanPath));
					} catch (IOException e) {
						// A read or parse failure stops processing of all remaining files instead
						// of skipping only the bad one.
						throw new RuntimeException(e);
					}
				} 
			} 
		}
		return problems;
	}

}
