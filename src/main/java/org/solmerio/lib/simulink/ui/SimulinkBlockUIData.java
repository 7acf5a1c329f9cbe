package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.builder.SimulinkRegistry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;

/**
 * UI data of a block (or the model). The block given to the constructor is described with its direct sub blocks
 * and the lines between them; the sub blocks themselves are described without their content.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** The block type (parameter "BlockType"). */
	private final String type;

	/** The label shown inside the block, see {@link SimulinkRegistry}, or null. */
	private final String label;

	/** The position as [left, top, right, bottom] or null. */
	private final double[] position;

	/** The indexes of the input ports. */
	private final List<String> inPorts = new ArrayList<>();

	/** The indexes of the output ports. */
	private final List<String> outPorts = new ArrayList<>();

	/** Whether the block holds a Stateflow chart. */
	private final boolean stateflow;

	/** The uniform path of the model referenced by a library link or model reference, or null. */
	private final String referencedModelPath;

	/** The sub blocks (null for blocks described without content). */
	private final List<SimulinkBlockUIData> subBlocks;

	/** The lines between the sub blocks (null for blocks described without content). */
	private final List<SimulinkLineUIData> lines;

	/** Creates the UI data of the block with its direct content. */
	public SimulinkBlockUIData(SimulinkBlock block, IModelResolver resolver) {
		// The given block gets its content; its sub blocks get none, so the data is always one
		// level deep.
		this(block, resolver, true);
	}

	/** Creates the UI data of the block, with or without its direct content. */
	private SimulinkBlockUIData(SimulinkBlock block, IModelResolver resolver, boolean withContent) {
		super(block.getId(), block.getName());
		type = block.getParameter("BlockType");
		// Null when no template is registered for the block.
		label = SimulinkRegistry.getInstance().getBlockLabel(block);
		position = parseCoordinates(block.getParameter("Position"));
		// Ports are listed in the order they were first obtained.
		block.getInPorts().stream().map(SimulinkPortBase::getIndex).forEach(inPorts::add);
		block.getOutPorts().stream().map(SimulinkPortBase::getIndex).forEach(outPorts::add);
		stateflow = block instanceof StateflowBlock;
		referencedModelPath = resolveReference(block, resolver);
		// Blocks without content keep null lists, not empty ones, so the two cases can be told
		// apart.
		if (!withContent) {
			subBlocks = null;
			lines = null;
			return;
		}
		subBlocks = new ArrayList<>();
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			// Passing false stops the recursion at one level.
			subBlocks.add(new SimulinkBlockUIData(subBlock, resolver, false));
		}
		lines = new ArrayList<>();
		for (SimulinkLine line : block.getContainedLines()) {
			lines.add(new SimulinkLineUIData(line));
		}
	}

	/**
	 * Resolves the uniform path of the model that a library link ("SourceBlock", e.g. "lib/Sub") or a model
	 * reference ("ModelName") points to; null if there is none or it cannot be resolved.
	 */
	private static String resolveReference(SimulinkBlock block, IModelResolver resolver) {
		String sourceBlock = block.getParameter("SourceBlock");
		// A library link is checked before a model reference.
		if ("Reference".equals(block.getParameter("BlockType")) && sourceBlock != null) {
			// The model name is the part before the first '/': "lib/Sub" gives "lib". Without a
			// '/', the whole value is used.
			return resolver.resolveModelPath(sourceBlock.split("/", 2)[0], sourceBlock);
		}
		String modelName = block.getParameter("ModelName");
		if ("ModelReference".equals(block.getParameter("BlockType")) && modelName != null) {
			// Only a trailing ".mdl" or ".slx" is removed: "ctrl.slx" gives "ctrl".
			modelName = modelName.replaceFirst("\\.(mdl|slx)$", "");
			return resolver.resolveModelPath(modelName, modelName);
		}
		return null;
	}

	/** Resolves referenced models to their uniform paths. */
	public interface IModelResolver {

		/**
		 * Returns the uniform path of the model with the given name that contains the block with the given ID,
		 * or null if it is unknown.
		 */
		String resolveModelPath(String modelName, String containedBlock);
	}
}
