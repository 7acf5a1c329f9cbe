package org.solmerio.engine.index.run;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.solmerio.engine.core.bundle.BundleException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.core.driver.declaration.BlockDeclaration;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.engine.core.driver.info.BlockInfo;
import org.solmerio.engine.core.driver.instance.BlockInstance;
import org.solmerio.engine.core.driver.instance.ExecutionContext;
import org.solmerio.engine.core.driver.instance.InstanceOutput;
import org.solmerio.engine.core.driver.specification.BlockSpecification;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.SolmeRioLoggingEvent;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.EStorageAccessAttribute;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.concurrent.InThreadExecutorService;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.reflect.ClassType;

/**
 * A block executor that operates on index data, managed by a
 * {@link SchemaAwareStorageSystem}.
 */
public abstract class IndexAwareBlockExecutorBase {
	/**
	 * Name of output which holds a new commit descriptor. Outputs with this name
	 * are interpreted as returning a new commit descriptor.
	 */
	private static final String COMMIT_OUTPUT_NAME = "output-commit";

	/** The name of the trigger to use. */
	private final String triggerName;

	/** The description of the trigger to use (may be null). */
	private final String triggerDescription;

	/** The original properties of the configuration block. */
	protected final ListMap<String, Object> properties;

	/** The trigger used during the last execution (null otherwise). */
	protected BlockTrigger trigger;

	/**
	 * The current commit that is being processed. This is either the commit that
	 * was injected into the executor, or the latest commit as returned by the
	 * block execution. This may be null if no commit is present.
	 */
	private CommitDescriptor commit = null;

	/**
	 * Maps commit descriptors to their parented counter parts as loading them is
	 * expensive.
	 */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/**
	 * The logging events observed during the most recent run of
	 * {@link #executeInTestMode(SpecificationLoader, SchemaAwareStorageSystem, SchemaAwareStorageSystem)}
	 * .
	 */
	private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	/** The configuration instance created on the last execution. */
	private BlockInstance configInstance;

	/**
	 * The recording stores observed during the most recent run of
	 * {@link #executeInTestMode(SpecificationLoader, SchemaAwareStorageSystem, SchemaAwareStorageSystem)}
	 * . This object collection store name -> decorated store
	 */
	protected final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/**
	 * The deltas used as input during {@link #executeInTestMode}.
	 */
	private final List<KeyDelta> inputDeltas = new ArrayList<>();

	/** The profiling monitor to be used to measure execution times. */
	private IProfilingMonitor profilingMonitor;

	/**
	 * Constructor.
	 *
	 * @param triggerName
	 *            The name of the trigger to load.
	 * @param triggerDescription
	 *            The description of the trigger to use (may be null).
	 * @param properties
	 *            The original properties of the configuration block.
	 */
	protected IndexAwareBlockExecutorBase(String triggerName, String triggerDescription,
			ListMap<String, Object> properties) {
		this.triggerName = triggerName;
		this.triggerDescription = triggerDescription;

		// make a copy of the given properties
		this.properties = new ListMap<>(properties);
	}

	/**
	 * Allows setting the commit descriptor in case the caller knows it. This has
	 * to be called prior to execution as it might then be used to configure
	 * indexes.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * The current commit that is being processed. If null is returned no commit was
	 * set or the block did not return one.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Returns the logging events observed during the most recent run of
	 * {@link #executeInTestMode(SpecificationLoader, SchemaAwareStorageSystem, SchemaAwareStorageSystem)}
	 * .
	 */
	public List<LoggingEventTransport> getLoggingEvents() {
		return loggingEvents;
	}

	/** Returns only events with the given levels. */
	public List<LoggingEventTransport> getLoggingEventsForLevels(Set<ELogLevel> levels) {
		List<LoggingEventTransport> result = new ArrayList<>();
		for (LoggingEventTransport log : loggingEvents) {
			if (levels.contains(log.getLevel())) {
				result.add(log);
			}
		}
		return result;
	}

	/** Returns the block instance created during the last execution. */
	public BlockInstance getConfigInstance() {
		return configInstance;
	}

