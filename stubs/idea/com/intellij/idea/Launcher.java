// Stand-in for IntelliJ IDEA's start (no IDEA runs here): does the host's part for the plug-in and no more.
package com.intellij.idea;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Opens a project and runs the action that META-INF/plugin.xml registers, as a user
 * would choose it in IDEA's menu.
 * Usage: Launcher PROJECT.ipr CLASSPATH SOURCE_ROOTS JDK_HOME
 * (class path and source roots separated by the path separator).
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: Launcher PROJECT.ipr CLASSPATH SOURCE_ROOTS JDK_HOME");
			System.exit(2);
		}
		Project project = new Project(new File(args[0]).getAbsolutePath());
		new ProjectRootManager(project, toVirtualFiles(args[1]), toVirtualFiles(args[2]),
				new ProjectJdk(new VirtualFile(new File(args[3]).getAbsolutePath())));

		Element action = new SAXBuilder().build(Launcher.class.getResource("/META-INF/plugin.xml"))
				.getRootElement().getChild("actions").getChild("action");
		AnAction instance = (AnAction)Class.forName(action.getAttributeValue("class"))
				.getDeclaredConstructor().newInstance();
		AnActionEvent event = new AnActionEvent(dataId -> "project".equals(dataId) ? project : null);
		EventQueue.invokeAndWait(() -> instance.actionPerformed(event));
	}

	/**
	 * Names the files as IDEA does: the root of a jar is "x.jar!/".
	 */
	private static VirtualFile[] toVirtualFiles(String paths) {
		List<VirtualFile> files = new ArrayList<>();
		for (String path : paths.split(File.pathSeparator)) {
			if (!path.isEmpty()) {
				path = new File(path).getAbsolutePath();
				files.add(new VirtualFile(path.endsWith(".jar") ? path + "!/" : path));
			}
		}
		return files.toArray(new VirtualFile[0]);
	}
}
