package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Line coverage of a single file: for each coverable (1-based) line its
 * coverage state. Adding coverage for a line that already has coverage keeps
 * the higher coverage, so infos from several test runs can be merged.
 */
public class LineCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The coverage by line. */
	private TreeMap<Integer, ELineCoverage> coverageByLine = new TreeMap<>();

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
		coverageByLine.merge(line, coverage, (oldValue, newValue) -> {
			if (oldValue.compareTo(newValue) >= 0) {
				return oldValue;
			}
			return newValue;
		});
	}

	/** Adds the same coverage for all given lines. */
	public void addLineCoverage(Collection<Integer> lines, ELineCoverage coverage) {
		for (int line : lines) {
			addLineCoverage(line, coverage);
		}
	}

	/** Merges all line coverage of the other info into this one. */
	public void addAll(LineCoverageInfo other) {
		for (Map.Entry<Integer, ELineCoverage> entry : other.coverageByLine.entrySet()) {
			addLineCoverage(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the coverage of the line or null if the line is not coverable. */
	public ELineCoverage getLineCoverage(int line) {
		return coverageByLine.get(line);
	}

	/** Returns the fully covered lines (sorted). */
	public List<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines (sorted). */
	public List<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the coverable lines that are not covered (sorted). */
	public List<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}

	/** Returns the lines with the given coverage. */
	private List<Integer> getLines(ELineCoverage coverage) {
		List<Integer> result = new ArrayList<>();
		for (Map.Entry<Integer, ELineCoverage> entry : coverageByLine.entrySet()) {
			if (entry.getValue() == coverage) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/** Returns the number of covered lines (fully or partially). */
	public double getCoveredLines() {
		return coverageByLine.size() - getUncoveredLines().size();
	}

	/** Returns the number of coverable lines. */
	public int getCoverableLines() {
		return coverageByLine.size();
	}

	/** Returns all coverable lines (sorted, unmodifiable). */
	public Set<Integer> getAllCoverableLines() {
		return Collections.unmodifiableSet(coverageByLine.keySet());
	}

	/**
	 * Sets the coverable lines: coverage of other lines is dropped, coverable
	 * lines without coverage become {@link ELineCoverage#NOT_COVERED}.
	 */
	public void setCoverableLines(Set<Integer> coverableLines) {
		coverageByLine.keySet().retainAll(coverableLines);
		for (int line : coverableLines) {
			coverageByLine.putIfAbsent(line, ELineCoverage.NOT_COVERED);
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
		copy.coverageByLine = new TreeMap<>(coverageByLine);
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "fully: " + getFullyCoveredLines() + ", partially: " + getPartiallyCoveredLines() + ", not: "
				+ getUncoveredLines();
	}
}
