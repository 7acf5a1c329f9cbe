package org.solmerio.engine.index.configuration.indexes;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index storing the metric threshold configurations by name. Base
 * configurations are stored by name only and are loaded on request.
 */
@AIndex(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class MetricThresholdConfigurationIndex extends LastChangeTrackingValueIndexBase<MetricThresholdConfiguration>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	/** Constructor. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a hash of the contents of the index (its last change), e.g. for
	 * caching results that depend on threshold configurations.
	 */
	public static String createContentHash(IStorageInfo storageInfo) throws StorageException {
		// The timestamp covers the whole index, so a change to any configuration changes the hash,
		// not only a change to the one a cached result used.
		Optional<Long> lastChange = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null).getLastChangeTimestamp();
		// With no recorded change the fixed string "unchanged" is returned. Otherwise the
		// timestamp is used as text: a last change of 1700 gives "1700".
		return lastChange.map(String::valueOf).orElse("unchanged");
	}

	/** Returns the configuration without its base configurations (null if unknown). */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(String name)
			throws StorageException {
		return getValue(name);
	}

	/**
	 * Returns the configuration with all (transitive) base configurations loaded,
	 * or null if it is unknown.
	 */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String name)
			throws StorageException {
		MetricThresholdConfiguration configuration = getValue(name);
		// Names already walked stop the loop when a name repeats. A cycle such as A -> B -> A ends
		// after B is linked to its base instead of looping forever.
		Set<String> visitedNames = new HashSet<>();
		MetricThresholdConfiguration current = configuration;
		while (current != null && current.hasBaseConfiguration() && visitedNames.add(current.getName())) {
			String baseName = current.getBaseConfigurationName();
			MetricThresholdConfiguration base = getValue(baseName);
			// A missing base fails the whole load. Links made in earlier iterations stay set on
			// those objects.
			if (base == null) {
				throw new StorageException("Base configuration " + baseName + " of " + current.getName()
						+ " not found");
			}
			current.setBaseConfiguration(base);
			current = base;
		}
		// The starting configuration is returned, and it heads the linked chain. An unknown name
		// gives null without error.
		return configuration;
	}
}
