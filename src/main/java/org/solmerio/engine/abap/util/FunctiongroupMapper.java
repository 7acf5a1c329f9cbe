package org.solmerio.engine.abap.util;

import java.util.Map;

/**
 * Maps the procedures (function modules) of ABAP function groups to their function group. The map is stored at the
 * ABAP root resource and shared by all mappers created for it.
 */
public class FunctiongroupMapper {

	/** Function group by procedure name. */
	private final Map<String, String> functionGroupByProcedure;

	/** Constructor. */
	public FunctiongroupMapper(Map<String, String> functionGroupByProcedure) {
		// The map is kept by reference, so entries that other mappers put into the shared map are
		// seen here too.
		this.functionGroupByProcedure = functionGroupByProcedure;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return functionGroupByProcedure.toString();
	}
}
