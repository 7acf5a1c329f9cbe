package org.solmerio.engine.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.cassandra.CassandraStorageSystem;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystem;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration settings that are used to start the server. */
public class ServerConfiguration {

	/** Logger instance. */
	private static final Logger LOGGER = Logger.getLogger(ServerConfiguration.class);

	/** HTTP port. */
	private static final String SERVER_PORT_KEY = "server.port";

	/** Default for HTTP port. */
	private static final int DEFAULT_SERVER_PORT = 8080;

	/** URL prefix. */
	private static final String URL_PREFIX_KEY = "server.urlprefix";

	/** Default for the URL prefix. */
	private static final String DEFAULT_URL_PREFIX = "";

	/** Hostname to bind to. */
	private static final String HOSTNAME_KEY = "server.bind-hostname";

	/** Database type to use. */
	private static final String DATABASE_KEY = "database.type";

	/** Default database type. */
	private static final String DEFAULT_DATABASE = EDatabaseType.MEMORY.name();

	/** Path used for persistently storing indices and results. */
	private static final String STORAGE_DIRECTORY_KEY = "database.directory";

	/** Default value for the storage_directory setting. */
	private static final String DEFAULT_STORAGE_DIRECTORY = "storage";

	/** Path used to store custom checks. */
	private static final String CUSTOM_CHECK_DIRECTORY_KEY = "custom-checks.dir";

	/** Default for the custom check directory setting. */
	private static final String DEFAULT_CUSTOM_CHECK_DIRECTORY = "custom-checks";

	/** Database cache size. */
	private static final String CACHE_SIZE_KEY = "database.cache-size";

	/** Default for the database cache size in MB. */
	private static final String DEFAULT_CACHE_SIZE = "512";

	/** Number of workers. */
	private static final String NUM_WORKERS_KEY = "engine.workers";

	/** Default for the number of workers. */
	private static final String DEFAULT_NUM_WORKERS = "2";

	/** Port to use for Cassandra. */
	private static final String CASSANDRA_PORT_KEY = "cassandra.port";

	/** Default log-level for the service log. */
	private static final ELogLevel DEFAULT_SERVICE_LOGLEVEL = ELogLevel.WARN;

	/** Log level for the servicelog. */
	private static final String SERVICELOG_LOGLEVEL = "servicelog.loglevel";

	/** Should username be logged in the service log. */
	private static final String SERVICELOG_LOGUSER = "servicelog.loguser";

	/** The HTTPS port. A value of 0 disables HTTPS. */
	private static final String HTTPS_PORT_KEY = "https.port";

	/** The path to the Java keystore used by SSL. */
	private static final String HTTPS_KEYSTORE_PATH_KEY = "https.keystore-path";

	/** The password to use for the Java keystore. */
	private static final String HTTPS_KEYSTORE_PASSWORD_KEY = "https.keystore-password";

	/** The alias to use for the certificate in the keystore. */
	private static final String HTTPS_CERTIFICATE_ALIAS_KEY = "https.certificate-alias";

	/** The human-readable name of this SolmeRio Engine instance. */
	private static final String INSTANCE_NAME_KEY = "instance.name";

	/** The default instance name. */
	private static final String DEFAULT_INSTANCE_NAME = "";

	/** Port value to indicate a service (i.e. HTTP or HTTPS) is disabled. */
	public static final int DISABLED_PORT = 0;

	/** Number of workers. */
	private int numWorkers;

	/** Cache size in MB. */
	private int cacheSizeMB;

	/** The database to use. */
	private EDatabaseType databaseType;

	/** Actual directory used for persistently storing indices and results. */
	private File storageDirectory;

	/** Path used to store custom checks. */
	private File customChecksDirectory;

	/** Hostname to bind to. */
	private String hostname;

	/** HTTP port. */
	private int httpPort;

	/** HTTPS port. */
	private int httpsPort;

	/** Path to keystore used for HTTPS. */
	private String keyStorePath;

	/** Password for keystore. */
	private String keyStorePassword;

	/** Alias to use for the HTTPS certificate in the keystore. */
	private String certificateAlias;

	/** The human-readable instance name. */
	private String instanceName;

	/** URL prefix to use. */
	private String urlPrefix;

	/** Port to use for Cassandra */
	private int cassandraPort;

	/** Log level for services. */
	private ELogLevel serviceLogLevel;

	/** Include users into servicelog. */
	private boolean serviceLogIncludeUsers;

	/** Loads the settings from the given properties file. */
	public static ServerConfiguration loadFromPropertiesFile(File propertiesFile)
			throws IOException, ConfigurationException {
		// The stream is closed by try-with-resources, even if loading or validation throws.
		try (InputStream inputStream = new FileInputStream(propertiesFile)) {
			Properties properties = new Properties();
			properties.load(inputStream);
			return createFromProperties(properties);
		}
	}

