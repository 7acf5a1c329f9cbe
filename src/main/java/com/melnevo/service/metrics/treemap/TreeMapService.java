/*
 * Answers treemap queries by taking over two steps of the base class's request flow: read the
 * parameters, then build the tree, after which the base class lays it out. Reading the parameters
 * adds the optional color-min and color-max bounds to the base class's fields. Building hands all
 * of these fields to a MetricTreemapBuilder for the requested path. The fields are per-request
 * state, so parameters must be loaded before the tree is built, which the base class's
 * processQuery ensures.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service returning a metric treemap: node areas by one metric, colors by another. */
@ASolmeRioService(id = "metric-treemap", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns a treemap for the given metrics.")
@ASolmeRioServiceParameterDocs({
		// This is the only parameter marked required; the base class enforces it with
		// requireParameter, while the others fall back to defaults such as color 0x0000ff and a
		// size of 1000.
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = "color-metric", description = "The index for the metric used to determine the color of the displayed nodes."),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = TreeMapService.MIN_VALUE_PARAMETER, description = "Value mapped to the lightest color (default: minimum of the values)."),
		@ASolmeRioServiceParameterDoc(name = TreeMapService.MAX_VALUE_PARAMETER, description = "Value mapped to the full color (default: maximum of the values)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class TreeMapService extends TreeMapServiceBase<TreeMapNode> {

	/** Parameter for the value mapped to the lightest color. */
	public static final String MIN_VALUE_PARAMETER = "color-min";

	/** Parameter for the value mapped to the full color. */
	public static final String MAX_VALUE_PARAMETER = "color-max";

	/** The custom minimum color value (-1 for none). */
	private double customMinValue;

	/** The custom maximum color value (-1 for none). */
	private double customMaxValue;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The base fields (patterns, metric indexes, base color, color default value) must be
		// filled before the builder reads them alongside the bounds set below.
		super.loadTreemapParameters(query);
		// An absent bound becomes -1, so a query that explicitly passes -1 is treated the same as
		// one that omits the bound.
		customMinValue = parseDouble(query, MIN_VALUE_PARAMETER);
		customMaxValue = parseDouble(query, MAX_VALUE_PARAMETER);
	}

	/** Returns the number given by the parameter or -1 if it is not given. */
	private static double parseDouble(HttpQuery query, String parameter) throws BadRequestException {
		String value = query.getStringParameter(parameter);
		// A missing parameter yields the -1 sentinel rather than an error, because both bounds are
		// optional.
		if (value == null) {
			return -1;
		}
		// For example, "0.5" gives 0.5, while "abc" is rejected as a bad request that names the
		// parameter and echoes the value.
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid number for " + parameter + ": " + value, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// A new builder is created for each request from the fields loaded for that request;
		// colorMetricIndex is -1 when no color metric was given.
		return new MetricTreemapBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), areaMetricIndex, colorMetricIndex,
				colorMetricDefaultValue, baseColor, customMinValue, customMaxValue).buildTreeMap(uniformPath);
	}
}
