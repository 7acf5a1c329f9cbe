/*
 * Looks up an analysis profile by name in the profile index opened from the given root storage and
 * returns its quality indicators, reporting an unknown name as a StorageException.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Helper methods for loading analysis profile configuration related information.
 */
public final class AnalysisProfileConfigurationUtils {

	/**
	 * Returns configured Quality Indicators for analysis profile.
	 * 
	 * @throws StorageException
	 *             if analysis profile doesn't exist
	 */
	public static UnmodifiableList<QualityIndicator> getConfiguredQualityIndicators(
			PartitionedStorageSystem rootStorageSystem, String analysisProfileName)
			throws StorageException {
		// The index is opened anew on every call, so repeated lookups each pay the cost of opening
		// it.
		AnalysisProfileIndex profileIndex = IndexUtils.openAnalysisProfileIndex(rootStorageSystem);
		AnalysisProfile profile = profileIndex.getValue(analysisProfileName);
		// A null lookup result means no profile has that name; raising here keeps the call below
		// from dereferencing null.
		if (profile == null) {
			throw new StorageException(String.format(
					"Analysis Profile [%s] does not exist.", analysisProfileName));
		}
		// The profile's own list is returned directly, with no filtering or copying here.
		return profile
				.getQualityIndicators();
	}

}
