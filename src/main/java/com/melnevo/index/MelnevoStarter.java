/*
 * Starts the server process. It resolves a configuration and creates the storage system. It gives
 * the global partition a schema if it has none, checks the stored format version and seeds
 * defaults. It then starts process info reporting, the workers, the scheduler and the HTTP
 * service, and finally loads any files named on the command line. The option setters fill
 * configFile and startupFiles before doRun reads them, and a shutdown hook shares the
 * storageSystem and serviceServer fields so it can stop the server before closing storage.
 */
package com.melnevo.index;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.backup.BackupWriter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateUtils;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.index.run.ProcessInfoReporter;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.ServerStartFailedException;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.service.config.ConfigurationException;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.color.ECCSMColor;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.options.AOption;

/**
 * Command line wrapper for starting the Melnevo server.
 */
public class MelnevoStarter extends SolmeRioRunnableBase {

	/** Default location of the config file. */
	private static final String[] DEFAULT_CONFIG_FILE_LOCATIONS = new String[] { "config/melnevo.properties",
			"melnevo-config.properties" };

	/** Flag to control whether SSL certificate validation should be disabled completely */
	private static final boolean DISABLE_SSL_CERTIIFCATE_VALIDATION_COMPLETELY = Boolean
			.getBoolean("com.melnevo.disable-ssl-certificate-validation");

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(MelnevoStarter.class);

	/** The main storage system. */
	private IStorageSystem storageSystem;

	/** The service server (null until started), stopped before the storage system is closed. */
	private ServiceServer serviceServer;

	/** Files to load at startup. */
	private final List<File> startupFiles = new ArrayList<>();

	/** Config file to use (or null to use default). */
	private File configFile;

	/**
	 * The order of steps matters. The hook is registered right after storageSystem is assigned, so
	 * it never sees that field null. The global schema is saved before the partition is wrapped as
	 * schema-aware. The version check runs before any defaults are written. Startup files load
	 * only once the service server is running.
	 */
	@Override
	protected void doRun() {
		ECCSMColor.RED.getColor();
		try {
			// The flag is read once, when the class loads, from a system property, and it is true
			// only for the value true in any case, so it must be given as a JVM argument.
			if (DISABLE_SSL_CERTIIFCATE_VALIDATION_COMPLETELY) {
				disableCertificateValidationCompletely();
			}

			ServerConfiguration configuration = getConfiguration();
			configuration.logConfigSettings();
			CheckRegistry.getInstance().registerCheckDirectory(configuration.getCustomChecksDirectory());

			storageSystem = configuration.getDatabaseType().createStorageSystem(configuration);
			addShutdownHook();
			PartitionedStorageSystem mainStorageSystem = new PartitionedStorageSystem(storageSystem);
			// The schema, the version marker, users, analysis profiles and dashboard templates are
			// all stored in the partition named __global__.
			IStorageSystem globalPartition = mainStorageSystem.getPartition("__global__");
			prepareGlobalSchema(globalPartition);
			SchemaAwareStorageSystem schemaAwareGlobalPartition = new SchemaAwareStorageSystem(globalPartition);
			checkMelnevoVersion(schemaAwareGlobalPartition, mainStorageSystem);
			loadMelnevoDefaults(schemaAwareGlobalPartition);
			startProcessInfoThread(mainStorageSystem);

			createSchedulerAndWorkers(configuration);

			serviceServer = new ServiceServer(configuration.getHttpPort(), configuration.getUrlPrefix(),
					configuration.getBindHostname(), configuration);
			// The service server receives the same unpartitioned storageSystem that the workers
			// and scheduler use.
			serviceServer.runEmbedded(bundleConfig, storageSystem);

			loadStartupFiles(mainStorageSystem);

			printStartupSuccessMessage(configuration);
		} catch (SolmeRioException | ConfigurationException | IOException | ServerStartFailedException e) {
			// Each caught startup failure is logged with its cause and ends the process with exit
			// status 1.
			LOGGER.fatal("Error during startup: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/**
	 * Disables SSL certificate and hostname validation for HTTPS connections.
	 */
	private static void disableCertificateValidationCompletely() throws SolmeRioException {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Passing null for the key managers leaves them at their default, and
			// TrustAllCertificatesManager is the only trust manager installed.
			sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() }, new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new SolmeRioException("Could not disable SSL", e);
		}

		// The context is installed in three places: the JVM default, the HttpsURLConnection
		// defaults with a hostname verifier that returns true for every host, and HttpClientUtils.
		// Each of these HTTP paths then uses it.
		SSLContext.setDefault(sslContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, sslSession) -> true);

		HttpClientUtils.overwriteSslContextAndHostnameVerifier(sslContext, new AllowAllHostnameVerifier());
	}

