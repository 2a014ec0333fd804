package com.zendeno.integrations.protocol;

import com.zendeno.integrations.A.A;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

/**
 * Connector is the main class for connecting a development
 * environment with ZendeNo. Before sending any requests,
 * it must be configured by setting at least the ZendeNo
 * executable name and the error handler.
 */
public class Connector {

	public static int PROTOCOL_VERSION = 5;

	public final static String CONNECT_PARAMETER = "-connect";

	private static final int PORT_RANGE_START = 31000;
	private static final int PORT_RANGE_END = 32999;

	private static final int PORT_RANGE_START_EXTERNAL = 33000;
	private static final int PORT_RANGE_END_EXTERNAL = 34999;

	private static final String VMARGS_MARKER = "VMARGS: ";

	/**
	 * The name of the shell executable on UNIX-like systems.
	 */
	private static final String SHELL_EXECUTABLE = "/bin/sh";

	/**
	 * The name of the executable that determines
	 * the VM start parameters.
	 */
	private static final String ARGUMENTS_EXECUTABLE_NAME = "arguments";

	private static final Random portRandom = new Random(System.currentTimeMillis());

	/**
	 * Finds an unused port on the localhost by trying random
	 * ports in the external port range.
	 */
	public static int findUnusedPort() {
		return findUnusedPort(true);
	}

	private static int findUnusedPort(boolean external) {
		int port;
		int portCount = 100;
		while (portCount > 0) {
			Socket s = null;
			int portFrom = external ? PORT_RANGE_START_EXTERNAL : PORT_RANGE_START;
			int portTo = external ? PORT_RANGE_END_EXTERNAL : PORT_RANGE_END;
			port = (int)((portTo - portFrom) * portRandom.nextFloat()) + portFrom;
			try {
				s = new Socket("127.0.0.1", port);
				portCount--;
			} catch (ConnectException ex) {
				return port;
			} catch (IOException ex) {
				portCount--;
			} finally {
				if (s != null) {
					try {
						s.close();
					} catch (IOException ex) {}
				}
			}
		}
		return -1;
	}

	/**
	 * The full name of the current ZendeNo executable.
	 */
	private String zendenoExecutable;

	private String argumentsExecutable;

	/**
	 * The errorHandler member must not be null.
	 */
	private ZendeNoErrorHandler errorHandler;

	private Socket socket;
	private ObjectInputStream socketIn;
	private ObjectOutputStream socketOut;

	private Process process;

	private NavigationHandler navigationHandler;

	private BytecodeNavigationHandler bytecodeNavigationHandler;

	private CancelHandler cancelHandler;

	/**
	 * All arguments except the error handler may be null.
	 */
	public Connector(ZendeNoErrorHandler errorHandler,
	                 NavigationHandler navigationHandler,
	                 BytecodeNavigationHandler bytecodeNavigationHandler,
					 CancelHandler cancelHandler) {
		setErrorHandler(errorHandler);
		setNavigationHandler(navigationHandler);
		setBytecodeNavigationHandler(bytecodeNavigationHandler);
		setCancelHandler(cancelHandler);
	}

	public Connector(ZendeNoErrorHandler errorHandler,
					 NavigationHandler navigationHandler) {
		this(errorHandler, navigationHandler, null, null);
	}

	public Connector(ZendeNoErrorHandler errorHandler) {
		this(errorHandler, null, null, null);
	}

	public String getZendenoExecutable() {
		return zendenoExecutable;
	}

	/**
	 * Sets the path to the ZendeNo executable and derives
	 * the path of the arguments helper from it.
	 */
	public void setZendenoExecutable(String zendenoExecutable) {
		this.zendenoExecutable = zendenoExecutable;
		if (zendenoExecutable == null) {
			argumentsExecutable = null;
		} else {
			String exeSuffix = zendenoExecutable.trim().toLowerCase().endsWith(".exe") ? ".exe" : "";
			File zendenoFile = new File(zendenoExecutable);
			File dir = zendenoFile.getParentFile();
			if (A.Y()) {
				dir = dir.getParentFile();
			}
			argumentsExecutable = new File(dir, ARGUMENTS_EXECUTABLE_NAME + exeSuffix).getPath();
		}
	}

	public ZendeNoErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(ZendeNoErrorHandler errorHandler) {
		if (errorHandler == null) {
			throw new IllegalArgumentException("errorHandler must not be null");
		}
		this.errorHandler = errorHandler;
	}

	public NavigationHandler getNavigationHandler() {
		return navigationHandler;
	}

	public void setNavigationHandler(NavigationHandler navigationHandler) {
		this.navigationHandler = navigationHandler;
	}

	public BytecodeNavigationHandler getBytecodeNavigationHandler() {
		return bytecodeNavigationHandler;
	}

	public void setBytecodeNavigationHandler(BytecodeNavigationHandler bytecodeNavigationHandler) {
		this.bytecodeNavigationHandler = bytecodeNavigationHandler;
	}

