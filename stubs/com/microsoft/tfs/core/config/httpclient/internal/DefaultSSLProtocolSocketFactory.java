// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.config.httpclient.internal;

import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;

/** Stand-in for the TFS SDK's DefaultSSLProtocolSocketFactory: TLS sockets for HTTPS. */
public class DefaultSSLProtocolSocketFactory implements ProtocolSocketFactory {
	// the local stand-in opens no sockets
}
