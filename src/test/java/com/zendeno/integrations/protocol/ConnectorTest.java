/*
 * Drives Connector against the script stubs/zendeno/zendeno, which prints on stdout what it
 * receives and reads user commands from stdin; the tests read and write that process's streams
 * directly. The handlers push into two queues, errors and handled, which tests poll with a timeout
 * because handlers run as ZendeNo's messages arrive. stopZendeNo destroys whatever process a test
 * leaves.
 */
package com.zendeno.integrations.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The Connector's jobs, run against the ZendeNo stand-in in stubs/zendeno.
 */
public class ConnectorTest {

	private static final String ZENDENO = new File("stubs/zendeno/zendeno").getAbsolutePath();

	private final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();
	/**
	 * The source handler returns add's result, which is true, while the bytecode handler negates
	 * it, so source navigation always succeeds and bytecode navigation always fails.
	 */
	private final Connector connector = new Connector((message, ex) -> errors.add(message),
			request -> handled.add("source " + request.getClassName()),
			request -> !handled.add("bytecode " + request.getClassName()),
			id -> handled.add("canceled " + id));

	@After
	public void stopZendeNo() {
		if (connector.getProcess() != null) {
			connector.getProcess().destroy();
		}
	}

	private static ProfilingRequest request(String name) {
		return new ProfilingRequest(true, name, new File[] { new File("/src") }, new File[] { new File("/a.jar") },
				null, "p.Main", "-x", "-Xmx1g", new File("/work"), new File("/jdk"), "p.Main");
	}

	/**
	 * Starts ZendeNo with a request and reads past the handshake.
	 */
	private BufferedReader start(ProfilingRequest request) throws Exception {
		// The first line after the handshake reports which navigation kinds the Connector
		// announced; both handlers are set here, so both are true.
		connector.setZendenoExecutable(ZENDENO);
		connector.sendProfilingRequest(request);
		BufferedReader out = new BufferedReader(new InputStreamReader(connector.getProcess().getInputStream()));
		assertTrue(out.readLine().startsWith("navigation true, bytecode navigation true"));
		return out;
	}

	/**
	 * Each call makes an autoflushing stream, so the line reaches ZendeNo's input at once.
	 */
	private void type(String line) {
		PrintStream in = new PrintStream(connector.getProcess().getOutputStream(), true);
		in.println(line);
	}

	@Test(timeout = 60000)
	public void sendsRequestsOverOneConnectionAndRestartsZendeNo() throws Exception {
		assertFalse(connector.isConnected());
		ProfilingRequest first = request("First");
		BufferedReader out = start(first);
		assertEquals("profiling request " + first.getId() + ": sessionLive=true, name=First, sourcepath=[/src], "
				+ "classpath=[/a.jar], bootClasspath=null, mainClassName=p.Main, programParameters=-x, "
				+ "vmParameters=-Xmx1g, workingDirectory=/work, jdkHome=/jdk, profiledClassName=p.Main", out.readLine());
		assertTrue(connector.isConnected());
		// ZendeNo's last command-line argument is the port; a new bind succeeds only if the
		// Connector closed its listening socket once ZendeNo had connected.
		List<String> arguments = List.of(connector.getProcess().info().arguments().get());
		// the port that ZendeNo called back on is free again
		new ServerSocket(Integer.parseInt(arguments.get(arguments.size() - 1)), 50, InetAddress.getByName("127.0.0.1")).close();

		Process zendeno = connector.getProcess();
		// A second request while ZendeNo runs reuses the same process and connection, and its line
		// appears on the same output.
		connector.sendProfilingRequest(request("Second"));
		assertTrue(out.readLine().contains("name=Second"));
		assertSame(zendeno, connector.getProcess());

		// Once ZendeNo has exited, the next request starts a new process; its first line is the
		// handshake, which is skipped before the request line is read.
		zendeno.destroy();
		zendeno.waitFor();
		connector.sendProfilingRequest(request("Third"));
		assertNotSame(zendeno, connector.getProcess());
		out = new BufferedReader(new InputStreamReader(connector.getProcess().getInputStream()));
		out.readLine();
		assertTrue(out.readLine().contains("name=Third"));
		assertTrue(errors.isEmpty());
	}

	@Test(timeout = 60000)
	public void passesNavigationToItsHandlersAndReportsWhatFails() throws Exception {
		BufferedReader out = start(request("Navigation"));
		// Skips the profiling request line that follows the handshake.
		out.readLine();
		type("source p.Shown");
		assertEquals("source p.Shown", handled.poll(20, TimeUnit.SECONDS));
		// The bytecode handler returns false, so the Connector sends a ShowErrorRequest, which
		// ZendeNo prints as "error: ...".
		type("bytecode p.Missing");
		assertEquals("bytecode p.Missing", handled.poll(20, TimeUnit.SECONDS));
		assertEquals("error: The IDE could not locate the selected class.", out.readLine());
		// With no navigation handler the same error is sent, and nothing is recorded in handled.
		connector.setNavigationHandler(null);
		type("source p.Unhandled");
		assertEquals("error: The IDE could not locate the selected class.", out.readLine());
		assertTrue(handled.isEmpty());
	}

	@Test(timeout = 60000)
	public void passesCancelToItsHandler() throws Exception {
		ProfilingRequest request = request("Canceled");
		start(request);
		// ZendeNo sends a CancelRequest with this id, and the Connector passes the id to the
		// cancel handler.
		type("cancel " + request.getId());
		assertEquals("canceled " + request.getId(), handled.poll(20, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void queriesVmParametersOfLocalAndRemoteJvms() throws Exception {
		// The expected agent paths lie in lib beside the executable; the remote form adds the
		// architecture folder and the port options, and no lasting process is kept.
		connector.setZendenoExecutable(ZENDENO);
		String lib = new File(ZENDENO).getParent() + "/lib/";
		String java = System.getProperty("java.home") + "/bin/java";
		assertEquals("-agentpath:" + lib + "libzendenoagent.so=alwayson=true,live=false",
				connector.queryProfilingParameters(java, true, false));
		assertEquals("-agentpath:" + lib + "x64/libzendenoagent.so=port=8849,wait=true,onlylocalhost=false,alwayson=false,live=true",
				connector.queryProfilingParameters("host", "8849", "x64", true, false, false, true));
		assertTrue(errors.isEmpty());
		assertNull(connector.getProcess());

		// A missing Java executable gives null, and the reason reaches the error handler.
		assertNull(connector.queryProfilingParameters("/no/java", true, false));
		assertTrue(errors.poll().endsWith("JVM: No Java executable: /no/java\n"));
	}

	@Test
	public void findsAnUnusedExternalPort() throws Exception {
		// The port lies between 33000 and 34999, and binding it on all interfaces shows it is
		// actually free.
		int port = Connector.findUnusedPort();
		assertTrue(port >= 33000 && port <= 34999);
		new ServerSocket(port).close();
	}

	@Test
	public void reportsAMissingExecutable() {
		// Without setZendenoExecutable the path is null; a wrong path reports "not found" for both
		// requests and queries, and no process starts.
		connector.sendProfilingRequest(request("No executable"));
		connector.setZendenoExecutable("/no/zendeno");
		connector.sendProfilingRequest(request("Missing executable"));
		assertNull(connector.queryProfilingParameters("/no/java", true, false));
		assertEquals(List.of("ZendeNo executable is null", "ZendeNo executable not found.",
				"ZendeNo executable not found."), List.copyOf(errors));
		assertNull(connector.getProcess());
	}
}
