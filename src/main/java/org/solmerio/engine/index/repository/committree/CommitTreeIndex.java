package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index storing a tree of commits to persist information about those commits
 * across multiple runs of an analysis for the same entry hint.
 */
@AIndex(name = "(dynamic)", options = EStorageOption.COMPRESSED)
public class CommitTreeIndex extends IndexBase implements IRollbackableIndex, IProjectIndexWithDynamicName {

	/** The name that should be used when opening the index externally. */
	public static final String EXTERNAL_ANALYSIS_INDEX_NAME = "external-analysis-commit-tree";

	/** Base name */
	public static final String BASE_NAME = "commit-tree";

	/**
	 * We use a weird name for the key, so it is unlikely to collide with actual
	 * revision which have user defined names.
	 */
	private static final byte[] COMMIT_TREE_KEY = StringUtils.stringToBytes("#-tree-#");

	/** Prefix for additional data entries to handle. */
	private static final byte[] ADDITIONAL_DATA_PREFIX = StringUtils.stringToBytes("#-add-#");

	/** {@link IndexBase#IndexBase(IStore)}. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the commit tree from the index.
	 * 
	 * A new and empty commit tree is instantiated if the index does not contain
	 * any entry yet. This means the method will <b>never</b> return
	 * <code>null</code>.
	 */
	public CommitTree loadTree() throws StorageException {
		// NOTE: We do not decompress as the index is compressed anyway.
		CommitTree commitTree = StorageUtils.deserialize(store.get(COMMIT_TREE_KEY));
		// A missing tree entry yields a fresh empty tree, so callers never see null; a stored tree
		// must be rebound to this index because that link is not part of the serialized form.
		if (commitTree == null) {
			commitTree = new CommitTree(this);
		} else {
			commitTree.initAfterDeserialization(this);
		}
		return commitTree;
	}

	/** Stores the commit tree into the index. */
	public void storeTree(CommitTree commitTree) throws StorageException {
		// The whole tree is written under one fixed key, replacing any earlier value; nodes are
		// stored separately under their revision keys.
		store.put(COMMIT_TREE_KEY, StorageUtils.serialize(commitTree));
	}

	/** Allows to retrieve a specific revision from this index without loading the entire tree. */
	public CommitTreeNode getNode(CommitTreeRevision revision) throws StorageException {
		// Returns null when no node is stored for the revision, since the stored value is
		// deserialized as is.
		return StorageUtils.deserialize(store.get(revision.toStorageKey()));
	}

	/**
	 * Allows to retrieve several specific revision from this index without
	 * loading the entire tree.
	 * 
	 * @return The corresponding nodes with <code>null</code> used as placeholder
	 *         for missing nodes.
	 */
	public List<CommitTreeNode> getNodes(List<CommitTreeRevision> revisions) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(revisions, CommitTreeRevision::toStorageKey);
		// The result keeps the order of the requested revisions, one entry per key, so callers can
		// match nodes to revisions by position.
		return CollectionUtils.mapWithException(store.get(keys), value -> StorageUtils.deserialize(value));
	}

	/** Retrieves all nodes in this index. */
	public List<CommitTreeNode> getAllNodes() throws StorageException {
		List<CommitTreeNode> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The tree entry and additional data share the key space with nodes, so both must
				// be skipped here or they would be deserialized as nodes.
				if (Arrays.equals(key, COMMIT_TREE_KEY) || ByteArrayUtils.isPrefix(ADDITIONAL_DATA_PREFIX, key)) {
					// entry is not a regular node
					return;
				}
				result.add(StorageUtils.deserialize(value));
			}
		};
		// An empty prefix scans every key in the store.
		store.scan(new byte[0], callback);
		// Storage errors raised inside the callback are collected there and rethrown only here, so
		// this call must follow the scan.
		callback.throwCaughtException();

		return result;
	}

	/** Sets the nodes in this index. */
	public void setNodes(Set<CommitTreeNode> nodes) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (CommitTreeNode node : nodes) {
			// Each node is keyed by its revision, so writing a node that is already stored
			// replaces it.
			keysValues.add(node.getRevision().toStorageKey(), StorageUtils.serialize(node));
		}
		store.put(keysValues);
	}

	/** Deletes the given nodes from this index. */
	public void deleteNodes(Set<CommitTreeRevision> revisions) throws StorageException {
		store.remove(CollectionUtils.map(revisions, CommitTreeRevision::toStorageKey));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		CommitTree commitTree = loadTree();
		// The rollback changes the loaded tree in memory; nothing is written until persist is
		// called.
		commitTree.performRollback(timestampByBranch);
		commitTree.persist();
	}

	/** Stores additional data (which is not a tree node) in this index. */
	public void storeAdditionalData(String key, Serializable value) throws StorageException {
		store.put(createAdditionalDataKey(key), StorageUtils.serialize(value));
	}

	/** Retrieves additional data (which is not a tree node) from this index. */
	public Serializable getAdditionalData(String key) throws StorageException {
		return StorageUtils.deserialize(store.get(createAdditionalDataKey(key)));
	}

	/**
	 * Creates a key for additional data. This does not clash with a real commit
	 * as node revisions always have the timestamp prefix.
	 */
	private static byte[] createAdditionalDataKey(String key) {
		// For example, key "x" becomes the additional data prefix followed by the bytes of "x",
		// which places it in the range that the node scan skips.
		return ByteArrayUtils.concat(ADDITIONAL_DATA_PREFIX, StringUtils.stringToBytes(key));
	}
}
