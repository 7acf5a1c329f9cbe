package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.Objects;

/**
 * A decoded segment of a source map (version 3): a generated column and, if mapped, the original file index, line
 * and column (zero-based, absolute). Unmapped segments have the file index -1.
 */
public class Base64DecodedSegment implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Column in the generated line. */
	private final int generatedColumn;

	/** Index into the sources of the source map (-1 if unmapped). */
	private final int originalFileIndex;

	/** Line in the original file. */
	private final int originalLineNumber;

	/** Column in the original line. */
	private final int originalColumn;

	/** Constructor. */
	public Base64DecodedSegment(int generatedColumn, int originalFileIndex, int originalLineNumber,
			int originalColumn) {
		// Values are stored as given. JavaScriptSourceMapUtils sets all three original values to
		// -1 for unmapped segments.
		this.generatedColumn = generatedColumn;
		this.originalFileIndex = originalFileIndex;
		this.originalLineNumber = originalLineNumber;
		this.originalColumn = originalColumn;
	}

	/** Returns the column in the generated line. */
	public int getGeneratedColumn() {
		return generatedColumn;
	}

	/** Returns the index into the sources of the source map (-1 if unmapped). */
	public int getOriginalFileIndex() {
		return originalFileIndex;
	}

	/** Returns the (zero-based) line in the original file. */
	public int getOriginalLineNumber() {
		return originalLineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// instanceof also rejects null, so equals(null) is false.
		if (!(other instanceof Base64DecodedSegment)) {
			return false;
		}
		Base64DecodedSegment segment = (Base64DecodedSegment) other;
		// The original column takes part in equality and hashing even though no getter exposes it.
		// This must stay consistent with hashCode.
		return generatedColumn == segment.generatedColumn && originalFileIndex == segment.originalFileIndex
				&& originalLineNumber == segment.originalLineNumber && originalColumn == segment.originalColumn;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(generatedColumn, originalFileIndex, originalLineNumber, originalColumn);
	}
}
