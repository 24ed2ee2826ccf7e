package io.bradador.server.buildspec.param;

/**
 * Stand-in for the host's job parameter combination: a type only.
 */
public class ParamCombination {

}