	/** Load settings with defaults. */
	public static ServerConfiguration defaultConfiguration() throws ConfigurationException {
		// An empty property set gives every setting its default: HTTP on 8080, HTTPS disabled,
		// in-memory database.
		Properties properties = new Properties();
		return createFromProperties(properties);
	}

	/** Create new configuration from the supplied properties. */
	public static ServerConfiguration createFromProperties(Properties properties)
			throws ConfigurationException {
		ServerConfiguration config = new ServerConfiguration();
		// Basic settings come first, so a configuration with both ports disabled is rejected
		// before database and logging are touched.
		config.initBasicServerSettings(properties);
		config.initDatabase(properties);
		config.initLogging(properties);
		return config;
	}

	/** Extracts the basic HTTP and HTTPS server settings. */
	private void initBasicServerSettings(Properties properties) throws ConfigurationException {
		httpPort = extractPort(properties, SERVER_PORT_KEY, DEFAULT_SERVER_PORT);

		// HTTPS is off unless a nonzero port is set, and only then are the keystore settings
		// required.
		httpsPort = extractPort(properties, HTTPS_PORT_KEY, DISABLED_PORT);

		if (isHttpsConfigured()) {
			// Each of the three keystore settings must be present and non-empty once HTTPS is
			// enabled; if it is not, loading fails.
			keyStorePath = extractStringParameter(properties, HTTPS_KEYSTORE_PATH_KEY);
			keyStorePassword = extractStringParameter(properties, HTTPS_KEYSTORE_PASSWORD_KEY);
			certificateAlias = extractStringParameter(properties, HTTPS_CERTIFICATE_ALIAS_KEY);
		}

		// At least one of the two ports must be nonzero; both may be active at once.
		if (!isHttpConfigured() && !isHttpsConfigured()) {
			throw new ConfigurationException("Must either set " + SERVER_PORT_KEY + " or "
					+ HTTPS_PORT_KEY);
		}

		customChecksDirectory = new File(
				properties.getProperty(CUSTOM_CHECK_DIRECTORY_KEY, DEFAULT_CUSTOM_CHECK_DIRECTORY));

		urlPrefix = properties.getProperty(URL_PREFIX_KEY, DEFAULT_URL_PREFIX);
		// No default is given here, so a null hostname means no specific bind address, and
		// logConfigSettings then skips it.
		hostname = properties.getProperty(HOSTNAME_KEY);

		numWorkers = extractIntegerParameter(properties, NUM_WORKERS_KEY, DEFAULT_NUM_WORKERS);

		instanceName = properties.getProperty(INSTANCE_NAME_KEY, DEFAULT_INSTANCE_NAME);
	}

	/** Extracts a string parameter, which must be non-empty. */
	private static String extractStringParameter(Properties properties, String key)
			throws ConfigurationException {
		String value = properties.getProperty(key);
		if (StringUtils.isEmpty(value)) {
			throw new ConfigurationException("Expected non-empty value for: " + key);
		}
		return value;
	}

	/** Initialize database settings. */
	private void initDatabase(Properties properties) throws ConfigurationException {
		String databaseTypeName = properties.getProperty(DATABASE_KEY, DEFAULT_DATABASE);
		// Matching ignores case, so "leveldb" and "LEVELDB" both work. An unknown name raises
		// IllegalArgumentException, not ConfigurationException, so it escapes the checked handling
		// that callers use.
		databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class, databaseTypeName);
		if (databaseType == null) {
			throw new IllegalArgumentException(
					"Invalid database type: " + databaseTypeName + ". Valid database types are "
							+ StringUtils.concat(EDatabaseType.values(), ", ").toLowerCase());
		}

		// Made absolute against the working directory at startup, so the logged path and the
		// storage location do not depend on later directory changes.
		storageDirectory = new File(properties.getProperty(STORAGE_DIRECTORY_KEY,
				DEFAULT_STORAGE_DIRECTORY)).getAbsoluteFile();

		cacheSizeMB = extractIntegerParameter(properties, CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);

