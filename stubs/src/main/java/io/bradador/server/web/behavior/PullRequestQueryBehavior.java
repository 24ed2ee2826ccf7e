package io.bradador.server.web.behavior;

import io.bradador.server.model.Project;
import io.bradador.server.web.behavior.inputassist.InputAssistBehavior;

import org.apache.wicket.model.IModel;

/**
 * Stand-in for the host's input assist of pull request queries.
 */
public class PullRequestQueryBehavior extends InputAssistBehavior {

	private static final long serialVersionUID = 1L;

	public PullRequestQueryBehavior(IModel<Project> projectModel, boolean withCurrentUserCriteria, boolean withOrder) {
	}
	
}
