/*
 * Charts how many pull requests were opened and merged in each period as two lines. On render the
 * detachable model fetches per-bucket count pairs from PullRequestManager using the subclass's
 * project, filter, dates and grouping. It normalizes them into labelled buckets and splits each
 * pair into its own series for LineChartPanel.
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

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;

public abstract class PullRequestFrequencyStatsPanel extends PullRequestStatsPanel {

	public PullRequestFrequencyStatsPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();

		add(new LineChartPanel("chart", new LoadableDetachableModel<LineSeries>() {

			@Override
			protected LineSeries load() {
				StatsGroup statsGroup = getStatsGroup();
				
				// Each value is a pair of counts for one bucket: the left count feeds the "opened"
				// line and the right count feeds the "merged" line, as read below.
				Map<Integer, Pair<Integer, Integer>> statsData = BradaDor.getInstance(PullRequestManager.class)
						.queryFrequencyStats(
								getProject(),
								getPullRequestFilter().getCriteria(),
								getStartDate(),
								getEndDate(),
								statsGroup);
				// Buckets get a (0, 0) pair as the default, so both series carry a zero count
				// where the query returned nothing for that bucket.
				List<Pair<String, Pair<Integer, Integer>>> normalizedStatsData = statsGroup.normalizeData(statsData, new ImmutablePair<>(0, 0));
					
				List<String> xAxisValues = normalizedStatsData.stream().map(it->it.getLeft()).collect(Collectors.toList());
					
				List<Line> lines = new ArrayList<>();

				// Both series come from the same normalized list and share xAxisValues, so point i
				// of "opened" and point i of "merged" always belong to the same bucket label.
				List<Integer> yAxisValues = normalizedStatsData
						.stream()
						.map(it->it.getRight().getLeft())
						.collect(Collectors.toList());
				lines.add(new Line("opened", yAxisValues, "#FFA800", null, null));			
						
				yAxisValues = normalizedStatsData.stream().map(it->it.getRight().getRight()).collect(Collectors.toList());
				lines.add(new Line("merged", yAxisValues, "#1BC5BD", null, null));			
						
				// No formatter function is given, unlike the duration chart which converts its
				// minute values before display.
				return new LineSeries(null, xAxisValues, lines, null, 0, null);
			}

		}));
	}

}
