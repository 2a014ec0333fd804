// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashMap;
import java.util.Map;

public class ProjectRootManager {

	private static final Map<Project, ProjectRootManager> managers = new HashMap<>();

	private final VirtualFile[] classPath;
	private final VirtualFile[] sourceRoots;
	private final ProjectJdk jdk;

	/**
	 * Creates the root manager of the project, as IDEA does when it opens a project.
	 */
	public ProjectRootManager(Project project, VirtualFile[] classPath, VirtualFile[] sourceRoots, ProjectJdk jdk) {
		this.classPath = classPath;
		this.sourceRoots = sourceRoots;
		this.jdk = jdk;
		managers.put(project, this);
	}

	public static ProjectRootManager getInstance(Project project) {
		return managers.get(project);
	}

	public VirtualFile[] getFullClassPath() {
		return classPath;
	}

	/**
	 * The stand-in knows source roots only.
	 */
	public VirtualFile[] getRootFiles(ProjectRootType type) {
		return sourceRoots;
	}

	public ProjectJdk getJdk() {
		return jdk;
	}
}
