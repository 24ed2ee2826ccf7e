package io.bradador.server.buildspec.step;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.bradador.k8shelper.Action;
import io.bradador.k8shelper.ExecuteCondition;
import io.bradador.server.buildspec.param.ParamCombination;
import io.bradador.server.model.Build;
import io.bradador.server.model.support.administration.jobexecutor.JobExecutor;

import java.io.Serializable;

/**
 * Stand-in for the host's job step. In a steps file, "type" names the step class.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, property="type")
public abstract class Step implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private ExecuteCondition condition = ExecuteCondition.ALL_PREVIOUS_STEPS_WERE_SUCCESSFUL;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ExecuteCondition getCondition() {
		return condition;
	}

	public void setCondition(ExecuteCondition condition) {
		this.condition = condition;
	}
	
	public abstract Action getAction(Build build, JobExecutor jobExecutor, String jobToken, ParamCombination paramCombination);
	
}
