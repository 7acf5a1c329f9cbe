/*
 * Sets up the TFS SDK connections for the process. One shared advisor hands out a cached HTTP
 * client factory for each pair of server URI and credentials. Every client those factories build
 * draws from one multi-threaded connection manager, and that manager's shutdown does nothing.
 * Before returning a client, a factory registers the advisor's HTTP and HTTPS socket factories,
 * applies a proxy taken from JVM system properties for the URI scheme, and sets a fixed
 * User-Agent. All connections share one persistence store provider, which wipes and rebuilds a
 * "tfs-data" folder when it is created.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.internal.DefaultSSLProtocolSocketFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.ProxyHost;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;
import com.microsoft.tfs.core.httpclient.protocol.DefaultProtocolSocketFactory;
import com.microsoft.tfs.core.httpclient.protocol.Protocol;
import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;
import com.melnevo.core.migration.EMelnevoVersion;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/** Serves as custom connection advisor for the TFS connections. */
class MelnevoTfsConnectionAdvisor extends DefaultConnectionAdvisor {

	/**
	 * Created lazily by getInstance and guarded by that method's class-level lock.
	 */
	private static MelnevoTfsConnectionAdvisor instance;

	/**
	 * Keyed by getConnectionInstanceDataKey. It is read and written only inside the synchronized
	 * getHTTPClientFactory, because a plain HashMap is not thread-safe, and entries are never
	 * removed here.
	 */
	private final Map<String, HTTPClientFactory> httpClientFactories = new HashMap<>();

	/**
	 * {@link HttpConnectionManager} which is responsible for all connections
	 * created.
	 */
	private HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager() {
		/**
		 * We never want this to be shutdown. The
		 * {@link MelnevoTfsConnectionAdvisor} is a singleton.
		 */
		@Override
		public synchronized void shutdown() {
		}
	};

	/** Socket factory registered for the HTTP {@link Protocol}. */
	private final ProtocolSocketFactory socketFactory;

	/**
	 * See {@link #socketFactory}, but for HTTPS.
	 */
	private final ProtocolSocketFactory sslSocketFactory;

	/**
	 * Computed once when the class loads, in the form "Melnevo/<current version> (<host name>)".
	 */
	private static final String USER_AGENT;

	static {
		USER_AGENT = "Melnevo/" + EMelnevoVersion.CURRENT_VERSION + " (" + SystemUtils.getHostName() + ")";
	}

	private final MelnevoPersistenceStoreProvider persistenceStoreProvider;

