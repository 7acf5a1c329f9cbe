package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The content of a source file as stored in the token element index: the
 * unfiltered text, its language, the deletions of the content filter and
 * additional details.
 */
public class BasicTokenElementInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path. */
	private final String uniformPath;

	/** The language. */
	protected final ELanguage language;

	/** The unfiltered text. */
	protected final String text;

	/** The deletions of the content filter. */
	protected final List<Deletion> filterDeletions;

	/** Additional details. */
	private final List<TokenElementDetailBase> details;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text,
			Collection<Deletion> filterDeletions, Collection<TokenElementDetailBase> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
		// Both lists are copied, so later changes to the passed collections do not reach this
		// object. A null collection throws here.
		this.filterDeletions = new ArrayList<>(filterDeletions);
		this.details = new ArrayList<>(details);
	}

	/** Copy constructor. */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		// The main constructor copies the lists again, so the copy and the original share no list.
		this(other.uniformPath, other.language, other.text, other.filterDeletions, other.details);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the unfiltered text. */
	public String getText() {
		return text;
	}

	/** Returns the deletions of the content filter. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns the details. */
	public UnmodifiableList<TokenElementDetailBase> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/** Returns the first detail of the given type or null if there is none. */
	public <T extends TokenElementDetailBase> T getFirstDetailOfType(Class<T> type) {
		// Details are searched in insertion order. Subclasses of the type also match, so the
		// result may be of a more specific class.
		for (TokenElementDetailBase detail : details) {
			if (type.isInstance(detail)) {
				return type.cast(detail);
			}
		}
		// Null, not an exception, signals that no detail of the type exists.
		return null;
	}
}
