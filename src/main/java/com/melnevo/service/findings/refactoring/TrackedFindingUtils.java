package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Utility methods for the lines of tracked findings and the method containing them. */
public class TrackedFindingUtils {

	/** Returns the first line of the finding, or -1 if its location has no lines. */
	public static int getStartLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		return -1;
	}

	/** Returns the last line of the finding, or -1 if its location has no lines. */
	public static int getEndLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawEndLine();
		}
		return -1;
	}

	/**
	 * Returns the graph of the innermost method containing the first line of the finding.
	 * 
	 * @throws SolmeRioException
	 *             if no method contains the finding.
	 */
	public static ControlFlowGraph getControlFlowGraphOfMethodFromFinding(List<ControlFlowGraph> graphs,
			TrackedFinding finding) throws SolmeRioException {
		// Only the start line is matched, so a finding that runs past the end of its method still
		// selects that method.
		int line = getStartLine(finding);
		ControlFlowGraph result = null;
		int resultLength = Integer.MAX_VALUE;
		for (ControlFlowGraph graph : graphs) {
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(graph.getEntities(),
					EShallowEntityType.METHOD);
			if (methods.isEmpty()) {
				continue;
			}
			// Only the first method entity of each graph is considered.
			ShallowEntity method = methods.get(0);
			// This is end minus start without the +1 used by Method.getLength. That is harmless
			// here because the value is only compared with other lengths.
			int length = method.getEndLine() - method.getStartLine();
			// The smallest span containing the line wins. Because the comparison is strict, a tie
			// keeps the earlier graph: two methods of length 5 resolve to the one listed first.
			if (method.getStartLine() <= line && line <= method.getEndLine() && length < resultLength) {
				result = graph;
				resultLength = length;
			}
		}
		if (result == null) {
			throw new SolmeRioException("No method found containing line " + line + " of finding " + finding);
		}
		return result;
	}
}
