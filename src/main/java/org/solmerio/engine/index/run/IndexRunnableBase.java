package org.solmerio.engine.index.run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Base class for runnables that process information from the index. Implementing classes run continuously and monitor
 * the index for changes. Specific subclasses process arrived commits, worker requests and user commands.
 */
public abstract class IndexRunnableBase extends SolmeRioRunnableBase {

	/** Number of seconds to wait when an error occurs. */
	private static final int ERROR_SLEEP_SECONDS = 10;

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(IndexRunnableBase.class);

	/** If set to true, this program will run as Demon and not wait for command line input. */
	private boolean daemon = false;

	/**
	 * Descriptor of the index storage. If this is <code>null</code>, the usage is printed and the program exits.
	 */
	private String storageDescriptor;

	/** Root storage system. */
	protected PartitionedStorageSystem storageSystem;

	/** Worker index. */
	protected WorkerIndex workerIndex;

	/** Project index. */
	protected ProjectIndex projectIndex;

	/** Delta index. */
	protected DeltaIndex deltaIndex;

	/** Worker log index. */
	protected WorkerLogIndex workerLogIndex;

	/** Critical worker log index. */
	protected CriticalEventWorkerLogIndex criticalEventWorkerLogIndex;

	/** Index storing global process information. */
	private ProcessInfoIndex infoIndex;

	/** The loader for specifications. */
	protected SpecificationLoader specLoader;

	/** See {@link #storageDescriptor}. */
	@AOption(shortName = 's', longName = "store", description = "Provides connection details to the storage system. " +
			"The descriptor passed as parameter consists of the fully qualified name of the StorageSystem class " +
			"followed by arguments for the constructor, all separated by colons.")
	public void setStorage(String storageDescription) {
		this.storageDescriptor = storageDescription;
	}

	/** See {@link #daemon}. */
	@AOption(longName = "daemon", description = "Run as demon (no user input required).")
	public void setDaemon() {
		daemon = true;
	}

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		// Without a descriptor no storage can be opened, so usage is printed before any thread or
		// index is touched.
		if (storageDescriptor == null) {
			System.err.println("Storage descriptor not provided at command line!");
			printUsageAndExit();
		}

