package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * A request of the IDE to start profiling. Each request carries
 * its own id, the one ZendeNo sends back in a CancelRequest.
 */
public abstract class AbstractProfilingRequest implements Serializable {

	private static int nextId = 1;

	private final int id;

	protected AbstractProfilingRequest() {
		synchronized (AbstractProfilingRequest.class) {
			id = nextId++;
		}
	}

	public int getId() {
		return id;
	}
}
