/*
 * Returns file-level log entries in one of two modes. A target matching SERVICE_COMMIT_PATTERN is
 * read as a commit: that commit's file entries are returned, augmented with the element history as
 * of the commit. Any other target is read as a uniform path. Its element history is traced back
 * from the end commit given by "t", or the default branch head without it, following origin
 * changes onto their origin path and commit until an ADD entry is reached.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns repository log file entries, i.e. the association between files and
 * repository log entries.
 */
@ASolmeRioService(id = "repository-log-file/", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log file entries, i.e. the association between files and repository log entries.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogFileHistoryEntry>", description = "If the value after the slash is a number it is interpreted as a timestamp (milliseconds since 1970) and all entries for the log identified by this timestamp are returned. "
		+ "Otherwise, the value is interpreted as a uniform path and all entries affecting this uniform path are returned.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the "
		+ "data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class RepositoryLogFileService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		query.checkMethod(EHttpMethod.GET);

		String target = query.getTarget();
		// The commit check comes first, so a target that matches the pattern is never treated as a
		// path.
		if (SERVICE_COMMIT_PATTERN.matcher(target).matches()) {
			return serializeObjectToHttp(
					getRepositoryLogFileHistoryEntriesByCommit(target), query);
		}

		// The raw store and the schema entry are both taken under the "elementhistory" name;
		// HistoryUtils needs both to read history entries directly.
		IStore rawElementHistoryStore = openStoreInProject("elementhistory",
				ElementHistoryIndex.class);
		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema()
				.getEntry("elementhistory");
		CommitDescriptor endCommit = determineEndCommit(query);
		// Architecture artifact paths lose their prefix before the lookup, and the stripped path
		// is also what the returned entries record.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(target)) {
			target = ArchitectureMetricsUtils
					.removeArchitecturePathPrefix(target);
		}

		// The start value 0 is passed here and again at every origin hop below.
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils
				.getEntryHistory(target, endCommit, 0,
						openCommitDescriptorIndex(), rawElementHistoryStore,
						schemaEntry);
		// The builder loop walks the list from its last element down, so after this reversal it
		// visits entries in the order getEntryHistory returned them.
		Collections.reverse(elementHistoryList);
		List<RepositoryLogFileHistoryEntry> entries = createRepositoryLogFileEntries(
				rawElementHistoryStore, 0, target, elementHistoryList,
				schemaEntry);
		// Entries are collected in traversal order, across any origin hops; reversing gives the
		// response the opposite order.
		Collections.reverse(entries);

		return serializeObjectToHttp(entries, query);
	}

	/**
	 * Returns all repository log file history entries for the given commit.
	 */
	private List<RepositoryLogFileHistoryEntry> getRepositoryLogFileHistoryEntriesByCommit(
			String commitDescription) throws StorageException,
			BadRequestException {
		CommitDescriptor commit = parseCommit(commitDescription);
		// File entries come from the log file index keyed by commit, while history is read from a
		// separate index opened at that same commit.
		RepositoryLogFileIndex logFileIndex = IndexUtils
				.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<RepositoryLogFileEntry> entries = logFileIndex
				.getEntriesByCommit(commit);

		// The history index is opened at the commit's own branch and timestamp, so the
		// augmentation reflects each file's state at that commit.
		ElementHistoryIndex historyIndex = openProjectIndex(
				ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp()));

		return RepositoryLogFileUtils.augmentWithHistoryInformation(entries,
				historyIndex);
	}

	/**
	 * Given the hierarchy of {@link ElementHistoryEntry}, this method creates
	 * the list of {@link RepositoryLogFileHistoryEntry}.
	 */
	private List<RepositoryLogFileHistoryEntry> createRepositoryLogFileEntries(
			IStore rawElementHistoryStore, long start, String uniformPath,
			List<ElementHistoryEntry> elementHistoryList,
			SchemaEntry schemaEntry) throws AssertionError, StorageException {
		List<RepositoryLogFileHistoryEntry> entries = new ArrayList<>();
		// Both the counter and the list may be replaced inside the switch; the loop header alone
		// does not decide how many iterations run.
		for (int i = elementHistoryList.size() - 1; i >= 0; --i) {
			ElementHistoryEntry elementHistory = elementHistoryList.get(i);
			// The path recorded is the one being traced at this point, so entries from before an
			// origin change carry the origin path.
			entries.add(new RepositoryLogFileHistoryEntry(uniformPath,
					elementHistory));
			switch (elementHistory.getChangeType()) {
			// For ADD, the counter is set to 0 so that the decrement brings it to -1 and ends the
			// loop, even if the list still holds more entries.
			case ADD:
				// new file; stop tracing its history
				i = 0;
				break;
			case ORIGIN_CHANGE:
				// continue with the history of the origin path
				uniformPath = elementHistory.getOriginPath();
				// Reassigning the list parameter swaps the list being iterated for the origin
				// path's history, ending at the origin commit.
				elementHistoryList = HistoryUtils.getEntryHistory(uniformPath,
						elementHistory.getOriginCommit(), start,
						openCommitDescriptorIndex(), rawElementHistoryStore,
						schemaEntry);
				Collections.reverse(elementHistoryList);
				// Setting i to the new list's size means the decrement starts the next iteration
				// at its last element, matching the reversal above.
				i = elementHistoryList.size();
				break;
			// Any other change type only adds its entry, and tracing continues along the same
			// list.
			default:
				break;
			}
		}
		return entries;
	}

	/**
	 * Determines the end commit as specified by the user, if any, otherwise
	 * defaults to the default branch.
	 */
	private CommitDescriptor determineEndCommit(HttpQuery query)
			throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (!parameters.containsKey("t")) {
			// Without "t", tracing ends at timestamp Long.MAX_VALUE on the default branch, so
			// history up to the newest state is included.
			return new CommitDescriptor(
					openCommitDescriptorIndex().getDefaultBranchName(),
					Long.MAX_VALUE);
		}
		// Only the first value of "t" is used, and it is parsed the same way as the commit target
		// above.
		return parseCommit(parameters.get("t")[0]);
	}
}
