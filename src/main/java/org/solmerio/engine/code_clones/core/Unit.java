package org.solmerio.engine.code_clones.core;

import java.io.Serializable;

/**
 * A unit of clone detection (e.g. a normalized statement). Units are compared by their normalized content only; the
 * offsets refer to the filtered content of the element they stem from.
 */
public class Unit implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Start offset in the filtered content (inclusive). */
	private final int filteredStartOffset;

	/** End offset in the filtered content (inclusive). */
	private final int filteredEndOffset;

	/** Uniform path of the element. */
	private final String elementUniformPath;

	/** The normalized content. */
	private final String content;

	/** Index of this unit in its element (counting from 0). */
	private final int indexInElement;

	/** Constructor. */
	public Unit(int filteredStartOffset, int filteredEndOffset, String elementUniformPath, String content,
			int indexInElement) {
		this.filteredStartOffset = filteredStartOffset;
		// Both offsets are inclusive, so a one-character token at offset 7 has start 7 and end 7.
		this.filteredEndOffset = filteredEndOffset;
		this.elementUniformPath = elementUniformPath;
		this.content = content;
		this.indexInElement = indexInElement;
	}

	/** Returns the start offset in the filtered content. */
	public int getFilteredStartOffset() {
		return filteredStartOffset;
	}

	/** Returns the end offset in the filtered content. */
	public int getFilteredEndOffset() {
		return filteredEndOffset;
	}

	/** Returns the uniform path of the element. */
	public String getElementUniformPath() {
		return elementUniformPath;
	}

	/** Returns the normalized content. */
	public String getContent() {
		return content;
	}

	/** Returns the index of this unit in its element. */
	public int getIndexInElement() {
		return indexInElement;
	}

	/** Units are equal if their normalized contents are. */
	@Override
	public boolean equals(Object other) {
		// Path, offsets, index and subclass are ignored, so a TokenUnit and a StatementUnit with
		// the same content are equal.
		return other instanceof Unit && content.equals(((Unit) other).content);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// This is consistent with equals, since both use only the content.
		return content.hashCode();
	}
}
