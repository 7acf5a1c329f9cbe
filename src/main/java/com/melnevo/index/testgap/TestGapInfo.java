package com.melnevo.index.testgap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Extends {@link MethodInfoBase} with the timestamp of the latest coverage info
 * for the associated method.
 */
public class TestGapInfo extends MethodInfoBase {

	/**
	 * The value, that is returned as the last tested timestamp, when a method
	 * is currently not tested nor executed.
	 */
	public static final int UNTESTED_TIMESTAMP = -1;

	/** The time the method identified by this object was last executed/tested. */
	private final long lastTestedTimestamp;

	/** Creates a new object and extracts the timestamp of this method. */
	public TestGapInfo(String uniformPath, OffsetBasedRegion region,
			List<AssociatedMethodTimestamp> correspondingTestInfos, AssociatedMethodInfo methodInfo) {
		// The newest timestamp over all partitions wins; with none, the method is marked as
		// untested.
		this(uniformPath, region, correspondingTestInfos.stream().mapToLong(info -> info.getTimestamp()).max()
				.orElse(TestGapInfo.UNTESTED_TIMESTAMP), methodInfo);
	}

	/**
	 * Creates a new object with the given last tested timestamp.
	 * 
	 * @param uniformPath
	 *            The methods uniform path.
	 * @param region
	 *            The methods region.
	 * @param lastTestedTimestamp
	 *            The timestamp of the last execution of this method.
	 * @param methodInfo
	 *            Optional method information.
	 */
	public TestGapInfo(String uniformPath, OffsetBasedRegion region, long lastTestedTimestamp,
			AssociatedMethodInfo methodInfo) {
		super(uniformPath, region, methodInfo);
		this.lastTestedTimestamp = lastTestedTimestamp;
	}

	/** Returns the time the method identified by this object was last executed/tested. */
	public long getLastTestedTimestamp() {
		return lastTestedTimestamp;
	}

	/**
	 * Returns <code>true</code> if the latest testing on the methodInfo is
	 * after/at the last change event of this method. Will return
	 * <code>false</code> if no method is found for this corresponding
	 * location/region.
	 */
	private boolean isTestedAfterLastChange(long lastChangeTimestamp) {
		if (methodInfo == null) {
			return false;
		}
		// Testing at the very timestamp of the change counts as tested.
		return lastTestedTimestamp >= lastChangeTimestamp;
	}

	/**
	 * Returns <code>true</code> iff this object represents an existing method
	 * AND the associated method info was created after the given reference
	 * timestamp. Otherwise <code>false</code>.
	 */
	private boolean isNew(long referenceTimestamp) {
		if (methodInfo == null) {
			return false;
		}
		// Strictly after: a method created exactly at the reference timestamp is not new.
		return methodInfo.getCreationTimestamp() > referenceTimestamp;
	}

	/**
	 * Returns <code>true</code> iff this object represents an existing method
	 * which has not been changed (i.e. also not created) after the
	 * reference timestamp. Methods that don't exists (anymore) also count as
	 * unchanged.
	 */
	private boolean isUnchanged(long referenceTimestamp, long lastChangeTimestamp) {
		if (methodInfo == null) {
			return true;
		}
		return lastChangeTimestamp <= referenceTimestamp;
	}

	/**
	 * Returns the given last-change timestamp, or the last changed timestamp of
	 * the {@link AssociatedMethodInfo} if none is given.
	 */
	private long getLastChange(Long lastChangeTimestamp) {
		if (lastChangeTimestamp != null) {
			return lastChangeTimestamp;
		} else {
			// Requires a method info to be present; callers check for null first.
			return methodInfo.getLastChangedTimestamp();
		}
	}

	/** Same as {@link #getNodeState(long, boolean, List, Long, SchemaAwareStorageSystem)} with <code>null</code> last-change and storage system. */
	public ETestGapState getNodeState(long referenceTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> executionIndexes) throws StorageException {
		return getNodeState(referenceTimestamp, executionOnly, executionIndexes, null, null);
	}

