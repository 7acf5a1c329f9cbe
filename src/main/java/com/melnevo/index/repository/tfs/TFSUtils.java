package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.DownloadSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.ws.runtime.exceptions.UnauthorizedException;
import com.microsoft.tfs.util.shutdown.ShutdownManager;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** A class that contains static helper methods for connecting with TFS. */
public class TFSUtils {
	/** Maximum number of changesets per query */
	private static final int MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY = 256;
	/**
	 * Only digits are allowed, so "1234" matches and "C1234" does not.
	 */
	private static final Pattern TFS_REVISION_NUMBER_PATTERN = Pattern.compile("^[0-9]+$");

	/** Synchronization object for accessing the TFS work item client. */
	public static final Object TFS_WORK_ITEM_CLIENT_LOCK = new Object();
	/**
	 * Counts the collections opened through this class. It is guarded by the class lock, and the
	 * TFS SDK is shut down when it returns to zero.
	 */
	private static int openTfsConnections = 0;

	/**
	 * Determines the change type between two revisions from two lists of file or folder paths.
	 *
	 * @param path
	 *            The checked path.
	 * @param oldRevisionPaths
	 *            List of file or folder paths from an old revision.
	 * @param newRevisionPaths
	 *            List of file or folder paths from a new revision.
	 * @return The change type between revisions.
	 */
	public static ERepositoryChangeType determineChangeType(String path, Set<String> oldRevisionPaths, Set<String> newRevisionPaths) {
		// a file exists in the new revision
		if (newRevisionPaths.contains(path)) {
			// a file also exists in the old revision
			if (oldRevisionPaths.contains(path)) {
				return ERepositoryChangeType.EDIT;
			} else {
				return ERepositoryChangeType.ADD;
			}
		}
		// a file does not exist in the new revision
		else {
			// a file exists in the old revision
			if (oldRevisionPaths.contains(path)) {
				return ERepositoryChangeType.DELETE;
			}
		}
		// The path is in neither set, so no change type applies and callers must handle null.
		return null;
	}

