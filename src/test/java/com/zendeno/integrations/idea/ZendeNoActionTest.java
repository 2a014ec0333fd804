/*
 * Runs the plug-in end to end. Each test starts Launcher on a temporary project whose workspace
 * lists four configurations, drives the dialog the action opens, and checks either what the
 * ZendeNo script received or what was printed on stderr. setUp writes a wrapper script that runs
 * stubs/zendeno/zendeno with its stdout redirected to zendeno.out, and points
 * target/classes/zendeno.properties at it. tearDown puts back the properties bytes read first, so
 * a test that deletes or rewrites the file leaves the next test unaffected.
 */
package com.zendeno.integrations.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intellij.idea.Launcher;
import com.zendeno.integrations.A.C;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's job, run through the action that plugin.xml registers, as the launcher starts it.
 */
public class ZendeNoActionTest {

	/**
	 * Default is marked default and Tests is of type JUnit, and the dialog lists neither, as the
	 * first test asserts; $PROJECT_DIR$ in Second's options must come back as the temporary
	 * folder.
	 */
	private static final String WORKSPACE = "<project><component name=\"RunManager\">"
			+ "<configuration default=\"true\" type=\"Application\" name=\"Default\"/>"
			+ "<configuration default=\"false\" type=\"Application\" name=\"First\"/>"
			+ "<configuration default=\"false\" type=\"Application\" name=\"Second\">"
			+ "<option name=\"MAIN_CLASS_NAME\" value=\"b.Second\"/>"
			+ "<option name=\"VM_PARAMETERS\" value=\"-Dhome=$PROJECT_DIR$/home\"/>"
			+ "<option name=\"PROGRAM_PARAMETERS\" value=\"--in $PROJECT_DIR$/in\"/>"
			+ "<option name=\"WORKING_DIRECTORY\" value=\"$PROJECT_DIR$/work\"/></configuration>"
			+ "<configuration default=\"false\" type=\"JUnit\" name=\"Tests\"/></component></project>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A.Z reads zendeno.properties from the folder holding the plug-in's classes, which under
	 * Maven is target/classes, so the tests change the plug-in's setting on disk.
	 */
	private final File properties = new File("target/classes/zendeno.properties");
	private byte[] shipped;
	private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
	private final PrintStream systemErr = System.err;
	private String dir;
	private File zendenoOut;

	@Before
	public void setUp() throws Exception {
		shipped = Files.readAllBytes(properties.toPath());
		dir = folder.getRoot().getPath();
		Files.writeString(new File(dir, "P.ipr").toPath(), "<project/>");
		Files.writeString(new File(dir, "P.iws").toPath(), WORKSPACE);
		zendenoOut = new File(dir, "zendeno.out");
		File script = new File(dir, "zendeno");
		// Redirecting stdout lets the test read what ZendeNo printed; zendeno.out exists only once
		// the script has run, which the tests use as proof that nothing was sent.
		Files.writeString(script.toPath(), "exec /bin/sh " + new File("stubs/zendeno/zendeno").getAbsolutePath()
				+ " \"$@\" > " + zendenoOut + "\n");
		setExecutable(script.getPath());
		System.setErr(new PrintStream(stderr, true));
	}

	@After
	public void tearDown() throws Exception {
		Files.write(properties.toPath(), shipped);
		System.setErr(systemErr);
	}

	private void setExecutable(String path) throws Exception {
		Files.writeString(properties.toPath(), "executable=" + path + "\n");
	}

