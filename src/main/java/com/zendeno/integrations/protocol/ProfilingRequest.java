package com.zendeno.integrations.protocol;

import java.io.File;

/**
 * Asks ZendeNo to start a JVM and profile it.
 */
public class ProfilingRequest extends AbstractProfilingRequest {

	private final boolean sessionLive;
	private final String name;
	private final File[] sourcepath;
	private final File[] classpath;
	private final File[] bootClasspath;
	private final String mainClassName;
	private final String programParameters;
	private final String vmParameters;
	private final File workingDirectory;
	private final File jdkHome;
	private final String profiledClassName;

	/**
	 * @param sessionLive true for the "start session live" option
	 * @param name the name of the run configuration
	 * @param bootClasspath may be null
	 * @param profiledClassName the class to profile; the IDEA plug-in sends the main class
	 */
	public ProfilingRequest(boolean sessionLive, String name, File[] sourcepath, File[] classpath,
	                        File[] bootClasspath, String mainClassName, String programParameters,
	                        String vmParameters, File workingDirectory, File jdkHome,
	                        String profiledClassName) {
		this.sessionLive = sessionLive;
		this.name = name;
		this.sourcepath = sourcepath;
		this.classpath = classpath;
		this.bootClasspath = bootClasspath;
		this.mainClassName = mainClassName;
		this.programParameters = programParameters;
		this.vmParameters = vmParameters;
		this.workingDirectory = workingDirectory;
		this.jdkHome = jdkHome;
		this.profiledClassName = profiledClassName;
	}

	public boolean isSessionLive() {
		return sessionLive;
	}

	public String getName() {
		return name;
	}

	public File[] getSourcepath() {
		return sourcepath;
	}

	public File[] getClasspath() {
		return classpath;
	}

	public File[] getBootClasspath() {
		return bootClasspath;
	}

	public String getMainClassName() {
		return mainClassName;
	}

	public String getProgramParameters() {
		return programParameters;
	}

	public String getVmParameters() {
		return vmParameters;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	public File getJdkHome() {
		return jdkHome;
	}

	public String getProfiledClassName() {
		return profiledClassName;
	}
}
