package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis;
import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysis;

import java.util.List;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Runs the null pointer or the dead store analysis on every control flow graph stored at the elements (see
 * {@link ControlFlowGraphCreator}); the findings passing the language's false positive filters are attached to the
 * elements. A method whose analysis fails is logged and skipped.
 */
@ASolmeRioProcessor(description = "Runs a data flow analysis on the control flow graphs of the elements.")
public class DataflowAnalysisRunner extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** The analysis to run (null pointer or dead store). */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "type", description = "The analysis to run.")
	public EDataflowAnalysis analysis;

	/** Whether unused parameters are only reported for static and private methods. */
	private boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/** The configuration handed to the false positive filters. */
	private final DataflowConfiguration configuration = new DataflowConfiguration() {
		/** Returns the configured value. */
		@Override
		public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
			// Reads the field on each call, so a value set through setConfig after this object is
			// built is still seen by the filters.
			return reportUnusedStaticAndPrivateMethodParameters;
		}
	};

	/** Sets the analysis options. */
	@ASolmeRioParameter(name = "config", maxOccurrences = 1, description = "Options of the analysis.")
	public void setConfig(@ASolmeRioAttribute(name = "reportUnusedStaticAndPrivateMethodParameters", description = "If true, "
			+ "unused parameters are only reported for static and private methods.") boolean report) {
		// Called at most once (maxOccurrences = 1); without it the default true stays in effect.
		reportUnusedStaticAndPrivateMethodParameters = report;
	}

	/** Adds an identifier whose occurrence in a method filters its null pointer findings. */
	@ASolmeRioParameter(name = "identifierBasedFilter", description = "Identifiers filtering null pointer findings.")
	public void addIdentifierBasedFilter(
			@ASolmeRioAttribute(name = "identifier", description = "The identifier.") String identifier) {
		// Identifiers accumulate over all occurrences of the parameter and are never cleared.
		configuration.getIdentifierBasedFilters().add(identifier);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) {
		// Elements without stored graphs yield null and are skipped, so no filters are created for
		// them.
		List<ControlFlowGraph> graphs = NodeUtils.getTypedList(element, ControlFlowGraphCreator.CFGS_KEY,
				ControlFlowGraph.class);
		if (graphs == null) {
			return;
		}
		// The filters are built once per element and shared by all of its graphs.
		List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory.createFilters(analysis,
				element.getLanguage(), configuration);
		for (ControlFlowGraph graph : graphs) {
			try {
				// A new analysis object for every graph, so state from one method cannot leak into
				// the next.
				createAnalysis().analyze(element, graph, filters, getLogger());
			} catch (SolmeRioException | RuntimeException e) {
				// One failing graph is logged and the remaining graphs of the element still run;
				// an unsupported analysis type fails and is logged once per graph.
				getLogger().error("Data flow analysis " + analysis + " failed for method " + graph.getMethodName()
						+ " in " + element.getUniformPath() + ": " + e.getMessage(), e);
			}
		}
	}

	/** Creates a fresh analysis instance (analyses keep per-graph state). */
	private IDataflowAnalysis createAnalysis() throws SolmeRioException {
		switch (analysis) {
		case NULL_POINTER:
			return new NullPointerAnalysis();
		case DEAD_STORE:
			return new DeadStoreAnalysis();
		default:
			// Reached for TAINT_GRAPH_GENERATOR, which this runner cannot execute.
			throw new SolmeRioException("Unsupported data flow analysis " + analysis);
		}
	}
}
