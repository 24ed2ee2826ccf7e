package io.bradador.server.entitymanager;

import io.bradador.server.model.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's project store: the projects loaded at start, in memory.
 */
public class ProjectManager {

	private final Map<Long, Project> projects = new ConcurrentHashMap<>();
	
	public void save(Project project) {
		projects.put(project.getId(), project);
	}
	
	@Nullable
	public Project load(Long id) {
		return projects.get(id);
	}
	
}
