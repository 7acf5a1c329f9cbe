/*
 * Serves the UI data for a Simulink model stored as a binary element, or for a sub-system or
 * Stateflow chart inside it that is selected by a qualified name. processQuery records the
 * request's history access option in a field, loads and parses the model bytes, then walks the
 * name parts down the block tree and, on reaching a Stateflow block, down the chart's sub-chart
 * states. The same instance is passed to SimulinkBlockUIData as its model resolver, and
 * resolveModelPath reads the recorded history option, so that field must be set before any UI data
 * is built.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Processes requests to /simulink-model/... to return the UI data for the
 * requested element.
 */
@ASolmeRioService(id = "simulink-model/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the content for the specified sub system of a simulink model (mdl and slx) or the model "
		+ "itself.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModel", description = "Returns the content for the element "
		+ "provided after the slash.")
@ASolmeRioServiceParameterDocs
		({ @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SimulinkModelService.SUB_SYSTEM_PARAMETER, description = "Specifies the sub system to be returned."
				+ " If not set, the UI data for the model itself will be returned.") })
public class SimulinkModelService extends ResourceServiceBase implements SimulinkBlockUIData.IModelResolver {

	/** The parameter which is used to select a sub system from a Simulink model. */
	public static final String SUB_SYSTEM_PARAMETER = "sub-system";

	/** The history access option for the query. */
	private HistoryAccessOption historyAccessOption;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// Stored before loading because both loadModel and the resolver callback resolveModelPath
		// open their indices with this field rather than with a parameter.
		this.historyAccessOption = historyAccessOption;

		// An absent parameter defaults to an empty string, which findModelElement treats as a
		// request for the whole model.
		String subSystemQualifiedName = query.getStringParameter(SUB_SYSTEM_PARAMETER, "");

		return findModelElement(loadModel(uniformPath), subSystemQualifiedName);
	}

	/** Loads a simulink model from the binary element index. */
	private SimulinkModel loadModel(String uniformPath) throws ServiceException, StorageException {
		BinaryElementIndex elementIndex = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		byte[] fileContent = elementIndex.getValue(uniformPath);
		// A missing or zero-length entry is treated as an unknown element and reported as a bad
		// request, not as an internal error.
		if (fileContent == null || fileContent.length == 0) {
			throw new BadRequestException("Unknown element: " + uniformPath);
		}

		try {
			return SimulinkFileSynchronizer.parseModelFromData(uniformPath, fileContent, getLogger());
		} catch (SimulinkModelBuildingException | IOException e) {
			throw new InternalServiceException("Parsing of simulink model " + uniformPath + " failed!", e);
		}
	}

	/**
	 * Locates the model element with the given qualified name in the model and
	 * transforms it to the appropriate UI element representation. If the
	 * element cannot be found, a {@link BadRequestException} is thrown.
	 */
	private SimulinkUiDataBase findModelElement(SimulinkModel model,
			String qualifiedName) throws BadRequestException {
		List<String> names = SimulinkUtils.splitSimulinkId(qualifiedName);
		// The empty-string check covers the default from processQuery; an id that splits into no
		// parts also selects the model itself.
		if (StringUtils.isEmpty(qualifiedName) || names.isEmpty()) {
			return new SimulinkBlockUIData(model, this);
		}

		// The first name part must equal the model's own name; a qualified name consisting only of
		// that part skips the loop and returns the model's UI data.
		if (!names.get(0).equals(model.getName())) {
			throw new BadRequestException("Unknown model element: "
					+ qualifiedName);
		}

		SimulinkBlock block = model;
		// Each further part selects a sub-block of the previous one, starting at index 1 because
		// index 0 is the model. For parts [M, A, C, S] where C is a Stateflow block, the loop
		// descends from M to A to C at i = 2 and hands [S] to findChart; if C were the last part,
		// the empty list yields the chart itself.
		for (int i = 1; i < names.size(); i++) {
			block = block.getSubBlock(names.get(i));
			if (block == null) {
				throw new BadRequestException("Unknown model element: "
						+ qualifiedName);
			}

			// The Stateflow check comes after the null check and returns at once, so parts after a
			// Stateflow block are never looked up as Simulink sub-blocks.
			if (block instanceof StateflowBlock) {
				return findChart(((StateflowBlock) block).getChart(), names
						.subList(i + 1, names.size()));
			}
		}

		return new SimulinkBlockUIData(block, this);
	}

	/**
	 * Locates the chart with the given id in the stateflow data and transforms
	 * it to the appropriate UI representation.
	 */
	private static SimulinkChartUiData findChart(StateflowChart chart, List<String> names) throws BadRequestException {
		// Each name must label a state that is a sub-chart, and the walk continues in that state's
		// sub-viewer. An empty list therefore returns UI data for the starting chart, and the
		// error message lists all requested names, not only the failing one.
		for (String name : names) {
			StateflowState state = chart.getStateByLabel(name);

			if (state == null || !state.isSubChart()) {
				throw new BadRequestException(
						"No state " + names + " found in " + chart.getResolvedId());
			}

			chart = state.getSubViewer();
		}

		return new SimulinkChartUiData(chart);
	}

	/** {@inheritDoc} */
	@Override
	public String resolveModelPath(String modelName,
			String containedBlock) {
		try {
			SimulinkModelInfoIndex modelInfoIndex = openProjectIndex(SimulinkModelInfoIndex.class,
					historyAccessOption);
			List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(containedBlock);

			if (uniformPaths.isEmpty()) {
				// we cannot find any model containing this block, so there is no hit
				return null;
			}

			// When several models contain the block, the first path returned by the index is used
			// after a warning, so the result depends on the index's ordering.
			if (uniformPaths.size() > 1) {
				getLogger().warn("Found multiple possible candidates for lookup of block reference "
						+ containedBlock
						+ ": " + uniformPaths);
			}

			return uniformPaths.get(0);
		} catch (StorageException e) {
			// Storage failures are logged and treated like a missing hit, returning null instead
			// of propagating, since this method declares no checked exceptions.
			getLogger().error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}

}
