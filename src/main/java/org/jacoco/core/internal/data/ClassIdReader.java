/*
 * Extends ASM's ClassReader so that each Label created while a class is parsed is mapped to the
 * bytecode offset it stands for. That offset can then be looked up by label while the reader
 * drives a visitor.
 */
package org.jacoco.core.internal.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;

class ClassIdReader extends ClassReader {

	HashMap<Label, Integer> labelOffsets;

	public ClassIdReader(byte[] b) {
		super(b);
		labelOffsets = new HashMap<Label, Integer>();
	}

	public ClassIdReader(byte[] b, int off, int len) {
		super(b, off, len);
		labelOffsets = new HashMap<Label, Integer>();
	}

	public ClassIdReader(InputStream is) throws IOException {
		super(is);
		labelOffsets = new HashMap<Label, Integer>();
	}

	public ClassIdReader(String name) throws IOException {
		super(name);
		labelOffsets = new HashMap<Label, Integer>();
	}

	/**
	 * The label must have come from this reader's readLabel. For any other label the map has no
	 * entry, and unboxing the null result throws.
	 */
	public int getLabelOffset(Label l) {
		return labelOffsets.get(l);
	}

	/*
	 * Records the bytecode offset of every label created while reading, so
	 * that visitors can refer to labels by their offset.
	 */
	@Override
	protected Label readLabel(int offset, Label[] labels) {
		Label l = super.readLabel(offset, labels);
		labelOffsets.put(l, offset);
		return l;
	}

}
