package io.bradador.commons.codeassist;

/**
 * Stand-in for the host's code assist suggestion: a type only, as the build spec editor's
 * completion is not rebuilt.
 */
public class InputSuggestion {

}
