// Example of a caller of the protocol library. After `mvn package`, run from the project's folder:
//   java -cp target/classes examples/ConnectorExample.java MAIN_CLASS CLASSPATH [ZENDENO_EXECUTABLE]
// then type "source CLASS", "bytecode CLASS" or "cancel ID" as ZendeNo's user.
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ProfilingRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Builds a Connector whose four handlers only print what ZendeNo asks for. It sends one profiling
 * request made from the arguments, then relays this console's lines to ZendeNo's stdin and
 * ZendeNo's stdout to this console until stdin ends.
 */
public class ConnectorExample {

	public static void main(String[] args) throws Exception {
		// MAIN_CLASS and CLASSPATH are both required; exit code 2 marks wrong usage.
		if (args.length < 2) {
			System.err.println("Usage: ConnectorExample MAIN_CLASS CLASSPATH [ZENDENO_EXECUTABLE]");
			System.exit(2);
		}
		// Both navigation handlers return true, so the Connector is told that each class was
		// shown; the error handler appends the cause only when one is given.
		Connector connector = new Connector(
				(message, ex) -> System.out.println("error handler: " + message + (ex == null ? "" : " (" + ex + ")")),
				request -> {
					System.out.println("navigation handler: source of " + request.getClassName());
					return true;
				},
				request -> {
					System.out.println("bytecode navigation handler: bytecode of " + request.getClassName());
					return true;
				},
				id -> System.out.println("cancel handler: request " + id + " canceled"));
		// Without a third argument, the script stubs/zendeno/zendeno is resolved against the
		// working directory.
		connector.setZendenoExecutable(new File(args.length > 2 ? args[2] : "stubs/zendeno/zendeno").getAbsolutePath());

		File javaHome = new File(System.getProperty("java.home"));
		System.out.println("local VM parameters: "
				+ connector.queryProfilingParameters(new File(javaHome, "bin/java").getPath(), false, true));

		// Each CLASSPATH entry is made absolute; for example, "a.jar:lib" run in /p becomes
		// [/p/a.jar, /p/lib] where the separator is ':'.
		String[] paths = args[1].split(File.pathSeparator);
		File[] classpath = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			classpath[i] = new File(paths[i]).getAbsoluteFile();
		}
		// The main class doubles as the configuration name and the profiled class; the source path
		// is empty, the boot class path is null, the parameters are empty and the working
		// directory is the current one.
		ProfilingRequest request = new ProfilingRequest(true, args[0], new File[0], classpath, null, args[0],
				"", "", new File("").getAbsoluteFile(), javaHome, args[0]);
		connector.sendProfilingRequest(request);
		System.out.println("request " + request.getId() + " sent");

		// The process exists only once sendProfilingRequest has started ZendeNo, so it is read
		// here and not earlier.
		Process zendeno = connector.getProcess();
		// ZendeNo's output is copied on its own thread so that it appears while the main thread
		// blocks reading the console; an IOException just ends the copy.
		new Thread(() -> {
			try {
				zendeno.getInputStream().transferTo(System.out);
			} catch (IOException ex) {}
		}).start();
		// Autoflush makes each typed line reach ZendeNo at once.
		PrintStream toZendeno = new PrintStream(zendeno.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			toZendeno.println(line);
		}
		// System.exit ends the JVM even while the copying thread may still be running.
		zendeno.destroy();
		System.exit(0);
	}
}
