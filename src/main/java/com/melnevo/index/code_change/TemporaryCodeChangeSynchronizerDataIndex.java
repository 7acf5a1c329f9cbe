package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Data the code change synchronizer keeps between its runs on the same commit
 * (per branch and parent branch): the regions not matched yet, their contents
 * and the refactoring detector.
 */
@AIndex(name = TemporaryCodeChangeSynchronizerDataIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class TemporaryCodeChangeSynchronizerDataIndex extends SerializationBasedValueIndexBase<Serializable>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "temporary-synchronizer-data";

	/** Separator of key parts (not allowed in branch names). */
	private static final String SEPARATOR = ":";

	/** Constructor. */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamp of the commit the data of the commit's branch belongs to (or null). */
	public Long getCurrentTimestamp(CommitDescriptor commit) throws StorageException {
		// Set only by setCurrentCommit as a Long; null if no commit was set. The key has no parent
		// branch, so all parent branches of the branch share it.
		return (Long) getValue(key(commit.getBranchName(), "timestamp"));
	}

	/** Sets the commit the data of its branch belongs to. */
	public void setCurrentCommit(CommitDescriptor commit) throws StorageException {
		setValue(key(commit.getBranchName(), "timestamp"), commit.getTimestamp());
	}

	/** Removes all data of the branch. */
	public void clear(String branch) throws StorageException {
		// The trailing separator keeps clearing "main" from touching "main-2"; it removes the
		// timestamp, unmatched regions, detectors and contents, since all their keys start with
		// the branch.
		removeValues(getEntriesStartingWith(branch + SEPARATOR).extractFirstList());
	}

	/** Returns the regions of the branch not matched yet to the parent branch (an empty matching if none). */
	MethodRegionMatching getUnmatchedRegions(String branch, String parentBranch) throws StorageException {
		// The empty matching is not stored; it is persisted only through setUnmatchedRegions.
		MethodRegionMatching matching = (MethodRegionMatching) getValue(key(branch, parentBranch, "unmatched"));
		if (matching == null) {
			return new MethodRegionMatching();
		}
		return matching;
	}

	/** Stores the regions of the branch not matched to the parent branch. */
	void setUnmatchedRegions(String branch, String parentBranch, MethodRegionMatching matching)
			throws StorageException {
		setValue(key(branch, parentBranch, "unmatched"), matching);
	}

	/** Returns the refactoring detector for the commit and parent branch (a new one if none is stored). */
	public RefactoringDetector getRefactoringDetector(CommitDescriptor commit, String parentBranch)
			throws StorageException {
		RefactoringDetector detector = (RefactoringDetector) getValue(
				key(commit.getBranchName(), parentBranch, "detector"));
		if (detector == null) {
			// The new detector is not stored; its state is kept only if the caller passes it to
			// setRefactoringDetector.
			return new RefactoringDetector();
		}
		return detector;
	}

	/** Stores the refactoring detector for the commit and parent branch. */
	public void setRefactoringDetector(CommitDescriptor commit, String parentBranch, RefactoringDetector detector)
			throws StorageException {
		setValue(key(commit.getBranchName(), parentBranch, "detector"), detector);
	}

	/** Stores the contents of the regions (of the new or old version). */
	public void setContentForRegions(String branch, String parentBranch, List<MatchRegion> regions, boolean isNew)
			throws StorageException {
		PairList<String, Serializable> entries = new PairList<>();
		for (MatchRegion region : regions) {
			entries.add(contentKey(branch, parentBranch, region, isNew), region.getContent());
		}
		// All contents are written in one batch.
		setValues(entries);
	}

	/** Returns the stored contents of the regions (null entries for unknown ones). */
	public List<MatchRegionContent> getContentForRegions(String branch, String parentBranch, List<MatchRegion> regions,
			boolean isNew) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (MatchRegion region : regions) {
			keys.add(contentKey(branch, parentBranch, region, isNew));
		}
		List<MatchRegionContent> contents = new ArrayList<>();
		// One entry per key in key order, so callers can pair results with the given regions by
		// index.
		for (Serializable content : getValues(keys, true)) {
			contents.add((MatchRegionContent) content);
		}
		return contents;
	}

	/** Returns the key of the content of a region. */
	private static String contentKey(String branch, String parentBranch, MatchRegion region, boolean isNew) {
		// The key holds both the name and the content hash and whether the region is new, e.g.
		// "feature:main:content:true:Foo.bar():a1b2", so a region whose content changed never gets
		// content stored for its older content, and old and new contents do not overwrite each
		// other.
		return key(branch, parentBranch, "content", String.valueOf(isNew), region.getQualifiedName(),
				region.getContentHash());
	}

	/** Joins the key parts. */
	private static String key(String... parts) {
		// Parts are joined unescaped; prefix lookups by branch rely on branch names never
		// containing the separator.
		return String.join(SEPARATOR, parts);
	}
}
