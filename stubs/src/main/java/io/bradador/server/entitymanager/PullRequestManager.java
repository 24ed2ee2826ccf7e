package io.bradador.server.entitymanager;

import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.web.util.StatsGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stand-in for the host's pull request store: the pull requests loaded at start, in memory, and
 * the statistics over them.
 */
public class PullRequestManager {

	private final List<PullRequest> pullRequests = new CopyOnWriteArrayList<>();
	
	public void save(PullRequest request) {
		pullRequests.add(request);
	}
	
	/**
	 * Per group, the pull requests opened by submit date and merged by close date.
	 */
	public Map<Integer, Pair<Integer, Integer>> queryFrequencyStats(Project project, @Nullable Predicate<PullRequest> criteria, 
			@Nullable Date startDate, @Nullable Date endDate, StatsGroup statsGroup) {
		Map<Integer, Pair<Integer, Integer>> stats = new HashMap<>();
		for (PullRequest request: query(project, criteria)) {
			if (isInRange(request.getSubmitDate(), startDate, endDate))
				stats.merge(statsGroup.getGroup(request.getSubmitDate()), new ImmutablePair<>(1, 0), PullRequestManager::add);
			if (isMerged(request, startDate, endDate))
				stats.merge(statsGroup.getGroup(request.getCloseDate()), new ImmutablePair<>(0, 1), PullRequestManager::add);
		}
		return stats;
	}
	
	/**
	 * Per group of the close date, the average minutes from submit to merge.
	 */
	public Map<Integer, Integer> queryDurationStats(Project project, @Nullable Predicate<PullRequest> criteria, 
			@Nullable Date startDate, @Nullable Date endDate, StatsGroup statsGroup) {
		return query(project, criteria).stream()
				.filter(it->isMerged(it, startDate, endDate))
				.collect(Collectors.groupingBy(it->statsGroup.getGroup(it.getCloseDate()), 
						Collectors.collectingAndThen(
								Collectors.averagingLong(it->(it.getCloseDate().getTime() - it.getSubmitDate().getTime()) / 60000), 
								Double::intValue)));
	}
	
	private List<PullRequest> query(Project project, @Nullable Predicate<PullRequest> criteria) {
		return pullRequests.stream()
				.filter(it->project.getId().equals(it.getProjectId()) && (criteria == null || criteria.test(it)))
				.collect(Collectors.toList());
	}
	
	private static boolean isMerged(PullRequest request, @Nullable Date startDate, @Nullable Date endDate) {
		return request.getStatus() == PullRequest.Status.MERGED && isInRange(request.getCloseDate(), startDate, endDate);
	}
	
	private static boolean isInRange(Date date, @Nullable Date startDate, @Nullable Date endDate) {
		return (startDate == null || !date.before(startDate)) && (endDate == null || !date.after(endDate));
	}
	
	private static Pair<Integer, Integer> add(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
		return new ImmutablePair<>(a.getLeft() + b.getLeft(), a.getRight() + b.getRight());
	}
	
}
