package com.melnevo.index.dataflow;

/** The available dataflow analyses. */
public enum EDataflowAnalysis {

	/** Detection of values written but never read. */
	DEAD_STORE,

	/** Detection of possible null pointer dereferences. */
	NULL_POINTER,

	/** Generation of the per-method taint graphs. */
	TAINT_GRAPH_GENERATOR
}
