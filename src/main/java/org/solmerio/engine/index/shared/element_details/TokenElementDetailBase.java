package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

/** Base class for additional details stored with the content of a file. */
public abstract class TokenElementDetailBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
}
