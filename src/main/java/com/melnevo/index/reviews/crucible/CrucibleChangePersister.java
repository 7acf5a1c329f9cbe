package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.DetailedReviewItem;
import com.melnevo.index.reviews.crucible.data.DetailedReviewItems;
import com.melnevo.index.reviews.crucible.data.ExpandedRevision;
import com.melnevo.index.reviews.crucible.data.Repository;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.pattern.PatternTransformationList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads retrieved Reviews and persists them into the content indexes.
 *
 */
@ASolmeRioProcessor(description = "Reads retrieved Crucible reviews and persists them into the content indexes.")
public class CrucibleChangePersister
        extends ExternalUploadPersisterBase<ReviewUpload> {

    /** The index containing the raw data. */
    @ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store", description = "The index mapping all review IDs to reviews")
    public IStore externalReviewRawStore;

    /** The index containing all files that have been in a review */
    @ASolmeRioFieldParameter(parameter = "filesInRevisions", attribute = "rw-index", description = "The index mapping files in revisions to review IDs.")
    public FileInRevisionIndex fileInRevisionIndex;

    /** The index containing reviews */
    @ASolmeRioFieldParameter(parameter = "reviews", attribute = "rw-index", description = "The index mapping analysed review IDs to reviews")
    public ReviewIndex reviewIndex;

    /** The delta for the changes in this index */
    @ASolmeRioFieldParameter(parameter = "external-review-changes", attribute = "delta", description = "The delta for changes retrieved from Crucible")
    public KeyDelta changeIndexDelta;

    /** The index containing mapping of revision to {@link CommitDescriptor} */
    @ASolmeRioFieldParameter(parameter = "revisions", attribute = "r-index", description = "The index mapping revisions to melnevo commits")
    public RepositoryRevisionIndex repositoryRevisionIndex;

    /** The index containing repository log entries */
    @ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The index mapping melnevo commits to repository log entries")
    public RepositoryLogIndex repositoryLogIndex;

    /** The index containing repository log file entries */
    @ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "r-index", description = "The index mapping melnevo commits to repository log file entries")
    public RepositoryLogFileIndex repositoryLogFileIndex;

    /** The path lookup index to map svn changed files to real SVN paths. */
    @ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "raw-store", description = "The path lookup index.")
    public IStore pathLookupRawStore;

    /** Pattern transformation list. */
    private final PatternTransformationList patternTransformationList = new PatternTransformationList();

    /**
     * {@SolmeRio.Doc}
     */
    @ASolmeRioParameter(name = "url-transformation-pattern", description = "Definition of a pattern.")
    public void addPattern(
            @ASolmeRioAttribute(name = "regex", description = "A regular expression as described in the Java API documentation at http://java.sun.com/j2se/1.5.0/docs/api/index.html") String regex,
            @ASolmeRioAttribute(name = "replacement", description = "The replacement string.") String replacement)
            throws SolmeRioException {

        // An invalid regex fails here, when the pattern is configured, rather than later when
        // review URLs are transformed.
        try {
            patternTransformationList.add(new RegexReplacement(regex,
                    replacement));
        } catch (PatternSyntaxException e) {
            // The syntax error is rethrown as a SolmeRioException so configuration errors surface
            // through the processor's normal failure path.
            throw CommonUtils.wrapPatternSyntaxException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void processCommit(ReviewUpload commit) throws SolmeRioException {
        // Each upload carries a list of detailed reviews, and all of them are persisted within
        // this one commit.
        storeDetailedReviews(commit.getDetailedReviewData());
    }

    /**
     * Persists Crucible detailed review data to the index and collects the file
     * in revisions and if necessary extracts file in revisions for the time range between a review.
     */
    private void storeDetailedReviews(List<DetailedReviewData> reviews)
            throws StorageException {
        for (DetailedReviewData review : reviews) {

            // Adjust the review items
            try {
            	// Paths and revisions are rewritten in place before any file-in-revision is
            	// extracted, so every later set and index key uses Melnevo paths and revisions,
            	// not Crucible ones.
            	adjustReviewWithMelnevoData(review);
            } catch (MappingException e) {
            	getLogger().error("Failed to map Crucible review data to Melnevo repository data. "
            			+ "This may result in skewed review metrics.", e);
            	// A review that cannot be mapped is skipped entirely: its index entry and file
            	// mappings stay as they were from the previous import, and the remaining reviews
            	// are still processed.
            	continue;
            }

            String reviewId = review.getId();

            // Collect the file in revisions from the revisions list of each revision item and repository link the review is contained in
            // The file in revisions might be removed, if they are no longer contained in the current import.
            // The filesInRevisions set must not be updated with the removedFileInRevisions set, because otherwise the following join will break.
            Set<FileInRevision> previousFilesInRevisions = extractFilesInRevisions(reviewIndex.getValue(reviewId));
            Set<FileInRevision> currentFilesInRevisions = extractFilesInRevisions(review);
            // This receives the explicit files before the range files are merged in, so files
            // already named by the review are excluded from the range result.
            Set<FileInRevision> currentFilesBetweenRevisions = getFileInRevisionsReviewRange(review, currentFilesInRevisions);

            // The filesInRevisions set should be updated with the filesBetweenRevisions set.
            // Otherwise you would have to store all filesBetweenRevisions into the index
            currentFilesInRevisions.addAll(currentFilesBetweenRevisions);

            // We always need an up-to-date list of the file in revisions to
            // adjust the reviews affected by the current import.
            // It is possible that files are removed from review, so we always
            // need to store a new list.
            addOrUpdateFileInRevisionMappings(currentFilesInRevisions, reviewId);

            // Find out which files are no longer in the review
            HashSet<FileInRevision> removedFilesInRevisions = CollectionUtils
                    .differenceSet(previousFilesInRevisions, currentFilesInRevisions);
            // The difference is previous minus current, so files still present, including those
            // added only through the range, keep their mapping to this review.
            removeFileInRevisionMappings(removedFilesInRevisions, reviewId);

            // Update FileInRevisionsInRange with current import
            review.addFileInRevisionsInRange(currentFilesBetweenRevisions);

            // The review is written last, so the next import reads this review, with its range
            // files attached, as its previous state.
            reviewIndex.addReview(review);
        }
    }

    /**
     * Maps crucible data to its respective melnevo repository.
     * Creates a mapping from crucible path + crucible revision to a melnevo repository revision.
     * To do this the repository mapping of the ExternalReviewIndex is required.
     *
     */
    private void adjustReviewWithMelnevoData(DetailedReviewData review) throws StorageException, MappingException {
    	// A review without items has nothing to map and is stored unchanged.
    	DetailedReviewItems reviewItems = review.getReviewItems();
    	if (reviewItems == null) {
    		return;
    	}

		// The repository mapping comes from the external upload index, which this class creates as
		// an ExternalReviewIndex, so the cast matches the factory method.
		ExternalReviewIndex reviewIndex = (ExternalReviewIndex) getExternalUploadIndex();
		Map<String, Repository> repositoryMapping = reviewIndex.getRepositoryMapping();
		CCSMAssert.isNotNull(repositoryMapping);

    	// A single unmapped repository name aborts the whole review with a MappingException, even
    	// if its other items could be mapped.
    	for (DetailedReviewItem detailedReviewItem : reviewItems.getReviewItem()) {
			String crucibleRepositoryName = detailedReviewItem.getRepositoryName();

			// Melnevo repository name is not present in crucible repositories.xml
			Optional<Repository> crucibleRepository = Optional.ofNullable(repositoryMapping.get(crucibleRepositoryName));
			if (!crucibleRepository.isPresent()) {
				throw new MappingException(getMissingRepositoryMappingWarning(repositoryMapping, crucibleRepositoryName));
			}

			// The configured regex replacements turn the Crucible repository URL into the URL
			// Melnevo knows, which is then used for the externals lookup and for messages.
			String melnevoRepoUrl = patternTransformationList.applyTransformation(crucibleRepository.get().getLocationUrl());

			List<ExpandedRevision> expandedRevisions = detailedReviewItem.getExpandedRevisions();
			for (ExpandedRevision expandedRevision : expandedRevisions) {
					String crucibleRevision = expandedRevision.getRevision();

					// If the revision exists in the Melnevo repositories, we keep it. Otherwise we attempt to correct the revision
					// as one coming from SVN Cross Repository Externals definitions.
					Optional<CommitDescriptor> firstCommit = repositoryRevisionIndex.getFirstCommit(crucibleRevision);
					// Revisions already known to Melnevo are kept as they are; only unknown
					// revisions are tried in the externals form.
					if (!firstCommit.isPresent()) {
						expandedRevision.setRevision(correctSvnExternalsRevision(melnevoRepoUrl, crucibleRevision));
					}

					// This reads the revision again after the possible correction, so the path is
					// resolved against the corrected revision.
					expandedRevision.setPath(getAdjustedPath(expandedRevision.getPath(), expandedRevision.getRevision(),
							melnevoRepoUrl));

					getLogger().debug("Adjusted revision: " + expandedRevision.toString());
			}
		}
    }

	/** Returns the warning message containing information on known repositories. */
	private static String getMissingRepositoryMappingWarning(Map<String, Repository> repositoryMapping, String repositoryName) {
		// Entries are sorted by key, so the message lists the known repositories in a stable order
		// whatever the map's iteration order is.
		String repositoryMappingString = repositoryMapping.entrySet().stream().sorted((entry, otherEntry) -> entry.getKey().compareTo(otherEntry.getKey()))
				.map(entry -> entry.getKey() + " -> " + entry.getValue()).collect(Collectors.joining("\n"));
		return "Could not retrieve mapping information for '" + repositoryName + "'. Known repositories are:\n" + repositoryMappingString;
	}

	/**
	 * Tries to correct a Crucible revision originating from SVN Cross-Repository Externals by looking up progressively
	 * shorter segments of a repository's URL.
	 * Returns the corrected revision if a match was found, otherwise returns the original revision.
	 *
	 * @param repositoryUrl    The URL of the repository from which the revision originated.
	 * @param originalRevision The original {@code revision} reference of one or more {@code ExpandedRevision}s
	 * @return A String containing the correct revision number prefixed with {@code <repository segment>@ and suffixed with '/'},
	 * if an explicit match was found for the {@code originalRevision}. Otherwise, the {@code originalRevision} is returned.
	 * @throws StorageException
	 */
	private String correctSvnExternalsRevision(String repositoryUrl, String originalRevision) throws StorageException {
		String revision = originalRevision;
		// The trailing slash is stripped first because the candidate key below appends its own
		// "/", which would otherwise double it.
		repositoryUrl = StringUtils.stripSuffix(repositoryUrl, "/");

		while (repositoryUrl.contains("/") && repositoryUrl.length() > 0) {
			String svnExternalsRevision = revision + "@" + repositoryUrl + "/";

			boolean revisionExists = repositoryRevisionIndex
					.getFirstCommit(svnExternalsRevision).isPresent();
			if (revisionExists) {
				// The longest matching URL prefix wins, because shorter segments are only tried
				// after a miss.
				revision = svnExternalsRevision;
				break;
			}

			// Dropping the last segment lets a revision recorded under an ancestor URL of the
			// externals definition still match.
			repositoryUrl = StringUtils.removeLastPart(repositoryUrl, '/');
		}
        return revision;
    }

	/**
	 * Tries to look up a path in Crucible and returns it as it is known by Melnevo.
	 * This is done by getting the commits of the given revision and taking the first one.
	 * Having this information we create a path lookup index which provides us with the path as it is known by Melnevo.
	 *
	 * @throws MappingException if no unique mapping could be found
	 */
	private String getAdjustedPath(String path, String revision, String repositoryUrl) throws MappingException, StorageException {
		PairList<CommitDescriptor, String> commits = repositoryRevisionIndex.getCommits(revision);
		// When several commits share the revision, the first one is used anyway; the warning only
		// records that the ambiguity exists.
		if (commits.size() > 1) {
			getLogger().warn("Ambiguous revision detected: " + revision + " occurs in: " + StringUtils.concat(commits, ", "));
		}

		Optional<CommitDescriptor> commitAtRevision = commits.stream().findFirst().map(pair -> pair.getFirst());

        String unsuccessfulLookupWarningMessage = "Could not look up path from Crucible: '" +  path + "' from repository: " +
                repositoryUrl + " at revision " + revision;
        if (!commitAtRevision.isPresent()) {
            throw new MappingException(unsuccessfulLookupWarningMessage);
        }

        // The path lookup is read at the commit's branch and timestamp, so the path is resolved as
        // it existed at that revision.
        HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commitAtRevision.get().getBranchName(),
                commitAtRevision.get().getTimestamp());

		PathLookupIndex pathLookupIndex = new PathLookupIndex(historyAccess.createStore(pathLookupRawStore, new SchemaEntry(PathLookupIndex.class)));

		Optional<String> lookedUpPath = pathLookupIndex.lookupUniquePath(path);

		// Both a missing path and a path with no unique match end in the same MappingException,
		// which makes the caller skip the review.
		return lookedUpPath.orElseThrow(() -> new MappingException(unsuccessfulLookupWarningMessage));
	}

	/** Extracts the files in revisions */
	private static Set<FileInRevision> extractFilesInRevisions(DetailedReviewData review) {
		// No stored review, for example on the first import of this id, counts as having no
		// previous files, so nothing is removed.
		if (review == null) {
			return Collections.emptySet();
		}

		return review.extractFilesInRevisions();
	}

	/**
	 * Returns the file in revisions that are changed between all the specific revisions visited in a review.
	 *
	 * Important: this function uses the RepositoryLogFileEntry#uniformPath, so file renaming is already handled.
	 * So, only relevant between revision items.
	 */
	private Set<FileInRevision> getFileInRevisionsReviewRange(DetailedReviewData review,
			Set<FileInRevision> filesInRevisions) throws StorageException {

		// If there are no fromRevision attributes, we have no method to find
		// file in revisions that are in the review.
		// These files won't be added, because there is no reliable way to map paths to files.
		Set<FileInRevision> filesBetweenRevisions = new HashSet<>();

		DetailedReviewItems detailedReviewItems = review.getReviewItems();
		if (detailedReviewItems == null) {
			// With no items there is no revision range, so the result is empty.
			return filesBetweenRevisions;
		}

		List<DetailedReviewItem> reviewItems = detailedReviewItems.getReviewItem();
		for (DetailedReviewItem reviewItem : reviewItems) {

			// We store all FileInRevisions of an expanded revision in a set and
			// filter with that, so the filter complexity shouldn't be n*m.
			Set<String> expandedRevisionPaths = reviewItem.getExpandedRevisions().stream()
					.map(ExpandedRevision::getPath).collect(Collectors.toSet());

			// Get all file in revisions that lie between the two given
			// details.revisions/expandedRevision.revisions
			Set<FileInRevision> allFilesBetweenRevisions = getFileInRevisionsBetweenRevisions(
					reviewItem.getFromRevision(), reviewItem.getToRevision());

			// filter files
			List<FileInRevision> relevantFilesBetweenRevisions = CollectionUtils.filter(allFilesBetweenRevisions,
					fileInRevision -> expandedRevisionPaths.contains(fileInRevision.getPath())
							&& !filesInRevisions.contains(fileInRevision));

			// add to the result set
			filesBetweenRevisions.addAll(relevantFilesBetweenRevisions);
		}

		return filesBetweenRevisions;
	}

	/**
	 * Returns a list of files that are in commits between two given
	 * revisions.
	 */
	private Set<FileInRevision> getFileInRevisionsBetweenRevisions(String fromRevision, String toRevision)
			throws StorageException {
		// Items without a fromRevision have no range and add nothing; the toRevision is only
		// required once a range exists.
		if (fromRevision == null) {
			return Collections.emptySet();
		}
		CCSMAssert.isNotNull(toRevision);

		Optional<CommitDescriptor> startCommit = repositoryRevisionIndex.getFirstCommit(fromRevision);
		Optional<CommitDescriptor> endCommit = repositoryRevisionIndex.getFirstCommit(toRevision);

		// If either end of the range is unknown to Melnevo, no range files are returned and the
		// review is still stored.
		if (!startCommit.isPresent() || !endCommit.isPresent()) {
			return Collections.emptySet();
		}

		List<CommitDescriptor> commitRange = commitDescriptorIndex.getAllCommitsBetween(startCommit.get(), endCommit.get());
		List<RepositoryLogEntry> repositoryLogEntries = repositoryLogIndex.getEntries(commitRange);
		return createFileInRevisions(repositoryLogEntries);
	}

	/**
	 * The logs entries need to be persisted in order for this step.
	 */
	private Set<FileInRevision> createFileInRevisions(List<RepositoryLogEntry> repositoryLogEntries)
			throws StorageException {
		Set<FileInRevision> filesInRevisions = new HashSet<>();

		for (RepositoryLogEntry repositoryLogEntry : repositoryLogEntries) {
			List<RepositoryLogFileEntry> repositoryLogFileEntries = repositoryLogFileIndex
					.getEntriesByCommit(repositoryLogEntry.getCommit());

			// Each file entry is paired with its commit's revision, so the same path changed in
			// two commits gives two distinct FileInRevision values.
			filesInRevisions.addAll(CollectionUtils.map(repositoryLogFileEntries, repositoryLogFileEntry -> {
				return new FileInRevision(repositoryLogFileEntry.getUniformPath(), repositoryLogEntry.getRevision());
			}));
		}

		return filesInRevisions;
	}

	/**
	 * Removes the reviewId from a value of the key.
	 */
	private void removeFileInRevisionMappings(Set<FileInRevision> removedFilesInRevisions, String reviewId)
			throws StorageException {
		for (FileInRevision fileInRevision : removedFilesInRevisions) {
			// This expects an existing entry: every removed file came from the previous review
			// state, and that state's files were mapped to this review when it was stored.
			HashSet<String> filesInRevisions = fileInRevisionIndex.getValue(fileInRevision.toString());
			filesInRevisions.remove(reviewId);
			// The set is written back because the change is made on the value that was read, and
			// only setValue persists it.
			fileInRevisionIndex.setValue(fileInRevision.toString(), filesInRevisions);
		}
	}

	/**
	 * Adds or updates the entry in the fileInRevisionIndex that maps the
	 * specific file in revision to a REVIEW object.
	 */
	private void addOrUpdateFileInRevisionMappings(Set<FileInRevision> filesInRevisions,
			String reviewId) throws StorageException {
		for (FileInRevision fileInRevision : filesInRevisions) {
			// A new single-element set is made per file, so no set is shared between index
			// entries.
			HashSet<String> reviewIdToAdd = CollectionUtils.asHashSet(reviewId);
			fileInRevisionIndex.setOrMergeValue(fileInRevision.toString(), reviewIdToAdd,
					(existingReviewIds, reviewIdsToMerge) -> {
						// The merge is a union, so adding the same review id again leaves the set
						// unchanged and reviews that already share the file keep their ids.
						return CollectionUtils.unionSet(existingReviewIds, reviewIdsToMerge);
					});
		}
	}

    /** {@inheritDoc} */
    @Override
    protected IStore getExternalUploadRawStore() {
        return externalReviewRawStore;
    }

    /** {@inheritDoc} */
    @Override
    protected ExternalReviewIndex createExternalUploadIndex(BranchCommitReadingStore store) {
        return new ExternalReviewIndex(store);
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to the persister that
     * created it.
     */
    private class MappingException extends SolmeRioException {

        private static final long serialVersionUID = 1L;

        public MappingException(String message, Throwable cause) {
            super(message, cause);
        }

        public MappingException(String message) {
            super(message);
        }
    }
}
