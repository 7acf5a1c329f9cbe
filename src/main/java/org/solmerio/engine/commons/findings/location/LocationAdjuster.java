package org.solmerio.engine.commons.findings.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Adjusts locations that refer to an old version of a text to a new version
 * of the text. Lines are matched by a line based diff; locations touching
 * changed (deleted) lines can not be adjusted.
 */
public class LocationAdjuster {

	/** Maps (0-based) old line indexes to (0-based) new line indexes or -1. */
	private final int[] oldToNewLine;

	/** Line/offset converter of the old text. */
	private final LineOffsetConverter oldConverter;

	/** Line/offset converter of the new text. */
	private final LineOffsetConverter newConverter;

	/** The uniform path for adjusted locations (null to keep the original one). */
	private final String uniformPath;

	/** Constructor keeping the uniform paths of the adjusted locations. */
	public LocationAdjuster(String oldText, String newText) {
		this(oldText, newText, null);
	}

	/** Constructor setting the given uniform path at adjusted locations. */
	public LocationAdjuster(String oldText, String newText, String uniformPath) {
		this.uniformPath = uniformPath;
		oldConverter = new LineOffsetConverter(oldText);
		newConverter = new LineOffsetConverter(newText);
		String[] oldLines = StringUtils.splitLines(oldText);
		String[] newLines = StringUtils.splitLines(newText);
		boolean[] deleted = new boolean[oldLines.length];
		boolean[] inserted = new boolean[newLines.length];
		// Positions are signed and 1-based: +n marks new line n as inserted, and -n marks old line
		// n as deleted. For example, +3 sets inserted[2] and -1 sets deleted[0].
		Diff.Delta<String> delta = Diff.computeDelta(oldLines, newLines);
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			if (position > 0) {
				inserted[position - 1] = true;
			} else {
				deleted[-position - 1] = true;
			}
		}
		oldToNewLine = new int[oldLines.length];
		// Deleted old lines, and old lines with no new line left over, keep -1.
		Arrays.fill(oldToNewLine, -1);
		int newIndex = 0;
		// Each kept old line is matched to the next new line not marked inserted. Example: old
		// [a,b,c], new [a,x,c], where b is deleted and x inserted, gives [0,-1,2].
		for (int oldIndex = 0; oldIndex < oldLines.length; oldIndex++) {
			if (deleted[oldIndex]) {
				continue;
			}
			while (newIndex < newLines.length && inserted[newIndex]) {
				newIndex++;
			}
			if (newIndex < newLines.length) {
				oldToNewLine[oldIndex] = newIndex++;
			}
		}
	}

	/** Returns the number of lines of the old text. */
	public int getOldLineCount() {
		return oldToNewLine.length;
	}

	/** Returns the new (1-based) line for the old (1-based) line or -1 if the line was changed. */
	public int adjustLine(int oldLine) {
		// Lines outside 1..line count, including 0, count as changed instead of throwing.
		if (oldLine < 1 || oldLine > oldToNewLine.length) {
			return -1;
		}
		int newLine = oldToNewLine[oldLine - 1];
		if (newLine < 0) {
			return -1;
		}
		return newLine + 1;
	}

	/**
	 * Returns the location adjusted to the new text or null if this is not
	 * possible (i.e. the region was changed).
	 */
	public ElementLocation adjustLocation(ElementLocation location) {
		// A null uniformPath keeps the original path.
		String path = uniformPath;
		if (path == null) {
			path = location.getUniformPath();
		}
		// Subtypes must be handled before the plain ElementLocation fallback, or their lines,
		// offsets or names would be lost.
		if (location instanceof TextRegionLocation) {
			return adjustTextRegion((TextRegionLocation) location, path);
		}
		if (location instanceof QualifiedNameLocation) {
			// Qualified names do not depend on lines, so this case never yields null.
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), path);
		}
		return new ElementLocation(location.getLocation(), path);
	}

	/** Adjusts a text region or returns null. */
	private TextRegionLocation adjustTextRegion(TextRegionLocation location, String path) {
		int startLine = adjustLine(location.getRawStartLine());
		int endLine = adjustLine(location.getRawEndLine());
		// Only the start and end lines must survive. Changed lines strictly between them do not
		// prevent adjustment.
		if (startLine < 0 || endLine < 0) {
			return null;
		}
		int startOffset = adjustOffset(location.getRawStartOffset(), location.getRawStartLine(), startLine);
		int endOffset = adjustOffset(location.getRawEndOffset(), location.getRawEndLine(), endLine);
		return new TextRegionLocation(location.getLocation(), path, startOffset, endOffset, startLine, endLine);
	}

	/** Moves the offset (which lies in the given old line) to the given new line. Negative offsets are kept. */
	private int adjustOffset(int oldOffset, int oldLine, int newLine) {
		// -1 means only lines are known; such offsets stay -1.
		if (oldOffset < 0) {
			return oldOffset;
		}
		// The distance from the line start is kept. If getOffset gives 40 for the old line and 70
		// for the new line, offset 45 becomes 75.
		return newConverter.getOffset(newLine) + oldOffset - oldConverter.getOffset(oldLine);
	}

	/**
	 * Adjusts the locations of the given findings in place. Findings whose
	 * location can not be adjusted are dropped (and logged).
	 */
	public <F extends DetachedFinding> ArrayList<F> adjustFindingLocations(List<F> findings, ILogger logger) {
		ArrayList<F> result = new ArrayList<>();
		// Surviving findings are changed in place and returned as the same objects. Dropped ones
		// stay in the input list with their old location.
		for (F finding : findings) {
			ElementLocation adjusted = adjustLocation(finding.getLocation());
			if (adjusted == null) {
				logger.debug("Dropping finding as its location was changed: " + finding);
				continue;
			}
			finding.setLocation(adjusted);
			result.add(finding);
		}
		return result;
	}
}