	/** Prints the ports Melnevo is listening on. */
	private static void printStartupSuccessMessage(ServerConfiguration configuration) {
		System.out.println("Melnevo started successfully");
		// The HTTP and HTTPS lines are printed independently, so either, both or neither may
		// appear after the success line.
		if (configuration.isHttpConfigured()) {
			System.out.println("-> Listening on HTTP port " + configuration.getHttpPort());
		}
		if (configuration.isHttpsConfigured()) {
			System.out.println("-> Listening on HTTPS port " + configuration.getHttpsPort());
		}
	}

	/**
	 * Creates default user, analysis profiles and dashboard templates.
	 */
	private static void loadMelnevoDefaults(SchemaAwareStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		UserUtils.createDefaultUser(schemaAwareGlobalPartition);
		AnalysisProfileUtils.createDefaultAnalysisProfiles(schemaAwareGlobalPartition, LOGGER);

		loadDefaultTemplates(schemaAwareGlobalPartition);
	}

	/**
	 * Starts the worker and scheduler threads.
	 */
	private void createSchedulerAndWorkers(ServerConfiguration configuration) throws StorageException {
		// With zero workers only the scheduler starts. Every worker and the scheduler use the
		// storageSystem field, so doRun must assign it before this call.
		for (int i = 0; i < configuration.getNumWorkers(); ++i) {
			new Worker().runEmbedded(bundleConfig, storageSystem);
		}
		new Scheduler().runEmbedded(bundleConfig, storageSystem);
	}

	/**
	 * Start thread for reporting process info.
	 */
	private static void startProcessInfoThread(PartitionedStorageSystem storageSystem) throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(storageSystem);

