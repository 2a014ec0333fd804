package com.zendeno.integrations.protocol;

/**
 * Shows the source of the class that ZendeNo asks for.
 */
public interface NavigationHandler {

	/**
	 * @return false when the class could not be shown
	 */
	boolean navigateTo(NavigationRequest request);
}
