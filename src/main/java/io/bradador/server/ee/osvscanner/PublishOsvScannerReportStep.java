/*
 * Supplies this problem-report step's problems by reading the JSON file the scan step wrote into
 * the input directory and passing the parsed tree to OsvScannerReportParser.
 */
package io.bradador.server.ee.osvscanner;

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

public class PublishOsvScannerReportStep extends PublishProblemReportStep {

	@Override
	protected List<CodeProblem> process(Build build, File inputDir, File reportDir, TaskLogger logger) {
		File file = new File(inputDir, OsvScanStep.OUTPUT_FILE);
		// A missing or empty output file yields no problems rather than a parse error.
		if (!file.exists() || file.length() == 0)
			return new ArrayList<>();
		try {
			return OsvScannerReportParser.parse(build, BradaDor.getInstance(ObjectMapper.class).readTree(file));
		} catch (IOException e) {
			// Read or JSON errors are rethrown unchecked, failing the step.
			throw new RuntimeException(e);
		} 
	}

}
