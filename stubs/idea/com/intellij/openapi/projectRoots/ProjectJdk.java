// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.vfs.VirtualFile;

public class ProjectJdk {

	private final VirtualFile homeDirectory;

	public ProjectJdk(VirtualFile homeDirectory) {
		this.homeDirectory = homeDirectory;
	}

	public VirtualFile getHomeDirectory() {
		return homeDirectory;
	}
}
