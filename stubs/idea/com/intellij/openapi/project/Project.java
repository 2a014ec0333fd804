// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * A project opened from its .ipr file; the workspace is the .iws file beside it.
 */
public class Project {

	private final String projectFilePath;

	public Project(String projectFilePath) {
		this.projectFilePath = projectFilePath;
	}

	public void save() {
		// the stand-in holds nothing unsaved
	}

	public VirtualFile getWorkspaceFile() {
		return new VirtualFile(projectFilePath.replaceFirst("\\.ipr$", "") + ".iws");
	}

	public VirtualFile getProjectFile() {
		return new VirtualFile(projectFilePath);
	}
}
