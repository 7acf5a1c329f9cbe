// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.httpclient.protocol;

/** Stand-in for the TFS SDK's ProtocolSocketFactory: creates the sockets of a protocol. */
public interface ProtocolSocketFactory {
	// the local stand-in opens no sockets
}
