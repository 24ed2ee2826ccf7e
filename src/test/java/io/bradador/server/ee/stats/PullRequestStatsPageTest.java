/*
 * Renders the pull request statistics pages with WicketTester against projects and requests saved
 * once for the whole class. chartRows flattens the rendered line chart into "x name=y" strings so
 * whole charts compare as lists. The tests cover the default and filtered month spans, query
 * errors shown through Ajax, tab and project links, and the enterprise gate on the pull request
 * list.
 */
package io.bradador.server.ee.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.bradador.server.BradaDor;
import io.bradador.server.ee.stats.pullrequest.PullRequestDurationStatsPage;
import io.bradador.server.ee.stats.pullrequest.PullRequestFrequencyStatsPage;
import io.bradador.server.ee.stats.pullrequest.PullRequestListStatsPanel;
import io.bradador.server.ee.subscription.EESubscriptionManager;
import io.bradador.server.entitymanager.ProjectManager;
import io.bradador.server.entitymanager.PullRequestManager;
import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.subscription.DefaultSubscriptionManager;
import io.bradador.server.web.BradaDorWebApplication;
import io.bradador.server.web.component.chart.line.LineChartPanel;
import io.bradador.server.web.component.chart.line.LineSeries;
import io.bradador.server.web.page.project.dashboard.ProjectDashboardPage;
import io.bradador.server.web.page.project.pullrequests.ProjectPullRequestsPage;
import io.bradador.server.web.util.StatsGroup;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PullRequestStatsPageTest {

	private static final String MAIN_QUERY = "\"Target Branch\" is \"main\"";
	
	private static Project project;
	
	private static Project otherProject;
	
	private WicketTester tester;
	
	/**
	 * Saved through the shared ProjectManager. Whether code management is on decides where the
	 * page's project link points.
	 */
	private static Project newProject(long id, boolean codeManagement) {
		Project project = new Project();
		project.setId(id);
		project.setPath("project" + id);
		project.setCodeManagement(codeManagement);
		BradaDor.getInstance(ProjectManager.class).save(project);
		return project;
	}
	
	/**
	 * Requests are submitted at 10:00 local time, daysAgo days back. A null minutesToMerge leaves
	 * the request open, and an open request has no duration.
	 */
	private static void newPullRequest(Project project, String targetBranch, int daysAgo, Integer minutesToMerge) {
		PullRequest request = new PullRequest();
		request.setProjectId(project.getId());
		request.setTargetBranch(targetBranch);
		Date submitDate = Date.from(LocalDate.now().minusDays(daysAgo).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant());
		request.setSubmitDate(submitDate);
		if (minutesToMerge != null) {
			request.setStatus(PullRequest.Status.MERGED);
			request.setCloseDate(new Date(submitDate.getTime() + minutesToMerge * 60000L));
		}
		BradaDor.getInstance(PullRequestManager.class).save(request);
	}
	
	/**
	 * The data is static and shared by all tests, so every test must read it without changing it.
	 */
	@BeforeClass
	public static void beforeClass() {
		project = newProject(101, true);
		otherProject = newProject(102, false);
		newPullRequest(project, "main", 3, 120);
		newPullRequest(project, "dev", 3, 60);
		newPullRequest(project, "main", 1, null);
		newPullRequest(project, "main", 400, 30);
		newPullRequest(otherProject, "main", 2, 10);
	}
	
	@Before
	public void before() {
		tester = new WicketTester(new BradaDorWebApplication());
	}
	
	@After
	public void after() {
		((DefaultSubscriptionManager) BradaDor.getInstance(EESubscriptionManager.class)).setSubscriptionActive(false);
		tester.destroy();
	}
	
	private static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).toString();
	}
	
	/**
	 * Each x value becomes one row listing every line's y value at the same index. For example:
	 * "2024-01-02 opened=2 merged=2".
	 */
	private List<String> chartRows() {
		LineSeries series = ((LineChartPanel) tester.getComponentFromLastRenderedPage("stats:chart")).getModelObject();
		return series.getXAxisValues().stream()
				.map(it->it + " " + series.getLines().stream()
						.map(line->line.getName() + "=" + line.getYAxisValues().get(series.getXAxisValues().indexOf(it)))
						.collect(Collectors.joining(" ")))
				.collect(Collectors.toList());
	}
	
	@Test
	public void showsDurations() {
		tester.startPage(PullRequestDurationStatsPage.class, EntityStatsPage.paramsOf(project, null, StatsGroup.BY_DAY, null));
		// The default six months leaves out the request from 400 days ago. The merged main and dev
		// requests from three days ago average (120+60)/2 = 90. The open request and the other
		// project's request add no row.
		assertEquals(List.of(day(3) + " duration=90"), chartRows());
		
		// Twenty-four months brings back the 400-day request, and the main filter drops the dev
		// request, leaving 120 at day three.
		tester.startPage(PullRequestDurationStatsPage.class, EntityStatsPage.paramsOf(project, MAIN_QUERY, StatsGroup.BY_DAY, 24));
		assertEquals(day(400) + " duration=30", chartRows().get(0));
		assertEquals(day(3) + " duration=120", chartRows().get(chartRows().size() - 1));
		
		// Project link goes to the same page of a project with code management, else to its dashboard
		tester.assertBookmarkablePageLink("project", PullRequestDurationStatsPage.class, ProjectDashboardPage.paramsOf(project.getId()));
		tester.startPage(PullRequestDurationStatsPage.class, EntityStatsPage.paramsOf(otherProject, null, null, null));
		tester.assertBookmarkablePageLink("project", ProjectDashboardPage.class, ProjectDashboardPage.paramsOf(otherProject.getId()));
	}
	
	@Test
	public void showsFrequencies() {
		tester.startPage(PullRequestFrequencyStatsPage.class, EntityStatsPage.paramsOf(project, null, StatsGroup.BY_DAY, null));
		// Day two shows zeros because the only request on that day belongs to the other project.
		// The open request counts as opened but not merged.
		assertEquals(List.of(day(3) + " opened=2 merged=2", day(2) + " opened=0 merged=0", day(1) + " opened=1 merged=0"), chartRows());
		
		tester.startPage(PullRequestFrequencyStatsPage.class, EntityStatsPage.paramsOf(project, MAIN_QUERY, StatsGroup.BY_DAY, 3));
		assertEquals(List.of(day(3) + " opened=1 merged=1", day(2) + " opened=0 merged=0", day(1) + " opened=1 merged=0"), chartRows());
		// Tabs keep the query, the group and the months
		tester.assertBookmarkablePageLink("tabs:0:link", PullRequestDurationStatsPage.class, 
				EntityStatsPage.paramsOf(project, MAIN_QUERY, StatsGroup.BY_DAY, 3));
	}
	
	@Test
	public void showsQueryError() {
		tester.startPage(PullRequestDurationStatsPage.class, EntityStatsPage.paramsOf(project, "bad query", null, null));
		// A failed parse hides the stats panel and shows the error in the feedback panel.
		tester.assertInvisible("stats");
		assertTrue(tester.getLastResponseAsString().contains("Malformed query: bad query"));
		
		tester.getRequest().getPostParameters().setParameterValue("query", "\"Target");
		// The input event is an Ajax request. The feedback panel adds itself to the response, and
		// the earlier error is no longer shown in it.
		tester.executeAjaxEvent("form:query", "input");
		tester.assertComponentOnAjaxResponse("feedback");
		assertFalse(tester.getLastResponseAsString().contains("Malformed query"));
	}
	
	@Test
	public void linksStatsFromPullRequestList() {
		tester.startPage(ProjectPullRequestsPage.class, ProjectDashboardPage.paramsOf(project.getId()));
		tester.clickLink("stats:stats");
		// Without a subscription, the stats link leads to an enterprise-only notice instead of the
		// stats page.
		assertTrue(tester.getLastResponseAsString().contains("Pull request statistics is an enterprise feature"));
		
		((DefaultSubscriptionManager) BradaDor.getInstance(EESubscriptionManager.class)).setSubscriptionActive(true);
		tester.startPage(ProjectPullRequestsPage.class, ProjectDashboardPage.paramsOf(project.getId()));
		tester.assertBookmarkablePageLink("stats:stats", PullRequestDurationStatsPage.class, ProjectDashboardPage.paramsOf(project.getId()));
		
		// Rendered on its own, the panel stays hidden.
		tester.startComponentInPage(new PullRequestListStatsPanel("panel"));
		tester.assertInvisible("panel");
	}
	
}
