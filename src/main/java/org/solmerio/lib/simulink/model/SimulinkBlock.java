package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A block of a Simulink model with its parameters, ports, and (for sub systems) the contained blocks and lines.
 * The ID of a block is the path of names from the model, separated by '/', where a '/' inside a name is doubled.
 */
public class SimulinkBlock {

	/** Name of the parameter holding the block name. */
	private static final String NAME_PARAMETER = "Name";

	/** The parent block or null for the model. */
	private final SimulinkBlock parent;

	/** The parameters. */
	private final Map<String, String> parameters;

	/** The sub blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** The lines contained in this block's system. */
	final List<SimulinkLine> lines = new ArrayList<>();

	/** The input ports by index. */
	private final Map<String, SimulinkPortBase> inPorts = new LinkedHashMap<>();

	/** The output ports by index. */
	private final Map<String, SimulinkPortBase> outPorts = new LinkedHashMap<>();

	/** Creates the block and adds it to the parent (if any). */
	public SimulinkBlock(SimulinkBlock parent, Map<String, String> parameters) {
		this.parent = parent;
		// Copied so later changes to the caller's map do not reach the block.
		this.parameters = new LinkedHashMap<>(parameters);
		if (parent != null) {
			// Registration happens here, before a subclass constructor has set its own fields. A
			// sibling with the same name replaces the earlier one in the map.
			parent.subBlocks.put(getName(), this);
		}
	}

	/** Returns the name. */
	public String getName() {
		return parameters.get(NAME_PARAMETER);
	}

	/** Returns the ID, i.e. the escaped path of names from the model to this block. */
	public String getId() {
		if (parent == null) {
			return getName();
		}
		// Only the child's name is escaped: parent "m" and name "a/b" give "m/a//b". The model's
		// own name is used unescaped.
		return parent.getId() + "/" + getName().replace("/", "//");
	}

	/** Returns the parent block (the model for top-level blocks; null for the model). */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the value of a parameter or null. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets a parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns the direct sub blocks. */
	public Collection<SimulinkBlock> getSubBlocks() {
		// A read-only live view that reflects sub blocks added later.
		return Collections.unmodifiableCollection(subBlocks.values());
	}

	/** Returns the direct sub block with the given name or null. */
	public SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Returns the lines contained in this block's system. */
	public List<SimulinkLine> getContainedLines() {
		// The list is filled only by the SimulinkLine constructor.
		return Collections.unmodifiableList(lines);
	}

	/** Returns the input ports (numbered ones and special ones such as "enable"). */
	public Collection<SimulinkPortBase> getInPorts() {
		return Collections.unmodifiableCollection(inPorts.values());
	}

	/** Returns the output ports (numbered ones and "state"). */
	public Collection<SimulinkPortBase> getOutPorts() {
		return Collections.unmodifiableCollection(outPorts.values());
	}

	/** Returns the input or output port with the given index, creating it if it does not exist yet. */
	public SimulinkPortBase obtainPort(boolean input, String index) {
		// Ports are created on first use; asking again for the same index returns the same port.
		// Inputs and outputs are kept apart, so both can have index "1".
		return (input ? inPorts : outPorts).computeIfAbsent(index, key -> new Port(this, key));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getId();
	}

	/** A port of a block; inputs and outputs differ only by the map holding them. */
	private static final class Port extends SimulinkPortBase {

		/** Constructor. */
		private Port(SimulinkBlock block, String index) {
			super(block, index);
		}
	}
}
