package com.melnevo.index.dataflow;

/** Direction in which a dataflow analysis propagates its facts. */
public enum EDirection {

	/** From the CFG root along successor edges. */
	FORWARD,

	/** From the CFG exit along predecessor edges. */
	BACKWARD
}
