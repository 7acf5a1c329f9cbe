/*
 * Serves code city data for a project path: a treemap whose nodes also carry a building height
 * taken from a second metric. The treemap base class drives the request, and this subclass adds
 * the height parameter, builds the tree with CodeCityBuilder and lays it out. CodeCityBuilder
 * normalizes heights, mapping long values by min-max range into [0,1] and dividing other values by
 * the maximum. The layout runs in a unit square and then every node is shrunk, so the coordinates
 * returned are relative.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Rectangle;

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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/** Service to retrieve code city data for a metric. */
@ASolmeRioService(id = CodeCitiesService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve code city data for a metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CodeCityNode", description = "Returns code city elements for the given metrics.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeCitiesService.HEIGHT_METRIC_PARAMETER, description = "The index for the metric for the height.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color-metric", description = "The index for the metric used to determine the color of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class CodeCitiesService extends TreeMapServiceBase<CodeCityNode> {

	/** Service name. */
	public static final String SERVICE_NAME = "code-city";

	/** The metric to determine the height of a building. */
	public static final String HEIGHT_METRIC_PARAMETER = "height-metric";

	/** The index of the metric to determine the height of a node */
	private int heightMetricIndex;

	// Base parameters load first, and the height metric is then required on top of them.
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		super.loadTreemapParameters(query);

		// A request without height-metric is rejected here, before its value is read.
		query.requireParameter(HEIGHT_METRIC_PARAMETER);
		heightMetricIndex = query.getIntParameter(HEIGHT_METRIC_PARAMETER, -1);
	}

	@Override
	protected CodeCityNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The filters, the area and color metric indexes, the color default and the base color are
		// inherited fields, while heightMetricIndex comes from this class's parameter loading; the
		// metric directory index is opened for the given path and history option.
		CodeCityBuilder codeCityBuilder = new CodeCityBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), areaMetricIndex, colorMetricIndex,
				heightMetricIndex, colorMetricDefaultValue, baseColor);

		return codeCityBuilder.buildTreeMap(uniformPath);
	}

	@Override
	protected CodeCityNode layoutTreemap(CodeCityNode rootNode, Rectangle requestedDimension) {
		// Area aggregates are refreshed before the layout algorithm divides the square among the
		// nodes.
		rootNode.recalculateAreaAggregates();

		/*
		 * The layout is computed in a unit square, independent of the
		 * requested dimension.
		 */
		Rectangle dimension = new Rectangle(1, 1);
		// The layout gives each node a rectangle inside the unit square; the shrink by 0.95 that
		// follows scales each node to 95% around its centre, nested in its already shrunk parent,
		// which leaves 5% margins.
		new MixedTreeMapAlgorithm().layout(rootNode, dimension);

		// Create a bit of space between for nicer rendering.
		rootNode.shrink(0.95);

		return rootNode;
	}

}
