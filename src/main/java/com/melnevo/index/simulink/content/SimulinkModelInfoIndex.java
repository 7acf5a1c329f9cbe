package com.melnevo.index.simulink.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Maps the IDs of all blocks of the Simulink models (e.g. {@code model/sub/block})
 * to the uniform paths of the model files containing them.
 */
@AIndex(name = SimulinkModelInfoIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkModelInfoIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "simulink-model-info";

	/** Key prefix of block entries (block ID to model paths). */
	private static final String BLOCK_PREFIX = "block:";

	/** Key prefix of model entries (model path to block IDs). */
	private static final String MODEL_PREFIX = "model:";

	/** Constructor. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform paths of the models containing the block (empty if none). */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		// Callers below copy the returned list before changing it.
		ArrayList<String> paths = getValue(BLOCK_PREFIX + blockId);
		if (paths == null) {
			return new ArrayList<>();
		}
		return paths;
	}

	/** Replaces the blocks of the model at the path (the model may be null if unparsable). */
	public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
		// Removing first drops blocks the model no longer has and keeps the path from being listed
		// twice.
		removeByUniformPaths(List.of(uniformPath));
		// A null model leaves the path with no entries at all.
		if (model == null) {
			return;
		}
		// A set, so a block ID reached twice still adds the path only once.
		Set<String> blockIds = new HashSet<>();
		collectBlockIds(model, blockIds);
		for (String blockId : blockIds) {
			ArrayList<String> paths = new ArrayList<>(getUniformPathsForBlockId(blockId));
			paths.add(uniformPath);
			setValue(BLOCK_PREFIX + blockId, paths);
		}
		// Reverse entry; removeByUniformPaths needs it to find the block entries holding this
		// path.
		setValue(MODEL_PREFIX + uniformPath, new ArrayList<>(blockIds));
	}

	/** Removes the blocks of the models at the paths. */
	public void removeByUniformPaths(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			// Paths never added have no model entry and are skipped.
			ArrayList<String> blockIds = getValue(MODEL_PREFIX + uniformPath);
			if (blockIds == null) {
				continue;
			}
			for (String blockId : blockIds) {
				ArrayList<String> paths = new ArrayList<>(getUniformPathsForBlockId(blockId));
				paths.remove(uniformPath);
				// Empty lists are removed, so no block entry is kept with zero paths.
				if (paths.isEmpty()) {
					removeValue(BLOCK_PREFIX + blockId);
				} else {
					setValue(BLOCK_PREFIX + blockId, paths);
				}
			}
			removeValue(MODEL_PREFIX + uniformPath);
		}
	}

	/** Collects the IDs of the block and all its sub blocks. */
	private static void collectBlockIds(SimulinkBlock block, Set<String> blockIds) {
		// The root's own ID is included; determineModelNameAndPath looks up a model name as a
		// block ID.
		blockIds.add(block.getId());
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			collectBlockIds(subBlock, blockIds);
		}
	}
}
