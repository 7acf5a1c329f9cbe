package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysisState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.solmerio.lib.commons.test.TestDataManager;

/**
 * Base class for all dataflow analysis operations.
 * 
 * @param <StateT>
 *            the type of the program state
 * @param <DataT>
 *            the type of the elements in the dataflow analysis
 */
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowAnalysis {

	protected ISolmeRioLogger logger;
	/** Number of iterations after which the analysis is cut off. */
	private static final int MAX_ITERATIONS = 200000;
	/**
	 * Exit state per node, in analysis direction; cleared at each analysis start, so one instance
	 * must not analyse two graphs concurrently.
	 */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<>();

	/** Element currently being analyzed. */
	protected ITokenElement element;
	private StringBuilder graphVizBuilder;

	/** Based on this system property graphViz files will be generated. */
	private final static String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/**
	 * A pending visit of a node with the data flowing into it along one edge; the same node may be
	 * queued many times with different inputs.
	 */
	public class WorkItem {
		private final ControlFlowNode node;
		private final DataT input;

		public WorkItem(ControlFlowNode node, DataT input) {
			this.node = node;
			this.input = input;
		}

		public DataT getInput() {
			return input;
		}

		public ControlFlowNode getNode() {
			return node;
		}
	}

	protected void finalizeAnalysis(ControlFlowGraph controlFlowGraph, ResultT result) throws StorageException {
		// Default implementation to be overridden in subclass
	}

	protected List<ControlFlowGraph> getFileCFGs() throws SolmeRioException {
		// Unchecked cast: the element's "CFGs" value is assumed to hold only ControlFlowGraph
		// entries.
		return (List<ControlFlowGraph>) NodeUtils.getValue(element, "CFGs", List.class);
	}

	protected void putCFGAnalyisResult(ControlFlowGraph controlFlowGraph, ResultT result) throws SolmeRioException {
		// Results are keyed by the concrete subclass name, so each analysis type keeps its own map
		// on the element.
		if (element.getValue(getClass().getSimpleName()) == null) {
			element.setValue(getClass().getSimpleName(),
					new HashMap<ControlFlowGraph, DataflowAnalysisResult<?, ?>>());
		}
		HashMap<ControlFlowGraph, DataflowAnalysisResult<?, ?>> analysisResults =
				NodeUtils.getValue(element, getClass().getSimpleName(), HashMap.class);

		analysisResults.put(controlFlowGraph, result);
	}

	/**
	 * Returns the analysis result stored for the given CFG, or null if no results
	 * are stored in the element.
	 */
	protected ResultT getCFGAnalyisResult(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		if (element.getValue(getClass().getSimpleName()) == null) {
			return null;
		}

		HashMap<ControlFlowGraph, ResultT> analysisResults =
				NodeUtils.getValue(element, getClass().getSimpleName(), HashMap.class);
		return analysisResults.get(controlFlowGraph);
	}

	@Override
	public void analyze(ITokenElement element, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> falsePositiveFilters, ISolmeRioLogger logger) throws SolmeRioException {
		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			initializeGraphViz(controlFlowGraph);
		}
		this.logger = logger;
		this.element = element;
		PerformanceMonitor monitor = PerformanceMonitor.create();
		Deque<WorkItem> workList = initializeAnalysis(controlFlowGraph);

		int iteration = 0;
		while (!workList.isEmpty()) {
			// The limit is checked before each step, so at most getMaxIterations() + 1 steps run
			// before abort; no result is stored and no findings are created then.
			if (iteration > getMaxIterations()) {
				abortAnalysis(controlFlowGraph, outStates);
				statistics(iteration, monitor.stop(), false);
				logger.warn("Dataflow analysis " + getClass().getSimpleName() + " took too many iterations for method "
						+ controlFlowGraph.getMethodName() + " in element " + element.getUniformPath() + ". Aborting.");
				return;
			}

			++iteration;
			performIterationStep(controlFlowGraph, workList);
		}

		// Only reached once the worklist drains, meaning every out-state has stopped changing.
		ResultT result = getResult(controlFlowGraph, outStates);
		finalizeAnalysis(controlFlowGraph, result);

		// Save the result inside the element
		putCFGAnalyisResult(controlFlowGraph, result);

		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(falsePositiveFilters);
		creator.createFindings(element, result);
		statistics(iteration, monitor.stop(), true);

		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			finalizeGraphViz(controlFlowGraph);
		}
	}

	protected void abortAnalysis(ControlFlowGraph controlFlowGraph, Map<ControlFlowNode, StateT> outStates)
			throws StorageException {
		// Default implementation to be overridden in subclass
	}

	protected void statistics(int iterationCount, long timeInMillis, boolean analysisComplete) {
		// Default implementation to be overridden in subclass to
		// aggregate some statistics over all analyzed methods.
	}

	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/**
	 * Performs one iteration step in the analysis.
	 */
	private void performIterationStep(ControlFlowGraph controlFlowGraph, Deque<WorkItem> workList)
			throws SolmeRioException {
		WorkItem workItem = workList.pop();
		boolean initialOutState = false;

		// The first visit of a node always propagates, even if the input adds nothing, so
		// successors get visited at least once.
		if (!outStates.containsKey(workItem.node)) {
			outStates.put(workItem.node, getDefaultState(controlFlowGraph, workItem.node));
			initialOutState = true;
		}

		DataT newInput = transform(workItem.node, workItem.input);

		// Infeasible inputs are dropped without touching the out-state or enqueuing successors.
		if (!isFeasible(newInput)) {
			return;
		}

		// Successors are enqueued only when the out-state grew or this was the first visit; this
		// is what makes the loop terminate.
		if (!addToOutState(newInput, outStates.get(workItem.node),
				workItem.node) /* Downstream states can potentially be not up to date! */
				&& !initialOutState) {
			// Edges that changed nothing are drawn red in the debug graph.
			if (Boolean.getBoolean(GENERATE_GRAPHVIZ)
					&& workItem.input instanceof MethodTaintGraphGenerationAnalysisState) {
				MethodTaintGraphGenerationAnalysisState taintGraphStateInput =
						(MethodTaintGraphGenerationAnalysisState) workItem.input;

				graphVizBuilder.append(taintGraphStateInput.getCFGNodeId() + " -> " + workItem.node.getId()
						+ " [color=\"red\"];\n");
			}
			return;
		}

		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)
				&& workItem.input instanceof MethodTaintGraphGenerationAnalysisState) {
			MethodTaintGraphGenerationAnalysisState taintGraphStateInput =
					(MethodTaintGraphGenerationAnalysisState) workItem.input;

			graphVizBuilder.append(taintGraphStateInput.getCFGNodeId() + " -> " + workItem.node.getId() + ";\n");
		}

		// Successors in analysis direction: backward analyses walk to CFG predecessors.
		for (ControlFlowNode newSuccessor : getDataflowSuccessors(workItem.node)) {
			workList.add(new WorkItem(newSuccessor, newInput));
		}
	}

	protected abstract boolean isFeasible(DataT output);

	protected abstract boolean addToOutState(DataT input, StateT state, ControlFlowNode node);

	/**
	 * Computes the entry states from the exit states.
	 */
	protected Map<ControlFlowNode, StateT> computeInStates(ControlFlowGraph controlFlowGraph) {
		Map<ControlFlowNode, StateT> inStates = new HashMap<>();
		for (ControlFlowNode node : outStates.keySet()) {
			List<StateT> preStates = new ArrayList<>();
			for (ControlFlowNode predecessorNode : getDataflowPredecessors(node)) {
				StateT predecessorOutState = outStates.get(predecessorNode);
				// Nodes never reached have no out-state; the default state of the current node
				// stands in for them.
				if (predecessorOutState == null) { // Predecessor has not been processed so read default state
					predecessorOutState = getDefaultState(controlFlowGraph, node);
				}
				preStates.add(predecessorOutState);
			}

			inStates.put(node, join(preStates, node));
		}
		return inStates;
	}

	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(
			List<IFalsePositiveFilter> falsePositiveFilters);

	/**
	 * Initializes the analysis data and returns a queue containing the first
	 * element.
	 */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		// Clearing resets state from a previous graph analysed by this instance.
		outStates.clear();

		Deque<WorkItem> workList = new ArrayDeque<>();
		ControlFlowNode firstNode = getStartNode(controlFlowGraph);
		// Analysis starts from the CFG root when forward and the exit node when backward.
		workList.add(new WorkItem(firstNode, getDefaultInput(controlFlowGraph, firstNode)));
		return workList;
	}

	/** Returns the default state for the given node. */
	protected abstract StateT getDefaultState(ControlFlowGraph controlFlowGraph, ControlFlowNode node);

	/** Returns the default input for the given node. */
	protected abstract DataT getDefaultInput(ControlFlowGraph controlFlowGraph, ControlFlowNode node);

	/** Direction of the analysis. */
	protected abstract EDirection getDirection();

	private List<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return block.getSuccessors();
		}
		return block.getPredecessors();
	}

	protected List<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return block.getPredecessors();
		}
		return block.getSuccessors();
	}

	/** Joins the given states at the given node. */
	protected abstract StateT join(List<StateT> states, ControlFlowNode block);

	/** Computes the transformation of the given input for the given node. */
	protected abstract DataT transform(ControlFlowNode block, DataT input) throws SolmeRioException;

	protected abstract ResultT getResult(ControlFlowGraph controlFlowGraph, Map<ControlFlowNode, StateT> outStates);

	private ControlFlowNode getStartNode(ControlFlowGraph controlFlowGraph) {
		if (getDirection() == EDirection.FORWARD) {
			return controlFlowGraph.getRoot();
		}
		return controlFlowGraph.getExitNode();
	}

	public ITokenElement getElement() {
		return element;
	}

	/**
	 * Creates a new {@link #graphVizBuilder} and populates it with a list of all
	 * nodes. The list is obtained by a breadth-first search on the CFG.
	 */
	protected void initializeGraphViz(ControlFlowGraph controlFlowGraph) {
		// Non-word characters become underscores so the method name is a valid dot graph id.
		graphVizBuilder = new StringBuilder(
				"digraph " + controlFlowGraph.getMethodName().replaceAll("\\W", "_") + " {");

		// Always walks successors from the root, whatever the analysis direction, listing every
		// reachable node once.
		Deque<ControlFlowNode> todo = new ArrayDeque<>(Collections.singleton(controlFlowGraph.getRoot()));
		Set<ControlFlowNode> addedNodes = new HashSet<>();

		while (!todo.isEmpty()) {
			ControlFlowNode nodeToAdd = todo.poll();
			if (addedNodes.contains(nodeToAdd)) {
				continue;
			}
			graphVizBuilder.append(nodeToAdd.getId() + " [label = \"" + nodeToAdd.toString() + "\"];\n");
			todo.addAll(nodeToAdd.getSuccessors());
			addedNodes.add(nodeToAdd);
		}
	}

	/**
	 * Completes the graph viz construction and generates a png. Also it logs the
	 * absolute path to the generated file.
	 */
	protected void finalizeGraphViz(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		try {
			File outputFile = TestDataManager.getInstance(getClass()).getTestFile(
					controlFlowGraph.getMethodName().replaceAll("\\W", "_") + "_analysisGraph.png");
			FileSystemUtils.ensureParentDirectoryExists(outputFile);
			// The closing brace is added here because the builder is left open for edges appended
			// during the iterations.
			new GraphvizGenerator().generateFile(graphVizBuilder.toString() + "}", outputFile,
					EGraphvizOutputFormat.PNG);
			logger.log(ELogLevel.INFO, "Generated GraphViz file to " + outputFile.getAbsolutePath());

		} catch (IOException exception) {
			// Both failures are rethrown as SolmeRioException despite the "Ignoring" text, so the
			// analysis call fails.
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", exception);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during graphViz execution. Ignoring.", e);
		}
	}
}