	/**
	 * Retrieves the content of a versioned item with specific path.
	 *
	 * @param versionControlClient
	 * @param revisionNumber
	 * @param path
	 *            Path of the file in the repository
	 * @return byte[] for file content
	 * @throws RepositoryException
	 */
	public static byte[] getItemContent(VersionControlClient versionControlClient, String revisionNumber, String path) throws RepositoryException {
		try {
			// A non-numeric revision throws NumberFormatException, which is wrapped as a
			// RepositoryException below.
			ChangesetVersionSpec revision = new ChangesetVersionSpec(Integer.parseInt(revisionNumber));
			DeletedState deletedState = DeletedState.NON_DELETED;
			boolean includeDownloadURL = true;

			Item item = versionControlClient.getItem(path, revision, deletedState, includeDownloadURL);
			DownloadSpec spec = new DownloadSpec(item.getDownloadURL());

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			boolean readGzip = true;
			// The stream is read as gzip-compressed content and unpacked into memory, so the whole
			// file is held at once.
			versionControlClient.downloadFileToStream(spec, outputStream, readGzip);
			return outputStream.toByteArray();
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Gets all revisions in between a range.
	 *
	 * @param versionControlClient
	 * @param path
	 *            Path of the file in the repository
	 * @param startRevision
	 *            Start revision, if null the beginning of the repository is used
	 * @param endRevision
	 *            End revision, if null the end of the repository is used
	 * @param maxResults
	 *            The maximum number of changesets to request per query.
	 * @return All revisions between the given start and end revisions, or in the case of null the revisions from the
	 *         beginning/end of the repository.
	 * @throws RepositoryException
	 *             Thrown if the versionControlClient throws an exception.
	 */
	public static List<Integer> getRevisionsBetween(VersionControlClient versionControlClient, String path, Integer startRevision,
			Integer endRevision, int maxResults) throws RepositoryException {
		try {
			ChangesetVersionSpec fromRevision = null;
			// Null and zero both mean an open end, so the query runs from the start of history.
			if (startRevision != null && startRevision != 0) {
				fromRevision = new ChangesetVersionSpec(startRevision);
			}

			ChangesetVersionSpec toRevision = null;
			// Null and zero both mean the latest end.
			if (endRevision != null && endRevision != 0) {
				toRevision = new ChangesetVersionSpec(endRevision);
			}

			return getRevisionsBetweenInternal(versionControlClient, path, maxResults, fromRevision, toRevision);
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Internal implementation of {@link #getRevisionsBetween(VersionControlClient, String, Integer, Integer, int)} so
	 * that we can easily distinguish a full range query from a partial query.
	 *
	 * @return A list of revisions from the given range.
	 */
	private static List<Integer> getRevisionsBetweenInternal(VersionControlClient versionControlClient, String path, int maxResults,
			ChangesetVersionSpec fromRevision, ChangesetVersionSpec toRevision) {
		List<Integer> resultingRevisions = new ArrayList<>();

		// We loop over the revisions in chunks.
		LinkedHashSet<Integer> foundRevisionsInThisQuery;
		int changesetsInThisQuery;
		do {
			// fromRevision must not exceed the upper range.
			if (!resultingRevisions.isEmpty()) {
				// Each further chunk starts one after the highest revision found so far. For
				// example, after revisions ending at 300, the next query starts at 301. It is
				// capped at the end revision so the start never passes it.
				int nextRevision = CollectionUtils.getLast(resultingRevisions) + 1;
				if (toRevision != null) {
					nextRevision = Math.min(nextRevision, toRevision.getChangeset());
				}
				fromRevision = new ChangesetVersionSpec(nextRevision);
			}
			// The page size sent is maxResults, but the server returns at most
			// MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY changesets, so the loop repeats while a page
			// of the smaller of the two comes back.
			Changeset[] changesetHistory = versionControlClient.queryHistory(path, LatestVersionSpec.INSTANCE, 0, RecursionType.FULL, null, fromRevision,
					toRevision, maxResults, false, false, false, true);

			// A set removes duplicate IDs within one page. The loop condition uses the raw page
			// size, so duplicates do not end paging early.
			foundRevisionsInThisQuery = new LinkedHashSet<>();
			changesetsInThisQuery = changesetHistory == null ? 0 : changesetHistory.length;
			if (changesetHistory != null) {
				for (Changeset changeset : changesetHistory) {
					foundRevisionsInThisQuery.add(changeset.getChangesetID());
				}
			}
			resultingRevisions.addAll(foundRevisionsInThisQuery);
		} while (changesetsInThisQuery > 0
				&& changesetsInThisQuery >= Math.min(maxResults, MAXIMUM_NUMBER_OF_CHANGESETS_PER_QUERY)
				&& (toRevision == null || CollectionUtils.getLast(resultingRevisions) < toRevision.getChangeset()));
		return resultingRevisions;
	}

	/** Transform the given change list into an item spec list. */
	public static ItemSpec[] extractItemSpecsFromChanges(Change[] changes, String basePathSuffix) {
		List<ItemSpec> itemSpecsList = new ArrayList<>();
		for (Change change : changes) {
			// The prefix check ignores case, so "$/proj" also selects "$/Proj/a.cs". The item is
			// not recursed into.
			if (StringUtils.startsWithIgnoreCase(change.getItem().getServerItem(), basePathSuffix)) {
				itemSpecsList.add(new ItemSpec(change.getItem().getServerItem(), RecursionType.NONE));
			}
		}
		return CollectionUtils.toArray(itemSpecsList, ItemSpec.class);
	}

	/**
	 * Opens a TFS team project collection.
	 *
	 * @param serverAddress
	 * @param credentials
	 * @return TFSTeamProjectCollection for given parameters
	 */
	public static TFSTeamProjectCollection openTeamProjectCollection(URI serverAddress, Credentials credentials) {
		TFSTeamProjectCollection teamProjectCollection;
		// Incrementing the counter and creating the collection under the class lock keeps them
		// consistent with the shutdown check in closeTeamProjectCollection.
		synchronized (TFSUtils.class) {
			openTfsConnections += 1;
			// explicitly pass the Melnevo connection advisor
			teamProjectCollection = new TFSTeamProjectCollection(serverAddress, credentials,
					MelnevoTfsConnectionAdvisor.getInstance());
		}
		return teamProjectCollection;
	}

	/**
	 * Closes a TFS team project collection.
	 *
	 * @param teamProjectCollection
	 */
	public static void closeTeamProjectCollection(TFSTeamProjectCollection teamProjectCollection) {
		try {
			try {
				if (teamProjectCollection != null) {
					// Closing the configuration server may fail. That is ignored so the collection
					// itself is still closed.
					teamProjectCollection.getConfigurationServer().close();
				}
			} catch (Exception e) {
				// we ignore this issue.
			}
			if (teamProjectCollection != null) {
				teamProjectCollection.close();
			}
		} finally {
			// globally shut down the TFS connector when the last project collection has been closed
			synchronized (TFSUtils.class) {
				// The counter is decremented even when the argument is null. This keeps it
				// balanced for callers that close even if opening failed after the increment;
				// callers close only once opening was attempted.
				openTfsConnections -= 1;
				if (openTfsConnections == 0) {
					// The SDK-wide shutdown runs only when no opened collection remains.
					ShutdownManager.getInstance().shutdown();
				}
			}
		}
	}
	
	/**
     * Finds the commit that is closest to the given TFS revision and returns it. The commit is identified by
     * finding the closest commit revision that is less than or equal to the given TFS revision based solely on the revision numbers.
     * 
     * @param index the revision index of the most up to date index revision.
     * @param tfsRevision is the TFS revision to find the revision of.
     * @return the commit descriptor of the found revision.
     * @throws StorageException if there was a problem reading from the index, or no revision less than or equal to
     * the given one exists within the index.
     */
    public static CommitDescriptor getClosestCommitForRevision(RepositoryRevisionIndex index, long tfsRevision) throws StorageException {
        // only purely numerical revisions are considered
		NavigableSet<Long> tfsRevisionsCache = index.getAllRevisions().stream()
				.filter(revision -> TFS_REVISION_NUMBER_PATTERN.matcher(revision).matches())
				.map(Long::parseLong)
				.collect(Collectors.toCollection(TreeSet::new));

        // floor returns the largest indexed revision at or below the given one. For example, with
        // indexed revisions {10, 20, 35}, 30 maps to 20, and 5 gives null.
        Long closestRevision = tfsRevisionsCache.floor(tfsRevision);

        if (closestRevision == null) {
            throw new StorageException("Could not find the timestamp for revision " + tfsRevision + ". There is no known revision which is smaller than or equal to this revision.");
        }

        // The closest revision came from the index, so at least one commit is expected. If more
        // than one exists, the first is used.
        PairList<CommitDescriptor, String> commits = index.getCommits(Long.toString(closestRevision));
        return commits.stream().findFirst().map(Pair::getFirst).orElseThrow(() -> new AssertionError(
                "This can never happen. We checked above that there is a closest revision " + closestRevision
                        + ", so there must be at least one entry here."));
    }

	/** Validates a connection to the given TFS server with the given credentials. */
	public static void validateTFSConnection(String url, String username, String password) throws ConnectorValidationException {
		TFSTeamProjectCollection teamProjectCollection = null;
		boolean openAttempted = false;
		try {
			URI serverAddress = new URI(url);
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			openAttempted = true;
			teamProjectCollection = TFSUtils.openTeamProjectCollection(
					serverAddress,
					credentials);
			VersionControlClient versionControlClient = teamProjectCollection.getVersionControlClient();
			// call at least one service method to check the authentication
			versionControlClient.getConnection().ensureAuthenticated();
			// Asking for the latest changeset forces a real request, so bad credentials fail here
			// and not at the first analysis.
			versionControlClient.getLatestChangesetID();
		} catch (URISyntaxException | TECoreException | UnauthorizedException e) {
			throw new ConnectorValidationException(e);
		} finally {
			// This runs whenever opening was attempted, even if it failed and the collection is
			// null, so the connection counter stays balanced.
			if (openAttempted) {
				TFSUtils.closeTeamProjectCollection(teamProjectCollection);
			}
		}
	}
}
