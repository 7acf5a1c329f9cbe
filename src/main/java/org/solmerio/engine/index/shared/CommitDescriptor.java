package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.io.ByteArrayUtils;

import com.google.gson.Gson;

/**
 * Identifies a commit by the name of its branch and its timestamp. Unbranched
 * descriptors have a null branch name. A timestamp of {@link Long#MAX_VALUE}
 * denotes the head of the branch.
 */
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Compares commits by timestamp only. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** Separator between branch and timestamp in string representations. */
	private static final char SEPARATOR = ':';

	/** Marker used in the service call format for the head commit. */
	private static final String HEAD = "HEAD";

	/** The branch name (may be null). */
	private final String branchName;

	/** The timestamp. */
	private final long timestamp;

	/** Constructor. */
	public CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Creates a descriptor without branch. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(null, timestamp);
	}

	/** Returns the branch name (null for unbranched descriptors). */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this denotes the head of its branch. */
	public boolean isHeadCommit() {
		return timestamp == Long.MAX_VALUE;
	}

	/** Returns a descriptor on the same branch with timestamp + 1. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp + 1);
	}

	/** Returns a descriptor on the same branch with timestamp - 1. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/** Key of branch name bytes and the 8-byte timestamp. */
	public byte[] toBranchTimestampKey() {
		// The timestamp always takes the last Long.BYTES bytes, so the branch needs no length
		// prefix. An unbranched descriptor writes no branch bytes and reads back with an empty
		// branch name, not null.
		return ByteArrayUtils.concat(branchBytes(), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Parses a key created by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		// Example: branch "main" (4 bytes) plus 8 timestamp bytes gives a 12-byte key, so
		// branchLength is 12 - 8 = 4.
		int branchLength = key.length - Long.BYTES;
		return new CommitDescriptor(new String(key, 0, branchLength, StandardCharsets.UTF_8),
				ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, branchLength, key.length)));
	}

	/** Key of the 8-byte timestamp followed by the branch name bytes. */
	public byte[] toTimestampBranchKey() {
		// The timestamp takes the first Long.BYTES bytes and the branch the rest. An unbranched
		// descriptor also reads back with an empty branch name.
		return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(timestamp), branchBytes());
	}

	/** Parses a key created by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		return new CommitDescriptor(new String(key, Long.BYTES, key.length - Long.BYTES, StandardCharsets.UTF_8),
				ByteArrayUtils.byteArrayToLong(Arrays.copyOf(key, Long.BYTES)));
	}

	/** Returns the UTF-8 bytes of the branch name (empty for no branch). */
	private byte[] branchBytes() {
		if (branchName == null) {
			return new byte[0];
		}
		return branchName.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the format used in service calls: the timestamp (or HEAD), prefixed
	 * with the branch name and a colon for branched commits.
	 */
	public String toServiceCallFormat() {
		// Example: branch "main" at 1000 gives "main:1000", and the head of "main" gives
		// "main:HEAD". Only toString output is meant for parsing, because HEAD does not parse as a
		// long.
		String time = HEAD;
		if (!isHeadCommit()) {
			time = Long.toString(timestamp);
		}
		if (branchName == null) {
			return time;
		}
		return branchName + SEPARATOR + time;
	}

	/** Parses the result of {@link #toString()}. */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		// The last colon is used, so branch names may contain colons. "a:b:5" gives branch "a:b"
		// and timestamp 5.
		int index = representation.lastIndexOf(SEPARATOR);
		if (index < 0) {
			return createUnbranchedDescriptor(Long.parseLong(representation));
		}
		return new CommitDescriptor(representation.substring(0, index),
				Long.parseLong(representation.substring(index + 1)));
	}

	/** Serializes to JSON. */
	public String toJson() {
		return new Gson().toJson(new CommitDescriptor(branchName, timestamp));
	}

	/** Deserializes from JSON created by {@link #toJson()}. */
	public static CommitDescriptor fromJson(String json) {
		return new Gson().fromJson(json, CommitDescriptor.class);
	}

	/** Orders by timestamp, then by branch name (null first). */
	@Override
	public int compareTo(CommitDescriptor other) {
		// This agrees with equals: both compare timestamp and branch name, so 0 is returned
		// exactly for equal descriptors.
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		// A null branch sorts before every branch name at the same timestamp.
		return Comparator.nullsFirst(Comparator.<String> naturalOrder()).compare(branchName, other.branchName);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitDescriptor)) {
			return false;
		}
		CommitDescriptor other = (CommitDescriptor) obj;
		return timestamp == other.timestamp && Objects.equals(branchName, other.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the string representation "branch:timestamp" (or the timestamp alone if unbranched). */
	@Override
	public String toString() {
		if (branchName == null) {
			return Long.toString(timestamp);
		}
		return branchName + SEPARATOR + timestamp;
	}
}