	/**
	 * Private, so the only way to get an instance is through getInstance.
	 */
	private MelnevoTfsConnectionAdvisor() {
		super(Locale.getDefault(), TimeZone.getDefault());
		this.persistenceStoreProvider = new MelnevoPersistenceStoreProvider();
		this.socketFactory = new DefaultProtocolSocketFactory();
		this.sslSocketFactory = new DefaultSSLProtocolSocketFactory();

		// Each limit comes from a system property, and Integer.getInteger falls back to the given
		// default when the property is missing or not a number. With no properties set, the
		// manager allows 40 connections in total and 10 per host, with a 30-second connect
		// timeout.
		HttpConnectionManagerParams params = connectionManager.getParams();
		params.setMaxTotalConnections(
				Integer.getInteger("com.microsoft.tfs.core.maxTotalConnections", 40));
		params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION,
				Integer.getInteger("com.microsoft.tfs.core.maxConnectionsPerHost", 10));
		// The property is given in seconds but the parameter takes milliseconds, so the default of
		// 30 becomes 30000.
		params.setConnectionTimeout(
				Integer.getInteger("com.microsoft.tfs.core.connectTimeoutSeconds", 30) * 1000);
	}

	/**
	 * Returns the singleton or creates it if there has not yet been an
	 * instance.
	 */
	public static synchronized MelnevoTfsConnectionAdvisor getInstance() {
		// The check runs under the class lock, so concurrent first calls still create only one
		// advisor.
		if (instance == null) {
			instance = new MelnevoTfsConnectionAdvisor();
		}
		return instance;
	}

	/**
	 * A factory is built only once per key and then reused. Synchronization stops two threads from
	 * building separate factories for the same key.
	 */
	@Override
	public synchronized HTTPClientFactory getHTTPClientFactory(
			ConnectionInstanceData connectionInstanceData) {
		String instanceDataHash = getConnectionInstanceDataKey(connectionInstanceData);
		HTTPClientFactory httpClientFactory = httpClientFactories.get(instanceDataHash);

		if (httpClientFactory == null) {
			httpClientFactory = new MelnevoHttpClientFactory(connectionInstanceData);

			httpClientFactories.put(instanceDataHash, httpClientFactory);
		}

		return httpClientFactory;
	}

	/**
	 * Gives the credentials' toString, then "@", then the URI; without credentials it gives the
	 * URI alone. The same URI with different credentials therefore gets its own factory.
	 */
	private static String getConnectionInstanceDataKey(ConnectionInstanceData connectionInstanceData) {
		String uriString = connectionInstanceData.getServerURI().toString();
		if (connectionInstanceData.getCredentials() == null) {
			return uriString;
		}

		return connectionInstanceData.getCredentials().toString() + "@" + uriString;
	}

	/**
	 * Custom HttpClientFactory which also takes care of proxy and User-Agent
	 * settings.
	 */
	private class MelnevoHttpClientFactory extends DefaultHTTPClientFactory {
		public MelnevoHttpClientFactory(ConnectionInstanceData connectionInstanceData) {
			super(connectionInstanceData);
		}

		/**
		 * Re-uses the connection manager of the
		 * {@link MelnevoTfsConnectionAdvisor}. That way all HTTP connections
		 * (to all TFS servers) share a single {@link HttpConnectionManager}.
		 */
		@Override
		public HttpConnectionManager createConnectionManager(
				ConnectionInstanceData connectionInstanceData) {
			// Ignores its argument and always returns the advisor's shared manager. Because that
			// manager's shutdown is empty, clients cannot close it for others.
			return connectionManager;
		}

		/**
		 * Registers the socket factories of the advisor as the static default
		 * protocol socket factories for HTTP and HTTPS.
		 */
		@Override
		public HttpClient createHTTPClient(HttpConnectionManager connectionManager,
				ConnectionInstanceData connectionInstanceData) {
			// Protocol.registerProtocol writes to a JVM-wide registry, and this runs again for
			// every client created. Every HttpClient in the process that resolves "http" or
			// "https" then uses these socket factories on ports 80 and 443.
			Protocol.registerProtocol("http", new Protocol("http", MelnevoTfsConnectionAdvisor.this.socketFactory, 80));
			Protocol.registerProtocol("https",
					new Protocol("https", MelnevoTfsConnectionAdvisor.this.sslSocketFactory, 443));

			return new HttpClient(connectionManager);
		}

		/**
		 * Proxy configuration code which respects proxy configuration set via
		 * JVM system properties
		 * <ul>
		 * <li><code>http.proxy{Host,Port}</code> for http proxies and</li>
		 * <li><code>https.proxy{Host,Port}</code> for https proxies</li>
		 * </ul>
		 */
		@Override
		public void configureClientProxy(HttpClient httpClient, HostConfiguration hostConfiguration,
				HttpState httpState, ConnectionInstanceData connectionInstanceData) {

			// For a URI whose scheme is "https", this reads the properties "https.proxyHost" and
			// "https.proxyPort".
			String scheme = connectionInstanceData.getServerURI().getScheme();
			String proxyHost = System.getProperty(scheme + ".proxyHost");
			if (!StringUtils.isEmpty(proxyHost)) {
				String proxyPortString = System.getProperty(scheme + ".proxyPort");
				ProxyHost proxy = new ProxyHost(proxyHost);
				// The port is used only if the property consists entirely of digits, so "8080"
				// gives port 8080. If the port is missing or, say, "80a", the proxy is built from
				// the host alone.
				if (proxyPortString != null && Pattern.matches("\\d+", proxyPortString)) {
					proxy = new ProxyHost(proxyHost, Integer.parseInt(proxyPortString));
				}

				// When no proxy host is set, the host configuration is left unchanged and no proxy
				// is used.
				hostConfiguration.setProxyHost(proxy);
			}
		}

		/**
		 * Configure client parameters(for instance user-agent string, timeout
		 * settings,...)
		 */
		@Override
		public void configureClientParams(HttpClient httpClient,
				HttpClientParams params, ConnectionInstanceData connectionInstanceData) {
			// Calls the superclass first so that the User-Agent set on the next line replaces any
			// value it wrote.
			super.configureClientParams(httpClient, params, connectionInstanceData);

			params.setParameter("http.useragent", MelnevoTfsConnectionAdvisor.USER_AGENT);
		}
	}

	/**
	 * The connection data is ignored; every connection gets the same provider, created in the
	 * advisor's constructor.
	 */
	@Override
	public PersistenceStoreProvider getPersistenceStoreProvider(
			ConnectionInstanceData connectionInstanceData) {
		return persistenceStoreProvider;
	}

	/**
	 * Provides persistence stores below a local "tfs-data" folder, which is
	 * cleared on creation.
	 */
	private static class MelnevoPersistenceStoreProvider implements PersistenceStoreProvider {

		private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;

		private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;

		private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;

		/**
		 * Runs once per advisor. Because getInstance creates the advisor only once, the folder is
		 * wiped once per class load. The relative path "tfs-data" resolves against the process
		 * working directory.
		 */
		public MelnevoPersistenceStoreProvider() {
			File dataFolder = new File("tfs-data");

			if (dataFolder.exists()) {
				// delete everything
				FileSystemUtils.deleteRecursively(dataFolder);
			}

			// The Cache, Configuration and Logs child stores are all created beneath this base
			// store, and are cast back to the versioned store type.
			VersionedVendorFilesystemPersistenceStore basePersistenceStore = new MelnevoVersionedVendorFilesystemPersistenceStore(
					dataFolder);

			cachePersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Cache");
			configurationPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Configuration");
			logPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Logs");
		}

		@Override
		public FilesystemPersistenceStore getCachePersistenceStore() {
			return cachePersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getConfigurationPersistenceStore() {
			return configurationPersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getLogPersistenceStore() {
			return logPersistenceStore;
		}
	}

	/**
	 * Adds no behaviour of its own; it only passes the directory to the superclass constructor.
	 */
	private static class MelnevoVersionedVendorFilesystemPersistenceStore
			extends VersionedVendorFilesystemPersistenceStore {

		public MelnevoVersionedVendorFilesystemPersistenceStore(File directory) {
			super(directory);
		}

	}
}