	public CancelHandler getCancelHandler() {
		return cancelHandler;
	}

	public void setCancelHandler(CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	/**
	 * Returns the currently used process in which ZendeNo is running.
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * Sends a given profiling request to ZendeNo. If ZendeNo is currently
	 * not connected to the IDE, it is started and waits for the connection.
	 */
	public void sendProfilingRequest(AbstractProfilingRequest request) {
		sendProfilingRequest(request, true);
	}

	public boolean isConnected() {
		if (socket == null) {
			return false;
		}
		
		try {
			synchronized (socketOut) {
				socketOut.writeObject(new PingRequest());
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Queries the VM parameters for a local JVM.
	 * <p>
	 * This method blocks until the VM parameters are queried.
	 * @param executable a full path to an executable in the
	 * Java home directory, e.g. /usr/lib/java/bin/java.
	 * @param measurementAlwaysOn true for the "measurements always on" option
	 * @param sessionLive true for the "start session live" option
	 * @return the VM parameters for the given Java executable
	 */
	public String queryProfilingParameters(String executable, boolean measurementAlwaysOn, boolean sessionLive) {
		return invokeArgumentsHelper(new String[] { "local", executable,
		                                            getBooleanString(measurementAlwaysOn),
		                                            getBooleanString(sessionLive) });
	}

	/**
	 * Queries the VM parameters for a remote JVM.
	 * <p>
	 * This method blocks until the VM parameters are queried.
	 * @param hostname the name of the remote node.
	 * @param port the port at which the agent listens on the remote node.
	 * @param arch the architecture of the remote node.
	 * @param wait true to make the agent wait for the IDE
	 * @param onlyLocalhost true for binding the agent to localhost only
	 * @param measurementAlwaysOn true for the "measurements always on" option
	 * @param sessionLive true for the "start session live" option
	 * @return the VM parameters for the remote JVM
	 */
	public String queryProfilingParameters(String hostname, String port, String arch,
										   boolean wait, boolean onlyLocalhost,
										   boolean measurementAlwaysOn, boolean sessionLive) {
		return invokeArgumentsHelper(new String[] { "remote",
													hostname,
													port,
													arch,
													wait ? "true" : "false",
													onlyLocalhost ? "true" : "false",
													getBooleanString(measurementAlwaysOn),
													getBooleanString(sessionLive) });
	}

	/**
	 * Invokes the arguments helper in a separate process.
	 */
	private String invokeArgumentsHelper(String[] helperArguments) {
		if (!checkZendeNoExecutable()) {
			return null;
		}

		Process process = startProcess(argumentsExecutable, helperArguments, "ZendeNo VM parameters helper");
		if (process == null) {
			return null;
		}

		try {
			process.waitFor();
		} catch (InterruptedException ex) {}

		if (process.exitValue() != 0) {
			StringBuffer errorMessageBuffer = new StringBuffer("An error occurred when trying to obtain information about the selected JVM: ");
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String line;
				while ((line = in.readLine()) != null) {
					errorMessageBuffer.append(line);
					errorMessageBuffer.append('\n');
				}
			} catch (IOException ex) {}
			showError(errorMessageBuffer.toString(), null);
			return null;
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				if (line.startsWith(VMARGS_MARKER)) {
					return line.substring(VMARGS_MARKER.length());
				}
			}
			// the output ended without a VM arguments line
			throw new IOException();
		} catch (IOException ex) {
			showError("Error when reading output of ZendeNo VM parameters helper", new Exception());
			return null;
		}
	}

	private void sendProfilingRequest(final AbstractProfilingRequest request, final boolean tryAgain) {
		if (socket == null) {
			final int port = findUnusedPort(false);
			if (port == -1) {
				showError("Could not find an unused local port", new Exception());
				return;
			}

			if (!startZendeNo(port)) {
				return;
			}
			
			startCommunicationLoop(request, tryAgain, port);
		} else {
			writeRequest(request, tryAgain);
		}
	}

	private void startCommunicationLoop(final AbstractProfilingRequest request, final boolean tryAgain, final int port) {
		Thread t = new Thread() {
			public void run() {
				if (!initCommunication(port)) {
					return;
				}
				if (writeRequest(request, tryAgain)) {
					readZendeNoRequests();
				}
			}
		};
		t.start();
	}

	private boolean checkZendeNoExecutable() {
		if (zendenoExecutable == null) {
			showError("ZendeNo executable is null", new NullPointerException());
			return false;
		}

		if (!new File(zendenoExecutable).exists()) {
			showError("ZendeNo executable not found.", new FileNotFoundException(zendenoExecutable));
			return false;
		}

		return true;
	}

	private Process startProcess(String executable, String[] args, String name) {
		String cmdline[] = null;
		if (executable.endsWith(".exe")) {
			// on windows we can start executables directly
			cmdline = new String[1 + args.length];
			cmdline[0] = executable;
			System.arraycopy(args, 0, cmdline, 1, args.length);
		} else {
			// on UNIX the executable is started via the shell
			if (!new File(SHELL_EXECUTABLE).exists()) {
				showError("Shell executable not found.", new FileNotFoundException(SHELL_EXECUTABLE));
				return null;
			}
			cmdline = new String[2 + args.length];
			cmdline[0] = SHELL_EXECUTABLE;
			cmdline[1] = executable;
			System.arraycopy(args, 0, cmdline, 2, args.length);
		}

		File dir = new File(executable).getParentFile();

		try {
			return Runtime.getRuntime().exec(cmdline, null, dir);
		} catch (IOException ex) {
			showError("Could not start " + name, ex);
			return null;
		}
	}

	private boolean startZendeNo(int port) {
		if (!checkZendeNoExecutable()) {
			return false;
		}
		
		process = startProcess(zendenoExecutable, new String[] { CONNECT_PARAMETER, String.valueOf(port) }, "ZendeNo");

		return process != null;
	}

	/**
	 * Creates the server socket and waits for ZendeNo
	 * to call back.
	 */
	private boolean connect(int port) {
		ServerSocket ss;
		try {
			ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException ioex) {
			showError("Could not create server socket on port " + port, ioex);
			return false;
		}

		try {
			socket = ss.accept();

			socketOut = new ObjectOutputStream(socket.getOutputStream());
			socketIn = new ObjectInputStream(socket.getInputStream());
		} catch (IOException ioex) {
			showError("Error accepting socket", ioex);
			return false;
		} finally {
			try {
				ss.close();
			} catch (IOException ex) {}
		}
		
		return true;
	}

	private boolean initCommunication(int port) {
		if (!connect(port)) {
			return false;
		}
		
		try {
			socketOut.writeObject(new Integer(PROTOCOL_VERSION));
			Boolean accepted = (Boolean)socketIn.readObject();
			if (!accepted.booleanValue()) {
				return false;
			}
			socketOut.writeObject(navigationHandler != null ? Boolean.TRUE : Boolean.FALSE);
			socketOut.writeObject(bytecodeNavigationHandler != null ? Boolean.TRUE : Boolean.FALSE);
		} catch (Exception ex) {
			showError("Could not connect to ZendeNo", ex);
			return false;
		}

		return true;
	}

	private boolean writeRequest(final AbstractProfilingRequest request, boolean tryAgain) {
		try {
			synchronized (socketOut) {
				socketOut.writeObject(request);
			}
			return true;
		} catch (IOException ex) {
			// ZendeNo was probably closed, try again
			try {
				socket.close();
			} catch (IOException ex2) {}
			socket = null;
			if (tryAgain) {
				sendProfilingRequest(request, false);
			} else {
				showError("Could not connect to ZendeNo", ex);
			}
			return false;
		}
	}

	private void readZendeNoRequests() {
		try {
			while (true) {
				Object request = socketIn.readObject();
				if (request instanceof NavigationRequest) {
					NavigationRequest navRequest = (NavigationRequest)request;
					boolean navigated = navRequest.isBytecode() ? navigateToBytecode(navRequest) : navigateTo(navRequest);
					if (!navigated) {
						ShowErrorRequest sr = new ShowErrorRequest("The IDE could not locate the selected class.");
						synchronized (socketOut) {
							socketOut.writeObject(sr);
						}
					}
				} else if (request instanceof CancelRequest) {
					cancel((CancelRequest)request);
				}
			}
		} catch (InvalidClassException ex) {
			showError("ZendeNo version does not match plugin version", ex);
		} catch (ClassNotFoundException ex) {
			showError("Could not deserialize request class", ex);
		} catch (IOException ex) {
			// socket error, e.g. ZendeNo was closed
		}
	}

	private void showError(String message, Exception ex) {
		try {
			errorHandler.showError(message, ex);
		} catch (Exception ex2) {
			// no way to report the error back
		}
	}

	private boolean navigateTo(NavigationRequest request) {
		if (navigationHandler != null) {
			try {
				return navigationHandler.navigateTo(request);
			} catch (Exception ex) {
				showError("Internal error", ex);
				return false;
			}
		}
		return false;
	}

	private boolean navigateToBytecode(NavigationRequest request) {
		if (bytecodeNavigationHandler != null) {
			try {
				return bytecodeNavigationHandler.navigateToBytecode(request);
			} catch (Exception ex) {
				showError("Internal error", ex);
				return false;
			}
		}
		return false;
	}

	private void cancel(CancelRequest request) {
		if (cancelHandler != null) {
			try {
				cancelHandler.canceled(request.getProfilingRequestId());
			} catch (Exception ex) {
				showError("Internal error", ex);
			}
		}
	}

	private String getBooleanString(boolean value) {
		return value ? "true" : "false";
	}
}
