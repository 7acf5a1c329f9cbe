package org.solmerio.engine.sourcecode.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;

/** Collects the token elements of all given roots into one token resource. */
@ASolmeRioProcessor(description = "Collects the token elements of the given resources into one token resource.")
public class TokenResourceSelector extends SolmeRioProcessorBase {

	/** The roots to collect from. */
	private final List<IResource> roots = new ArrayList<>();

	/** Adds a root. */
	@ASolmeRioParameter(name = "input", description = "Resource to select token elements from.")
	public void addRoot(@ASolmeRioAttribute(name = "ref", description = "The resource.") IResource root) {
		roots.add(root);
	}

	/** Returns a container holding all token elements of the roots. */
	@Override
	public ITokenResource process() {
		// The result is one flat container with an empty name, holding the elements of all roots
		// in root order.
		TokenContainer result = new TokenContainer("");
		for (IResource root : roots) {
			for (ITokenElement element : ResourceTraversalUtils.listElements(root, ITokenElement.class)) {
				// No duplicates are removed here; an element found under two roots is passed to
				// addChild twice. addChild asserts ITokenResource, which ITokenElement extends.
				result.addChild(element);
			}
		}
		return result;
	}
}
