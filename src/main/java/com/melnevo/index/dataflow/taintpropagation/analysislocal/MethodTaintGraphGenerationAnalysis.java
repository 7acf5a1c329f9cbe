/*
 * Runs a forward dataflow pass over one method's control flow graph and stores the resulting taint
 * graph in a MethodTaintGraphIndex. initializeAnalysis must run first. It records the graph under
 * analysis, which getDefaultState, join, transform and statistics read, and it seeds the work list
 * with the results already kept for the file's initializer graphs. Each node goes to a
 * MethodTaintAnalysisNodeHandler with a fresh SSAcreator, and out states grow cumulatively through
 * addToOutState. Only the exit node's state becomes the result: local references are cleared from
 * it, and the graph is written to the index only when its dataflow differs from the stored one.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Forward dataflow analysis that builds the taint graph of a method.
 * 
 * The state of a CFGNode is its out state, which is propagated to the following nodes.
 * (The in state is the join of all out states of its predecessors.)
 * 
 * Since our state is cumulative, the state of the exit node is used as the result of the method.
 */
public class MethodTaintGraphGenerationAnalysis extends
		DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> {

	/**
	 * used to set some "versioning" to all modified references
	 */
	class SSAcreator {
		/**
		 * Id of the node whose assignments this instance versions; transform creates a new
		 * instance for every node, so the in-statement counter restarts at zero per node.
		 */
		private int cfgNodeId;
		/** counter for the case, that one CFGNode contains more than one assignment/influence (e.g. int j = i) */
		private int inStatementAssignmentCounter = 0;

		private SSAcreator(int cfgNodeId) {
			this.cfgNodeId = cfgNodeId;
		}

		/**
		 * Derives version strings from the node id. For node 7 the first call yields "7" and sets
		 * the counter to 1, and later calls yield "7-1", "7-2" and so on, so several assignments
		 * within one node stay distinct. With NO_SINGLE_STATIC_ASSIGNMENT every call yields "0"
		 * and the counter is untouched, so all references of a name share one version.
		 */
		String getNextSSA() {
			/* single static assignment disabled: all references share the same version */
			if (options.contains(ETaintAnalysisOptions.NO_SINGLE_STATIC_ASSIGNMENT)) {
				return "0";
			}

			if (inStatementAssignmentCounter == 0) {
				++inStatementAssignmentCounter;
				return String.valueOf(cfgNodeId);
			}

			return String.valueOf(cfgNodeId) + "-" + (inStatementAssignmentCounter++);
		}
	}

	/**
	 * Option flags read here and by SSAcreator, and passed on to the node handler and the
	 * initializer.
	 */
	private EnumSet<ETaintAnalysisOptions> options;

	private final MethodTaintGraphIndex methodTaintGraphIndex;
	private final MethodCallIndex methodCallIndex;
	private final MethodCallIndex inverseMethodCallIndex;

	/**
	 * Replaced at the start of every transform and handed to that node's handler, so versions it
	 * produces are unique only together with the node id.
	 */
	private SSAcreator ssaCreatorForNode = null;
	/**
	 * Graph under analysis, set in initializeAnalysis; methods without a graph argument take the
	 * method name from here, so it must be set before any state is created.
	 */
	private ControlFlowGraph currentCFG;
	/**
	 * Sentinel state passed to every node handler; isFeasible compares a transform result to it by
	 * identity, so an equal but distinct state still counts as feasible.
	 */
	private final MethodTaintGraphGenerationAnalysisState infeasibleState = new MethodTaintGraphGenerationAnalysisState(
			new ControlFlowNode(), "dummyMethodIdentifier");

	/**
	 * Timestamp put on every MethodTaintGraph built in finalizeAnalysis.
	 */
	private long commitTimestamp;

	public MethodTaintGraphGenerationAnalysis(MethodTaintGraphIndex resultIndex, MethodCallIndex methodCallIndex,
			MethodCallIndex inverseMethodCallIndex, long commitTimestamp, EnumSet<ETaintAnalysisOptions> options) {
		this.options = options;
		this.commitTimestamp = commitTimestamp;
		methodTaintGraphIndex = resultIndex;
		this.methodCallIndex = methodCallIndex;
		this.inverseMethodCallIndex = inverseMethodCallIndex;
	}

	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState getDefaultState(ControlFlowGraph cfg, ControlFlowNode node) {
		// Uses currentCFG rather than the cfg argument, so initializeAnalysis must already have
		// run for the graph being analysed.
		String methodIdentifier = MethodTaintGraphIndex.buildMethodIdentifier(getElement().getUniformPath(),
				currentCFG.getMethodName());

		return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState transform(ControlFlowNode cfgNode,
			MethodTaintGraphGenerationAnalysisState inState) throws SolmeRioException {

		// A new SSAcreator per call restarts the in-statement counter for each node, while the
		// node id keeps versions from different nodes apart.
		ssaCreatorForNode = new SSAcreator(cfgNode.getId());

		MethodTaintAnalysisNodeHandler nodeHandler = new MethodTaintAnalysisNodeHandler(options, infeasibleState,
				getElement(), ssaCreatorForNode, logger, currentCFG);

		MethodTaintGraphGenerationAnalysisState outState = nodeHandler.processNode(cfgNode, inState);

		boolean debug = false;
		if (debug) {
			String location = "no location";
			if (!cfgNode.getTokens().isEmpty()) {
				location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element).toString();
			}

			System.out.println("transform on CFG Node " + cfgNode.getId() + ": " + cfgNode + "@" + location);
			System.out.println("INPUT State : " + inState);
			System.out.println("OUTPUT State: " + outState);
			System.out.println();
		}

		return outState;
	}

	/**
	 * Resolves each name through getReference, so names without a current reference get a new
	 * LOCAL reference that is also stored in the given state; the result holds each distinct
	 * reference once.
	 */
	public static Set<TaintGraphReferenceBase> getReferences(Set<String> variableNames, MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
		Set<TaintGraphReferenceBase> references = new HashSet<TaintGraphReferenceBase>(); 
		for (String variableName: variableNames) {
			references.add(getReference(variableName, state, ssaCreator));
		}
		return references;
	}

	/**
	 * Returns the name's current reference if the state has one; otherwise creates a LOCAL
	 * reference versioned by ssaCreator and registers it as current, so a second lookup of the
	 * same name returns the same object.
	 */
	public static TaintGraphReferenceBase getReference(String variableName, MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
		if (state.containsReferenceFor(variableName)) {
			return state.getReferenceFor(variableName);
		}

		/** not found -> create new and add this to the currentReference Map */
		VariableTaintGraphReference local = new VariableTaintGraphReference(variableName,
				ssaCreator.getNextSSA(), TaintGraphReferenceBase.EReferenceType.LOCAL, null, state.getMethodIdentifier());
		state.putReferenceFor(variableName, local);

		return local;
	}

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// getDefaultState and join read the method name from this field, so it is set before any
		// other step.
		currentCFG = cfg;
		Deque<WorkItem> initialWorkItemStack = super.initializeAnalysis(cfg);

		Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyisResultForInitializerMethods = new HashSet<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>();

		// Collects stored results of the file's initializer graphs; putCFGAnalyisResult keeps
		// results only for such graphs, and a graph with no stored result yields null and is
		// skipped.
		for (ControlFlowGraph fileCFG : getFileCFGs()) {
			if (!fileCFG.isInitializerCode()) {
				/** only consider "init" cfgs */
				continue;
			}

			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getCFGAnalyisResult(
					fileCFG);
			if (result != null) {
				analyisResultForInitializerMethods.add(result);
			}
		}

		// The initializer receives the base work list and the collected initializer results and
		// returns the work list the analysis starts from.
		MethodTaintAnalysisInitializer initializer = new MethodTaintAnalysisInitializer(logger, getElement(), options);

		initialWorkItemStack = initializer.initializeAnalysis(cfg, initialWorkItemStack,
				analyisResultForInitializerMethods);
		return initialWorkItemStack;
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		// The returned creator's createFindings does nothing, so this analysis reports no
		// findings; its output goes to the taint graph index instead.
		return new IDataflowFindingsCreator<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>() {
			@Override
			public void createFindings(ITokenElement node,
					DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
			}
		};
	}

	@Override
	protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getResult(
			ControlFlowGraph cfg, Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {
		// Only the exit node gets an entry; when there is no out state for the exit node, the
		// result holds an empty map.
		Map<ControlFlowNode, Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> finalNodeMap = new HashMap<ControlFlowNode, Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>();
		if (outStates.get(cfg.getExitNode()) != null) {
			MethodTaintGraphGenerationAnalysisState finalState = outStates.get(cfg.getExitNode());
			// clearLocalReferences receives the influence map, the current references and the
			// calls gathered from METHOD_CALL_INPUT keys, and yields the map stored for the exit
			// node.
			finalNodeMap.put(cfg.getExitNode(),
					MethodTaintGraph.clearLocalReferences(finalState.getUnmodifiableInfluenceMap(), finalState.getUnmodifiableReferenceMap(), finalState.getMethodCallReferences()));
		}
		return new DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>(cfg, finalNodeMap);
	}

	@Override
	protected void finalizeAnalysis(ControlFlowGraph cfg,
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result)
			throws StorageException {
		// A missing exit entry falls back to an empty map, so a graph, possibly empty, is still
		// built and compared.
		UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> resultMap = result.getFacts()
				.getSecondMap(cfg.getExitNode());
		if (resultMap == null) {
			resultMap = CollectionUtils.asUnmodifiable(Collections.emptyMap());
		}

		String methodIdentifier = MethodTaintGraphIndex.buildMethodIdentifier(getElement().getUniformPath(),
				cfg.getMethodName());

		MethodTaintGraph methodTaintGraph = MethodTaintGraph.fromMap(methodIdentifier, resultMap, commitTimestamp);

		// Writes only when the new graph's dataflow differs from the stored value, so a changed
		// commit timestamp alone never causes an update.
		if (!methodTaintGraph.containsSameDataflowAs(methodTaintGraphIndex.getValue(methodIdentifier))) {
			methodTaintGraphIndex.setValue(methodIdentifier, methodTaintGraph);
		}
	}

	/**
	 * store partial results in case of abortion
	 */
	@Override
	protected void abortAnalysis(ControlFlowGraph cfg,
			Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) throws StorageException {
		super.abortAnalysis(cfg, outStates);

		// With STORE_PARTIAL_GRAPH_ON_ABORT the out states reached so far pass through getResult
		// and finalizeAnalysis exactly like a completed run.
		if (options.contains(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT)) {

			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getResult(cfg,
					outStates);
			finalizeAnalysis(cfg, result);
		}
	}

	@Override
	protected boolean addToOutState(MethodTaintGraphGenerationAnalysisState transformationResult,
			MethodTaintGraphGenerationAnalysisState outputState, ControlFlowNode node) {
		// Merges cumulatively into the existing out state; the returned flag tells the base class
		// whether anything was added.
		return outputState.addNewReferencesAndInfluences(transformationResult);
	}

	@Override
	protected boolean isFeasible(MethodTaintGraphGenerationAnalysisState transformationResult) {
		return transformationResult != infeasibleState;
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState getDefaultInput(ControlFlowGraph cfg, ControlFlowNode node) {
		return getDefaultState(cfg, node);
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states,
			ControlFlowNode node) {
		String methodIdentifier = MethodTaintGraphIndex.buildMethodIdentifier(getElement().getUniformPath(),
				currentCFG.getMethodName());
		// With no predecessor states a fresh empty state for this node is returned, because the
		// state-level join returns null for an empty list.
		if (states.isEmpty()) {
			return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
		}
		return MethodTaintGraphGenerationAnalysisState.join(states);
	}

	@Override
	protected int getMaxIterations() {
		return 600000;
	}

    /**
     * Static, so shared by all instances and never reset here; it turns true once any run aborts.
     */
    public static boolean debugAnalysisWasAborted = false;

	/**
	 * Static map from uniform path, "#" and method name to the iteration count of that method's
	 * latest run; a later run of the same method overwrites the entry.
	 */
	public static HashMap<String, Integer> debugAnalysisIterationPerMethod = new HashMap<String, Integer>();
	
	 /** log statistics of dataflow analysis */ 
	@Override
	protected void statistics(int iterations, long millis, boolean success) {
		// Only runs that took over 60 seconds or aborted are logged; the iteration map below is
		// updated for every run.
		if (millis > 60000 || !success) {

			// Splits millis into whole minutes and leftover seconds: 125000 ms gives 2 minutes and
			// 125 minus 120 seconds, so "2 min, 5 sec".
			String timeFormatted = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millis),
					TimeUnit.MILLISECONDS.toSeconds(millis)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

			String optionalAborted = "";
			if (!success) {
				optionalAborted = "(aborted)";
			}

			logger.debug("Long TaintGraphGeneration" + optionalAborted + ": iterations: " + iterations + ", time: "
					+ timeFormatted + ", method: " + currentCFG.getMethodName());
		}

		if (!success) {
			debugAnalysisWasAborted = true;
		}

		debugAnalysisIterationPerMethod.put(getElement().getUniformPath() + "#" + currentCFG.getMethodName(), iterations);
	}

	@Override
	protected void putCFGAnalyisResult(ControlFlowGraph cfg,
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result)
			throws SolmeRioException {
		// Keeps results only for initializer graphs, which initializeAnalysis looks up for the
		// file's other methods; method results reach the taint graph index through
		// finalizeAnalysis.
		if (cfg.isInitializerCode()) {
			super.putCFGAnalyisResult(cfg, result);
		}
	}

}
