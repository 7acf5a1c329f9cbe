package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFinding;
import com.melnevo.index.simulink.analysis.SimulinkFindingBase;

import java.util.Collection;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Marks all blocks, which have unconnected ports. These should be checked as they might be an error. */
@ASimulinkFinding(name = "Unconnected port", description = "Marks blocks with unconnected ports.", group = "Unconnected Simulink Model")
public class UnconnectedPortFinding extends SimulinkFindingBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// At most one finding is reported per block, no matter how many of its ports are open.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {

			// Top-level blocks of library models are not checked.
			if (model.isLibrary() && block.getParent() == model) {
				continue;
			}

			if (hasUnconnectedPorts(block)) {
				createFindingForBlock(block, "Block has unconnected port");
			}
		}
	}

	/** Returns whether the given block has any unconnected ports. */
	private static boolean hasUnconnectedPorts(SimulinkBlock block) {
		return isAnyUnconnected(block.getInPorts()) || isAnyUnconnected(block.getOutPorts());
	}

	/** Returns whether any port in the given collection is unconnected. */
	private static boolean isAnyUnconnected(Collection<? extends SimulinkPortBase> ports) {
		// Returns on the first unconnected port. An empty collection counts as fully connected.
		for (SimulinkPortBase port : ports) {
			if (!port.isConnected()) {
				return true;
			}
		}
		return false;
	}

}
