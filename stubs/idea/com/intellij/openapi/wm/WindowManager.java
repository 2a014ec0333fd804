// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Window;

public class WindowManager {

	private static final WindowManager instance = new WindowManager();

	public static WindowManager getInstance() {
		return instance;
	}

	/**
	 * No IDE frame here: null.
	 */
	public Window suggestParentWindow(Project project) {
		return null;
	}
}
