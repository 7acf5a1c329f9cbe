/*
 * Serves a treemap of a project's files in which each node is sized by the configured area metric,
 * colored red when the file references targets missing from the content index (third-party code)
 * and white otherwise, and labeled with those dependency names. For each query, processQuery reads
 * the dependency filter and builds a ThirdPartyDependencyExtractor into a field.
 * computeTreemapNode then hands that extractor, with the base class's patterns and metric
 * settings, to a TechnologyTreeMapBuilder for the requested path.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Creates treemap for audits which highlights the code containing 3rd party dependencies. Returns the treemap either
 * as JSON or image.
 */
@ASolmeRioService(id = "technology-treemap", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = "dependency", methods = {
		EHttpMethod.GET }, description = "Selected Dependencies to be shown in the treemap. If empty, all dependencies are shown.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap with 3rd-party-dependencies. Can show either all dependencies "
		+ "or only the occurrence of one selected one which is determined by the link on which the user clicked.", returnValue = "TreeMapNode|String")
public class TechnologyTreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/** Query parameters. */
	/** The selected dependency which should be shown. */
	public static final String SELECTED_DEPENDENCY = "dependency";

	/** 3rd party dependency extractor module. */
	private ThirdPartyDependencyExtractor dependencyExtractor;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, InternalServiceException, BadRequestException {
		// The parameter is optional here and falls back to an empty string; the extractor keeps
		// only dependency names starting with this value.
		String selectedDependency = query.getStringParameter(SELECTED_DEPENDENCY, "");
		// The builder made in computeTreemapNode reads this field, so it must be assigned before
		// the base class handles the query. A depth of -1 makes the extractor return dependency
		// names uncropped.
		dependencyExtractor = new ThirdPartyDependencyExtractor(getProjectStorageSystem(),
				historyAccessOption, selectedDependency, -1);
		return super.processQuery(query, uniformPath, historyAccessOption, recursive);
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The metric directory index is opened for the requested path and history option, so the
		// builder sees the same revision as the extractor's indexes.
		TechnologyTreeMapBuilder technologyTreeMapBuilder = new TechnologyTreeMapBuilder(includePattern,
				excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption), areaMetricIndex,
				colorMetricIndex, colorMetricDefaultValue, baseColor, dependencyExtractor);
		// Each leaf comes from TechnologyTreeMapBuilder.createNode, which asks the extractor for
		// that file's filtered dependencies.
		return technologyTreeMapBuilder.buildTreeMap(uniformPath);
	}
}
