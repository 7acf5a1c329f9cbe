package org.solmerio.engine.code_clones.index;

import java.io.Serializable;

/**
 * A fixed number of consecutive units of an element, identified by the hash of their normalized contents. Equal
 * hashes in different places indicate copied code. The raw offsets and lines give the chunk's region in the element.
 */
public class Chunk implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Uniform path of the element. */
	private final String originId;

	/** Hash of the normalized contents of the units. */
	private final String chunkHash;

	/** Index (in the element) of the first unit. */
	private final int firstUnitIndex;

	/** Raw start offset of the first unit. */
	private final int rawStartOffset;

	/** Raw end offset of the last unit. */
	private final int rawEndOffset;

	/** Raw line of the first unit. */
	private final int rawStartLine;

	/** Raw line of the last unit. */
	private final int rawEndLine;

	/** Number of units of the whole element. */
	private final int elementUnits;

	/** Constructor. */
	public Chunk(String originId, String chunkHash, int firstUnitIndex, int rawStartOffset, int rawEndOffset,
			int rawStartLine, int rawEndLine, int elementUnits) {
		// Chunks never change after construction and do not override equals, so stores match them
		// by identity.
		this.originId = originId;
		this.chunkHash = chunkHash;
		this.firstUnitIndex = firstUnitIndex;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
		this.elementUnits = elementUnits;
	}

	/** Returns the uniform path of the element. */
	public String getOriginId() {
		return originId;
	}

	/** Returns the hash of the normalized unit contents. */
	public String getChunkHash() {
		return chunkHash;
	}

	/** Returns the index of the first unit. */
	public int getFirstUnitIndex() {
		// Windows overlap by all but one unit. For example, with chunk length 5, an element of 12
		// units yields chunks starting at indexes 0 to 7.
		return firstUnitIndex;
	}

	/** Returns the raw start offset. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the raw end offset. */
	public int getRawEndOffset() {
		// This is the end of the window's last unit, so the raw region covers the whole window.
		return rawEndOffset;
	}

	/** Returns the raw start line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the raw end line. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns the number of units of the whole element. */
	public int getElementUnits() {
		// This is the same value for every chunk of one element.
		return elementUnits;
	}
}
