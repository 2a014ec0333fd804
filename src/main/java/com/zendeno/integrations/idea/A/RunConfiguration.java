/*
 * Holds one run configuration's name, main class, working directory, VM and program parameters,
 * plus a selected flag that is set separately from the parsed values. The fields start non-null,
 * but the setters store whatever they are given, including null.
 */
package com.zendeno.integrations.idea.A;

public class RunConfiguration {

	private String name = "";
	private String mainClassName = "";
	private String workingDirectory = "";
	private String vmParameters = "";
	private String programParameters = "";
	private boolean selected = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMainClassName() {
		return mainClassName;
	}

	public void setMainClassName(String mainClassName) {
		this.mainClassName = mainClassName;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public String getVmParameters() {
		return vmParameters;
	}

	public void setVmParameters(String vmParameters) {
		this.vmParameters = vmParameters;
	}

	public String getProgramParameters() {
		return programParameters;
	}

	public void setProgramParameters(String programParameters) {
		this.programParameters = programParameters;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns only the name, so anything that renders this object as text shows just the
	 * configuration name, or null after setName(null).
	 */
	public String toString() {
		return name;
	}
}