	/**
	 * Executes the block returning all outputs. Inputs must be filled by the caller
	 * beforehand.
	 *
	 * Before running {@link #execute(SpecificationLoader, SchemaAwareStorageSystem, SchemaAwareStorageSystem)}
	 * we make sure that the commit descriptor index contains the current commit
	 * (if any). This is idempotent.
	 */
	public void executeInTestMode(SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws DriverException, StorageException, TriggerCompilationException {
		// The commit has to be in the commit descriptor index before execution, because
		// getParentedCommit asserts that every commit it looks up is stored there. Running this
		// twice for the same commit is harmless: the second call returns early once the commit is
		// found.
		checkAndUpdateCommitDescriptorIndex(projectStorageSystem);
		execute(specificationLoader, projectStorageSystem, globalStorageSystem);
	}

	/** See {@link #executeInTestMode}. */
	private void checkAndUpdateCommitDescriptorIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Without a commit nothing is stored. Historized stores then cannot be opened, since
		// determineHistoryAccess asserts a non-null commit.
		if (commit == null) {
			// not a commit specific run ==> we do not store the current commit
			return;
		}

		// check commit index
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);

		ParentedCommitDescriptor storedCommit = commitDescriptorIndex.getCommit(commit);
		if (storedCommit != null) {
			// we know about the commit ==> we assume it's correctly stored
			return;
		}

		// the commit is valid ==> we store it:

