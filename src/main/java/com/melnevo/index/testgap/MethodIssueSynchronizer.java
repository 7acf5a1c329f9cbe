package com.melnevo.index.testgap;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * When a method is added or modified, the issue(s) associated with the current timestamp are stored in the array. When
 * no issues are associated, a special token is stored to mark that this method was modified without being connected to
 * an issue.
 */
@ASolmeRioProcessor(description = "Stores issue-related information whenever a method is changed or the repository timestamp issue mapping index changed.")
public class MethodIssueSynchronizer extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** A reader for the {@code _meta} group index. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "Index containing meta information.")
	public MetaIndex metaIndex;

	/** An index from commits to issue ids. */
	@ASolmeRioFieldParameter(parameter = "repository-commit-by-issue", attribute = "r-index", description = "The repository commit issue mapping index.")
	public RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex;

	/** The issue index. */
	public MethodIssueIndex methodIssueIndex;

	/** The previous issue index. */
	public MethodIssueIndex oldMethodIssueIndex;

	/** The method info index. */
	public MethodInfoIndex methodInfoIndex;

	/** The previous method info index. */
	public MethodInfoIndex oldMethodInfoIndex;

	/** Delta of the {@link #methodInfoIndex} compared to {@link #oldMethodInfoIndex}. */
	private KeyDelta methodInfoDelta;

	/** The index parameter. */
	@ASolmeRioParameter(name = "tga-method-issue", minOccurrences = 1, maxOccurrences = 1, description = "The method issue index.")
	public void setMethodIssueStores(
			@ASolmeRioAttribute(name = "rw-index", description = "The index containing all the methods in the system.") MethodIssueIndex index,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of all the methods in the system.") MethodIssueIndex oldIndex) {
		methodIssueIndex = index;
		oldMethodIssueIndex = oldIndex;
	}

	/** The index parameter. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "The index containing all the methods in the system.")
	public void setMethodInfoStoresAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing all the methods in the system.") MethodInfoIndex index,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of all the methods in the system.") MethodInfoIndex oldIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = index;
		oldMethodInfoIndex = oldIndex;
		methodInfoDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Without an issue tracker connector nothing is written, not even the removals for deleted
		// files.
		if (!isIssueTrackerConfiguredForProject()) {
			return null;
		}

		// Deletions are applied first so that stale mappings of removed files do not survive this
		// commit.
		removeMethodIssuesForDeletedFiles();

		// Never empty: a commit without issues yields the single NO_ISSUE marker.
		List<String> issueIds = getCurrentIssueIds();
		updateMethodIssuesForAddedOrChangedFiles(issueIds);
		return null;
	}

	/** Returns whether an issue tracker is configured for this analyzed repository. */
	private boolean isIssueTrackerConfiguredForProject() throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		// A tracker counts as configured when a connector type equals its readable name.
		List<String> projectConnectorTypes = CollectionUtils.map(configuration.getConnectors(),
				ConnectorConfiguration::getType);
		for (EIssueTracker issueTracker : EIssueTracker.values()) {
			if (projectConnectorTypes.contains(issueTracker.getReadableName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the list of issue ids for the current timestamp. Will return
	 * {@link MethodIssueIndex#NO_ISSUE} if there is no issue mapped to it.
	 */
	private List<String> getCurrentIssueIds() throws StorageException {
		List<String> issuesForCurrentTimestamp = repositoryCommitIssueMappingIndex.getIssuesForCommit(commit);
		if (CollectionUtils.isNullOrEmpty(issuesForCurrentTimestamp)) {
			// The marker records that the method changed in a commit without any linked issue.
			return Collections.singletonList(MethodIssueIndex.NO_ISSUE);
		}
		return issuesForCurrentTimestamp;
	}

	/** Removes all Method Issue entries for files that are part of the delta and have been deleted. */
	private void removeMethodIssuesForDeletedFiles() throws StorageException {
		for (String deletedFile : methodInfoDelta.getDeletedKeysAsStrings()) {
			removeMethodIssuesForFile(deletedFile);
		}
	}

	/** Removes all Method Issue entries for files that are part of the delta and have been added or changed. */
	private void removeMethodIssuesForAddedOrChangedFiles() throws StorageException {
		for (String addedOrChangedFile : methodInfoDelta.getAddedOrChangedKeysAsStrings()) {
			removeMethodIssuesForFile(addedOrChangedFile);
		}
	}

	/**
	 * Removes all {@link MethodIssueMapping} entries for the provided file path from {@link #methodIssueIndex}.
	 */
	private void removeMethodIssuesForFile(String deletedFile) throws StorageException {
		// The key separator ends the prefix, so only the keys of exactly this path are removed.
		methodIssueIndex.removeValues(methodIssueIndex
				.getEntriesStartingWith(deletedFile + PartitionedIndexBase.KEY_SEPARATOR).extractFirstList());
	}

	/**
	 * For all methods under add or changed, copies the {@link MethodIssueMapping} of the first predecessor of the same
	 * method. If no such mapping exists, that is treated as though no issues existed already. If the method was last
	 * changed in the current commit, we update this method's entry with a mapping from the issue IDs passed in to the
	 * commit timestamp.
	 */
	private void updateMethodIssuesForAddedOrChangedFiles(List<String> issueIds) throws StorageException {
		// Existing mappings for changed files are cleared first, so only methods present now get
		// entries again.
		removeMethodIssuesForAddedOrChangedFiles();

		List<AssociatedMethodInfo> addedOrChangedMethodInfos = methodInfoIndex
				.getMethodInfosForExactPaths(methodInfoDelta.getAddedOrChangedKeysAsStrings());
		// Needs every method to have at least one predecessor key; an empty list fails at get(0).
		List<String> predecessorKeysOnSameBranch = collectPredecessorKeys(addedOrChangedMethodInfos);
		// Mappings are read from the previous index state, aligned by position with the method
		// infos, null where the predecessor had none.
		List<MethodIssueMapping> oldIssueMappings = oldMethodIssueIndex.getValues(predecessorKeysOnSameBranch);

		for (int i = 0; i < addedOrChangedMethodInfos.size(); i++) {
			MethodIssueMapping methodIssueMapping = oldIssueMappings.get(i);
			AssociatedMethodInfo methodInfo = addedOrChangedMethodInfos.get(i);
			// Only methods whose last change is exactly this commit get the current issues; others
			// merely carry over the predecessor mapping.
			if (!issueIds.isEmpty() && methodInfo.getLastChangedTimestamp() == commit.getTimestamp()) {
				if (methodIssueMapping == null) {
					methodIssueMapping = new MethodIssueMapping();
				}
				methodIssueMapping.setCommitTimestampForIssueIds(issueIds, commit.getTimestamp());
			}
			// Methods with neither an old mapping nor a change in this commit get no entry.
			if (methodIssueMapping != null) {
				methodIssueIndex.setValue(methodInfo.getKey(), methodIssueMapping);
			}
		}
	}

	/**
	 * Collects the key of the first predecessor of each of the given {@link AssociatedMethodInfo}s.
	 */
	private static List<String> collectPredecessorKeys(List<AssociatedMethodInfo> methodInfos) {
		return CollectionUtils.map(methodInfos, methodInfo -> methodInfo.getPredecessorKeys().get(0));
	}

}
