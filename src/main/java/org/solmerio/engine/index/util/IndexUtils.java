/*
 * Static helpers open the engine's indexes from a partitioned storage system. Global indexes are
 * opened through the partition named by GLOBAL_PARTITION, and project indexes through the
 * partition of the named project. In both cases the partition is wrapped in a
 * SchemaAwareStorageSystem before the index is opened. openPerformanceIndex chooses between these
 * two paths based on the project name. A small string helper prefixes every key in a collection.
 */
package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

public class IndexUtils {

	/** Global partition name. */
	public static final String GLOBAL_PARTITION = "__global__";

	/** Every storage has a single <em>global</em> partition */
	public static SchemaAwareStorageSystem getGlobalPartition(
			PartitionedStorageSystem storageSystem) throws StorageException {
		// Each call builds a new SchemaAwareStorageSystem over the "__global__" partition, so
		// every global index opened through here repeats this wrapping.
		return new SchemaAwareStorageSystem(
				storageSystem.getPartition(GLOBAL_PARTITION));
	}

	/** Opens server option index. */
	public static ServerOptionIndex openServerOptionIndex(
			SchemaAwareStorageSystem storageSystem) throws StorageException {
		return storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Opens the token element index on the given history access. */
	public static TokenElementIndex openTokenElementIndex(
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyAccessOption);
	}

	/** Opens the repository log index. */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(
			SchemaAwareStorageSystem projectStorageSystem)
					throws StorageException {
		return projectStorageSystem.openProjectIndex(
				RepositoryLogFileIndex.class, null);
	}

	/**
	 * Opens the global index of the given type in the root storage system.
	 */
	public static <T extends IGlobalIndex> T openGlobalIndex(
			PartitionedStorageSystem rootStorageSystem, Class<T> indexClass)
					throws StorageException {
		// Because this goes through getGlobalPartition, every index opened here lives in the
		// "__global__" partition and never in a project partition.
		return getGlobalPartition(rootStorageSystem).openGlobalIndex(
				indexClass, null);
	}

	/** Opens global project index. */
	public static ProjectIndex openProjectIndex(
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		return openGlobalIndex(rootStorageSystem, ProjectIndex.class);
	}

	/** Opens global analysis profile index. */
	public static AnalysisProfileIndex openAnalysisProfileIndex(
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		return openGlobalIndex(rootStorageSystem, AnalysisProfileIndex.class);
	}

	/** Opens the storage system for the given project. */
	public static SchemaAwareStorageSystem openProjectStorageSystem(
			PartitionedStorageSystem rootStorageSystem, String projectName)
					throws StorageException {

		// The partition is fetched outside the try, so a failure from getPartition propagates
		// without the project-name message added below.
		IStorageSystem projectPartition = rootStorageSystem
				.getPartition(projectName);
		try {
			return new SchemaAwareStorageSystem(projectPartition);
		} catch (SchemaNotFoundException e) {
			// Rethrown with the project name so that a missing schema, for example from a
			// misspelled name, can be traced to that project; the original exception is kept as
			// the cause.
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + projectName
							+ "'." + "Probably, the name of the project was "
							+ "misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			// Other storage failures raised while wrapping the partition are also rethrown with
			// the project name, keeping the cause.
			throw new StorageException(
					"Error creating storage sytem for project '" + projectName
							+ "'",
					e);
		}
	}

	/**
	 * Returns a performance index depending on whether a project is specified.
	 */
	public static PerformanceIndexBase openPerformanceIndex(String project,
			PartitionedStorageSystem rootStorageSystem)
					throws StorageException {
		// The literal "##maintenance##" selects the global performance index; any other value is
		// treated as a project name.
		if ("##maintenance##".equals(project)) {
			return IndexUtils.openGlobalIndex(rootStorageSystem,
					GlobalPerformanceIndex.class);
		}

		// The project storage system is opened first, so a missing project schema surfaces as the
		// SchemaNotFoundException from openProjectStorageSystem.
		return (PerformanceIndexBase) IndexUtils
				.openProjectStorageSystem(rootStorageSystem, project)
				.openProjectIndex(ProjectPerformanceIndex.class, null);
	}

	/**
	 * Returns a new list of keys where each key is prefixed with the given
	 * <code>prefix</code>.
	 */
	public static List<String> prefixAll(Collection<String> keys,
			String prefix) {
		// Builds a fresh list in the collection's iteration order, and an empty collection gives
		// an empty list. For example, keys ["a", "b"] with prefix "x." give ["x.a", "x.b"].
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			result.add(prefix + key);
		}
		return result;
	}

}
