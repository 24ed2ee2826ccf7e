package io.bradador.server.model;

import java.io.Serializable;

import org.apache.wicket.MetaDataKey;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * Stand-in for the host's project.
 */
public class Project implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final MetaDataKey<Project> CURRENT = new MetaDataKey<Project>() {

		private static final long serialVersionUID = 1L;
		
	};
	
	private Long id;
	
	private String path;
	
	private boolean codeManagement = true;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isCodeManagement() {
		return codeManagement;
	}

	public void setCodeManagement(boolean codeManagement) {
		this.codeManagement = codeManagement;
	}
	
	/**
	 * The project of the page being built in this request.
	 */
	public static Project get() {
		return RequestCycle.get().getMetaData(CURRENT);
	}
	
	public static void set(Project project) {
		RequestCycle.get().setMetaData(CURRENT, project);
	}
	
}
