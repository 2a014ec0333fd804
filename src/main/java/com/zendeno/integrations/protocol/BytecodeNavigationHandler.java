package com.zendeno.integrations.protocol;

/**
 * Shows the bytecode of the class that ZendeNo asks for.
 */
public interface BytecodeNavigationHandler {

	/**
	 * @return false when the class could not be shown
	 */
	boolean navigateToBytecode(NavigationRequest request);
}
