package com.melnevo.index.simulink.content;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.ModelBuildingParameters;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Synchronizes Matlab Simulink Model files (MDL/SLX) to the source code and extended resource type index.
 */
@ASolmeRioProcessor(description = "Synchronizes Matlab Simulink files from the binary element index to the "
		+ "source code index and performs basic content preprocessing.")
public class SimulinkFileSynchronizer extends SolmeRioProcessorBase {

	/** Resource type used in the extended resource type index */
	public static final String SIMULINK_RESOURCE_TYPE = "Simulink Model";

	/** Binary element index */
	private BinaryElementIndex binaryElementIndex;

	/** Delta for binary element index */
	private KeyDelta binaryElementDelta;

	/** Output index for the source code scanner */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The output index.")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** Output index for the extended resource type index */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Extended resource type.")
	public ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/** Output index for the Simulink Model info. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "rw-index", description = "Simulink model info.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/**
	 * Set the binary data index to read from.
	 */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The input data.")
	public void setBinaryElementData(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") BinaryElementIndex binaryElementIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta binaryElementDelta) {
		this.binaryElementIndex = binaryElementIndex;
		this.binaryElementDelta = binaryElementDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		{
			// ----------------------------------------------------------------------------
			// First, process deleted elements
			// ----------------------------------------------------------------------------

			List<String> deleted = filterSimulinkModels(binaryElementDelta.getDeletedKeysAsStrings());

			// Removal is skipped when nothing was deleted, so the indexes are not touched
			// needlessly. All three indexes are cleared with the same paths to keep them
			// consistent.
			if (!deleted.isEmpty()) {
				basicTokenElementIndex.removeValues(deleted);
				extendedResourceTypeIndex.removeValues(deleted);
				modelInfoIndex.removeByUniformPaths(deleted);
			}
		}

		{
			// ----------------------------------------------------------------------------
			// Second, process new/changed elements
			// ----------------------------------------------------------------------------
			// Get list of added or changed files
			List<String> addedOrChanged = filterSimulinkModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());

			// Get array of changed file contents with same order as the uniform paths
			List<byte[]> binaryData = binaryElementIndex.getValues(addedOrChanged);

			PairList<String, BasicTokenElementInfo> basicTokenValues = new PairList<>();
			PairList<String, String> extendedResourceTypeValues = new PairList<>();

			// Iterate over all changed elements and add to code and ext. resource index
			for (int i = 0; i < addedOrChanged.size(); i++) {
				// Position i in addedOrChanged matches position i in binaryData, because getValues
				// returns the contents in key order.
				String uniformPath = addedOrChanged.get(i);

				// Register element so it gets scanned, but only contains a single placeholder line.
				// The check sum makes the placeholder content change whenever the binary file changes.
				basicTokenValues.add(uniformPath, new BasicTokenElementInfo(uniformPath, ELanguage.LINE,
						"Model placeholder. Check sum: " + Digester.createMD5Digest(binaryData.get(i)),
						Collections.emptyList(), Collections.emptyList()));

				// Register resource type
				extendedResourceTypeValues.add(uniformPath, SIMULINK_RESOURCE_TYPE);

				// Store model info
				modelInfoIndex.addOrUpdateModel(uniformPath, parseModel(uniformPath, binaryData.get(i), getLogger())
						.orElse(null));
			}

			// The extended resource type values are filled in step with the basic token values, so
			// checking one for emptiness covers both.
			if (!basicTokenValues.isEmpty()) {
				basicTokenElementIndex.setValues(basicTokenValues);
				extendedResourceTypeIndex.setValues(extendedResourceTypeValues);
			}
		}

		// Results are written into the indexes, so there is nothing to return.
		return null;
	}

	/**
	 * Returns the model for the given Simulink model.
	 *
	 * @param modelData
	 *            the Simulink MDL/SLX file byte content
	 */
	public static Optional<SimulinkModel> parseModel(String uniformPath, byte[] modelData, ILogger logger) {
		// Missing content gives an empty result without logging.
		if (modelData == null) {
			return Optional.empty();
		}
		// Parse failures are logged and turned into an empty result. This way one broken file does
		// not stop the other files from being synchronized.
		try {
			return Optional.of(parseModelFromData(uniformPath, modelData, logger));
		} catch (SimulinkModelBuildingException | IOException e) {
			logger.warn("Encountered unparsable Simulink model: " + uniformPath + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Returns the model for the given Simulink model.
	 *
	 * @param modelData
	 *            the Simulink MDL/SLX file byte content
	 */
	public static SimulinkModel parseModelFromData(String uniformPath, byte[] modelData, ILogger logger)
			throws SimulinkModelBuildingException, IOException {
		// Both the stream and the builder are closed once the model is built, even if building
		// fails.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(modelData)) {
			try (SimulinkModelBuilder builder = new SimulinkModelBuilder(inputStream, logger, uniformPath, null)) {
				// Guessing the encoding applies to MDL input. Unconnected lines are kept so that
				// the unconnected line check can see them.
				SimulinkModel model = builder.buildModel(new ModelBuildingParameters()
						.setGuessMdlEncoding(true)
						.setPreserveUnconnectedLines(true));
				// Renaming happens after the build, so every caller of this method sees the
				// adjusted name.
				adjustModelName(model);
				return model;
			}
		}
	}

	/** For library models with a single top-level block, uses that block's name as the model name. */
	private static void adjustModelName(SimulinkModel model) {
		// Only applies when the library has exactly one top-level block. With zero or several
		// blocks, the name from the file is kept.
		if (model.isLibrary() && model.getSubBlocks().size() == 1) {
			model.setParameter("Name", CollectionUtils.getAny(model.getSubBlocks()).getName());
		}
	}

	/**
	 * Filter the provided keys (uniform paths) and return only those referencing Simulink files.
	 */
	public static List<String> filterSimulinkModels(List<String> paths) {
		// Deleted and added/changed keys go through this same filter, so non-Simulink files in the
		// binary index are never touched.
		return CollectionUtils.filter(paths, SimulinkFileSynchronizer::isSimulinkPath);
	}

	/**
	 * Returns whether the given path points at Simulink model (MDL or SLX).
	 */
	public static boolean isSimulinkPath(String path) {
		// The suffix check is case-sensitive, so for example ".MDL" is not matched.
		return StringUtils.endsWithOneOf(path, ".mdl", ".slx");
	}

}
