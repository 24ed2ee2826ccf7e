/*
 * Shared base for the pull request statistics tabs. It plugs pull request query parsing, query
 * input assistance, the read permission check and titles into EntityStatsPage. It also builds the
 * Durations and Frequencies tabs. The inherited entityFilter, statsGroup and displayMonths values
 * are carried in the tab parameters, and subclasses only add the help text and the chart panel.
 */
package io.bradador.server.ee.stats.pullrequest;

import com.google.common.collect.Lists;

import io.bradador.server.ee.stats.EntityStatsPage;
import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.search.entity.EntityQuery;
import io.bradador.server.search.entity.pullrequest.PullRequestQuery;
import io.bradador.server.security.SecurityUtils;
import io.bradador.server.web.behavior.PullRequestQueryBehavior;
import io.bradador.server.web.behavior.inputassist.InputAssistBehavior;
import io.bradador.server.web.component.link.ViewStateAwarePageLink;
import io.bradador.server.web.component.tabbable.PageTab;
import io.bradador.server.web.page.project.dashboard.ProjectDashboardPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public abstract class PullRequestStatsPage extends EntityStatsPage<PullRequest> {

	public PullRequestStatsPage(PageParameters params) {
		super(params);
	}

	@Override
	protected EntityQuery<PullRequest> parseQuery(String queryString) {
		return PullRequestQuery.parse(getProject(), queryString, false);
	}

	@Override
	protected String getPageTitle() {
		return "Pull Request Statistics - " + getProject().getPath();
	}
	
	@Override
	protected boolean isPermitted() {
		// Viewing statistics needs code read access to the project; navToProject applies the same
		// check when choosing where a project link goes.
		return SecurityUtils.canReadCode(getProject());
	}

	@Override
	protected InputAssistBehavior newQueryBehavior() {
		// The project model calls getProject on every access rather than capturing a project
		// object, so the query behavior always works against the page's current project.
		return new PullRequestQueryBehavior(new AbstractReadOnlyModel<Project>() {
			@Override
			public Project getObject() {
				return getProject();
			}
		}, false, false) {
			@Override
			protected void onInput(AjaxRequestTarget target, String inputContent) {
				// Any keystroke in the query box clears the page's feedback messages, so messages
				// from an earlier query vanish while the user edits.
				getPage().getFeedbackMessages().clear();
			}
		};
	}

	@Override
	protected Component newProjectTitle(String componentId) {
		return new Label(componentId, "Pull Request Statistics");
	}

	@Override
	protected List<PageTab> getTabs() {
		// Both tabs get identical parameters, so switching between Durations and Frequencies keeps
		// the current filter, stats group and month window.
		PageParameters params = paramsOf(getProject(), entityFilter, statsGroup, displayMonths);
		return Lists.newArrayList(
				new PageTab(Model.of("Durations"), PullRequestDurationStatsPage.class, params),
				new PageTab(Model.of("Frequencies"), PullRequestFrequencyStatsPage.class, params));
	}

	@Override
	protected BookmarkablePageLink<Void> navToProject(String componentId, Project project) {
		// A project with code management whose code the user can read links to this same
		// statistics page class for that project. Any other project links to its dashboard
		// instead.
		if (project.isCodeManagement() && SecurityUtils.canReadCode(project)) {
			return new ViewStateAwarePageLink<Void>(componentId, getPageClass(), paramsOf(project));
		} else {
			return new ViewStateAwarePageLink<Void>(componentId, ProjectDashboardPage.class, 
					ProjectDashboardPage.paramsOf(project.getId()));			
		}
	}
	
}
