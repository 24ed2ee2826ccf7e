package io.bradador.server.web.page.project.dashboard;

import io.bradador.server.web.page.project.ProjectPage;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Stand-in for the host's project dashboard: the project's title only.
 */
public class ProjectDashboardPage extends ProjectPage {

	private static final long serialVersionUID = 1L;

	public ProjectDashboardPage(PageParameters params) {
		super(params);
	}

	@Override
	protected Component newProjectTitle(String componentId) {
		return new Label(componentId, "Dashboard");
	}
	
	public static PageParameters paramsOf(Long projectId) {
		return new PageParameters().add(PARAM_PROJECT, projectId);
	}
	
}
