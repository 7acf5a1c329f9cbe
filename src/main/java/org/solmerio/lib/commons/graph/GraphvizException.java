package org.solmerio.lib.commons.graph;

/** Signals that the Graphviz "dot" tool could not be run or failed. */
public class GraphvizException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		// GraphvizGenerator passes GraphvizException::new as a String-to-exception function, which
		// relies on this constructor.
		super(message);
	}
}
