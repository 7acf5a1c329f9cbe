package org.solmerio.engine.index.core.trigger;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This abstract class is the base for all privileged triggers implemented in
 * java, instead of CQEngine blocks.
 * <p>
 * A privileged trigger is a piece of java code that uses privileged access to
 * the CQEngine classes for interacting with the repository. Privileged
 * triggers get an {@link IProfilingMonitor} and a {@link SpecificationLoader}
 * to load blocks.
 * <p>
 * By default, privileged triggers have a higher execution priority than
 * ordinary triggers.
 */
public abstract class PrivilegedTriggerBase implements ITrigger {

	/**
	 * Common execution order index for high-priority triggers such as privileged
	 * triggers. Should be less than the default execution order index of 0 to
	 * ensure that these triggers are executed earlier than other triggers.
	 */
	protected static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/**
	 * Common execution order index for highest-priority triggers.
	 * Should be less than the default execution order index and
	 * {@link #HIGH_PRIORITY_EXECUTION_ORDER}, so these triggers are ensured to be executed first.
	 */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/**
	 * The root storage system, a {@link PartitionedStorageSystem}, from which
	 * project-private {@link SchemaAwareStorageSystem}s for modifying the
	 * indexes of projects can be obtained.
	 */
	protected PartitionedStorageSystem rootStorageSystem;
	/**
	 * The descriptor of the job this trigger runs in.
	 */
	protected JobDescriptor jobDescriptor;

	/**
	 * Logger Object for trigger execution.
	 */
	private ILogger logger;

	/**
	 * The SpecificationLoader to load CQEngine blocks.
	 */
	protected SpecificationLoader specificationLoader;

	/**
	 * The IProfilingMonitor to profile (sub-) block executions.
	 */
	protected IProfilingMonitor profilingMonitor;

	/**
	 * Creates a PrivilegedTriggerBase object, given its triggerName.
	 * 
	 * @param triggerName
	 *            The complete, fully qualified name of the class implementing
	 *            the trigger.
	 */
	public static PrivilegedTriggerBase createTrigger(String triggerName)
			throws TriggerCompilationException {
		try {
			// The class is loaded through the context class loader and initialized. newInstance
			// needs an accessible no-argument constructor. A class that is not a
			// PrivilegedTriggerBase fails with ClassCastException, which is not wrapped.
			Class<?> triggerClass = Class.forName(triggerName, true, Thread
					.currentThread().getContextClassLoader());
			return (PrivilegedTriggerBase) triggerClass.newInstance();
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
			// Loading failures are wrapped so callers handle the same exception type as for block
			// trigger configuration errors.
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Initializes the trigger, enabling it to access the indexes of a job, and
	 * interacting with the logger and other CQEngine mechanisms like
	 * profiling and block executing.
	 * 
	 * @param jobDescriptor
	 *            The {@link JobDescriptor} of the job.
	 * @param rootStorageSystem
	 *            The root storage system.
	 * @param logger
	 *            The Logger that is used for all logging messages.
	 * @param specificationLoader
	 *            To load the blocks.
	 * @param profilingMonitor
	 *            To perform profiling for sub-blocks.
	 */
	public final void init(JobDescriptor jobDescriptor,
			PartitionedStorageSystem rootStorageSystem, ILogger logger,
			SpecificationLoader specificationLoader,
			IProfilingMonitor profilingMonitor) {
		// All fields are assigned before postInitHook so the hook can use them. init is final, so
		// subclasses extend setup only through the hook.
		this.jobDescriptor = jobDescriptor;
		this.rootStorageSystem = rootStorageSystem;
		this.logger = logger;
		this.specificationLoader = specificationLoader;
		this.profilingMonitor = profilingMonitor;
		postInitHook();
	}

	/**
	 * Returns the {@link ILogger}to use for logging during trigger operation
	 */
	protected ILogger getLogger() {
		return logger;
	}

	/**
	 * Returns the name of the default branch for this project.
	 */
	protected String getDefaultBranchName() throws StorageException {
		// This is valid only after init, since it needs jobDescriptor and rootStorageSystem. It
		// opens the project's partition anew on every call.
		return new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()))
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Runs the trigger.
	 */
	public abstract void execute() throws StorageException;

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// privileged triggers run in isolation by default
		return ETriggerConcurrency.ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// -1 is below the 0 and 1 used by BlockTrigger, so privileged triggers run before those.
		// Subclasses may return HIGHEST_PRIORITY_EXECUTION_ORDER (-2) to run before these as well.
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPeriodic() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getRescheduleDelaySeconds() {
		// The setter below ignores its argument, so the delay is always 0.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		// No-op.
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// No stores are declared, so the scheduler sees no store dependencies. Privileged triggers
		// reach indexes through rootStorageSystem instead.
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** {@inheritDoc} */
	@Override
	public int getExpectedOverallCost() {
		// There is no extra requirement beyond the cost level, unlike BlockTrigger, which may add
		// a separately set overall cost.
		return getExpectedCost().getCost();
	}

	/**
	 * Hook for overriding objects to inject additional setup at the end of
	 * {@link #init}. By default this is not needed.
	 */
	protected void postInitHook() {
		return;
	}

	/** {@inheritDoc} */
	@Override
	public int getWriteCommitTimestampOffset() {
		// 0 means the actual commit timestamp is used.
		return 0;
	}
}
