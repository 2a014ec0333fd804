package com.zendeno.integrations.protocol;

/**
 * Learns that ZendeNo canceled a profiling request.
 */
public interface CancelHandler {

	/**
	 * @param profilingRequestId the id of the canceled request
	 */
	void canceled(int profilingRequestId);
}
