package io.bradador.server.web.page.project;

import io.bradador.server.BradaDor;
import io.bradador.server.entitymanager.ProjectManager;
import io.bradador.server.model.Project;
import io.bradador.server.web.page.project.dashboard.ProjectDashboardPage;

import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.Component;
import org.apache.wicket.authorization.UnauthorizedInstantiationException;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.request.http.flow.AbortWithHttpErrorCodeException;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Stand-in for the host's base page of a project, loaded from the "project" parameter: a title, a
 * link to the project, the page's own content and a place for the modal dialog.
 */
public abstract class ProjectPage extends WebPage {

	private static final long serialVersionUID = 1L;

	public static final String PARAM_PROJECT = "project";
	
	private final Project project;
	
	public ProjectPage(PageParameters params) {
		super(params);
		project = BradaDor.getInstance(ProjectManager.class).load(params.get(PARAM_PROJECT).toOptionalLong());
		if (project == null)
			throw new AbortWithHttpErrorCodeException(HttpServletResponse.SC_NOT_FOUND, "No such project");
		Project.set(project);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		if (!isPermitted())
			throw new UnauthorizedInstantiationException(getClass());
		add(new Label("title", getPageTitle()));
		add(navToProject("project", project).add(new Label("path", project.getPath())));
		add(newProjectTitle("projectTitle"));
		add(new WebMarkupContainer("modal").add(new WebMarkupContainer("content")).setOutputMarkupId(true));
	}
	
	public Project getProject() {
		return project;
	}
	
	protected String getPageTitle() {
		return project.getPath();
	}
	
	protected boolean isPermitted() {
		return true;
	}
	
	protected abstract Component newProjectTitle(String componentId);
	
	protected BookmarkablePageLink<Void> navToProject(String componentId, Project project) {
		return new BookmarkablePageLink<Void>(componentId, ProjectDashboardPage.class, paramsOf(project));
	}
	
	public static PageParameters paramsOf(Project project) {
		return new PageParameters().add(PARAM_PROJECT, project.getId());
	}
	
}