		// Defaults to 9160, and it is read and validated even when Cassandra is not the selected
		// database.
		cassandraPort = extractIntegerParameter(properties, CASSANDRA_PORT_KEY, Integer.toString(9160));

	}

	/** Initialize logging data. */
	private void initLogging(Properties properties) {
		String logLevelProperty = properties.getProperty(SERVICELOG_LOGLEVEL,
				DEFAULT_SERVICE_LOGLEVEL.name());
		// Like the database type, an unknown level raises IllegalArgumentException instead of
		// ConfigurationException.
		serviceLogLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class, logLevelProperty);
		if (serviceLogLevel == null) {
			throw new IllegalArgumentException("Unknown log level: " + logLevelProperty);
		}

		// Boolean.valueOf treats anything other than "true", ignoring case, as false, so typos
		// silently disable user logging.
		serviceLogIncludeUsers = Boolean.valueOf(properties.getProperty(SERVICELOG_LOGUSER, "false"));
	}

	/**
	 * Extracts a port from the properties. Throws an exception if the port is
	 * outside the valid range.
	 */
	private static int extractPort(Properties properties, String key, int defaultPort)
			throws ConfigurationException {
		int port = extractIntegerParameter(properties, key, String.valueOf(defaultPort));
		// Zero is accepted and means disabled; 65535 is the highest valid port.
		if (port < 0 || port >= 65536) {
			throw new ConfigurationException("Invalid port: " + port);
		}
		return port;
	}

	/**
	 * Extracts an integer parameter with the given key from the properties and
	 * throws an exception with a message complaining about the given key.
	 */
	private static int extractIntegerParameter(Properties properties, String propertyKey,
			String defaultValue) throws ConfigurationException {
		String stringValue = properties.getProperty(propertyKey, defaultValue);
		String errorMessage = "Invalid value for '" + propertyKey + "': " + stringValue;
		try {
			// Negative values are rejected for every integer setting, so a worker count or cache
			// size of zero still passes this check.
			int value = Integer.parseInt(stringValue);
			if (value < 0) {
				throw new ConfigurationException(errorMessage);
			}
			return value;
		} catch (NumberFormatException e) {
			throw new ConfigurationException(errorMessage);
		}
	}

	/** Log all settings, e.g. at startup. */
	public void logConfigSettings() {
		LOGGER.info("Using URL prefix: '" + getUrlPrefix() + "'");
		if (isHttpConfigured()) {
			LOGGER.info("HTTP enabled. Port: " + httpPort);
		}
		if (isHttpsConfigured()) {
			LOGGER.info("HTTPS enabled. Port: " + httpsPort);
			LOGGER.info("Using Java keystore " + keyStorePath);
			LOGGER.info("Using certificate alias " + certificateAlias);
		}

		String bindHostname = getBindHostname();
		if (bindHostname != null) {
			LOGGER.info("Binding to hostname: " + bindHostname);
		}

		EDatabaseType dbType = getDatabaseType();
		LOGGER.info("Using storage: '" + dbType.getDescription() + "'");
		// The directory is logged only for persistent types; for MEMORY it is still computed but
		// not used.
		if (EDatabaseType.MEMORY != dbType) {
			LOGGER.info("Using storage directory: '" + getStorageDirectory().getAbsolutePath() + "'");
		}

		LOGGER.info("Using cache size of " + getCacheSizeMB() + "MB");
		LOGGER.info("Using " + getNumWorkers() + " workers");
		LOGGER.info("Using custom checks directory " + getCustomChecksDirectory());
	}

	/** Getter */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Getter */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Getter */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Getter */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/** Getter */
	public File getCustomChecksDirectory() {
		return customChecksDirectory;
	}

	/** Getter */
	public String getBindHostname() {
		return hostname;
	}

	/** Getter */
	public int getHttpPort() {
		return httpPort;
	}

	/** Getter */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Getter. */
	public int getCassandraPort() {
		return cassandraPort;
	}

	/** Getter */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Getter */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** Getter */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** Getter */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** Getter */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/** Getter */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/** Getter */
	public String getInstanceName() {
		return instanceName;
	}

	/** Is HTTP support configured. */
	public boolean isHttpConfigured() {
		return httpPort != DISABLED_PORT;
	}

	/** Is HTTPS support configured. */
	public boolean isHttpsConfigured() {
		return httpsPort != DISABLED_PORT;
	}

	/** Supported database. */
	public enum EDatabaseType {

		/** In-memory database. */
		MEMORY("In-memory implementation without persistence (default).") {

			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration)
					throws StorageException {
				// The in-memory store ignores the storage directory and cache size settings.
				return new InMemoryStorageSystem(null);
			}
		},

		/** LevelDB. */
		LEVELDB("LevelDB using native libraries.") {

			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration)
					throws StorageException {
				return new LevelDBStorageSystem(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB());
			}

		},

		/** RocksDB. */
		ROCKSDB("RocksDB using native libraries.") {

			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration)
					throws StorageException {
				return new RocksDBStorageSystem(configuration.getStorageDirectory(),
						configuration.getCacheSizeMB());
			}
		},

		/** Cassandra. */
		CASSANDRA("Cassandra on localhost") {

			@Override
			public IStorageSystem createStorageSystem(ServerConfiguration configuration)
					throws StorageException {
				// The description names localhost; only the port is taken from the configuration.
				return new CassandraStorageSystem(configuration.getCassandraPort());
			}
		};

		/** Description of database. */
		private final String description;

		/** Private constructor. */
		private EDatabaseType(String description) {
			this.description = description;
		}

		/** Getter. */
		public String getDescription() {
			return description;
		}

		/** Creates the storage system. */
		public abstract IStorageSystem createStorageSystem(ServerConfiguration configuration)
				throws StorageException;
	}
}
