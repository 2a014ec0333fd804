package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Tells the IDE that ZendeNo canceled a profiling request.
 */
public class CancelRequest implements Serializable {

	private final int profilingRequestId;

	public CancelRequest(int profilingRequestId) {
		this.profilingRequestId = profilingRequestId;
	}

	public int getProfilingRequestId() {
		return profilingRequestId;
	}
}
