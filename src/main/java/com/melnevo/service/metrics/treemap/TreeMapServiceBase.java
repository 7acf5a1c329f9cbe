package com.melnevo.service.metrics.treemap;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Base class of the services returning a laid out treemap of the files below a path. It reads the common
 * parameters (area and color metric, base color, file include/exclude regexes, size), lets the subclass build the
 * tree and lays it out in the requested size.
 * 
 * @param <T>
 *            the node type.
 */
public abstract class TreeMapServiceBase<T extends TreeMapNodeBase<?>> extends ResourceServiceBase {

	/** Pattern including all files. */
	public static final Pattern DEFAULT_INCLUDE_PATTERN = Pattern.compile(".*");

	/** Default width and height of the layout. */
	private static final int DEFAULT_SIZE = 1000;

	/** Pattern files must match to be shown. */
	protected Pattern includePattern;

	/** Pattern files must not match to be shown; null for none. */
	protected Pattern excludePattern;

	/** Index of the metric determining the area of the nodes. */
	protected int areaMetricIndex;

	/** Index of the metric determining the color of the nodes; -1 for none. */
	protected int colorMetricIndex;

	/** Value used for files without a value of the color metric. */
	protected Object colorMetricDefaultValue;

	/** The color used for numeric metrics. */
	protected Color baseColor;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, InternalServiceException, BadRequestException {
		// Must run before computeTreemapNode, since subclasses build from the fields set here.
		loadTreemapParameters(query);
		T rootNode;
		try {
			rootNode = computeTreemapNode(uniformPath, historyAccessOption);
		} catch (TreeMapBuilderException e) {
			// Builder failures are reported as internal errors, not as bad requests.
			throw new InternalServiceException("Exception during creation of treemap: " + e.getMessage(), e);
		}
		// The size is read only after the tree is built, and the layout then works on the finished
		// tree.
		return layoutTreemap(rootNode, getDimension(query));
	}

	/** Reads the treemap parameters from the query into the fields. */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The area metric is required because it has no meaningful default index.
		query.requireParameter("area-metric");
		areaMetricIndex = query.getIntParameter("area-metric", -1);
		colorMetricIndex = query.getIntParameter("color-metric", -1);
		// Color(int) takes the low 24 bits as RGB with full alpha and ignores the upper bits, so
		// the default 0x0000ff is pure blue.
		baseColor = new Color(query.getIntParameter("color", 0x0000ff));
		includePattern = createPattern(query.getStringListParameter("included-files-regexes"));
		// Without include regexes every path matches ".*".
		if (includePattern == null) {
			includePattern = DEFAULT_INCLUDE_PATTERN;
		}
		// Stays null when no exclude regexes are given, meaning nothing is excluded.
		excludePattern = createPattern(query.getStringListParameter("excluded-files-regexes"));

		// Reset on every call, so a missing color metric never keeps a default from an earlier
		// query.
		colorMetricDefaultValue = null;
		if (colorMetricIndex >= 0) {
			// A null target is treated as empty, and a leading "/" is stripped before the schema
			// lookup.
			MetricDirectorySchema schema = getMetricDirectorySchema(
					StringUtils.stripPrefix(StringUtils.emptyIfNull(query.getTarget()), "/"));
			// Rejects an index past the schema before getEntry is called with it.
			if (colorMetricIndex >= schema.size()) {
				throw new BadRequestException("Invalid color metric index: " + colorMetricIndex);
			}
			colorMetricDefaultValue = schema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
		}
	}

	/** Creates a pattern matching any of the regexes; null if there are none. */
	private static Pattern createPattern(List<String> regexes) throws BadRequestException {
		if (regexes == null || regexes.isEmpty()) {
			return null;
		}
		try {
			// Each regex gets its own group so its alternatives stay inside it, e.g. ["x|y", "z"]
			// gives "(x|y)|(z)".
			return Pattern.compile("(" + String.join(")|(", regexes) + ")");
		} catch (PatternSyntaxException e) {
			// An invalid regex is the caller's error and is reported as a bad request.
			throw new BadRequestException("Invalid file regex: " + e.getMessage(), e);
		}
	}

	/** Builds the (not yet laid out) treemap for the path. */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException;

	/** Lays out the treemap in the requested dimension and returns it. */
	protected T layoutTreemap(T rootNode, Rectangle requestedDimension) {
		// The layout changes rootNode in place, and the same instance is returned.
		new MixedTreeMapAlgorithm().layout(rootNode, requestedDimension);
		return rootNode;
	}

	/** Returns the layout dimension given by the width and height parameters (default 1000). */
	public static Rectangle getDimension(HttpQuery query) throws BadRequestException {
		// Both sides are clamped to at least 1, so 0 or -5 become 1; missing ones default to 1000.
		int width = Math.max(1, query.getIntParameter("width", DEFAULT_SIZE));
		int height = Math.max(1, query.getIntParameter("height", DEFAULT_SIZE));
		return new Rectangle(width, height);
	}
}
