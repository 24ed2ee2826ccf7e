/*
 * Abstract base for the pull request chart panels. Subclasses supply project, filter, grouping and
 * a nullable date range that the charts read at load time.
 */
package io.bradador.server.ee.stats.pullrequest;

import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.search.entity.EntityQuery;
import io.bradador.server.web.util.StatsGroup;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class PullRequestStatsPanel extends Panel {

	public PullRequestStatsPanel(String id) {
		super(id);
	}
	
	protected abstract Project getProject();
	
	protected abstract EntityQuery<PullRequest> getPullRequestFilter();
	
	protected abstract StatsGroup getStatsGroup();
	
	@Nullable
	protected abstract Date getStartDate();
	
	@Nullable
	protected abstract Date getEndDate();
	
	@Override
	protected void onConfigure() {
		super.onConfigure();
		
		// The panel is hidden while the filter is null, so subclass charts never call getCriteria
		// on a missing filter.
		setVisible(getPullRequestFilter() != null);
	}

}
