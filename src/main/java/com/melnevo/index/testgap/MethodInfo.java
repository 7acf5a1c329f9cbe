package com.melnevo.index.testgap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/** Created for every method during an update of the method info index. */
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String methodName;

	private final long creationTimestamp;

	private final long lastChangedTimestamp;

	private final String hash;

	/** Contains the info about the baseline <b>plus</b> cross-annotation keys. */
	private final Set<String> crossAnnotationKeys;

	/**
	 * The latest commit for which info about this method was gained (either via a
	 * hash match or in a later failed hash match)
	 */
	private final CommitDescriptor lastInfoUpdateCommit;

	/**
	 * Commits that were predecessors and the key of the predecessor.
	 */
	private final PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/** Constructor */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommits,
			Set<String> crossAnnotationKeys) {
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.hash = hash;
		this.predecessorCommitsWithKeys = predecessorCommits;
		this.crossAnnotationKeys = crossAnnotationKeys;
	}

	/**
	 * Constructor for a method with a single predecessor.
	 */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, String predecessorKey, CommitDescriptor predecessorCommit,
			Set<String> crossAnnotationKeys) {
		// Wraps the single predecessor as a one-element pair list.
		this(methodName, creationTimestamp, lastChangeTimestamp, hash, lastInfoUpdateCommit,
				zipPredecessors(predecessorKey, predecessorCommit), crossAnnotationKeys);
	}

	private static PairList<CommitDescriptor, String> zipPredecessors(String predecessorKey,
			CommitDescriptor predecessorCommit) {
		PairList<CommitDescriptor, String> predecessorWithKey = new PairList<>();
		predecessorWithKey.add(predecessorCommit, predecessorKey);
		return predecessorWithKey;
	}

	/**
	 * Constructor for a method without predecessors and with an empty hash.
	 */
	/* package */ MethodInfo(String methodName, CommitDescriptor predecessorCommit) {
		// Uses an empty hash, not null, so serializeTo can write it.
		this(methodName, predecessorCommit, "");
	}

	/**
	 * Constructor for a method without predecessors.
	 */
	public MethodInfo(String methodName, CommitDescriptor predecessorCommit, String hashToUse) {
		// Creation and last-change timestamps both take the commit's timestamp. The commit also
		// becomes the last info update commit, and there are no predecessors or cross-annotation
		// keys.
		this(methodName, predecessorCommit.getTimestamp(), predecessorCommit.getTimestamp(), hashToUse,
				predecessorCommit, new PairList<>(), CollectionUtils.emptySet());
	}

	/**
	 * Hash, last info update commit and predecessors are null. serializeTo fails on such
	 * instances, and getPredecessorKeys, hasHadARealChangeSinceItsPredecessor and getPredecessors
	 * fail on them as well.
	 */
	public static MethodInfo createMethodInfoForAbapBwObjects(long creationTimestamp, long lastChangedTimestamp) {
		return new MethodInfo("", creationTimestamp, lastChangedTimestamp, null, null, null,
				CollectionUtils.emptySet());
	}

	public String getHash() {
		return hash;
	}

	public String getMethodName() {
		return methodName;
	}

	/** Get timestamp of the commit that introduced this method */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Get timestamp of the commit that introduced this exact method */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Get predecessor keys */
	public List<String> getPredecessorKeys() {
		// The list is in the same order as the predecessor pairs.
		return getPredecessorCommitsWithKeys().extractSecondList();
	}

	/**
	 * The latest commit for which info about this method was gained (either via a
	 * hash match or in a later failed hash match)
	 */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** Get predecessor commits */
	public List<CommitDescriptor> getPredecessorCommits() {
		return getPredecessorCommitsWithKeys().extractFirstList();
	}

	/** Contains the info about the baseline <b>plus</b> cross-annotation keys. */
	public Set<String> getCrossAnnotationKeys() {
		return crossAnnotationKeys;
	}

	@Override
	public String toString() {
		return "MethodInfo [methodName=" + methodName + ", creationTimestamp=" + creationTimestamp
				+ ", lastChangedTimestamp=" + lastChangedTimestamp + ", hash=" + hash + ", lastInfoUpdateCommit="
				+ lastInfoUpdateCommit + ", predecessorCommits=" + getPredecessorCommitsWithKeys()
				+ ", crossAnnotationKeys=" + crossAnnotationKeys + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				getPredecessorCommitsWithKeys(), crossAnnotationKeys);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MethodInfo other = (MethodInfo) obj;
		return Objects.equals(methodName, other.methodName)
				&& Objects.equals(creationTimestamp, other.creationTimestamp)
				&& Objects.equals(lastChangedTimestamp, other.lastChangedTimestamp) && Objects.equals(hash, other.hash)
				&& Objects.equals(lastInfoUpdateCommit, other.lastInfoUpdateCommit)
				&& Objects.equals(getPredecessorCommitsWithKeys(), other.getPredecessorCommitsWithKeys())
				&& Objects.equals(crossAnnotationKeys, other.crossAnnotationKeys);
	}

	/**
	 * Serializes the {@link MethodInfo} to the given stream in a simple length
	 * prefixed form.
	 *
	 * @throws IOException if the serialization fails for any reason
	 */
	/* package */ void serializeTo(DataOutputStream dataOut) throws IOException {
		// Field order here must match deserializeFrom exactly. The format has no version marker,
		// so reordering or adding fields makes data already stored unreadable.
		dataOut.writeLong(creationTimestamp);
		dataOut.writeLong(lastChangedTimestamp);
		// lastInfoUpdateCommit and hash must be non-null. writeUTF also limits each string to
		// 65535 encoded bytes.
		dataOut.writeUTF(lastInfoUpdateCommit.getBranchName());
		dataOut.writeLong(lastInfoUpdateCommit.getTimestamp());
		dataOut.writeUTF(hash);
		dataOut.writeUTF(methodName);
		dataOut.writeInt(crossAnnotationKeys.size());
		for (String crossAnnotationKey : crossAnnotationKeys) {
			dataOut.writeUTF(crossAnnotationKey);
		}

		dataOut.writeInt(getPredecessorCommitsWithKeys().size());
		for (Pair<CommitDescriptor, String> predecessorWithKey : getPredecessorCommitsWithKeys()) {
			// A null predecessor key is written as an empty string, and deserializeFrom turns it
			// back into null. An empty key therefore cannot be told apart from null.
			dataOut.writeUTF(StringUtils.emptyIfNull(predecessorWithKey.getSecond()));
			dataOut.writeUTF(predecessorWithKey.getFirst().getBranchName());
			dataOut.writeLong(predecessorWithKey.getFirst().getTimestamp());
		}

	}

	/** Deserializes from the given stream. */
	/* package */ static MethodInfo deserializeFrom(DataInputStream dataIn) throws IOException {
		long creationTimestamp = dataIn.readLong();
		long lastChangedTimestamp = dataIn.readLong();

		String lastInfoUpdateCommitBranchName = dataIn.readUTF();
		long lastInfoUpdateCommitTimestamp = dataIn.readLong();

		CommitDescriptor lastInfoUpdateCommit = new CommitDescriptor(lastInfoUpdateCommitBranchName,
				lastInfoUpdateCommitTimestamp);

		String hash = dataIn.readUTF();
		String methodName = dataIn.readUTF();

		int crossAnnotationKeysLength = dataIn.readInt();
		// Duplicates in the stream collapse, since the keys are read into a set.
		Set<String> crossAnnotationKeys = new HashSet<>(crossAnnotationKeysLength);
		for (int i = 0; i < crossAnnotationKeysLength; i++) {
			crossAnnotationKeys.add(dataIn.readUTF());
		}

		int numberOfPredecessors = dataIn.readInt();
		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>(numberOfPredecessors);
		for (int i = 0; i < numberOfPredecessors; i++) {
			String predecessorKey = StringUtils.nullIfEmpty(dataIn.readUTF());
			// The branch name is read before the timestamp because Java evaluates arguments left
			// to right, matching the write order.
			predecessorCommitsWithKeys.add(new CommitDescriptor(dataIn.readUTF(), dataIn.readLong()), predecessorKey);
		}

		MethodInfo methodInfo = new MethodInfo(methodName, creationTimestamp, lastChangedTimestamp, hash,
				lastInfoUpdateCommit, predecessorCommitsWithKeys, crossAnnotationKeys);

		return methodInfo;
	}

	/**
	 * Retrieves the {@link AssociatedMethodInfo} objects for the predecessors of
	 * this {@link MethodInfo}
	 */
	public List<AssociatedMethodInfo> getPredecessors(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> predecessors = new ArrayList<>();
		for (Pair<CommitDescriptor, String> predecessorWithKey : getPredecessorCommitsWithKeys()) {
			CommitDescriptor predecessorCommit = predecessorWithKey.getFirst();
			String key = predecessorWithKey.getSecond();

			// Each predecessor is resolved in the index as of its own commit, not in the current
			// one.
			MethodInfoIndex methodInfoIndex = storageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(predecessorCommit.getBranchName(),
							predecessorCommit.getTimestamp()));
			String uniformPath = MethodInfoIndex.getUniformPath(key);
			OffsetBasedRegion region = MethodInfoIndex.getRegion(key);

			// Becomes the value of the AssociatedMethodInfo built next.
			MethodInfo valueInfo = methodInfoIndex.getMethodInfo(uniformPath, region);
			predecessors.add(new AssociatedMethodInfo(uniformPath, region, valueInfo));
		}
		return predecessors;
	}

	/**
	 * Answers whether this method has had a real change since its predecessor
	 */
	public boolean hasHadARealChangeSinceItsPredecessor() {
		// True when there is no predecessor, or when the last change happened at the most recent
		// info update. A method carried over unchanged from its predecessor keeps an older
		// last-change timestamp.
		return getPredecessorCommitsWithKeys().isEmpty()
				|| lastChangedTimestamp == getLastInfoUpdateCommit().getTimestamp();
	}

	/**
	 * Get predecessor commits zipped with the key under which this predecessor was
	 * retrieved.
	 */
	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return predecessorCommitsWithKeys;
	}
}
