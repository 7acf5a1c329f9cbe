package org.solmerio.engine.resource.text;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.binary.BinaryElement;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** A text element whose content is decoded with a charset and optionally filtered. */
public class TextElement extends BinaryElement implements ITextElement {

	/** The charset of the content. */
	private final Charset encoding;

	/** The text filter (may be null). */
	private final ITextFilter filter;

	/** Cached unfiltered text (null until read). */
	private String unfilteredText;

	/** Cached line/offset converter of the unfiltered text (null until used). */
	private LineOffsetConverter lineOffsetConverter;

	/** Cached deletions (null until computed). */
	private List<Deletion> deletions;

	/** Constructor for an unfiltered element. */
	public TextElement(IContentAccessor accessor, Charset encoding) {
		this(accessor, encoding, null);
	}

	/** Constructor. */
	public TextElement(IContentAccessor accessor, Charset encoding, ITextFilter filter) {
		super(accessor);
		this.encoding = encoding;
		this.filter = filter;
	}

	/** Copy constructor. */
	protected TextElement(TextElement other) {
		super(other);
		// Cached text, deletions and converter are not copied; the copy decodes and filters again
		// on first use.
		this.encoding = other.encoding;
		this.filter = other.filter;
	}

	/** {@inheritDoc} */
	@Override
	public String getUnfilteredTextContent() throws SolmeRioException {
		if (unfilteredText == null) {
			// Decoded once and cached; later reads do not go back to the accessor.
			unfilteredText = new String(getContent(), encoding);
		}
		return unfilteredText;
	}

	/** Returns the (compacted) deletions of the filter w.r.t. the unfiltered text. */
	private List<Deletion> getFilterDeletions() throws SolmeRioException {
		if (deletions == null) {
			// Without a filter there are no deletions, so filtered and unfiltered text and offsets
			// are the same.
			if (filter == null) {
				deletions = Collections.emptyList();
			} else {
				// Deletions refer to the unfiltered text and are compacted once, then cached.
				deletions = Deletion.compactDeletions(filter.getDeletions(getUnfilteredTextContent(), getUniformPath()));
			}
		}
		return deletions;
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent() throws SolmeRioException {
		List<Deletion> filterDeletions = getFilterDeletions();
		// Without deletions the cached unfiltered text is returned as is.
		if (filterDeletions.isEmpty()) {
			return getUnfilteredTextContent();
		}
		// The filtered text is rebuilt on every call; only the deletions are cached.
		return new StringOffsetTransformer(filterDeletions).filterString(getUnfilteredTextContent());
	}

	/** {@inheritDoc} */
	@Override
	public int getUnfilteredOffset(int filteredOffset) throws SolmeRioException {
		return new StringOffsetTransformer(getFilterDeletions()).getUnfilteredOffset(filteredOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int convertUnfilteredOffsetToLine(int unfilteredOffset) throws SolmeRioException {
		if (lineOffsetConverter == null) {
			// Built lazily from the unfiltered text, so it expects unfiltered offsets; map
			// filtered offsets with getUnfilteredOffset first.
			lineOffsetConverter = new LineOffsetConverter(getUnfilteredTextContent());
		}
		return lineOffsetConverter.getLine(unfilteredOffset);
	}

	/** Returns null as elements have no children. */
	@Override
	public ITextResource[] getChildren() {
		// Narrows the return type to ITextResource[]; still null as in BinaryElement.
		return null;
	}
}
