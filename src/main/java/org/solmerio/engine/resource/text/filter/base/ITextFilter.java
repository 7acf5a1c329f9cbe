package org.solmerio.engine.resource.text.filter.base;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** A filter that determines which parts of a text are removed before analysis. */
public interface ITextFilter {

	/** Returns the deletions for the given (unfiltered) content of the element. */
	List<Deletion> getDeletions(String content, String elementUniformPath) throws SolmeRioException;
}
