package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A port of a {@link SimulinkBlock}. The index is the port number ("1", "2", ...) or the name of a special port
 * ("enable", "trigger", "ifaction", "reset", "state").
 */
public abstract class SimulinkPortBase {

	/** The block this port belongs to. */
	private final SimulinkBlock block;

	/** The port index. */
	private final String index;

	/** The lines connected to this port. */
	final List<SimulinkLine> lines = new ArrayList<>();

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block this port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the port index. */
	public String getIndex() {
		return index;
	}

	/** Returns whether at least one line is connected to this port. */
	public boolean isConnected() {
		// The list is filled only by the SimulinkLine constructor, so a port counts as connected
		// once any line names it.
		return !lines.isEmpty();
	}
}
