package io.bradador.server.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the host's pull request.
 */
public class PullRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status {OPEN, MERGED, DISCARDED}
	
	private Long projectId;
	
	private String targetBranch;
	
	private Date submitDate;
	
	private Date closeDate;
	
	private Status status = Status.OPEN;

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public String getTargetBranch() {
		return targetBranch;
	}

	public void setTargetBranch(String targetBranch) {
		this.targetBranch = targetBranch;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
}
