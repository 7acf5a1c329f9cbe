/*
 * Builds a token element for a small Java method from in-memory bytes, shallow-parses its tokens,
 * builds its control flow graphs and stores them on the element under "CFGs". It then runs the
 * local taint graph generation on each graph, writing into an in-memory method taint graph index.
 * The test passes only if some sink in the resulting influence graph is reached from a source
 * reference whose name starts with "s@", the variable assigned from getParameter.
 */
package com.melnevo.index.dataflow.taintpropagation;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysis;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenElement;

/** Tests that the local taint analysis reports the flow from a source to a sink in a small method. */
public class MethodTaintGraphGenerationAnalysisTest {

	/** A method reading a request parameter and printing it through a copy. */
	private static final String CODE = "class A {\n  void m(Request request) {\n"
			+ "    String s = request.getParameter(\"x\");\n    String t = s;\n    System.out.println(t);\n  }\n}\n";

	/** The sink (println) must be influenced by the source (getParameter), via the local copy. */
	@Test
	public void testFlowFromSourceToSink() throws Exception {
		LoggerMock logger = new LoggerMock();
		// The code is stored as UTF-8 bytes and read with the same charset.
		TokenElement element = new TokenElement(
				new InMemoryContentAccessor("A.java", CODE.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8,
				ELanguage.JAVA, null);
		// The top-level entities from the shallow parser become one list of control flow graphs
		// for the file.
		List<ControlFlowGraph> graphs = new CFGConstructor().getControlFlowGraphs(ELanguage.JAVA, "A.java",
				ShallowParserFactory.createParser(ELanguage.JAVA).parseTopLevel(element.getTokens(logger)), logger);
		element.setValue("CFGs", graphs);
		MethodTaintGraphIndex graphIndex = new MethodTaintGraphIndex(new InMemoryStore());
		// Each index gets its own empty in-memory store, and the option set is empty, so no taint
		// option is switched on.
		MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(graphIndex,
				new MethodCallIndex(new InMemoryStore()), new MethodCallIndex(new InMemoryStore()), 1,
				EnumSet.noneOf(ETaintAnalysisOptions.class));
		for (ControlFlowGraph graph : graphs) {
			analysis.analyze(element, graph, Collections.emptyList(), logger);
		}

		// The first stored entry is taken; the code has a single method, m.
		MethodTaintGraph graph = graphIndex.getAllEntries().getSecond(0);
		boolean flowFound = false;
		for (Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : graph.getInfluenceGraph()
				.entrySet()) {
			// Only sink keys are examined; the |= keeps the flag true once any sink has a matching
			// source, so a later sink without one cannot reset it.
			if (entry.getKey().getType() == EReferenceType.SINK) {
				flowFound |= entry.getValue().stream().anyMatch(reference -> reference.getType() == EReferenceType.SOURCE
						&& reference.getReferenceName().startsWith("s@"));
			}
		}
		// The message includes the graph, to show its edges when no flow is found.
		Assert.assertTrue("Expected the source to reach the sink in " + graph, flowFound);
	}
}
