// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Writes the messages to stderr.
 */
public class Messages {

	public static void showMessageDialog(Project project, String message, String title, Icon icon) {
		System.err.println(title + ": " + message);
	}

	public static Icon getErrorIcon() {
		return UIManager.getIcon("OptionPane.errorIcon");
	}
}
