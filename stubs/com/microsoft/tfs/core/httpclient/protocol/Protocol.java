// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the TFS SDK's Protocol: a URL scheme with its socket factory and default port, registered JVM-wide. */
public class Protocol {

	/** The registered protocols by scheme. */
	private static final Map<String, Protocol> PROTOCOLS = new ConcurrentHashMap<>();

	/** The scheme, e.g. "https". */
	private final String scheme;

	/** The socket factory. */
	private final ProtocolSocketFactory socketFactory;

	/** The default port. */
	private final int defaultPort;

	/** Creates a protocol. */
	public Protocol(String scheme, ProtocolSocketFactory socketFactory, int defaultPort) {
		this.scheme = scheme;
		this.socketFactory = socketFactory;
		this.defaultPort = defaultPort;
	}

	/** Registers the protocol for the scheme, replacing an earlier one. */
	public static void registerProtocol(String scheme, Protocol protocol) {
		PROTOCOLS.put(scheme, protocol);
	}
}
