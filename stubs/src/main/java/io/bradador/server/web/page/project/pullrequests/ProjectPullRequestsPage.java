package io.bradador.server.web.page.project.pullrequests;

import io.bradador.server.ee.stats.pullrequest.PullRequestListStatsPanel;
import io.bradador.server.web.page.project.ProjectPage;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Stand-in for the host's pull request list of a project: the list is not rebuilt, only the
 * statistics link that the plug-in contributes to it.
 */
public class ProjectPullRequestsPage extends ProjectPage {

	private static final long serialVersionUID = 1L;

	public ProjectPullRequestsPage(PageParameters params) {
		super(params);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		add(new PullRequestListStatsPanel("stats"));
	}

	@Override
	protected Component newProjectTitle(String componentId) {
		return new Label(componentId, "Pull Requests");
	}
	
}
