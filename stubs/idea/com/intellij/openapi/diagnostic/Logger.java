// Stand-in for IntelliJ IDEA's API (no IDEA runs here): only the members ZendeNoAction calls.
package com.intellij.openapi.diagnostic;

/**
 * Writes the errors to stderr.
 */
public class Logger {

	private final String category;

	private Logger(String category) {
		this.category = category;
	}

	public static Logger getInstance(String category) {
		return new Logger(category);
	}

	public void error(Throwable t) {
		System.err.println("ERROR " + category + ": " + t);
	}

	public void error(String message) {
		System.err.println("ERROR " + category + ": " + message);
	}
}