		// we simply assume that the most recent commit of the branch is a
		// parent including the case that it's empty
		List<ParentedCommitDescriptor> commitsOnSameBranch = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());
		List<CommitDescriptor> parentCommits = Collections.emptyList();
		if (!commitsOnSameBranch.isEmpty()) {
			// use the maximum commit as parent
			parentCommits = Collections.singletonList(Collections.max(commitsOnSameBranch));
		}

		commitDescriptorIndex.insertCommit(new ParentedCommitDescriptor(commit, parentCommits));
	}

	/**
	 * Executes the block returning all outputs. Inputs must be filled by the caller
	 * beforehand.
	 */
	public void execute(SpecificationLoader specificationLoader, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws DriverException, StorageException,
			TriggerCompilationException {

		// The trigger must be compiled first, because every fill method below reads the store
		// names, output filters and specification name from it.
		TriggerCompiler compiler = new TriggerCompiler(projectStorageSystem.getSchema(), specificationLoader,
				globalStorageSystem.getSchema());
		trigger = compiler.compile(triggerName, triggerDescription);

		// we wait the given number of seconds if the last reschedule was due
		// to an error
		if (trigger.isRescheduleOnError() && trigger.getRescheduleDelaySeconds() > 0) {
			// The delay is configured in seconds and the sleep takes milliseconds. For example, a
			// delay of 30 gives 30000 ms. There is no wait unless reschedule-on-error is set and
			// the delay is positive.
			ThreadUtils.sleep(1000 * trigger.getRescheduleDelaySeconds());
		}

		BlockSpecification configSpecification = loadConfigSpecification(specificationLoader);

		// Each fill method adds entries to properties. They must all run before the
		// BlockDeclaration is built from properties, or the block will not see those parameters.
		fillIndexAttributes(projectStorageSystem);
		fillPreviousIndexAttributes(projectStorageSystem);
		fillRawStoreAttributes(projectStorageSystem);
		fillGlobalIndexAttributes(globalStorageSystem);
		fillDeltaAttributes();
		fillCommitAttribute();

		BlockDeclaration configDeclaration = new BlockDeclaration(configSpecification, properties);
		configInstance = configDeclaration.instantiate(null);
		// A missing commit output is allowed. In that case the block cannot change the commit, and
		// commit keeps its current value.
		InstanceOutput commitOutput = findCommitOutput(configInstance);
		if (commitOutput != null) {
			// This registers a consumer before execution, so the output value can be taken with
			// consumeValue once the block has run.
			commitOutput.addConsumer();
		}

		// Running the block may replace commit, so any state derived from commit must be read
		// before this point.
		executeBlock();

		if (commitOutput != null) {
			updateCommitFromOutput(commitOutput);
		}
	}

	/** Loads the config specification. */
	private BlockSpecification loadConfigSpecification(SpecificationLoader specificationLoader)
			throws DriverException, BundleException {
		BlockSpecification configSpecification = specificationLoader
				.getBlockSpecification(trigger.getBlockSpecificationName());

		if (configSpecification == null) {
			// A trigger that names an unknown block fails here, before any store is opened.
			throw new BundleException(EDriverExceptionType.MISSING_BLOCK_SPECIFICATION,
					"No block with name " + trigger.getBlockSpecificationName() + " found!",
					new ErrorLocation(getClass()));
		}
		return configSpecification;
	}

	/**
	 * Fills the global indexes from the trigger. Global indexes are opened
	 * read-only.
	 */
	private void fillGlobalIndexAttributes(SchemaAwareStorageSystem storageSystem) throws StorageException {
		fillIndexAttributes(trigger.getReadOnlyGlobalStores(), storageSystem,
				EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME.getAttributeName(), true);
	}

	/** Fills all index parameters from the trigger. */
	private void fillIndexAttributes(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		fillIndexAttributes(trigger.getReadOnlyStores(), schemaAwareStorageSystem,
				EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME.getAttributeName(), true);
		fillIndexAttributes(trigger.getWriteStores(), schemaAwareStorageSystem,
				EStorageAccessAttribute.READ_WRITE_INDEX_ATTRIBUTE_NAME.getAttributeName(), false);
	}

	/** Fills the index parameters from the given list of store names. */
	private void fillIndexAttributes(Collection<String> stores, SchemaAwareStorageSystem schemaAwareStorageSystem,
			String attributeName, boolean readOnly) throws StorageException {
		for (String storeName : stores) {
			// The decorator is installed on the shared schema. It therefore affects only stores
			// opened between installation and the reset at the end of this iteration.
			IndexSchema schema = schemaAwareStorageSystem.getSchema();

			// install decorator to wrap store before index itself opens
			// it
			installDecoratorBeforeIndexOpen(storeName, schema, readOnly);
			SchemaEntry schemaEntry = schema.getEntry(storeName);

			IndexBase index;
			HistoryAccessOption historyAccess = determineHistoryAccess(storeName, schemaEntry, readOnly,
					schemaAwareStorageSystem);
			// A historized store whose commit cannot be resolved gets an empty in-memory index
			// instead of a failed open. The block then sees no data for that store.
			if (historyAccess == null && schemaEntry.isHistorized()) {
				// no commit could be resolved, so we open a temporary
				// in-memory index
				index = createIndexForCommit(null, storeName, createIndexClass(schemaEntry), schemaAwareStorageSystem);
			} else {
				index = schemaAwareStorageSystem.openIndexInternal(createIndexClass(schemaEntry),
						Optional.of(storeName), historyAccess);
			}

			// The parameter key is the original store name from the trigger plus the access
			// attribute. Two stores that map to the same original name would add two values under
			// one key.
			properties.add(trigger.getOriginalStoreName(storeName) + "." + attributeName, index);
			// Resetting the decorator stops the read-only or recording wrapper from leaking into
			// stores opened later. Later stores include raw stores and the next loop iteration.
			schema.setDecorator(null);
		}
	}

	/**
	 * Computes the history access for the index identified by the schema entry.
	 * Returns null for non-historized stores or if no existing commit could be
	 * resolved for read access.
	 */
	private HistoryAccessOption determineHistoryAccess(String storeName, SchemaEntry schemaEntry, boolean readOnly,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws AssertionError, StorageException {
		if (!schemaEntry.isHistorized()) {
			// only required for historized stores
			return null;
		}

		// Historized stores can only be opened for a specific commit. Reaching this point without
		// one is treated as a programming error.
		CCSMAssert.isFalse(commit == null,
				"Expected valid commit for accessing historized store " + storeName + " but was null");

		// The raw store is opened with the schema's store options applied. This lets commit
		// existence be checked on the same layout the index uses.
		IStore rawStore = schemaAwareStorageSystem.getSchema().applyStoreOptions(schemaEntry,
				schemaAwareStorageSystem.openStore(storeName), true, null);

		if (readOnly) {
			// select the exact commit for read access
			if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
				// For reads, the current commit may have no data in this store yet. The lookup
				// then falls back along first parents to the closest commit that has data.
				CommitDescriptor resolvedCommit = resolveCommit(commit, rawStore, schemaAwareStorageSystem);
				if (resolvedCommit == null) {
					return null;
				}
				return HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(), resolvedCommit.getTimestamp());
			} else {
				// Unbranched stores are addressed by timestamp alone, so the branch name is
				// ignored here.
				return HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp());
			}
		}

		// for writes we branch of into the current commit
		HistoryAccessOption historyAccess;
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			// Writes always target the current commit, even if it does not exist in the store yet.
			// Reads come from the head of the branch.
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp());
		} else {
			historyAccess = HistoryAccessOption.readHeadWriteTimestampUnbranched(commit.getTimestamp());
		}

		// we explicitly set the correct parent
		CommitDescriptor parentCommit = resolveCommit(getParentCommit(schemaAwareStorageSystem), rawStore,
				schemaAwareStorageSystem);
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}

		return historyAccess;
	}

	/**
	 * Returns the given commit if it exists in the raw store, otherwise follows
	 * the first parents until an existing commit is found. Returns null if none
	 * exists.
	 */
	private CommitDescriptor resolveCommit(CommitDescriptor commit, IStore rawStore,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// A null commit, such as the parent of a root commit, resolves to null without touching
		// the store.
		if (commit == null) {
			return null;
		}

		// we base the resolve on the raw store as we know nothing about the index
		// internals

		while (true) {
			byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
			if (BranchedStoreUtils.commitExists(commitName, rawStore)) {
				return commit;
			}

			// Each step follows only the first parent. If a merge commit's data exists only in a
			// later parent, it is not found. Lookups are cached, so repeated walks do not reopen
			// the commit index.
			List<CommitDescriptor> parents = getParentedCommit(commit, schemaAwareStorageSystem).getParentCommits();
			if (parents.isEmpty()) {
				return null;
			}

			// simply assume first parent
			commit = parents.get(0);
		}
	}

	/** Fills all previous index parameters from the trigger. */
	private void fillPreviousIndexAttributes(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		for (String storeName : trigger.getReadOnlyPreviousStores()) {
			IndexSchema schema = schemaAwareStorageSystem.getSchema();

			// install decorator to wrap store before index itself opens
			// it
			installDecoratorBeforeIndexOpen(storeName, schema, true);
			SchemaEntry schemaEntry = schema.getEntry(storeName);
			CCSMAssert.isTrue(schemaEntry.isHistorized(), "Expected historized store!");

			IStore rawStore = schemaAwareStorageSystem.getSchema().applyStoreOptions(schemaEntry,
					schemaAwareStorageSystem.openStore(storeName), true, null);

			// The key suffix selects either a single previous index or an array with one index per
			// parent. The same trigger flag decides the value shape in
			// buildPreviousIndexParameterValue.
			String key = trigger.getOriginalStoreName(storeName) + ".";

			if (trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
				key += EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME.getAttributeName();
			} else {
				key += EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME.getAttributeName();
			}

			properties.add(key, buildPreviousIndexParameterValue(schemaAwareStorageSystem, storeName, rawStore,
					createIndexClass(schemaEntry)));
			schema.setDecorator(null);
		}
	}

	/**
	 * Builds the final value for adding to the property of a previous index. See
	 * {@link #fillPreviousIndexAttributes(SchemaAwareStorageSystem)} for details.
	 */
	private Object buildPreviousIndexParameterValue(SchemaAwareStorageSystem schemaAwareStorageSystem, String storeName,
			IStore rawStore, Class<IndexBase> indexClass) throws StorageException {
		if (!trigger.isReadOnlyPreviousAllParentsStore(storeName)) {
			// for the most recent index, we try to determine the most
			// recent parent commit
			return createIndexForCommit(
					resolveCommit(getParentCommit(schemaAwareStorageSystem), rawStore, schemaAwareStorageSystem),
					storeName, indexClass, schemaAwareStorageSystem);
		} else {
			// read the parents and construct index array
			List<CommitDescriptor> allParents = getParentedCommit(commit, schemaAwareStorageSystem).getParentCommits();
			// The array's element type is the concrete index class, so the block can declare its
			// parameter as that class's array type. A root commit yields an array of length zero.
			Object array = Array.newInstance(indexClass, allParents.size());
			for (int i = 0; i < allParents.size(); i++) {
				// Each parent that cannot be resolved in this store becomes an empty in-memory
				// index, not null. The array therefore never contains nulls.
				IndexBase index = createIndexForCommit(
						resolveCommit(allParents.get(i), rawStore, schemaAwareStorageSystem), storeName, indexClass,
						schemaAwareStorageSystem);
				Array.set(array, i, index);
			}
			return array;
		}
	}

	/** Returns the first parent of the current commit or null if it has none. */
	private CommitDescriptor getParentCommit(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// The message names an arbitrary previous store, taken only to identify the trigger in the
		// error.
		CCSMAssert.isFalse(commit == null,
				"Expected valid commit for accessing historized store "
						+ CollectionUtils.getAny(trigger.getReadOnlyPreviousStores()) + " but was null");

		ParentedCommitDescriptor parentedCommit = getParentedCommit(commit, schemaAwareStorageSystem);
		CCSMAssert.isTrue(parentedCommit != null, "Could not load commit info for commit " + commit);

		if (parentedCommit.getParentCommits().isEmpty()) {
			// no previous attributes if we have no parents
			return null;
		}

		return parentedCommit.getParentCommits().get(0);
	}

	/**
	 * Load the parented commit (with parent information) for the given commit.
	 */
	private ParentedCommitDescriptor getParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// Commits on branches whose name starts with "-ignored-" are treated as roots. They are
		// never looked up in the commit index or cached.
		if (commit.getBranchName().startsWith("-ignored-")) {
			return new ParentedCommitDescriptor(commit, Collections.emptyList());
		}

		ParentedCommitDescriptor result = parentedCommitCache.get(commit);
		if (result == null) {
			CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);
			result = commitDescriptorIndex.getCommit(commit);
			// A commit missing from the index is an assertion failure. It is cached only after it
			// has been found, so the cache never holds null.
			CCSMAssert.isTrue(result != null, "Could not load commit info for commit " + commit);
			parentedCommitCache.put(commit, result);
		}
		return result;
	}

	/**
	 * Creates a read-only index for the given commit and store name.
	 *
	 * @param commit
	 *            The commit or null to allocate a dummy in-memory-only index.
	 */
	private static IndexBase createIndexForCommit(CommitDescriptor commit, String storeName,
			Class<IndexBase> indexClass, SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		if (commit == null) {
			try {
				// Here the index class must have a public constructor taking a single IStore. Any
				// reflective failure is reported as a StorageException that names the store and
				// class.
				return indexClass.getConstructor(IStore.class).newInstance(new InMemoryStore());
			} catch (Exception e) {
				throw new StorageException(
						"Failed to create index for " + storeName + " (index class " + indexClass + ")", e);
			}
		}

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		return schemaAwareStorageSystem.openIndexInternal(indexClass, Optional.of(storeName), historyAccess);
	}

	/** Creates the index class for the given schema entry. */
	@SuppressWarnings("unchecked")
	private static Class<IndexBase> createIndexClass(SchemaEntry schemaEntry) throws AssertionError {
		String indexClassName = schemaEntry.getIndexClass();
		try {
			// The context class loader is used so that index classes from the loaded bundles can
			// be found.
			return (Class<IndexBase>) Class.forName(indexClassName, true,
					Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError("Should not happen as the trigger compiler was executed before!", e);
		}
	}

	/** Fills all raw store parameters from the trigger. */
	private void fillRawStoreAttributes(SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		for (String storeName : trigger.getReadRawStores()) {
			IndexSchema schema = schemaAwareStorageSystem.getSchema();
			SchemaEntry schemaEntry = schema.getEntry(storeName);

			// Raw stores get store options applied but no decorator. The block can therefore write
			// to them, and those writes are not recorded.
			IStore rawStore = schema.applyStoreOptions(schemaEntry, schemaAwareStorageSystem.openStore(storeName), true,
					null);
			String parameterName = trigger.getOriginalStoreName(storeName) + "."
					+ EStorageAccessAttribute.RAW_STORE_ATTRIBUTE_NAME.getAttributeName();
			properties.add(parameterName, rawStore);
		}

	}

	/** Fills all delta parameters from the trigger. */
	private void fillDeltaAttributes() throws StorageException {
		for (String deltaName : trigger.getExpectedDeltaStoreNames()) {
			String parameterName = trigger.getOriginalStoreName(deltaName) + "."
					+ EStorageAccessAttribute.DELTA_ATTRIBUTE_NAME.getAttributeName();
			KeyDelta delta = getDeltaForIndex(deltaName);
			// Deltas are appended on every execution and never cleared. getInputDeltaSize and
			// getInputDeltas therefore cover all executions of this instance.
			inputDeltas.add(delta);
			properties.add(parameterName, delta);
		}
	}

	/** Fills the commit parameter if necessary. */
	private void fillCommitAttribute() {
		// The commit parameter is added only when the block declares it and a commit is known.
		if (commit != null && trigger.isCommitParameterPresent()) {
			properties.add("commit.value", commit);
		}
	}

	/** Executes the block. */
	private void executeBlock() throws EnvironmentException {
		SolmeRioInstrumentation instrumentation = new SolmeRioInstrumentation() {

			@Override
			public void eventLogged(SolmeRioLoggingEvent solmerioLoggingEvent) {
				loggingEvents.add(new LoggingEventTransport(solmerioLoggingEvent));
			}

			@Override
			public IProfilingMonitor getProfilingMonitor() {
				return profilingMonitor;
			}
		};

		final String threadName = Thread.currentThread().getName();

		// collect all event from the same thread only
		Filter logFilter = new Filter() {
			@Override
			public int decide(LoggingEvent event) {
				if (threadName.equals(event.getThreadName())) {
					return Filter.NEUTRAL;
				}
				return Filter.DENY;
			}
		};

		// we must run in thread to get all generated child log events
		// as well
		ExecutionContext executionContext = new ExecutionContext(new BlockInfo(configInstance), null, instrumentation,
				getTempDir(), new InThreadExecutorService(), logFilter);
		try {
			configInstance.execute(executionContext, instrumentation);
		} finally {
			// we now need to wait for "child engines" to finish
			executionContext.performShutdown();
			// Removing the appender stops events from later, unrelated work from reaching this
			// executor's log collection.
			Logger.getRootLogger().removeAppender(executionContext.getLogManager());
		}
	}

	/**
	 * Updates the {@link #commit} from the given output. Sets it to null if there
	 * is no commit value.
	 */
	private void updateCommitFromOutput(InstanceOutput commitOutput) {
		Object value = null;
		try {
			if (commitOutput.hasValue()) {
				value = commitOutput.consumeValue();
			}
		} catch (DeepCloneException e) {
			// A value that cannot be cloned is treated as a programming error rather than silently
			// dropped.
			CCSMAssert.fail("Error cloning timestamp: " + e.getMessage());
		}

		// After a run with a commit output, commit becomes null unless the output holds a
		// CommitDescriptor. Setting commit before execution does not survive a block that leaves
		// the output empty.
		if (value == null) {
			commit = null;
		} else if (value instanceof CommitDescriptor) {
			commit = (CommitDescriptor) value;

		} else {
			commit = null;
		}
	}

	/** Returns the temp dir to be used during execution. */
	protected abstract File getTempDir();

	/**
	 * Returns the delta for the given delta store (by full name).
	 */
	protected abstract KeyDelta getDeltaForIndex(String deltaName) throws StorageException;

	/**
	 * Installs a suitable store decorator before indexes are opened which wraps
	 * their underlying stores.
	 */
	protected void installDecoratorBeforeIndexOpen(String storeName, IndexSchema schema, boolean readOnly) {
		if (readOnly) {
			schema.setDecorator(new IStoreDecorator() {
				@Override
				public IStore decorate(IStore store) {
					return new ReadOnlyStore(store);
				}
			});
		} else {
			String filter = trigger.getOutputFilters().get(storeName);
			schema.setDecorator(new IStoreDecorator() {
				@Override
				public IStore decorate(IStore store) {
					// Every store the index opens is recorded under the trigger's store name. One
					// name may therefore appear several times, and entries accumulate across
					// executions.
					RecordingStore recordingStore = new RecordingStore(store, filter);
					recordingStores.add(storeName, recordingStore);
					return recordingStore;
				}
			});

		}
	}

	/**
	 * Finds the output that can be used for storing the new
	 * {@link CommitDescriptor} which can (optionally) be passed along with the
	 * index indicating a new state of the data. If no such output exists, this
	 * method returns null.
	 */
	private static InstanceOutput findCommitOutput(BlockInstance instance) {
		for (InstanceOutput output : instance.getOutputs()) {
			boolean isCommitDescriptorOutput = output.getDeclaration().getType()
					.equals(new ClassType(CommitDescriptor.class));
			String outputName = output.getDeclaration().getName();
			// The output must match both the CommitDescriptor type and the fixed name. An output
			// of the right type under another name is ignored.
			if (isCommitDescriptorOutput && outputName.equals(COMMIT_OUTPUT_NAME)) {
				return output;
			}
		}

		return null;
	}

	/**
	 * Returns the total delta size across all inputs.
	 */
	public int getInputDeltaSize() {
		int inputDeltaSize = 0;
		for (KeyDelta delta : inputDeltas) {
			// This sums the sizes of all deltas recorded so far. It is zero before the first
			// execution.
			inputDeltaSize += delta.size();
		}
		return inputDeltaSize;
	}

	/**
	 * Returns all input deltas. Only valid after execution.
	 */
	public UnmodifiableList<KeyDelta> getInputDeltas() {
		// The returned view reflects the list as it was filled by the executions so far.
		return CollectionUtils.asUnmodifiable(inputDeltas);
	}

	/**
	 * Returns the profiling monitor to be used to measure execution times.
	 */
	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	/**
	 * Sets the profiling monitor to be used to measure execution times.
	 */
	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		this.profilingMonitor = profilingMonitor;
	}

}