	/**
	 * Returns a {@link ETestGapState} assigned to the corresponding
	 * {@link TestGapInfo}. In order to resolve cross annotations in methods, a
	 * projectStorageSystem and a last-change timestamp are needed.
	 */
	public ETestGapState getNodeState(long referenceTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> executionIndexes, Long lastChangeTimestamp,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// Without a method info no state other than NA can be derived.
		if (methodInfo == null) {
			return ETestGapState.NA;
		}

		long lastChange = getLastChange(lastChangeTimestamp);
		if (executionOnly) {
			// In execution-only mode, only methods not tested since the reference are checked
			// against the execution indexes; everything else counts as executed.
			if (lastTestedTimestamp < referenceTimestamp) {
				if (!isExecuted(executionIndexes,
						getMethodInfoForCrossAnnotation(projectStorageSystem, lastChange))) {
					return ETestGapState.NOT_EXECUTED;
				}
			}
			return ETestGapState.EXECUTED;
		}

		// The order matters: unchanged comes before tested, and tested comes before the
		// new-versus-changed split.
		if (isUnchanged(referenceTimestamp, lastChange)) {
			return ETestGapState.UNCHANGED;
		}

		if (isTestedAfterLastChange(lastChange) || isExecuted(executionIndexes,
				getMethodInfoForCrossAnnotation(projectStorageSystem, lastChange))) {
			return ETestGapState.TESTED_CHURN;
		}

		if (isNew(referenceTimestamp)) {
			return ETestGapState.UNTESTED_ADDITION;
		}

		return ETestGapState.UNTESTED_CHANGE;
	}

	/**
	 * Returns a {@link AssociatedMethodInfo} containing all cross annotations
	 * needed for resolving the state of a corresponding node. Besides the
	 * method's own cross annotations, this method only adds cross annotations
	 * for {@link MethodInfo}s that have been changed after the given
	 * minLastChange.
	 */
	private AssociatedMethodInfo getMethodInfoForCrossAnnotation(SchemaAwareStorageSystem projectStorageSystem,
			long minLastChange) throws StorageException {
		// Without a storage system predecessors cannot be loaded, so the method info is used
		// unchanged.
		if (projectStorageSystem == null) {
			return methodInfo;
		}
		// The method's own keys are kept even if it was not changed after the bound, e.g. when the
		// bound is its own last change.
		Set<String> crossAnnotationKeys = new HashSet<>(methodInfo.getCrossAnnotationKeys());
		addCrossAnnotationsFromSetAndPredecessors(methodInfo, minLastChange, projectStorageSystem,
				crossAnnotationKeys);
		return methodInfo.cloneWithCrossAnnotationKeys(crossAnnotationKeys);
	}

	/**
	 * Recursively adds all cross-annotation keys for the provided
	 * {@link AssociatedMethodInfo} and its predecessors, if they have been
	 * changed after the provided minLastChange timestamp.
	 */
	private void addCrossAnnotationsFromSetAndPredecessors(AssociatedMethodInfo methodInfo, long minLastChange,
			SchemaAwareStorageSystem projectStorage, Set<String> crossAnnotationKeys) throws StorageException {
		// Stops at predecessors not changed after the bound; this also ends the recursion through
		// older versions.
		if (methodInfo == null || methodInfo.getLastChangedTimestamp() <= minLastChange) {
			return;
		}

		// Shared keys are collected only once, since they go into a set.
		crossAnnotationKeys.addAll(methodInfo.getCrossAnnotationKeys());
		for (AssociatedMethodInfo predecessor : methodInfo.getPredecessors(projectStorage)) {
			addCrossAnnotationsFromSetAndPredecessors(predecessor, minLastChange, projectStorage,
					crossAnnotationKeys);
		}
	}

	/** Returns true if any of the given indexes contains the given method. */
	private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes, AssociatedMethodInfo methodInfo)
			throws StorageException {
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfo)) {
				return true;
			}
		}
		return false;
	}

}
