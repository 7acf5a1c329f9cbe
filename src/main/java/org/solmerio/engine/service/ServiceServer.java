package org.solmerio.engine.service;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.ConfigurationException;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceMainHandler;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.security.Constraint;

/** The server for interactive SolmeRio instances. */
public class ServiceServer extends IndexRunnableBase
{

	/** The logger */
	private static final Logger LOGGER = Logger.getLogger(ServiceServer.class);

	/** The host name to announce (may be null). */
	private final String hostname;

	/** The port to announce. */
	private final int port;

	/** The URL prefix to use (either empty or ending with a slash). */
	private final String urlPrefix;

	/** The server used to handle all requests. */
	private Server server;

	/** Contains information about the server like HTTPS configuration. */
	private final ServerConfiguration serverConfiguration;

	/**
	 * Constructor for starting the server as a program of its own (with the option -s naming the store): the settings
	 * are taken from the system properties (e.g. -Dserver.port=8080), the others have their defaults.
	 */
	public ServiceServer() throws ConfigurationException {
		this(ServerConfiguration.createFromProperties(System.getProperties()));
	}

	/** Constructor taking port, URL prefix and host name from the configuration. */
	private ServiceServer(ServerConfiguration serverConfiguration) {
		this(serverConfiguration.getHttpPort(), serverConfiguration.getUrlPrefix(),
				serverConfiguration.getBindHostname(), serverConfiguration);
	}

	/** Constructor without URL prefix. For common arguments see super class. */
	public ServiceServer(int port, ServerConfiguration serverConfiguration) {
		this(port, "", null, serverConfiguration);
	}

	/** Constructor. For common arguments see super class. */
	public ServiceServer(int port, String urlPrefix,
			ServerConfiguration serverConfiguration) {
		this(port, urlPrefix, null, serverConfiguration);
	}

	/**
	 * Constructor. For common arguments see super class. This version allows to
	 * explicitly set a host name. The URL prefix should be URL compatible (i.e.
	 * only the allowed characters).
	 */
	public ServiceServer(int port, String urlPrefix, String hostname,
			ServerConfiguration serverConfiguration) {
		this.port = port;
		this.hostname = hostname;
		// ensure that the prefix never starts with a slash and, if not empty,
		// ends with one.
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		// Stripping the slash first and then appending one yields "" for an empty prefix and
		// "api/" for "/api", "api" or "api/". An empty prefix is never turned into "/".
		if (!urlPrefix.endsWith("/") && !urlPrefix.isEmpty()) {
			urlPrefix += "/";
		}
		this.urlPrefix = urlPrefix;
		this.serverConfiguration = serverConfiguration;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws org.solmerio.engine.service.ServerStartFailedException
	 *             if the HTTP server encounters an error.
	 */
	@Override
	protected void startDemons() {
		server = new Server();
		// A port of 0 adds no plain HTTP connector, so only the HTTPS connector (if configured)
		// accepts requests.
		if (port != 0) {
			HttpConfiguration httpConfiguration = new HttpConfiguration();
			// The secure port is where Jetty redirects plain HTTP requests that hit the
			// confidential constraint set up in createHandler.
			if (serverConfiguration.isHttpsConfigured()) {
				httpConfiguration
						.setSecurePort(serverConfiguration.getHttpsPort());
			}
			ServerConnector httpConnector = new ServerConnector(server,
					new HttpConnectionFactory(httpConfiguration));
			httpConnector.setPort(port);
			// With no host set, Jetty binds the connector on all interfaces.
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}

			server.addConnector(httpConnector);
		}

		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		try {
			// The handler is built inside the try, so a StorageException from opening storage is
			// reported the same way as a failed start: logged and rethrown as
			// ServerStartFailedException.
			server.setHandler(createHandler());
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: "
					+ e.getMessage(), e);
			throw new ServerStartFailedException(e);
		}
	}

	/**
	 * Creates the main handler.
	 * 
	 * @throws StorageException
	 */
	private Handler createHandler() throws StorageException {
		// The main handler is wrapped by gzip, and gzip by the security handler when HTTPS is on.
		// The constraint is therefore checked before any service code runs or any output is
		// compressed.
		GzipHandler gzipHandler = new GzipHandler();
		gzipHandler.setHandler(new ServiceMainHandler(storageSystem,
				specLoader, urlPrefix, serverConfiguration));

		if (serverConfiguration.isHttpsConfigured()) {
			// Force clients to make secure HTTPS requests only.
			Constraint constraint = new Constraint();
			constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

			ConstraintMapping securityMap = new ConstraintMapping();
			securityMap.setConstraint(constraint);
			securityMap.setPathSpec("/*");

			ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
			securityHandler
					.setConstraintMappings(new ConstraintMapping[] { securityMap });

			securityHandler.setHandler(gzipHandler);
			return securityHandler;
		} else {
			return gzipHandler;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Stops the HTTP server once the process shuts down, as its threads would keep the process running.
	 */
	@Override
	protected void doRun() {
		super.doRun();
		try {
			stopServer();
		} catch (Exception e) {
			LOGGER.error("Could not stop the HTTP server: " + e.getMessage(), e);
		}
	}

	/** Stops the internal {@link Server}. */
	public void stopServer() throws Exception {
		// The server is null until startDemons has run, so stopping before that does nothing.
		if (server != null) {
			server.stop();
		}
	}

	/** The URL prefix to use (either empty or ending with a slash). */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the port this server is running on. */
	public int getPort() {
		// This is the configured port; 0 means no HTTP connector was created.
		return port;
	}

	/** {@inheritDoc} */
	@Override
	protected String getProcessName() {
		return "Service server";
	}
}
