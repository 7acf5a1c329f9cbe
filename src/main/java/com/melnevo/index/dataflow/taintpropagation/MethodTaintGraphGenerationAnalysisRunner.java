/*
 * Builds one taint graph per method of each supported element. Each element's control flow graphs
 * are read from its "CFGs" value, overly complex ones are dropped, and each remaining graph gets
 * its own MethodTaintGraphGenerationAnalysis, which writes into the taint graph and call indexes.
 * Graph keys have the form uniformPath + "#" + method name. setUp first removes all graphs of
 * deleted elements. After an element is analyzed, graphs for methods that no longer have a CFG are
 * removed. finish updates the barrier index with the commit once all elements are done.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A solmerio step that runs the method taint graph generation for each element.
 */
@ASolmeRioProcessor(description = "")
public class MethodTaintGraphGenerationAnalysisRunner extends
		ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** {@link MethodTaintGraphBarrierIndex} */
	@ASolmeRioFieldParameter(parameter = "method-taint-graph-barrier", attribute = "rw-index", description = "")
	public MethodTaintGraphBarrierIndex barrierIndex;

	/** {@link MethodTaintGraphIndex} */
	@ASolmeRioFieldParameter(parameter = "method-taint-graphs", attribute = "rw-index", description = "")
	public MethodTaintGraphIndex methodTaintGraphIndex;

	/** {@link MethodCallIndex} */
	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "rw-index", description = "")
	public MethodCallIndex methodCallIndex;

	/** {@link MethodCallIndex} */
	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "rw-index", description = "")
	public MethodCallIndex inverseMethodCallIndex;

	/** Content delta. Used to remove graphs of deleted elements. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", optional = true, description = "The content delta.")
	public KeyDelta changes = KeyDelta.EMPTY;

	/** Commit descriptor */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Options for this step of the taint analysis. */
	private final EnumSet<ETaintAnalysisOptions> options = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/** Adds an option for the taint analysis step. */
	@ASolmeRioParameter(name = "taint-analysis-option", description = "A list of options for this step of the analysis.")
	public void addOption(
			@ASolmeRioAttribute(name = "values", description = "option value.") ETaintAnalysisOptions optionName) {
		// Options collect in an EnumSet, so adding the same option twice has no effect; the set is
		// passed unchanged to every analysis this step creates.
		options.add(optionName);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) {
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		// The static debugAnalysisIterationPerMethod is shared by all analyses, so it is cleared
		// once per element to keep entries from the previous element out of this one.
		MethodTaintGraphGenerationAnalysis.debugAnalysisIterationPerMethod.clear();

		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("Creating TaintGraphs for element " + element.getName());
		}

		List<ControlFlowGraph> cfgs = NodeUtils.getTypedList(element, "CFGs", ControlFlowGraph.class);

		// A null list means the element has no "CFGs" value; the element is skipped, and its
		// existing graphs are not pruned either.
		if (cfgs == null) {
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().warn("Did not find any control flow graphs on element " + element.getUniformPath()
						+ ". Ignoring this element completely.");
			}
			return;
		}
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug("Got " + cfgs.size() + " CFGs for element " + element.getName());
		}

		// Filtering changes cfgs in place, so graphs of methods found too complex are also absent
		// from the list passed on for pruning below.
		filterComplexControlFlowGraphs(cfgs);
		for (ControlFlowGraph cfg : cfgs) {
			analyzeControlFlowGraph(element, cfg);
		}

		// Clears whatever is stored on the element under the analysis class's simple name, now
		// that every CFG of the element has been processed.
		element.setValue(MethodTaintGraphGenerationAnalysis.class.getSimpleName(), null);
		removeGraphsForDeletedMethods(element.getUniformPath(), cfgs);
	}

	/**
	 * Derives the expected keys from the CFGs that remain and deletes every index entry for this
	 * path that is not among them. For example, with CFGs foo and bar for "a/B.java" and stored
	 * keys for foo, bar and baz, only "a/B.java#baz" is removed.
	 */
	private void removeGraphsForDeletedMethods(String uniformPath, List<ControlFlowGraph> changedGraphs) {
		Set<String> changedKeys = changedGraphs.stream().map(cfg -> uniformPath + "#" + cfg.getMethodName())
				.collect(Collectors.toSet());
		try {
			// The trailing "#" keeps a path such as "a/B" from also matching entries of "a/Bx".
			Set<String> presentKeys = methodTaintGraphIndex.getEntriesStartingWith(uniformPath + "#").stream()
					.map(Pair::getFirst).collect(Collectors.toSet());

			methodTaintGraphIndex.removeValues(new ArrayList<>(CollectionUtils.differenceSet(presentKeys, changedKeys)));
		} catch (StorageException e) {
			getLogger().error("Failed to delete method taint graphs for deleted methods.", e);
		}
	}

	private void analyzeControlFlowGraph(ITokenElement element, ControlFlowGraph cfg) {
		if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
			getLogger().debug(
					"Creating MethodTaintGraph for method " + cfg.getMethodName());
		}

		String memoryErrorMessage = "Taint propagation analysis failed badly in element " + element.getUniformPath()
				+ ", method " + cfg.getMethodName();
		try {
			// A new analysis is built for every CFG, while the indexes and option set it receives
			// are shared among all of them.
			MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(methodTaintGraphIndex,
					methodCallIndex, inverseMethodCallIndex, commit.getTimestamp(), options);

			analysis.analyze(element, cfg, null, getLogger());
		} catch (Exception e) {
			getLogger().error(
					"Taint propagation analysis failed badly in element " + element.getUniformPath()
							+ ", method " + cfg.getMethodName(),
					e);
		} catch (OutOfMemoryError | StackOverflowError e) {
			getLogger().error(memoryErrorMessage, e);
			throw e;
		}
	}

	private void filterComplexControlFlowGraphs(List<ControlFlowGraph> cfgs) {
		// A ListIterator is used so matching entries can be removed during the loop without a
		// ConcurrentModificationException.
		ListIterator<ControlFlowGraph> iterator = cfgs.listIterator();
		while (iterator.hasNext()) {
			ControlFlowGraph current = iterator.next();
			if (isTooComplex(current)) {
				iterator.remove();
				getLogger().warn("ignoring CFG for " + current.getMethodName() + " since it is too complex.");
			}
		}
	}

	/**
	 * Under 50 statements a CFG never counts as too complex. For 100 statements of which 95 begin
	 * with PERFORM, the ratio is 0.95 > 0.9, so it is too complex. Any other CFG is too complex
	 * only above 3000 statements.
	 */
	private static boolean isTooComplex(ControlFlowGraph current) {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(current.getEntities(),
				EShallowEntityType.STATEMENT);
		int statementCount = statements.size();

		if (statementCount < 50) {
			return false;
		}

		// The emptiness check guards get(0) for statements that have no own start tokens.
		long performStatements = statements.stream().filter(
				statement -> !statement.ownStartTokens().isEmpty() && statement.ownStartTokens().get(0).getType() == ETokenType.PERFORM)
				.count();

		// The cast to double avoids integer division, which would give 0 for any count below the
		// total.
		if (performStatements / (double) statementCount > 0.9) {
			// heuristic check for code consisting almost only of PERFORM statements
			return true;
		}
		return statementCount > 3000;
	}

	@Override
	protected void setUp(ITokenResource root) throws SolmeRioException {
		super.setUp(root);

		// Turns each deleted element key into the prefix "key#", so only that element's method
		// graphs match. This runs before any element is analyzed.
		List<String> deleted = changes.getDeletedKeysAsStrings().stream().map(name -> name + "#")
				.collect(Collectors.toList());
		methodTaintGraphIndex.removeEntriesStartingWith(deleted);
	}

	@Override
	protected void finish(ITokenResource root) throws SolmeRioException {
		super.finish(root);
		// Runs after all elements, recording this step's commit in the barrier index.
		barrierIndex.modifyIndex(commit);
	}

	/**
	 * Declares no keys; the returned array is always empty.
	 */
	protected String[] getKeys() {
		return new String[0];
	}

}
