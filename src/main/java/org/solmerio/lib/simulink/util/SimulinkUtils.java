package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Utility methods for Simulink models. */
public class SimulinkUtils {

	/** Returns all blocks below the given block (excluding it) in depth-first pre-order. */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		collectBlocks(block, result);
		return result;
	}

	/** Adds the blocks below the given block to the result in depth-first pre-order. */
	private static void collectBlocks(SimulinkBlock block, List<SimulinkBlock> result) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			// A parent comes before its children, and siblings keep their insertion order.
			result.add(subBlock);
			collectBlocks(subBlock, result);
		}
	}

	/** Returns the number of states in all charts of the machine, including those inside sub charts. */
	public static int countStates(StateflowMachine machine) {
		int count = 0;
		for (StateflowChart chart : machine.getCharts()) {
			count += countStates(chart);
		}
		return count;
	}

	/** Returns the number of states in the chart view, including those inside sub charts. */
	private static int countStates(StateflowChart chart) {
		int count = 0;
		for (StateflowNodeBase node : chart.getNodes()) {
			if (node instanceof StateflowState) {
				count++;
				if (((StateflowState) node).isSubChart()) {
					// Nodes of a sub chart live only in its own view, so they are counted by
					// recursing into it. The state itself is counted in the outer view.
					count += countStates(((StateflowState) node).getSubViewer());
				}
			}
		}
		return count;
	}

	/**
	 * Splits a Simulink ID into the names it consists of. Names are separated by '/'; a doubled "//" is a '/'
	 * inside a name. For example "m/a//b/c" gives [m, a/b, c]. An empty ID gives an empty list.
	 */
	public static List<String> splitSimulinkId(String id) {
		List<String> names = new ArrayList<>();
		if (id == null || id.isEmpty()) {
			return names;
		}
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c != '/') {
				name.append(c);
			} else if (i + 1 < id.length() && id.charAt(i + 1) == '/') {
				name.append('/');
				i++;
			} else {
				names.add(name.toString());
				name.setLength(0);
			}
		}
		// The last name is always added, so a trailing '/' yields an empty last name: "a/" gives
		// [a, ""].
		names.add(name.toString());
		return names;
	}
}
