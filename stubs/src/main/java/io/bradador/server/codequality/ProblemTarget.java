package io.bradador.server.codequality;

import java.io.Serializable;

/**
 * Stand-in for the host's target of a code problem; each kind prints itself.
 */
public interface ProblemTarget extends Serializable {

}
