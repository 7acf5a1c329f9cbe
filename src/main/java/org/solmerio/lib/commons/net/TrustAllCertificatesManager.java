package org.solmerio.lib.commons.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate. It disables all protection against man-in-the-middle attacks and
 * must only be used where certificate validation was switched off on purpose.
 */
public class TrustAllCertificatesManager implements X509TrustManager {

	/** Accepts every client certificate. */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// trust all
	}

	/** Accepts every server certificate. */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// trust all
	}

	/** {@inheritDoc} */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array, not null, as the interface expects; no issuer is advertised.
		return new X509Certificate[0];
	}
}
