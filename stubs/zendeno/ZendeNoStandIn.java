// Stand-in for the ZendeNo profiler, which can't be had here: it calls the IDE back,
// speaks the Connector's protocol, prints on stdout what it receives and takes its
// user's actions as lines on stdin: "source CLASS", "bytecode CLASS", "cancel ID".
import com.zendeno.integrations.protocol.CancelRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.PingRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;

public class ZendeNoStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length != 2 || !Connector.CONNECT_PARAMETER.equals(args[0])) {
			System.err.println("Usage: zendeno " + Connector.CONNECT_PARAMETER + " PORT");
			System.exit(2);
		}
		Socket socket = connect(Integer.parseInt(args[1]));
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());

		Object version = in.readObject();
		boolean accepted = Integer.valueOf(Connector.PROTOCOL_VERSION).equals(version);
		out.writeObject(accepted);
		if (!accepted) {
			System.out.println("protocol version " + version + " refused");
			return;
		}
		System.out.println("navigation " + in.readObject() + ", bytecode navigation " + in.readObject());

		Thread user = new Thread(() -> readUser(out));
		user.setDaemon(true);
		user.start();
		try {
			while (true) {
				print(in.readObject());
			}
		} catch (IOException ex) {
			System.out.println("connection closed");
		}
	}

	/**
	 * The IDE listens only after it started ZendeNo: tries for a while.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException ex) {
				if (i == 100) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	private static void print(Object request) {
		// A profiling request is only printed here: no JVM is started or profiled, though the
		// request itself asks ZendeNo to do both.
		if (request instanceof ProfilingRequest r) {
			System.out.println("profiling request " + r.getId() + ": sessionLive=" + r.isSessionLive()
					+ ", name=" + r.getName() + ", sourcepath=" + Arrays.toString(r.getSourcepath())
					+ ", classpath=" + Arrays.toString(r.getClasspath())
					+ ", bootClasspath=" + Arrays.toString(r.getBootClasspath())
					+ ", mainClassName=" + r.getMainClassName() + ", programParameters=" + r.getProgramParameters()
					+ ", vmParameters=" + r.getVmParameters() + ", workingDirectory=" + r.getWorkingDirectory()
					+ ", jdkHome=" + r.getJdkHome() + ", profiledClassName=" + r.getProfiledClassName());
		} else if (request instanceof ShowErrorRequest r) {
			System.out.println("error: " + r.getMessage());
		} else if (!(request instanceof PingRequest)) {
			System.out.println("unknown request: " + request);
		}
	}

	private static void readUser(ObjectOutputStream out) {
		try {
			BufferedReader user = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = user.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words.length == 2 && words[0].equals("cancel")) {
					out.writeObject(new CancelRequest(Integer.parseInt(words[1])));
				} else if (words.length == 2 && (words[0].equals("source") || words[0].equals("bytecode"))) {
					out.writeObject(new NavigationRequest(words[1], words[0].equals("bytecode")));
				} else {
					System.out.println("Commands: source CLASS, bytecode CLASS, cancel ID");
				}
			}
		} catch (IOException | NumberFormatException ex) {
			System.out.println("user input ended: " + ex);
		}
	}
}
