package org.solmerio.engine.index.issue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the issue metrics of a project by path (e.g. "team/open bugs"). The
 * metrics form a virtual resource tree below
 * {@value #ISSUE_METRIC_PATH_PREFIX}: folders are the path prefixes, files
 * are the metrics.
 */
@AIndex(name = IssueMetricIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class IssueMetricIndex extends SerializationBasedValueIndexBase<IssueMetricDescriptor>
		implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "issue-metrics";

	/** Root path of the issue metrics. */
	public static final String ISSUE_METRIC_PATH_PREFIX = "-issues-";

	/** Root path of the issue metrics including the path separator. */
	public static final String ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR = ISSUE_METRIC_PATH_PREFIX + "/";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/** Returns whether the path denotes the issue metric root or a path below it. */
	public static boolean isIssueMetricPath(String uniformPath) {
		// Matches the root itself or paths below it; "-issues-x" is not an issue metric path.
		return uniformPath != null && (uniformPath.equals(ISSUE_METRIC_PATH_PREFIX)
				|| uniformPath.startsWith(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR));
	}

	/** Creates the schema of issue metric values: the number of matching issues. */
	public static MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry("Issues", "The number of issues matching the query",
				EAggregation.SUM, EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.QUALITY_NEUTRAL)));
		return schema;
	}

	/** Returns the path relative to the issue metric root (empty for the root). */
	private static String toRelativePath(String uniformPath) {
		if (uniformPath.equals(ISSUE_METRIC_PATH_PREFIX)) {
			// The root maps to the empty relative path.
			return StringUtils.EMPTY_STRING;
		}
		// Example: "-issues-/team/" becomes "team".
		return StringUtils.stripSuffix(StringUtils.stripPrefix(uniformPath, ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR),
				"/");
	}

	/**
	 * Returns the types of the direct children of the given folder (child name
	 * to type); empty if the path is no folder.
	 */
	public Map<String, EResourceType> getChildResourceTypesForPath(String uniformPath) throws StorageException {
		String relativePath = toRelativePath(uniformPath);
		String prefix = relativePath;
		// At the root the empty prefix matches every key.
		if (!prefix.isEmpty()) {
			prefix += "/";
		}
		Map<String, EResourceType> result = new HashMap<>();
		List<String> keys = getAllKeys();
		for (String key : keys) {
			// Skips keys outside the folder and a key equal to the prefix itself, which would give
			// an empty child name.
			if (!key.startsWith(prefix) || key.length() == prefix.length()) {
				continue;
			}
			String rest = key.substring(prefix.length());
			int separator = rest.indexOf('/');
			if (separator < 0) {
				// putIfAbsent lets a folder win over a metric of the same name, whatever the key
				// order. Example: keys "team" and "team/bugs" give "team" as CONTAINER.
				result.putIfAbsent(rest, EResourceType.FILE);
			} else {
				result.put(rest.substring(0, separator), EResourceType.CONTAINER);
			}
		}
		return result;
	}

	/** Returns the type of the path: a metric (file), a folder (container) or unknown. */
	public EResourceType getResourceTypeForPath(String uniformPath) throws StorageException {
		String relativePath = toRelativePath(uniformPath);
		// A stored metric takes precedence here, so a name that is both a metric and a folder
		// counts as a file.
		if (!relativePath.isEmpty() && getValue(relativePath) != null) {
			return EResourceType.FILE;
		}
		// The root is always a container, even when no metrics are stored.
		if (relativePath.isEmpty() || !getChildResourceTypesForPath(uniformPath).isEmpty()) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.UNKNOWN;
	}

	/** Returns the container info of the folder (null if the path is no folder). */
	public ContainerInfo getContainerInfoForPath(String uniformPath) throws StorageException {
		if (getResourceTypeForPath(uniformPath) != EResourceType.CONTAINER) {
			return null;
		}
		ContainerInfo info = new ContainerInfo(uniformPath);
		String relativePath = toRelativePath(uniformPath);
		// Child names are relative to the folder, so metric values are read with the full relative
		// key.
		for (Map.Entry<String, EResourceType> child : getChildResourceTypesForPath(uniformPath).entrySet()) {
			if (child.getValue() == EResourceType.CONTAINER) {
				info.insertOrUpdateChildContainer(child.getKey(), StringUtils.EMPTY_STRING);
			} else {
				String key = child.getKey();
				if (!relativePath.isEmpty()) {
					key = relativePath + "/" + key;
				}
				info.insertOrUpdateChildElementWithHash(child.getKey(),
						ContainerInfo.calculateContentDigest(getValue(key).getQuery()));
			}
		}
		return info;
	}
}
