package com.melnevo.index.dataflow;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Turns the result of a dataflow analysis into findings on the analyzed element.
 *
 * @param <ResultT>
 *            the result type of the analysis
 */
public interface IDataflowFindingsCreator<ResultT extends DataflowAnalysisResult<?, ?>> {

	/** Creates the findings for the given result on the element. */
	void createFindings(ITokenElement element, ResultT result) throws SolmeRioException;
}
