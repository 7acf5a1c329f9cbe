package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapNodeBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstract base class for treemap builders. It is responsible for generating a
 * tree-like structure from a flat collection of {@link MetricDirectoryEntry}
 * elements, from which a treemap visualization can be built.
 *
 */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {

	/**
	 * Defines the minimum area metric value for a node to be taken into account
	 * for building the treemap.
	 */
	public static final double NODE_SIZE_THRESHOLD = 0.00001;

	/** Index holding the {@link MetricDirectoryEntry} metrics. */
	protected MetricDirectoryIndex metricDirectoryIndex;

	/**
	 * Index of the metric that acts as white space (x) and as area (height x
	 * width) of the rectangles in the treemap.
	 */
	protected int areaMetricIndex;

	/**
	 * Constructs a tree map builder.
	 */
	protected TreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex,
			int areaMetricIndex) {
		this.metricDirectoryIndex = metricDirectoryIndex;
		this.areaMetricIndex = areaMetricIndex;
	}

	/**
	 * Generates a treemap model for the subtree rooted at
	 * <code>uniformPath</code>.
	 */
	public T buildTreeMap(String uniformPath) throws StorageException,
			TreeMapBuilderException {

		// Filtering runs before the empty check, so a subclass filter that drops every entry also
		// ends in the "No matching entries" exception.
		List<MetricDirectoryEntry> entries = filterEntries(
				getEntriesFor(uniformPath), uniformPath);
		if (entries.isEmpty()) {
			throw new TreeMapBuilderException("No matching entries found!");
		}

		// Sorting has to happen before buildTreeMapNodes. That method takes the first entry as
		// root and expects each parent to be added before its children, and the ascending key
		// order provides both.
		sortEntries(entries);
		determineValueRange(entries);

		T rootNode = buildTreeMapNodes(entries);
		if (rootNode == null) {
			throw new TreeMapBuilderException("No data available!");
		}

		return rootNode;
	}

	/** Does optionally filtering on entries. */
	protected List<MetricDirectoryEntry> filterEntries(
			List<MetricDirectoryEntry> entries, String rootPath) {
		// NOTHING to do here
		return entries;
	}

	/** Sort the entries by key. */
	protected void sortEntries(List<MetricDirectoryEntry> entries) {
		// entries: sort the list for building tree
		Collections.sort(entries);
	}

	/**
	 * Determines the value range of the given entries that is needed for
	 * building the nodes.
	 */
	protected abstract void determineValueRange(
			List<MetricDirectoryEntry> entries) throws TreeMapBuilderException;

	/**
	 * Filter out entries without path matching <code>uniformPath</code>. If
	 * the path is empty, returns all entries of the same kind (architecture or
	 * not) as the path.
	 */
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath)
			throws StorageException, TreeMapBuilderException {

		// extract entries for <uniformPath>
		return getEntriesFor(uniformPath, metricDirectoryIndex)
				.extractSecondList();
	}

	/**
	 * Filter out entries without path matching <code>uniformPath</code> of
	 * <code>metricDirectoryIndex</code> and return metrics indexed by path. If
	 * the path is empty, returns all entries of the same kind (architecture or
	 * not) as the path.
	 */
	protected static PairList<String, MetricDirectoryEntry> getEntriesFor(
			String uniformPath, MetricDirectoryIndex metricDirectoryIndex)
			throws StorageException, TreeMapBuilderException {

		// extract entries for <uniformPath>
		if (StringUtils.isEmpty(uniformPath)) {
			// This branch runs only for an empty path, so the flag is computed from the empty
			// string. Every key whose architecture flag differs from it is then excluded.
			boolean isArchitectureArtifactPath = ArchitectureMetricsUtils
					.isArchitectureArtifactPath(uniformPath);
			return metricDirectoryIndex.getFilteredEntriesStartingWith(
					uniformPath, key -> isArchitectureArtifactPath == ArchitectureMetricsUtils
							.isArchitectureArtifactPath(key));
		}

		// The trailing separator stops sibling paths that share a prefix from matching. With
		// "src", a key such as "src2/a" is excluded while "src/a" is kept.
		String allNodesUnderPath = StringUtils.ensureEndsWith(uniformPath,
				UniformPathUtils.SEPARATOR);
		PairList<String, MetricDirectoryEntry> filteredEntries = metricDirectoryIndex
				.getEntriesStartingWith(allNodesUnderPath);
		MetricDirectoryEntry rootEntry = metricDirectoryIndex
				.getValue(uniformPath);
		if (rootEntry == null) {
			throw new TreeMapBuilderException("Path '" + uniformPath
					+ "' does not exist!");
		}
		// The root entry is appended after its descendants. The later sort is what moves it to the
		// front.
		filteredEntries.add(rootEntry.getUniformPath(), rootEntry);
		return filteredEntries;
	}

	/**
	 * Builds the tree map from the sorted entries. The first entry becomes the
	 * root node.
	 */
	protected T buildTreeMapNodes(List<MetricDirectoryEntry> entries)
			throws StorageException, TreeMapBuilderException {
		T rootNode = null;
		for (MetricDirectoryEntry entry : entries) {
			// The first non-null node after sorting becomes the root. Every later entry is
			// stripped of the root's text to get its path relative to the root.
			if (rootNode == null) {
				// root node is always the first entry
				rootNode = createNode(entry);
			} else {
				// create subpath from entry with prefix
				String subPath = StringUtils.stripPrefix(
						entry.getUniformPath(), rootNode.getText());
				// The entry itself is not checked for being below the threshold until
				// insertEntryIntoTreeMap runs. The root is never checked.
				insertEntryIntoTreeMap(entry, rootNode, subPath);
			}
		}

		return rootNode;
	}

	/** Create a node. */
	protected abstract T createNode(MetricDirectoryEntry entry)
			throws StorageException, TreeMapBuilderException;

	/** Insert <code>entry</code> into the tree map. */
	private void insertEntryIntoTreeMap(MetricDirectoryEntry entry,
			T rootNode, String localUniformPath) throws StorageException,
			TreeMapBuilderException {
		// Entries with no area value count as 0.0 and are therefore skipped. A skipped directory
		// also silently drops all of its descendants, because getNodeByPath will not find their
		// parent.
		if (isMetricBelowThreshold(entry, areaMetricIndex)) {
			return;
		}

		// A null result means an ancestor is missing, for example because it fell below the
		// threshold. The entry is then dropped without any error.
		T nodesParent = getNodeByPath(rootNode, localUniformPath);
		if (nodesParent != null) {
			nodesParent.addChild(createNode(entry));
		}
	}

	/** Check if <code>entry</code>'s metric is below the threshold. */
	public static boolean isMetricBelowThreshold(MetricDirectoryEntry entry,
			int metricIndex) {
		// An entry without a value at metricIndex defaults to 0.0. The value must be a Number, or
		// the cast fails.
		double areaValue = ((Number) entry.getValueOrDefault(metricIndex, 0.0))
				.doubleValue();
		// The comparison is strict, so a value exactly equal to NODE_SIZE_THRESHOLD is kept.
		if (areaValue < NODE_SIZE_THRESHOLD) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the node located by the given path relative to the given root
	 * node.
	 */
	public static <T extends TreeMapNodeBase<?>> T getNodeByPath(T rootNode,
			String localUniformPath) {
		// check if file paths start with a '/' and if so remove them
		localUniformPath = StringUtils.stripPrefix(localUniformPath,
				UniformPathUtils.SEPARATOR);

		// The last component is the node being inserted, which is why the loop stops one component
		// short and returns its parent. For "a/b/c.java" it walks "a" and then "b". A
		// single-component path returns rootNode.
		String[] pathComponents = UniformPathUtils.splitPath(localUniformPath);

		/*
		 * search each component of a relative path. Stop at the last component
		 * to not find the target.
		 */
		T nodesParent = rootNode;

		/*
		 * search for nodes by their text. This will not produce any results
		 * when using node text's that are not actual path segments.
		 */
		for (int i = 0; i < pathComponents.length - 1; i++) {
			@SuppressWarnings("unchecked")
			T childNode = (T) nodesParent.getChild(pathComponents[i]);
			// Children are looked up by their text. A node whose text is not a path segment will
			// never be matched.
			if (childNode == null) {
				return null;
			}
			nodesParent = childNode;
		}

		return nodesParent;
	}
}
