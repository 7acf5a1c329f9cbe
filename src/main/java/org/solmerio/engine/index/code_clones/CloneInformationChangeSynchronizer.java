package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.code_clones.core.Clone;
import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.report.ICloneClassReporter;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the CloneInformationChangeIndex with the information when the clones
 * for this element changed the last time. This is used to deduplicate
 * information from the CloneGraphIndex, which manages edges and thus may report
 * files multiple times.
 * 
 */
@ASolmeRioProcessor(description = "Updates the CloneInformationChangeIndex with the information "
		+ "when the clones for this element changed the last time. This is used to deduplicate "
		+ "information from the CloneGraphIndex, which manages edges and thus may report "
		+ "files multiple times.")
public class CloneInformationChangeSynchronizer
		extends ContentIndexInputProcessorBase {

	/** The CloneIndex that is used to query for clones. */
	private CloneIndex cloneIndex;

	/** The clone change index */
	@ASolmeRioFieldParameter(parameter = "clone-change", attribute = "rw-index", description = "The index to manage changes in clone information.")
	public CloneInformationChangeIndex cloneInformationChangeIndex;

	/** The commit for the current snapshot. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Minimum length to consider for a clone */
	@ASolmeRioFieldParameter(parameter = "clone", attribute = "minlength", description = "Minimum length of clones.")
	public int cloneLength;

	/** The maximum size of clone classes to consider. */
	@ASolmeRioFieldParameter(parameter = "clone-class-size", attribute = "limit", description = "Size limit for clone classes. "
			+ "Classes with more clone instances will not be reported.")
	public int cloneClassSizeLimit;

	/** Whether gaps are allowed in clones. */
	@ASolmeRioFieldParameter(parameter = "allow-gaps", attribute = "value", optional = true, description = "Whether to allow gaps in the detected clones.")
	public boolean allowGaps = false;

	/** Index used to retrieve the clone list of each changed file */
	@ASolmeRioFieldParameter(parameter = "clone-list", attribute = "rw-index", description = "Index for the clone lists.")
	public CloneListIndex cloneListIndex;

	/** Index used to retrieve the clone classes associated with a changed file */
	@ASolmeRioFieldParameter(parameter = "clone-classes", attribute = "rw-index", description = "Index for the clone classes.")
	public CloneClassIndex cloneClassIndex;

	/** Sets the clone index. */
	@ASolmeRioParameter(name = "clone-chunks", minOccurrences = 1, maxOccurrences = 1, description = "The connection to the clone chunks.")
	public void setCloneIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The clone index.") RawCloneIndex index) {
		ICloneIndexStore cloneIndexStore = index.createCloneIndexStore();
		cloneIndex = new CloneIndex(cloneIndexStore, getLogger());
	}

	/** The set of paths for which the clone information changed */
	private final Set<String> changedPaths = new HashSet<String>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		/*
		 * Always add the added or changed elements themselves.
		 */
		changedPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());

		// The clone lists and clone classes must be read before this step removes the touched
		// clone classes from cloneClassIndex. Both collection steps must run before persisting,
		// because changedPaths is written only once.
		addFilesOfChangedCloneClasses();
		addFilesWithClonesToChangedFiles();

		// Deleted paths can enter changedPaths through the clone classes they belonged to. They
		// are written here and then removed just below, so the removal must stay after this call.
		persistChangedPaths();

		if (!contentDelta.getDeletedKeys().isEmpty()) {
			cloneInformationChangeIndex
					.removeValues(contentDelta.getDeletedKeysAsStrings());
		}

		// The results are written to the indexes, so there is no return value.
		return null;
	}

	/**
	 * For all files where clone clases changed, add the other files of the
	 * clone classes to the changed files.
	 * 
	 * This covers the situation when a changed clone in a new file is removed
	 * from the clone class of an existing file which has not changed itself.
	 * 
	 * @throws StorageException
	 */
	private void addFilesOfChangedCloneClasses() throws StorageException {
		// Deleted files are included because their stored clone lists still name the clone classes
		// they were part of.
		List<String> filesFromDelta = new ArrayList<String>();
		filesFromDelta.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		filesFromDelta.addAll(contentDelta.getDeletedKeysAsStrings());

		// First retrieve the IDs of the clone classes that changed.
		Set<String> cloneClassIds = new HashSet<String>();

		for (ArrayList<CloneInfo> cloneInfos : cloneListIndex
				.getValues(filesFromDelta)) {
			// A path without a stored clone list yields null here, for example a file added in
			// this delta.
			if (cloneInfos == null) {
				// Skip non-existing clone lists
				continue;
			}

			for (CloneInfo cloneInfo : cloneInfos) {
				cloneClassIds.add(cloneInfo.getCloneClassId());
			}
		}

		// The same ID list is used for both the lookup and the removal, so exactly the clone
		// classes that were read get dropped.
		ArrayList<String> cloneClassIdList = new ArrayList<String>(
				cloneClassIds);

		// Retrieve those changed clone classes and add their other files to
		// the set of changed files.
		for (CloneClassInfo cloneClass : cloneClassIndex
				.getValues(cloneClassIdList)) {
			if (cloneClass == null) {
				// Skip non-existing clone classes
				continue;
			}

			for (CloneInfo clone : cloneClass.getClones()) {
				changedPaths.add(clone.getUniformPath());
			}
		}

		// Every clone class touched by the delta is dropped once its member paths have been
		// collected. Doing this earlier would lose those paths.
		cloneClassIndex.removeValues(cloneClassIdList);
	}

	/**
	 * For all changes and added files, query which clones the files contain. Add
	 * all other files which the clones belong to the changed files.
	 * 
	 * This covers the situation when a changed clone in a new file was not yet
	 * persisted in the other files. So, this is about finding and including the
	 * other files with the clone.
	 * 
	 * @throws StorageException
	 * @throws SolmeRioException
	 */
	private void addFilesWithClonesToChangedFiles()
			throws StorageException, SolmeRioException {
		// report is overridden, so nothing is collected and only the member paths are recorded.
		// The size limit still comes from the inherited shouldReport.
		ICloneClassReporter cloneClassReporter = new SizeFilteringCollectingCloneClassReporter(
				cloneClassSizeLimit, getLogger()) {
			@Override
			public void report(CloneClass cloneClass) {
				for (Clone clone : cloneClass.getClones()) {
					changedPaths.add(clone.getUniformPath());
				}
			}
		};

		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			cloneIndex.reportClones(path, cloneClassReporter, false,
					cloneLength, allowGaps);
		}
	}

	/**
	 * Persist the changed paths to the {@link CloneInformationChangeIndex}.
	 * 
	 * @throws StorageException
	 */
	private void persistChangedPaths() throws StorageException {
		// With no changed paths, the index is neither read nor written.
		if (changedPaths.isEmpty()) {
			return;
		}

		List<String> changedList = new ArrayList<String>(changedPaths);
		// The result is aligned by position with changedList. A null entry means the path has no
		// timestamp yet.
		List<Long> lastChangeTimestamp = cloneInformationChangeIndex
				.getValues(changedList);

		PairList<String, Long> values = new PairList<String, Long>();

		for (int i = 0; i < changedList.size(); i++) {
			// Timestamps only move forward. With commit 150, a stored 100 becomes 150, but a
			// stored 200 is kept.
			if (lastChangeTimestamp.get(i) == null
					|| lastChangeTimestamp.get(i) < commit.getTimestamp()) {
				values.add(changedList.get(i), commit.getTimestamp());
			}
		}

		// Nothing is written when every path already has an equal or newer timestamp.
		if (!values.isEmpty()) {
			cloneInformationChangeIndex.setValues(values);
		}
	}

}
