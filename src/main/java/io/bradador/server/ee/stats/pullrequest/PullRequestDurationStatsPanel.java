/*
 * Renders the average duration of merged pull requests as a single line chart. Whenever the chart
 * renders, the detachable model asks the subclass for project, filter, dates and grouping. It then
 * queries PullRequestManager for per-bucket durations, normalizes the buckets into labelled points
 * and hands them to LineChartPanel.
 */
package io.bradador.server.ee.stats.pullrequest;

import io.bradador.server.BradaDor;
import io.bradador.server.entitymanager.PullRequestManager;
import io.bradador.server.web.component.chart.line.Line;
import io.bradador.server.web.component.chart.line.LineChartPanel;
import io.bradador.server.web.component.chart.line.LineSeries;
import io.bradador.server.web.util.StatsGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;

public abstract class PullRequestDurationStatsPanel extends PullRequestStatsPanel {

	public PullRequestDurationStatsPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		// LoadableDetachableModel loads the series at most once per request and drops it on
		// detach, so chart data is not kept with the page between requests.
		add(new LineChartPanel("chart", new LoadableDetachableModel<LineSeries>() {

			@Override
			protected LineSeries load() {
				StatsGroup statsGroup = getStatsGroup();
				
				Map<Integer, Integer> statsData = BradaDor.getInstance(PullRequestManager.class)
						.queryDurationStats(
								getProject(),
								getPullRequestFilter().getCriteria(),
								getStartDate(),
								getEndDate(),
								statsGroup);
				
				// The second argument is null here, whereas the frequency panel passes a zero
				// pair, so missing buckets are not given a zero duration.
				List<Pair<String, Integer>> normalizedStatsData = statsGroup.normalizeData(statsData, null);
				
				List<String> xAxisValues = normalizedStatsData.stream().map(it->it.getLeft()).collect(Collectors.toList());
				
				List<Line> lines = new ArrayList<>();

				List<Integer> yAxisValues = normalizedStatsData.stream().map(it->it.getRight()).collect(Collectors.toList());
				lines.add(new Line("duration", yAxisValues, "#FFA800", null, null));			
				
				// The formatter receives values in minutes and multiplies by 60 before formatting,
				// so a point of 90 is formatted as 5400 seconds.
				return new LineSeries(null, xAxisValues, lines, 
						"function(minutes) {return bradador.server.formatBriefDuration(minutes*60);}", 0, null);
			}

		}));
	}

}
