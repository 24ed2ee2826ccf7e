package io.bradador.server.model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * Stand-in for the host's build: a job workspace folder, which stands for the built commit.
 */
public class Build {

	private final Path workspace;
	
	public Build(File workspace) {
		this.workspace = workspace.toPath().toAbsolutePath().normalize();
	}
	
	/**
	 * The normalized path when that file exists in the workspace, else null.
	 */
	@Nullable
	public String getBlobPath(String path) {
		Path file = workspace.resolve(path).normalize();
		if (file.startsWith(workspace) && Files.isRegularFile(file))
			return workspace.relativize(file).toString().replace('\\', '/');
		else
			return null;
	}
	
}