		try {
			IStorageSystem storage = obtainStorageSystem();
			// the first process on a fresh store applies the global schema, as the server start does
			IStorageSystem globalPartition = new PartitionedStorageSystem(storage).getPartition(
					IndexUtils.GLOBAL_PARTITION);
			if (!IndexSchema.hasSchema(globalPartition)) {
				GlobalSchemaRegistry.getInstance().getSchema().save(globalPartition);
			}
			runEmbedded(bundleConfig, storage);
			ProcessInfoReporter.startThread(getProcessName(), infoIndex);

			// The endless sleep keeps doRun from returning, so the finally block does not drop
			// this process's entry while the background threads run. Only an interrupt, caught
			// below, ends it.
			if (daemon) {
				while (true) {
					Thread.sleep(1000);
				}
			} else {
				// Returns on "exit" or when standard input ends.
				processCommands();
				LOGGER.info("Performing shut down of " + getClass().getSimpleName());
			}
		} catch (Throwable t) {
			LOGGER.fatal("The process " + getClass().getSimpleName() + " crashed hard: " + t.getMessage(), t);
		} finally {
			try {
				// Removes this process's entry so the index no longer lists a process that has
				// stopped (if the index was opened at all).
				if (infoIndex != null) {
					infoIndex.removeValue(getProcessName());
				}
			} catch (StorageException e) {
				LOGGER.error("Unabe to remove information for process '" + getProcessName()
						+ "' from the process information index", e);
			}
		}
	}

	/** Return the process name of this run. */
	protected abstract String getProcessName();

	/**
	 * Run the {@link IndexRunnableBase}-cradle without instantiating one using the command line. Just for testing and
	 * internal use!
	 *
	 * @param bundleCfg
	 *            The set of bundles.
	 * @param storage
	 *            The storage system to be used.
	 */
	public void runEmbedded(BundlesConfiguration bundleCfg, IStorageSystem storage) throws StorageException {
		// A null bundle configuration is replaced by an empty one.
		if (bundleCfg == null) {
			bundleCfg = new BundlesConfiguration();
		}
		runEmbedded(new MelnevoSpecificationLoader(bundleCfg), storage);
	}

	/**
	 * Run the {@link IndexRunnableBase}-cradle without instantiating one using the command line. Just for testing and
	 * internal use!
	 *
	 * @param specLoader
	 *            The spec loader.
	 * @param storage
	 *            The storage system to be used.
	 */
	public void runEmbedded(SpecificationLoader specLoader, IStorageSystem storage) throws StorageException {
		// Wraps the plain store so that each project gets its own partition.
		runEmbedded(specLoader, new PartitionedStorageSystem(storage));
	}

	/**
	 * Run the {@link IndexRunnableBase}-cradle without instantiating one using the command line. Just for testing and
	 * internal use!
	 *
	 * @param specLoader
	 *            The spec loader.
	 * @param storage
	 *            The storage system to be used.
	 */
	public void runEmbedded(SpecificationLoader specLoader, PartitionedStorageSystem storage) throws StorageException {
		// Indexes must be opened and the loader set before startDemons, because the background
		// threads read these fields.
		setRootStorageSystem(storage);
		this.specLoader = specLoader;
		startDemons();
		LOGGER.info("Successfully started " + getClass().getSimpleName());
	}

	/** Sets the storage system from which all others are derived */
	void setRootStorageSystem(PartitionedStorageSystem storage) throws StorageException {
		this.storageSystem = storage;
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(storageSystem);
		workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
		deltaIndex = globalPartition.openGlobalIndex(DeltaIndex.class, null);
		workerLogIndex = globalPartition.openGlobalIndex(WorkerLogIndex.class, null);
		projectIndex = globalPartition.openGlobalIndex(ProjectIndex.class, null);
		criticalEventWorkerLogIndex = globalPartition.openGlobalIndex(CriticalEventWorkerLogIndex.class, null);

		infoIndex = globalPartition.openGlobalIndex(ProcessInfoIndex.class, null);

		// Remove process information left over from earlier runs
		infoIndex.clear();
	}

	/** Obtain the {@link IStorageSystem} to use with this run from an descriptor. */
	private IStorageSystem obtainStorageSystem() throws Exception {
		// The descriptor format is "ClassName:arg1:arg2". For example, "a.B:x:5" loads a.B with
		// the two constructor arguments "x" and "5". Arguments cannot contain colons, and split
		// drops trailing empty parts, so "a.B:x:" yields one argument.
		String[] parts = storageDescriptor.split(":");

		String className = parts[0];
		// Resolved through the current thread's context class loader.
		Class<?> storageClass = Thread.currentThread().getContextClassLoader().loadClass(className);
		if (!IStorageSystem.class.isAssignableFrom(storageClass)) {
			throw new IllegalArgumentException(
					"Class " + className + " is not a concrete implementation of " + IStorageSystem.class.getSimpleName());
		}

		// Constructors are matched by parameter count only. If several share that count, the first
		// one getConstructors lists is used, and that order is unspecified.
		Constructor<?> matchingConstructor = findConstructor(className, storageClass, parts.length - 1);

		Object[] args = new Object[parts.length - 1];
		for (int i = 0; i < args.length; ++i) {
			// Each string is converted to the declared type of the parameter at the same position.
			args[i] = ReflectionUtils.convertString(parts[i + 1], matchingConstructor.getParameterTypes()[i]);
		}

		return (IStorageSystem) matchingConstructor.newInstance(args);
	}

	/** Find constructor for reflective instantiation of a given storage class. */
	private static Constructor<?> findConstructor(String className, Class<?> storageClass, int numParameters) {
		Constructor<?> matchingConstructor = null;
		// Only public constructors are considered.
		for (Constructor<?> constructor : storageClass.getConstructors()) {
			if (constructor.getParameterTypes().length == numParameters) {
				matchingConstructor = constructor;
				break;
			}
		}
		if (matchingConstructor == null) {
			throw new IllegalArgumentException("No matching constructor found in " + className);
		}
		return matchingConstructor;
	}

	/** Wait for the user to type in commands to the command line. */
	private void processCommands() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// End of input ends the loop just as "exit" does.
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Subclass commands are checked first, so a subclass that handles "exit" would keep
			// the loop running.
			if (processCommand(line)) {
				continue;
			}

			// Matched after trimming and ignoring case.
			if (line.equalsIgnoreCase("exit")) {
				return;
			}
			System.err.println("Unknown command " + line);
		}
	}

	/** Process a command, returns true iff the command was handled. */
	protected boolean processCommand(String line) {

		// The base class handles no commands.
		return false;
	}

	/** Start background threads. */
	protected abstract void startDemons();

	/**
	 * Get special view on storage system to access the state of a specific project.
	 */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectName) throws StorageException {
		// Builds a new view on every call.
		return new SchemaAwareStorageSystem(storageSystem.getPartition(projectName));
	}

	/**
	 * Open the trigger index (state) of a given project. Direct usage of this method should be limited to serial,
	 * analysis-free code as it might result in currently executed analysis failing.
	 */
	protected TriggerIndex openTriggerIndex(String projectName) throws StorageException {
		return getProjectStorageSystem(projectName).openProjectIndex(TriggerIndex.class, null);
	}

	/** Sleeps for {@value #ERROR_SLEEP_SECONDS} seconds and logs a message. */
	protected static void errorSleep() {
		LOGGER.error("Sleeping for " + ERROR_SLEEP_SECONDS + " seconds and retrying.");
		// Blocks the calling thread for 10 * 1000 ms.
		ThreadUtils.sleep(ERROR_SLEEP_SECONDS * 1000);
	}
}
