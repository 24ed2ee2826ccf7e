package io.bradador.server.web;

import io.bradador.server.ee.stats.pullrequest.PullRequestDurationStatsPage;
import io.bradador.server.ee.stats.pullrequest.PullRequestFrequencyStatsPage;
import io.bradador.server.web.page.project.dashboard.ProjectDashboardPage;
import io.bradador.server.web.page.project.pullrequests.ProjectPullRequestsPage;

import org.apache.wicket.Page;
import org.apache.wicket.protocol.http.WebApplication;

/**
 * Stand-in for the host's web application: mounts the project pages and the plug-in's
 * statistics pages.
 */
public class BradaDorWebApplication extends WebApplication {

	@Override
	protected void init() {
		super.init();
		getMarkupSettings().setStripWicketTags(true);
		mountPage("/projects/${project}", ProjectDashboardPage.class);
		mountPage("/projects/${project}/pulls", ProjectPullRequestsPage.class);
		mountPage("/projects/${project}/stats/pull-durations", PullRequestDurationStatsPage.class);
		mountPage("/projects/${project}/stats/pull-frequencies", PullRequestFrequencyStatsPage.class);
	}

	@Override
	public Class<? extends Page> getHomePage() {
		return ProjectDashboardPage.class;
	}
	
}
