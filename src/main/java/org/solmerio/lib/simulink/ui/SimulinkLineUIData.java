package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkPortBase;

/** UI data of a line: its ends as block name and port index (null when unconnected). */
public class SimulinkLineUIData extends SimulinkUiDataBase {

	/** Name of the source block or null. */
	private final String srcBlock;

	/** Index of the source port or null. */
	private final String srcPort;

	/** Name of the destination block or null. */
	private final String dstBlock;

	/** Index of the destination port or null. */
	private final String dstPort;

	/** Constructor. */
	public SimulinkLineUIData(SimulinkLine line) {
		// Lines have no name of their own in the ID, so one is built from their ends.
		super(obtainArtificialId(line), line.getName());
		srcBlock = blockName(line.getSrcPort());
		srcPort = portIndex(line.getSrcPort());
		dstBlock = blockName(line.getDstPort());
		dstPort = portIndex(line.getDstPort());
	}

	/**
	 * Returns an ID for the line (lines have none in the model): the ID of the containing block, followed by
	 * "/source->destination", where each end is "block name:port index" or "?" if unconnected.
	 */
	public static String obtainArtificialId(SimulinkLine line) {
		// Container "m/Sub", source "Gain" port "1" and no destination give "m/Sub/Gain:1->?". Two
		// lines with the same ends in one container get the same ID.
		return line.getContainer().getId() + "/" + describe(line.getSrcPort()) + "->" + describe(line.getDstPort());
	}

	/** Returns "block name:port index" for the port or "?" for null. */
	private static String describe(SimulinkPortBase port) {
		if (port == null) {
			return "?";
		}
		// Escaping keeps a '/' inside a block name from being read as a path separator.
		return port.getBlock().getName().replace("/", "//") + ":" + port.getIndex();
	}

	/** Returns the name of the port's block or null. */
	private static String blockName(SimulinkPortBase port) {
		// Unlike describe, the name is returned unescaped.
		return port == null ? null : port.getBlock().getName();
	}

	/** Returns the port index or null. */
	private static String portIndex(SimulinkPortBase port) {
		return port == null ? null : port.getIndex();
	}
}
