package org.solmerio.engine.index.resource;

import org.solmerio.engine.sourcecode.resource.TokenContainer;

/**
 * The (unnamed) root container of token elements loaded from the index.
 */
public class TokenRootContainer extends TokenContainer {

	/** Constructor. */
	public TokenRootContainer() {
		// The empty name marks this as the unnamed root container.
		super("");
	}
}
