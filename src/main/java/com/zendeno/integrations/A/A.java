package com.zendeno.integrations.A;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

public class A {

	private static final String PROPERTIES_FILE = "zendeno.properties";

	private static final String EXECUTABLE_KEY = "executable";

	/**
	 * Returns the path of the ZendeNo executable, read from zendeno.properties
	 * in the plugin directory (the one holding the plugin's jar or classes),
	 * or null when that file does not exist or cannot be read.
	 */
	public static String Z() {
		try {
			File location = new File(A.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File dir = location.isDirectory() ? location : location.getParentFile();
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(new File(dir, PROPERTIES_FILE))) {
				properties.load(in);
			}
			return properties.getProperty(EXECUTABLE_KEY);
		} catch (IOException | URISyntaxException ex) {
			return null;
		}
	}

	/**
	 * True on Mac OS X, where the executable lies in the application bundle,
	 * one directory below the arguments helper.
	 */
	public static boolean Y() {
		return System.getProperty("os.name").startsWith("Mac OS X");
	}
}