	/**
	 * Runs the action and lets the user act in its dialog; returns what the dialog listed.
	 */
	private List<String> profile(Consumer<C> user) throws Exception {
		// Launcher.main waits in invokeAndWait for the action, so it runs on its own thread while
		// this one polls for the dialog.
		Thread ide = new Thread(() -> {
			try {
				Launcher.main(new String[] { dir + "/P.ipr", dir + "/classes:" + dir + "/lib/x.jar", dir + "/src", "/jdk" });
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		ide.start();
		List<String> listed = new ArrayList<>();
		// Polls every 100 ms until a showing dialog of type C appears; its list is read and the
		// user's action is run on the event thread, as Swing requires.
		while (listed.isEmpty()) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof C && window.isShowing()) {
					EventQueue.invokeAndWait(() -> {
						JList<?> list = find(window, JList.class).get(0);
						for (int i = 0; i < list.getModel().getSize(); i++) {
							listed.add(list.getModel().getElementAt(i).toString());
						}
						user.accept((C)window);
					});
				}
			}
		}
		// Waiting for the action to finish ensures any error it printed is already on stderr when
		// the caller checks.
		ide.join();
		return listed;
	}

	/**
	 * The search is depth-first over all descendants in component order, so get(0) is the first
	 * JList inside the dialog.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container)child, type));
			}
		}
		return found;
	}

	private static void click(C dialog, String text) {
		// The check box is found too because JCheckBox is an AbstractButton; if no button has the
		// text, get throws NoSuchElementException.
		find(dialog, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get().doClick();
	}

	/**
	 * Index 1 is Second, because only First and Second are listed.
	 */
	private static void chooseSecondLive(C dialog) {
		find(dialog, JList.class).get(0).setSelectedIndex(1);
		click(dialog, "Start session live");
		click(dialog, "OK");
	}

	@Test(timeout = 60000)
	public void sendsTheChosenApplicationConfigurationToZendeNo() throws Exception {
		assertEquals(List.of("First", "Second"), profile(ZendeNoActionTest::chooseSecondLive));
		String received = "";
		// The script writes the file from its own process, so the file is polled until the request
		// line appears.
		while (!received.contains("profiling request")) {
			Thread.sleep(100);
			received = zendenoOut.exists() ? Files.readString(zendenoOut.toPath()) : "";
		}
		// The expected values show the mapping: the class path argument splits into two entries,
		// the jar loses the "!/" suffix, $PROJECT_DIR$ becomes the project folder, and the main
		// class is also sent as the profiled class.
		assertTrue(received, received.contains(": sessionLive=true, name=Second, sourcepath=[" + dir + "/src], classpath=["
				+ dir + "/classes, " + dir + "/lib/x.jar], bootClasspath=null, mainClassName=b.Second, programParameters=--in "
				+ dir + "/in, vmParameters=-Dhome=" + dir + "/home, workingDirectory=" + dir + "/work, jdkHome=/jdk, "
				+ "profiledClassName=b.Second\n"));
	}

	@Test(timeout = 60000)
	public void reportsMissingPropertiesAndExecutable() throws Exception {
		// The first run has no properties file, and the second names an executable that does not
		// exist; neither starts the script, so zendeno.out never appears.
		Files.delete(properties.toPath());
		profile(ZendeNoActionTest::chooseSecondLive);
		assertTrue(stderr.toString().contains("ZendeNo: The file zendeno.properties in the plugin directory does not exist"));
		setExecutable(dir + "/missing");
		profile(ZendeNoActionTest::chooseSecondLive);
		assertTrue(stderr.toString().contains("ZendeNo: The ZendeNo executable could not be found."));
		assertFalse(zendenoOut.exists());
	}

	@Test(timeout = 60000)
	public void sendsNothingWhenCanceledOrWithoutRunManager() throws Exception {
		// Cancel must send nothing. Launcher is then called on this thread directly, with a
		// workspace lacking RunManager and empty class path and source roots, since no dialog is
		// expected.
		profile(dialog -> click(dialog, "Cancel"));
		Files.writeString(new File(dir, "P.iws").toPath(), "<project><component name=\"Other\"/></project>");
		Launcher.main(new String[] { dir + "/P.ipr", "", "", "/jdk" });
		assertTrue(stderr.toString().contains("no run manager component was found in workspace file"));
		assertFalse(zendenoOut.exists());
	}
}
