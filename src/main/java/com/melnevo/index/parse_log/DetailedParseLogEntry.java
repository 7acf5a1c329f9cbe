package com.melnevo.index.parse_log;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A scanner or parser problem of a file, found in a certain commit. */
public class DetailedParseLogEntry implements Serializable, Comparable<DetailedParseLogEntry> {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** Order: newest commit first, then by path and line. */
	private static final Comparator<DetailedParseLogEntry> ORDER = Comparator
			.comparingLong((DetailedParseLogEntry entry) -> -entry.commit.getTimestamp())
			.thenComparing(entry -> entry.uniformPath).thenComparingInt(entry -> entry.line);

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The commit in which the problem was found. */
	private final CommitDescriptor commit;

	/** The 1-based line of the problem. */
	private final int line;

	/** The message. */
	private final String message;

	/** Constructor. */
	public DetailedParseLogEntry(String uniformPath, CommitDescriptor commit, int line, String message) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.line = line;
		this.message = message;
	}

	/** Returns the key under which the entry is stored: one entry per path, line and message. */
	/* package */ String getKey() {
		// Joins path, line and message with '#', e.g. "src/A.java", 12 and "Bad token" give
		// "src/A.java#12#Bad token". The commit is not part of the key.
		return uniformPath + "#" + line + "#" + message;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(DetailedParseLogEntry other) {
		// The timestamp is negated, so timestamps 200 and 100 compare as -200 < -100 and the newer
		// entry sorts first.
		return ORDER.compare(this, other);
	}
}
