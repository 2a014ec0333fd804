package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Asks the IDE to show a class, as source or as bytecode.
 */
public class NavigationRequest implements Serializable {

	private final String className;
	private final boolean bytecode;

	public NavigationRequest(String className, boolean bytecode) {
		this.className = className;
		this.bytecode = bytecode;
	}

	public String getClassName() {
		return className;
	}

	public boolean isBytecode() {
		return bytecode;
	}
}
