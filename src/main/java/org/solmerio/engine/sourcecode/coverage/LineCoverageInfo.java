package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Line coverage of a single file: the coverable (1-based) lines by their
 * coverage state. Adding coverage for a line that already has coverage keeps
 * the higher coverage, so infos from several test runs can be merged.
 */
public class LineCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The fully covered lines. */
	private final TreeSet<Integer> fullyCoveredLines = new TreeSet<>();

	/** The partially covered lines. */
	private final TreeSet<Integer> partiallyCoveredLines = new TreeSet<>();

	/** The coverable lines that are not covered. */
	private final TreeSet<Integer> uncoveredLines = new TreeSet<>();

	/** Timestamp of the coverage data. */
	private long timestamp;

	/** Whether the coverage is only accurate at method level (e.g. from test-wise traces). */
	private boolean isMethodAccurate;

	/** Constructor with timestamp 0. */
	public LineCoverageInfo(boolean isMethodAccurate) {
		this(0, isMethodAccurate);
	}

	/** Constructor. */
	public LineCoverageInfo(long timestamp, boolean isMethodAccurate) {
		this.timestamp = timestamp;
		this.isMethodAccurate = isMethodAccurate;
	}

	/** Adds coverage for the line; the higher coverage wins if the line already has coverage. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		// Relies on the declaration order of ELineCoverage: reordering the enum changes which
		// coverage wins.
		ELineCoverage existing = getLineCoverage(line);
		// E.g. a partially covered line stays partial when NOT_COVERED is added and moves to the
		// fully covered set when FULLY_COVERED is added.
		if (existing != null && existing.compareTo(coverage) >= 0) {
			return;
		}
		// Fully covered lines need no removal since nothing outranks them; this keeps each line in
		// exactly one set.
		getLines(ELineCoverage.NOT_COVERED).remove(line);
		getLines(ELineCoverage.PARTIALLY_COVERED).remove(line);
		getLines(coverage).add(line);
	}

	/** Adds the same coverage for all given lines. */
	public void addLineCoverage(Collection<Integer> lines, ELineCoverage coverage) {
		for (int line : lines) {
			addLineCoverage(line, coverage);
		}
	}

	/** Merges all line coverage of the other info into this one. */
	public void addAll(LineCoverageInfo other) {
		// Because the higher coverage wins, the merge order does not change the result.
		for (ELineCoverage coverage : ELineCoverage.values()) {
			addLineCoverage(other.getLines(coverage), coverage);
		}
	}

	/** Returns the coverage of the line or null if the line is not coverable. */
	public ELineCoverage getLineCoverage(int line) {
		// A line is in at most one set, so the first match is its only coverage.
		for (ELineCoverage coverage : ELineCoverage.values()) {
			if (getLines(coverage).contains(line)) {
				return coverage;
			}
		}
		return null;
	}

	/** Returns the (modifiable) set of lines with the given coverage. */
	private TreeSet<Integer> getLines(ELineCoverage coverage) {
		// NOT_COVERED falls to the default; a null coverage fails with a NullPointerException in
		// the switch.
		switch (coverage) {
		case FULLY_COVERED:
			return fullyCoveredLines;
		case PARTIALLY_COVERED:
			return partiallyCoveredLines;
		default:
			return uncoveredLines;
		}
	}

	/** Returns the fully covered lines (sorted). */
	public List<Integer> getFullyCoveredLines() {
		// A copy, so callers cannot change the stored set.
		return new ArrayList<>(fullyCoveredLines);
	}

	/** Returns the partially covered lines (sorted). */
	public List<Integer> getPartiallyCoveredLines() {
		return new ArrayList<>(partiallyCoveredLines);
	}

	/** Returns the number of covered lines (fully or partially). */
	public double getCoveredLines() {
		return fullyCoveredLines.size() + partiallyCoveredLines.size();
	}

	/** Returns the number of coverable lines. */
	public int getCoverableLines() {
		return fullyCoveredLines.size() + partiallyCoveredLines.size() + uncoveredLines.size();
	}

	/** Returns all coverable lines (sorted). */
	public Set<Integer> getAllCoverableLines() {
		TreeSet<Integer> result = new TreeSet<>(fullyCoveredLines);
		result.addAll(partiallyCoveredLines);
		result.addAll(uncoveredLines);
		return result;
	}

	/**
	 * Sets the coverable lines: coverage of other lines is dropped, coverable
	 * lines without coverage become {@link ELineCoverage#NOT_COVERED}.
	 */
	public void setCoverableLines(Set<Integer> coverableLines) {
		for (ELineCoverage coverage : ELineCoverage.values()) {
			// Lines outside the given set are removed from every state, e.g. coverable {1,2} with
			// fully covered {2,5} leaves fully covered {2} and adds 1 as not covered.
			getLines(coverage).retainAll(coverableLines);
		}
		for (int line : coverableLines) {
			if (getLineCoverage(line) == null) {
				uncoveredLines.add(line);
			}
		}
	}

	/** Returns whether the coverage is only accurate at method level. */
	public boolean isMethodAccurate() {
		return isMethodAccurate;
	}

	/** Sets whether the coverage is only accurate at method level. */
	public void setMethodAccurate(boolean isMethodAccurate) {
		this.isMethodAccurate = isMethodAccurate;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns a copy that is independent of later changes to this info. */
	public LineCoverageInfo createStableCopy() {
		LineCoverageInfo copy = new LineCoverageInfo(timestamp, isMethodAccurate);
		// Copies through addAll, so the copy has its own sets holding the same lines.
		copy.addAll(this);
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "fully: " + fullyCoveredLines + ", partially: " + partiallyCoveredLines + ", not: " + uncoveredLines;
	}
}
