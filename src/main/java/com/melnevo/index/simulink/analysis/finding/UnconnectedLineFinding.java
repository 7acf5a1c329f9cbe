/*
 * Reports each line in a Simulink model that lacks a source port or a destination port, walking
 * all blocks depth-first and checking the lines each block contains.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFinding;
import com.melnevo.index.simulink.analysis.SimulinkFindingBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Marks all lines which lack a source port or a destination port. */
@ASimulinkFinding(name = "Unconnected line", description = "Marks lines which are not connected.", group = "Unconnected Simulink Model")
public class UnconnectedLineFinding extends SimulinkFindingBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Lines are read from their containing block, so lines at every nesting level of the
			// depth-first listing are checked.
			for (SimulinkLine line : block.getContainedLines()) {
				// A line missing both ends still produces only one finding.
				if (line.getSrcPort() == null || line.getDstPort() == null) {
					createFindingForLine(line, "Unconnected line");
				}
			}
		}
	}

}
