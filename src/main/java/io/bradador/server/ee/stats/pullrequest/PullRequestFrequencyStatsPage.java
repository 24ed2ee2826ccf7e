/*
 * Builds the frequencies tab of the pull request statistics page. It supplies a help label and a
 * PullRequestFrequencyStatsPanel whose hooks read this page's project, current query filter, stats
 * group and month window at render time.
 */
package io.bradador.server.ee.stats.pullrequest;

import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.search.entity.EntityQuery;
import io.bradador.server.web.util.StatsGroup;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.joda.time.DateTime;

public class PullRequestFrequencyStatsPage extends PullRequestStatsPage {

	public PullRequestFrequencyStatsPage(PageParameters params) {
		super(params);
	}

	@Override
	protected Component newHelpPanel(String id) {
		return new Label(id, "This shows number of open and merged pull requests over time");
	}

	@Override
	protected Component newStatsPanel(String componentId) {
		return new PullRequestFrequencyStatsPanel(componentId) {
			
			@Override
			protected Project getProject() {
				return PullRequestFrequencyStatsPage.this.getProject();
			}

			@Override
			protected EntityQuery<PullRequest> getPullRequestFilter() {
				return entityFilterModel.getObject();
			}

			@Override
			protected StatsGroup getStatsGroup() {
				return statsGroup;
			}

			@Override
			protected Date getStartDate() {
				// With displayMonths 3 the start date is three months before now; the end date is
				// left null, which the panel declares as allowed.
				return new DateTime().minusMonths(displayMonths).toDate();
			}

			@Override
			protected Date getEndDate() {
				return null;
			}
			
		};
	}

}
