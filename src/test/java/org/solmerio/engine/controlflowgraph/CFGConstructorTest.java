package org.solmerio.engine.controlflowgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariabeWriteType;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Tests that the control flow rules link the statements of a small method. */
public class CFGConstructorTest {

	/** If/else branches join, the loop head branches into its body and behind it, the return reaches the exit. */
	@Test
	public void testStatementsOfMethodAreLinked() throws Exception {
		String code = "class A { int f(int x) { int y = 0; if (x > 1) { y = x; } else { y = 2; } "
				+ "while (y < 5) { y++; } return y; } }";
		// Parsed as C#, whose syntax this snippet also fits.
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.CS)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.CS));
		List<ControlFlowGraph> graphs = new CFGConstructor().getControlFlowGraphs(ELanguage.CS, "a.cs", entities,
				null);
		assertEquals(1, graphs.size());
		ControlFlowGraph graph = graphs.get(0);
		assertEquals("A.f", graph.getMethodName());
		// Compared as sorted sets, so the order of the defined variables does not matter; the
		// parameter x counts as defined.
		assertEquals(new TreeSet<>(List.of("x", "y")), new TreeSet<>(graph.getDefinedVariables()));

		ControlFlowNode root = graph.getRoot();
		// The root node carries the write of the parameter x.
		assertEquals("x", root.getReadWriteInfo().getAllWrites().get(0).getChangedVariable());
		assertEquals("[int y = 0 ;]", successors(root));
		ControlFlowNode condition = node(graph, "if ( x > 1 ) {");
		assertTrue(condition.isConditional());
		// The then branch comes before the else branch in the successor list.
		assertEquals("[y = x ;, y = 2 ;]", successors(condition));
		ControlFlowNode loop = node(graph, "while ( y < 5 ) {");
		// Both branch ends and the back edge of the loop body reach the loop head; sorted as text,
		// "y ++ ;" comes first.
		assertEquals("[y ++ ;, y = 2 ;, y = x ;]", predecessors(loop));
		// The body comes first and the statement behind the loop second; that second one is the
		// no-branch.
		assertEquals("[y ++ ;, return y ;]", successors(loop));
		assertEquals("return y ;", text(loop.getNoBranch()));
		// y++ is the last statement of the body, so it leads back to the loop head.
		assertTrue(node(graph, "y ++ ;").continuesWithLoopReturnEdge());
		assertEquals(List.of(graph.getExitNode()), node(graph, "return y ;").getSuccessors());
		assertTrue(graph.getExitNode().isSynthetic());
	}

	/** ABAP's IS BOUND holds for a non-null reference, IS NOT BOUND for a null one. */
	@Test
	public void testAbapIsBoundCondition() {
		// getAssumedWrites(true) gives the writes assumed when the condition holds.
		assertEquals(EVariabeWriteType.VALUE, new Condition(ScannerUtils.getTokens("r IS BOUND", ELanguage.ABAP))
				.getAssumedWrites(true).get(0).getType());
		assertEquals(EVariabeWriteType.NULL, new Condition(ScannerUtils.getTokens("r IS NOT BOUND", ELanguage.ABAP))
				.getAssumedWrites(true).get(0).getType());
	}

	/** A value read through a member of a variable is no copy of that variable. */
	@Test
	public void testMemberAccessValueIsNoCopy() throws Exception {
		String code = "class A { int f(string s) { int n = s.Length; return n; } }";
		ControlFlowGraph graph = new CFGConstructor().getControlFlowGraphs(ELanguage.CS, "a.cs",
				ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(ScannerUtils.getTokens(code, ELanguage.CS)),
				null).get(0);
		// The write of n is OTHER, not a copy of s, because the value comes through the member
		// Length.
		assertEquals("[n := OTHER]", node(graph, "int n = s . Length ;").getReadWriteInfo().getAllWrites().toString());
	}

	/** Returns the node with the given token text. */
	private static ControlFlowNode node(ControlFlowGraph graph, String text) {
		// findFirst().get() throws NoSuchElementException if no node has the text, and the first
		// depth-first match wins, so asserted texts must be unique.
		return VisitorUtils.listAllDepthFirst(graph.getRoot(), ControlFlowNode.WALKER).stream()
				.filter(node -> text.equals(text(node))).findFirst().get();
	}

	/** Returns the texts of the successors. */
	private static String successors(ControlFlowNode node) {
		return node.getSuccessors().stream().map(CFGConstructorTest::text).collect(Collectors.toList()).toString();
	}

	/** Returns the texts of the predecessors. */
	private static String predecessors(ControlFlowNode node) {
		// Sorted, so the assertion ignores the order of predecessors; successors keep their list
		// order.
		Set<String> texts = node.getPredecessors().stream().map(CFGConstructorTest::text)
				.collect(Collectors.toCollection(TreeSet::new));
		return texts.toString();
	}

	/** Returns the token texts of the node joined by blanks. */
	private static String text(ControlFlowNode node) {
		// Tokens are joined by blanks, so "y++;" reads "y ++ ;".
		return node.getTokens().stream().map(IToken::getText).collect(Collectors.joining(" "));
	}
}