		ProcessInfoIndex infoIndex = globalPartition.openGlobalIndex(ProcessInfoIndex.class, null);
		ProcessInfoReporter.startThread("MelnevoStarter", infoIndex);
	}

	/**
	 * Retrieves the server configuration to use.
	 */
	private ServerConfiguration getConfiguration() throws IOException, ConfigurationException {
		// An explicit file is loaded without a readability check, so any problem reading it
		// surfaces from the load call.
		if (configFile != null) {
			LOGGER.info("Using given configuration file: " + configFile.getAbsolutePath());
			return ServerConfiguration.loadFromPropertiesFile(configFile);
		}

		// The default locations are relative to the working directory and tried in order,
		// config/melnevo.properties first. The first readable one wins.
		for (String location : DEFAULT_CONFIG_FILE_LOCATIONS) {
			File defaultConfigFile = new File(location);
			if (defaultConfigFile.canRead()) {
				LOGGER.info("Using default configuration file: " + defaultConfigFile.getAbsolutePath());
				return ServerConfiguration.loadFromPropertiesFile(defaultConfigFile);
			}
		}

		LOGGER.info("Using default configuration");
		// Built-in defaults are reached only when no file was given and neither default location
		// is readable.
		return ServerConfiguration.defaultConfiguration();
	}

	/**
	 * Loads the startup files after starting Melnevo
	 */
	private void loadStartupFiles(PartitionedStorageSystem mainStorageSystem) {
		MelnevoSpecificationLoader loader = new MelnevoSpecificationLoader(bundleConfig);
		try {
			for (File startupFile : startupFiles) {
				IFileLoader fileLoader = FileLoaderRegistry.getInstance().getFileLoader(startupFile, LOGGER);
				// A file with no registered loader ends the process with status 1, and the
				// remaining files are not loaded. Files loaded before it stay in storage.
				if (fileLoader == null) {
					System.exit(1);
					return;
				}
				// Whatever the loader returns is written to the info log.
				LOGGER.info(fileLoader.loadFile(startupFile, mainStorageSystem, loader));
			}
		} catch (IOException e) {
			// An IOException from any file also ends the process with status 1.
			LOGGER.fatal("Problem loading the given startup files: " + e.getMessage(), e);
			System.exit(1);
			return;
		}
	}

	/** Add shutdown hook for clean shutdown of storage system. */
	void addShutdownHook() {
		ShutdownManager.getInstance().addShutdownHook(new Runnable() {
			@Override
			public void run() {
				try {
					// serviceServer is still null if the hook runs before the server was created.
					// A failure to stop the server is only logged, so storage is still closed
					// afterwards.
					if (serviceServer != null) {
						serviceServer.stopServer();
					}
				} catch (Exception e) {
					LOGGER.error("Could not stop the service server: " + e.getMessage(), e);
				}
				LOGGER.info("Shut down of storage system.");
				try {
					storageSystem.close();
				} catch (StorageException e) {
					LOGGER.error("Unclean shutdown: " + e.getMessage(), e);
				}
			}
		});
	}

	/** Prepare schema in global index. */
	private static void prepareGlobalSchema(IStorageSystem globalStoragePartition) throws StorageException {
		// The registry schema is saved only when the partition has none, so a restart never
		// overwrites an existing schema.
		if (!IndexSchema.hasSchema(globalStoragePartition)) {
			LOGGER.info("Applying global schema");
			GlobalSchemaRegistry.getInstance().getSchema().save(globalStoragePartition);
		}
	}

	/** Check that the storage system has been initialized for the current Melnevo version. */
	private static void checkMelnevoVersion(SchemaAwareStorageSystem globalPartition,
			PartitionedStorageSystem mainStorageSystem) throws StorageException, ConfigurationException {
		MetaIndex metaIndex = globalPartition.openProjectIndex(MetaIndex.class, null);
		EStorageSystemVersion storedVersion = metaIndex.getValue(EStorageSystemVersion.class);

		// A null version means the store is fresh, so it is stamped with CURRENT_VERSION.
		if (storedVersion == null) {
			metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		} else if (storedVersion != EStorageSystemVersion.CURRENT_VERSION) {
			LOGGER.fatal("Storage system has format for Melnevo version " + storedVersion
					+ " but this instance is Version " + EStorageSystemVersion.CURRENT_VERSION);

			dumpBackupFile(mainStorageSystem);

			throw new ConfigurationException("Version mismatch of storage system data! See log for details.");
		}
	}

	/** Writes a full backup to the first unused file name in the working directory. */
	private static void dumpBackupFile(PartitionedStorageSystem mainStorageSystem) throws StorageException {
		File outputFile = new File("melnevo-backup.zip");

		// For example, suppose melnevo-backup.zip and melnevo-backup-1.zip exist. The loop first
		// tries melnevo-backup-1.zip, which exists, then melnevo-backup-2.zip, which does not, and
		// stops with counter at 3.
		int counter = 1;
		while (outputFile.exists()) {
			outputFile = new File("melnevo-backup-" + (counter++) + ".zip");
		}

		try {
			// A failed write is only logged. The caller throws its version-mismatch exception
			// whether or not the backup succeeded.
			BackupWriter.writeFullBackupZip(mainStorageSystem, new FileOutputStream(outputFile));

			LOGGER.fatal("A backup of the user generated data has been written to " + outputFile.getAbsolutePath()
					+ ". You can delete the stored data and reinitialize Melnevo from this backup.");
		} catch (IOException e) {
			LOGGER.fatal("Failed to write the backup file to " + outputFile.getAbsolutePath() + ": " + e.getMessage(),
					e);
		}
	}

	/** Sets the config file to use. */
	@AOption(shortName = 'c', longName = "config-file", description = "Sets the config file.")
	public void setConfigFile(String configFile) {
		this.configFile = new File(configFile);
	}

	/** Adds a file to load upon startup. */
	@AOption(shortName = 'l', longName = "load", greedy = true, description = "File to load after startup.")
	public void addStartupFile(String startupFilename) {
		File startupFile = new File(startupFilename);
		// Existence is checked when the option is set, so a missing file is rejected before any
		// file is loaded.
		if (!startupFile.exists()) {
			throw new IllegalArgumentException(
					"File to load at startup not found (file does not exist): " + startupFilename);
		}
		startupFiles.add(startupFile);
	}

	/** Stores the bundled dashboard templates if no template exists yet. */
	private static void loadDefaultTemplates(SchemaAwareStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		DashboardTemplateIndex templateIndex = schemaAwareGlobalPartition
				.openGlobalIndex(DashboardTemplateIndex.class, null);

		// If any template already exists, the whole bundled set is skipped. Defaults therefore go
		// only into an empty index, such as on first start.
		if (!templateIndex.getAllKeys().isEmpty()) {
			return;
		}

		File templateDirectory = BundleContext.getInstance().getResourceAsFile("dashboard-templates");
		// Collects every file with the tstemplate extension anywhere below the bundled
		// dashboard-templates resource directory.
		List<File> templates = FileSystemUtils.listFilesRecursively(templateDirectory,
				new FileExtensionFilter("tstemplate"));
		for (File template : templates) {
			try {
				byte[] templateContent = FileSystemUtils.readFileBinary(template);
				// Each template is read and saved on its own, so one unreadable or rejected file
				// does not stop the rest.
				DashboardTemplateUtils.saveDashboardTemplate(templateContent, schemaAwareGlobalPartition);
			} catch (IOException | InternalServiceException e) {
				// we can continue if some default template cannot be loaded.
				LOGGER.error("Could not load default dashboard template: " + template, e);
			}
		}
	}
}
