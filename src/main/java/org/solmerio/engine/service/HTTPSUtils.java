/*
 * Adds an HTTPS connector to a Jetty server, using the keystore, password, certificate alias, port
 * and optional bind host from the server configuration. TLS is handled by an SSL connection
 * factory placed in front of an HTTP/1.1 factory on the same connector.
 */
package org.solmerio.engine.service;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Utility methods for managing the HTTPS connections of the server.
 */
public class HTTPSUtils {

	/** Enables HTTPS for the given server */
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration) {
		SslContextFactory sslContextFactory = new SslContextFactory();

		// Normalizing separators before building the File lets the configured path be turned into
		// a file URI, which is passed to Jetty as a string.
		URI keyStoreUri = new File(FileSystemUtils.normalizeSeparators(serverConfiguration.getKeyStorePath()))
				.toURI();
		sslContextFactory.setKeyStorePath(keyStoreUri.toString());

		sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
		sslContextFactory.setCertAlias(serverConfiguration.getCertificateAlias());

		// After the TLS handshake, the decrypted stream goes to the HTTP/1.1 factory.
		SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory,
				HttpVersion.HTTP_1_1.asString());

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		httpsConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
		// SecureRequestCustomizer marks requests on this connector as secure.
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer());

		// The order matters: the SSL factory must come first so the HTTP factory receives
		// plaintext.
		ServerConnector httpsConnector = new ServerConnector(server,
				new ConnectionFactory[] { sslConnectionFactory, new HttpConnectionFactory(httpsConfiguration) });
		httpsConnector.setPort(serverConfiguration.getHttpsPort());

		String host = serverConfiguration.getBindHostname();
		// With an empty host, Jetty's default binding is kept and the connector listens on all
		// interfaces.
		if (!StringUtils.isEmpty(host)) {
			httpsConnector.setHost(host);
		}
		server.addConnector(httpsConnector);
	}

}
