package org.solmerio.engine.resource.analysis;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;

/**
 * Base class for processors that analyze each element of a resource tree and
 * return the (annotated) tree.
 *
 * @param <R>
 *            the type of the resource tree
 * @param <E>
 *            the type of the elements (all elements of the tree must be of this type)
 */
public abstract class ElementAnalyzerBase<R extends IResource, E extends IElement> extends SolmeRioProcessorBase {

	/** The input resource tree. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "ref", description = "The input this processor works on.")
	public R input;

	/** Calls {@link #setUp(IResource)}, analyzes all elements and calls {@link #finish(IResource)}. */
	@Override
	@SuppressWarnings("unchecked")
	public R process() throws SolmeRioException {
		// setUp runs before any element and finish after all of them; both get the root that is
		// returned.
		setUp(input);
		for (IElement element : ResourceTraversalUtils.listElements(input, IElement.class)) {
			// Unchecked cast; the class comment requires every element of the tree to be of type
			// E.
			analyzeElement((E) element);
		}
		finish(input);
		return input;
	}

	/** Called before the elements are analyzed. Does nothing by default. */
	protected void setUp(R root) throws SolmeRioException {
		// nothing to do by default
	}

	/** Analyzes a single element. */
	protected abstract void analyzeElement(E element) throws SolmeRioException;

	/** Called after all elements were analyzed. Does nothing by default. */
	protected void finish(R root) throws SolmeRioException {
		// nothing to do by default
	}
}
