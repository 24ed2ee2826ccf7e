package io.bradador.server.search.entity.pullrequest;

import io.bradador.commons.utils.ExplicitException;
import io.bradador.server.model.Project;
import io.bradador.server.model.PullRequest;
import io.bradador.server.search.entity.EntityQuery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the host's pull request query language, of which only the target branch
 * criterion is rebuilt.
 */
public class PullRequestQuery extends EntityQuery<PullRequest> {

	private static final Pattern TARGET_BRANCH = Pattern.compile("\\s*\"Target Branch\"\\s+is\\s+\"([^\"]*)\"\\s*");
	
	private PullRequestQuery(String targetBranch) {
		super(targetBranch != null? it->targetBranch.equals(it.getTargetBranch()): null);
	}
	
	public static PullRequestQuery parse(Project project, @Nullable String queryString, boolean withCurrentUserCriteria) {
		if (StringUtils.isBlank(queryString))
			return new PullRequestQuery(null);
		Matcher matcher = TARGET_BRANCH.matcher(queryString);
		if (matcher.matches())
			return new PullRequestQuery(matcher.group(1));
		else
			throw new ExplicitException("Malformed query: " + queryString + " (expected \"Target Branch\" is \"<branch>\")");
	}
	
}
