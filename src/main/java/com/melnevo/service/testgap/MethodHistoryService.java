package com.melnevo.service.testgap;

import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TestInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Returns the method history entries including changes and points in time where method has been tested.
 */
@ASolmeRioService(id = MethodHistoryService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the method history entries including changes and points in time where method has been tested.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MethodHistoryEntry>", description = "The value after the slash is interpreted as a uniform path and all "
		+ "entries affecting this uniform path are returned. In addition a character-based start and end offset of the method has to be specified.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which "
		+ "the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class MethodHistoryService extends SolmeRioServiceBase {

	/** Service name */
	public static final String SERVICE_NAME = "method-history";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, BadRequestException, StorageException {
		// Without "t" the default branch is used; see getCommitFromQuery.
		String target = query.getTarget();

		CommitDescriptor commit = getCommitFromQuery(query);
		// One past the selected commit time (commit at 1000 gives 1001); the first method info
		// read and the first range of test executions use this bound.
		long endTimestamp = commit.getTimestamp() + 1;

		String uniformPath = target;
		// Missing offsets default to 0, so a request without them asks for the region 0..0.
		OffsetBasedRegion region = new OffsetBasedRegion(query.getIntParameter("startOffset", 0),
				query.getIntParameter("endOffset", 0));
		try {
			List<MethodHistoryEntry> entries = createMethodHistoryEntries(commit.getBranchName(), uniformPath, region,
					endTimestamp);

			return serializeObjectToHttp(entries, query);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/** Returns a list of MethodHistoryEntries reconstructed from the {@link MethodInfoIndex} */
	private List<MethodHistoryEntry> createMethodHistoryEntries(String branch, String uniformPath,
			OffsetBasedRegion region, long timestamp) throws AssertionError, SolmeRioException {
		List<MethodHistoryEntry> entries = new ArrayList<>();
		RepositoryLogIndex index = openProjectIndex(RepositoryLogIndex.class, null);
		MethodInfo methodInfo = getMethodInfoForTimestamp(uniformPath, region, timestamp);

		// Walks the method backwards one predecessor at a time, adding test entries and at most
		// one change entry per step, so entries end up newest first. Stops when no method info or
		// no predecessor on the requested branch is left.
		while (methodInfo != null) {
			// Only the first predecessor on the requested branch is followed; predecessors
			// recorded for other branches are ignored.
			Optional<Pair<CommitDescriptor, String>> predecessorOnCurrentBranch = methodInfo
					.getPredecessorCommitsWithKeys().stream()
					.filter(pair -> pair.getFirst().getBranchName().equals(branch)).findFirst();

			if (!predecessorOnCurrentBranch.isPresent()) {
				// No predecessor on this branch? We're done.
				return entries;
			}

			CommitDescriptor predecessorCommit = predecessorOnCurrentBranch.get().getFirst();
			String predecessorKey = predecessorOnCurrentBranch.get().getSecond();
			// The predecessor key holds its own path and region, so the method is followed under
			// its old location after a move or rename.
			// A null key marks a method added without predecessor.
			MethodInfo predecessorMethodInfo = predecessorKey == null ? null
					: getMethodInfoForTimestamp(MethodInfoIndex.getUniformPath(predecessorKey),
							MethodInfoIndex.getRegion(predecessorKey), predecessorCommit.getTimestamp());

			String methodName = methodInfo.getMethodName();
			// Test executions from the commit that last updated this method info up to the current
			// bound; the key is built from the method's path and region at this step.
			entries.addAll(getMethodTestInfo(index, methodInfo.getLastInfoUpdateCommit().getTimestamp(), timestamp,
					MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region), methodName));

			EMethodChangeType methodChangeType = getMethodChangeType(predecessorKey, methodInfo);
			ElementHistoryEntry elementHistory = getElementHistoryEntry(predecessorKey, predecessorCommit, uniformPath,
					predecessorMethodInfo, methodInfo);

			// Null means only a touch, so no change entry is written, but the test entries above
			// are kept.
			if (elementHistory != null) {
				RepositoryLogEntry entry = index.getEntry(new CommitDescriptor(
						methodInfo.getLastInfoUpdateCommit().getBranchName(),
						methodInfo.getLastInfoUpdateCommit().getTimestamp()));
				// The line is computed from the file content at the commit that last updated the
				// method info.
				int startLine = getLineBasedRegion(uniformPath, region, methodInfo.getLastInfoUpdateCommit().getTimestamp()).getStart();

				entries.add(new MethodHistoryEntry(uniformPath, region, startLine, methodName, entry, methodChangeType,
						elementHistory));
			}

			// The predecessor commit time becomes the upper bound of the next, older step.
			timestamp = predecessorCommit.getTimestamp();
			if (predecessorKey != null) {
				uniformPath = MethodInfoIndex.getUniformPath(predecessorKey);
				region = MethodInfoIndex.getRegion(predecessorKey);
			}
			methodInfo = predecessorMethodInfo;
		}
		return entries;
	}

	/**
	 * MODIFIED when the method itself changed in the commit that last updated its info; otherwise
	 * the info was rewritten without a change.
	 */
	private static EMethodChangeType getMethodChangeType(String predecessorKey, MethodInfo methodInfo) {
		if (predecessorKey == null) {
			return EMethodChangeType.ADDED;
		} else if (methodInfo.getLastChangedTimestamp() == methodInfo.getLastInfoUpdateCommit().getTimestamp()) {
			return EMethodChangeType.MODIFIED;
		} else {
			return EMethodChangeType.UNCHANGED;
		}
	}

	/**
	 * Returns a {@link ElementHistoryEntry} describing the change of the method between the currently process commit
	 * and its predecessor commit, or null if the method content did not change between the two commits.
	 */
	private static ElementHistoryEntry getElementHistoryEntry(String predecessorKey,
			CommitDescriptor predecessorCommit, String uniformPath, MethodInfo predecessorMethodInfo,
			MethodInfo methodInfo) throws SolmeRioException {
		ERepositoryChangeType changeType;
		// No info at the predecessor commit means the method first appears in this commit.
		if (predecessorMethodInfo == null) {
			changeType = ERepositoryChangeType.ADD;
		} else {
			String predecessorUniformPath = MethodInfoIndex.getUniformPath(predecessorKey);
			if (!predecessorUniformPath.equals(uniformPath)) {
				// if the method is the same but the path changed, this is a path rename
				return new ElementHistoryEntry(MethodInfoIndex.getUniformPath(predecessorKey), predecessorCommit,
						methodInfo.getLastInfoUpdateCommit());
			} else if (methodInfo.getLastChangedTimestamp() != methodInfo.getLastInfoUpdateCommit().getTimestamp()
					&& predecessorMethodInfo.getMethodName().equals(methodInfo.getMethodName())) {
				// only the unchanged method has been touched (e.g. whitespace has been changed / tab has been added) -> just a "touch"
				return null;
			} else {
				// Reached when the content changed in this commit or when the method name differs
				// from the predecessor's.
				changeType = ERepositoryChangeType.EDIT;
			}

		}

		return new ElementHistoryEntry(changeType, methodInfo.getLastInfoUpdateCommit());
	}

	/** {@link MethodInfo} for the given method and timestamp, reads from {@link MethodInfoIndex} */
	private MethodInfo getMethodInfoForTimestamp(String uniformPath, OffsetBasedRegion region, long timestamp)
			throws StorageException {
		// Always read from the default branch, whatever branch the predecessors belong to.
		MethodInfoIndex methodElementHistoryStore = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), timestamp));

		return methodElementHistoryStore.getMethodInfo(uniformPath, region);
	}

	/** Returns method info test for the given key, reads from the {@link TestInfoIndex} */
	private Collection<? extends MethodHistoryEntry> getMethodTestInfo(RepositoryLogIndex index, long startTimestamp,
			long endTimestamp, String key, String methodName) throws SolmeRioException {
		// Partitions come from the head of the default branch, so they can differ from those
		// present at endTimestamp.
		List<String> partitions = getPartitionsOnDefaultBranch();
		List<MethodHistoryEntry> entries = new ArrayList<>();
		TestInfoIndex testInfoIndex = openProjectIndex(TestInfoIndex.class,
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), endTimestamp));
		List<AssociatedMethodTimestamp> testInfos = testInfoIndex
				.getTestInfosForPartitionsAndExactPath(partitions, MethodInfoIndex.getUniformPath(key));

		// only keep the test infos overlapping the given method that are not older than the startTimestamp
		OffsetBasedRegion region = MethodInfoIndex.getRegion(key);
		// Executions exactly at startTimestamp are kept; the upper bound comes only from reading
		// the index at endTimestamp.
		List<AssociatedMethodTimestamp> executedMethods = testInfos.stream()
				.filter(info -> info.getAssociatedRegion().overlaps(region) && info.getTimestamp() >= startTimestamp)
				.collect(Collectors.toList());

		for (AssociatedMethodTimestamp executedMethod : executedMethods) {
			// Each test execution is shown as an EDIT entry at the execution time on the default
			// branch.
			ElementHistoryEntry elementHistory = new ElementHistoryEntry(ERepositoryChangeType.EDIT,
					new CommitDescriptor(getDefaultBranchName(), executedMethod.getTimestamp()));
			RepositoryLogEntry entry = index
					.getEntry(new CommitDescriptor(getDefaultBranchName(), executedMethod.getTimestamp()));

			// Tested entries carry start line 0 and the requested region instead of a computed
			// line.
			entries.add(new MethodHistoryEntry(executedMethod.getUniformPath(), region, 0, methodName,
					entry, EMethodChangeType.TESTED, elementHistory));
		}

		return entries;
	}

	/** Retrieves all partition names at default branch on last commit. */
	protected List<String> getPartitionsOnDefaultBranch() throws StorageException {
		TestInfoIndex index = openProjectIndex(TestInfoIndex.class,
				HistoryAccessOption.readHead(getDefaultBranchName()));
		// Copied into a new list so the caller gets its own list, not the one the index returns.
		return new ArrayList<>(index.getPartitions());
	}

	/** Returns the {@link LineBasedRegion} from {@link OffsetBasedRegion}. */
	private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region, long timestamp)
			throws StorageException {
		TokenElementIndex tokenElementStore = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(getDefaultBranchName(), timestamp));

		TokenElementInfo tokenElement = tokenElementStore.getValue(uniformPath);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
	}

	/** Retrieves commit descriptor from given query */
	private CommitDescriptor getCommitFromQuery(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();

		if (!parameters.containsKey("t")) {
			// One before the head, as the caller reads one past the commit.
			return new CommitDescriptor(getDefaultBranchName(), Long.MAX_VALUE - 1);
		}

		// Only the first value of a repeated "t" parameter is used.
		return parseCommit(parameters.get("t")[0]);
	}
}
