package io.bradador.server.buildspec;

import io.bradador.commons.codeassist.InputSuggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's build spec: the editor's variable completion is not rebuilt, so it
 * suggests nothing.
 */
public class BuildSpec {

	public static List<InputSuggestion> suggestVariables(String matchWith, boolean withBuildVersion, 
			boolean withDynamicVariables, boolean withPauseCommand) {
		return new ArrayList<>();
	}
	
}
