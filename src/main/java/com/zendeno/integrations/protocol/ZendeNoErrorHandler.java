package com.zendeno.integrations.protocol;

/**
 * Shows the errors of the Connector to the user.
 */
public interface ZendeNoErrorHandler {

	/**
	 * @param ex the cause, or null
	 */
	void showError(String message, Exception ex);
}
