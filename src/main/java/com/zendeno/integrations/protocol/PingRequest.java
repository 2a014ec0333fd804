package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Sent to ZendeNo to test the connection; ZendeNo ignores it.
 */
public class PingRequest implements Serializable {
}
