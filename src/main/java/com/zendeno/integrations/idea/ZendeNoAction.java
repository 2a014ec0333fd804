/*
 * Runs when the action fires: it saves the project, parses the workspace XML and collects the
 * non-default Application run configurations from its RunManager component. The user picks one in
 * a dialog, and a ProfilingRequest is built from that choice plus the project's classpath, source
 * roots and JDK home. The request is handed to a Connector that this action creates once and
 * reuses. Errors go through showError, which uses the project stored by actionPerformed as the
 * dialog parent.
 */
package com.zendeno.integrations.idea;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.projectRoots.ProjectRootType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.zendeno.integrations.A.C;
import com.zendeno.integrations.idea.A.RunConfiguration;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.ProfilingRequest;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ZendeNoAction extends AnAction implements ZendeNoErrorHandler {
	// static

	private static final Logger LOG = Logger.getInstance(
			"com.zendeno.integrations.idea.ZendeNoAction");

	// instance

	private Connector connector;

	/**
	 * Set on each actionPerformed call before any error can be shown, because showError passes it
	 * as the dialog's parent.
	 */
	private Project project;

	public ZendeNoAction() {
		// A single connector per action instance, with this object as its error handler; later
		// invocations reuse it.
		this.connector = new Connector(this);
	}

	public void actionPerformed(AnActionEvent event) {
		Project project = getProject(event);
		this.project = project;

		// Saving first writes the current run configurations to disk before the workspace file is
		// read.
		project.save();

		Document doc = loadWorkspace(project);
		// A null document means reading or parsing failed; that is only logged, and no dialog
		// appears.
		if (doc != null) {
			runProfiling(project, doc);
		}
	}

	// ZendeNoErrorHandler implementation

	public void showError(String message, Exception ex) {
		if (ex != null) {
			message += ": " + ex.getMessage();
		}
		Messages.showMessageDialog(project, message, "ZendeNo", Messages.getErrorIcon());
	}

	// private

	private Document loadWorkspace(Project project) {
		Document doc = null;
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(project.getWorkspaceFile().getInputStream());
			SAXBuilder jdom = new SAXBuilder();
			// external entities are not resolved
			jdom.setFeature("http://xml.org/sax/features/external-general-entities", false);
			jdom.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = jdom.build(in);
		} catch (IOException ex) {
			LOG.error(ex);
		} catch (JDOMException ex) {
			LOG.error(ex);
		} finally {
			// Closing in finally releases the stream even when parsing throws; a close failure is
			// logged and the parsed document is still returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					LOG.error(ex);
				}
			}
		}
		return doc;
	}

	private void runProfiling(Project project, Document doc) {
		RunConfiguration selectedRC = chooseConfiguration(project, doc);
		// Null means either no RunManager component exists or the dialog returned no choice.
		if (selectedRC == null) {
			return;
		}

		String executable = com.zendeno.integrations.A.A.Z();
		// A null from Z() and a path that does not exist get separate messages; either one stops
		// the action before any project roots are read.
		if (executable == null) {
			showError("The file zendeno.properties in the plugin directory does not exist or cannot be read.", null);
			return;
		} else if (!new File(executable).exists()) {
			showError("The ZendeNo executable could not be found.\nPlease check the file zendeno.properties in the plugin directory.", null);
			return;
		}

		ProjectRootManager manager = ProjectRootManager.getInstance(project);

		// Each classpath entry goes through toFile, so a jar entry such as "/lib/a.jar!/" becomes
		// the file "/lib/a.jar".
		VirtualFile[] vfiles = manager.getFullClassPath();
		File[] classpath = new File[vfiles.length];
		for (int i = 0; i < vfiles.length; i++) {
			classpath[i] = toFile(vfiles[i].getPath(), project);
		}

		vfiles = manager.getRootFiles(ProjectRootType.SOURCE);
		File[] sourcepath = new File[vfiles.length];
		for (int i = 0; i < vfiles.length; i++) {
			sourcepath[i] = toFile(vfiles[i].getPath(), project);
		}

		// Checked before dereferencing the JDK, but only after the classpath and source roots have
		// already been collected.
		if (manager.getJdk() == null) {
			showError("No JDK is configured for this project.", null);
			return;
		}
		VirtualFile vfile = manager.getJdk().getHomeDirectory();
		File jdkHome = toFile(vfile.getPath(), project);

		// The dialog's selected flag goes first. Program and VM parameters have $PROJECT_DIR$
		// replaced, and the working directory is converted through toFile.
		ProfilingRequest request = new ProfilingRequest(
				selectedRC.isSelected(),
				selectedRC.getName(),
				sourcepath,
				classpath,
				null,
				selectedRC.getMainClassName(),
				replaceProjectDir(selectedRC.getProgramParameters(), project),
				replaceProjectDir(selectedRC.getVmParameters(), project),
				toFile(selectedRC.getWorkingDirectory(), project),
				jdkHome,
				selectedRC.getMainClassName()
		);

		// The executable is set just before sending, and that call also recalculates the
		// connector's arguments helper path.
		connector.setZendenoExecutable(executable);
		connector.sendProfilingRequest(request);
	}

	private File toFile(String path, Project project) {
		path = replaceProjectDir(path, project);
		// Removes everything from the first '!' onward, e.g. "/x/lib.jar!/" becomes "/x/lib.jar".
		path = path.replaceFirst("!.*$", "");
		return new File(path);
	}

	private String replaceProjectDir(String path, Project project) {
		if (path == null) {
			return null;
		}
		String regex = "\\$PROJECT_DIR\\$";
		// For example, with the project file at /home/p/p.ipr, "$PROJECT_DIR$/out" becomes
		// "/home/p/out". Every occurrence is replaced.
		return path.replaceAll(regex, project.getProjectFile().getParent().getPath());
	}

	private RunConfiguration chooseConfiguration(Project project, Document doc) {
		List list = findRunConfigurations(doc);
		// Only a missing RunManager gives null; an empty list still opens the dialog.
		if (list == null) {
			return null;
		}

		Window parent = WindowManager.getInstance().suggestParentWindow(project);
		C dialog = C.A(parent, list);
		dialog.setVisible(true);

		// When K() is true nothing is returned. Otherwise H() is cast to RunConfiguration and B()
		// is stored as its selected flag.
		if (dialog.K()) {
			return null;
		} else {
			RunConfiguration rc = (RunConfiguration)dialog.H();
			rc.setSelected(dialog.B());
			return rc;
		}
	}

	private List findRunConfigurations(Document doc) {
		Element root = doc.getRootElement();
		List comps = root.getChildren("component");
		Element runManager = null;
		// The first component named RunManager is used, and any later ones are ignored.
		for (Iterator it = comps.iterator(); it.hasNext();) {
			Element comp = (Element)it.next();
			if ("RunManager".equals(comp.getAttributeValue("name"))) {
				runManager = comp;
				break;
			}
		}
		if (runManager == null) {
			LOG.error("no run manager component was found in workspace file");
			return null;
		}

		List configurations = new ArrayList();
		List children = runManager.getChildren("configuration");
		for (Iterator it = children.iterator(); it.hasNext();) {
			Element configuration = (Element)it.next();
			if (isApplicationConfiguration(configuration)) {
				configurations.add(toConfiguration(configuration));
			}
		}
		return configurations;
	}

	private RunConfiguration toConfiguration(Element element) {
		RunConfiguration rc = new RunConfiguration();
		rc.setName(element.getAttributeValue("name"));

		// Unknown option names are skipped, and if an option repeats, the last value wins. A
		// missing value attribute stores null, replacing the field's initial value.
		List children = element.getChildren("option");
		for (Iterator it = children.iterator(); it.hasNext();) {
			Element option = (Element)it.next();
			String name = option.getAttributeValue("name");
			String value = option.getAttributeValue("value");
			if ("MAIN_CLASS_NAME".equals(name)) {
				rc.setMainClassName(value);
			} else if ("VM_PARAMETERS".equals(name)) {
				rc.setVmParameters(value);
			} else if ("PROGRAM_PARAMETERS".equals(name)) {
				rc.setProgramParameters(value);
			} else if ("WORKING_DIRECTORY".equals(name)) {
				rc.setWorkingDirectory(value);
			}
		}

		return rc;
	}

	private boolean isApplicationConfiguration(Element element) {
		// The default attribute must be exactly "false", so a configuration without it is
		// excluded.
		return "Application".equals(element.getAttributeValue("type"))
				&& "false".equals(element.getAttributeValue("default"));
	}

	private Project getProject(AnActionEvent event) {
		// Looks up the "project" key in the event's data context and casts the result without
		// checking it.
		return (Project)event.getDataContext().getData("project");
	}
}
