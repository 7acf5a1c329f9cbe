package org.solmerio.lib.simulink.model;

/**
 * A signal line from an output port to an input port. Lines with branches are stored as one line per branch
 * end. For unconnected lines, the missing end is null.
 */
public class SimulinkLine {

	/** The block whose system contains the line. */
	private final SimulinkBlock container;

	/** The source (output) port or null. */
	private final SimulinkPortBase srcPort;

	/** The destination (input) port or null. */
	private final SimulinkPortBase dstPort;

	/** The signal name or null. */
	private final String name;

	/** Creates the line and registers it with its container and ports. */
	public SimulinkLine(SimulinkBlock container, SimulinkPortBase srcPort, SimulinkPortBase dstPort, String name) {
		this.container = container;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.name = name;
		// Constructing a line is what attaches it. Even a line with both ends null is added to its
		// container.
		container.lines.add(this);
		if (srcPort != null) {
			// Each end that exists also records the line, which makes the port count as connected.
			srcPort.lines.add(this);
		}
		if (dstPort != null) {
			dstPort.lines.add(this);
		}
	}

	/** Returns the block whose system contains the line. */
	public SimulinkBlock getContainer() {
		return container;
	}

	/** Returns the source port or null if unconnected. */
	public SimulinkPortBase getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port or null if unconnected. */
	public SimulinkPortBase getDstPort() {
		return dstPort;
	}

	/** Returns the signal name or null. */
	public String getName() {
		return name;
	}
}
