package org.solmerio.engine.index.license;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The features of one kind (enum constants) granted by a license. In license files the features are a comma-separated
 * list of constant names. Names unknown to this version are reported and grant nothing, but are kept, so the text
 * covered by the signature stays the same.
 */
public class LicensedFeatureCollection<E extends Enum<E>> {

	/** The known features. */
	private final Set<E> features;

	/** The names of all listed features (including unknown ones), sorted. */
	private final TreeSet<String> featureNames = new TreeSet<>();

	/** Creates a collection of the given features. */
	public LicensedFeatureCollection(Collection<E> features) {
		// A TreeSet of enums is sorted in declaration order.
		this.features = new TreeSet<>(features);
		for (E feature : features) {
			featureNames.add(feature.name());
		}
	}

	/** Reads the features from a comma-separated list of names. Unknown names are logged as errors. */
	public LicensedFeatureCollection(String featuresAsString, Class<E> featureClass, ILogger logger) {
		features = EnumSet.noneOf(featureClass);
		// Empty items are skipped, so "" grants nothing and "A,,B" grants A and B.
		for (String name : featuresAsString.split(",")) {
			name = name.trim();
			if (name.isEmpty()) {
				continue;
			}
			// The name is recorded before the lookup, so unknown names still appear in
			// getFeaturesAsString.
			featureNames.add(name);
			E feature = EnumUtils.valueOf(featureClass, name);
			if (feature == null) {
				// Unknown names are only logged; reading continues.
				logger.error("Unknown licensed feature of type " + featureClass.getSimpleName() + ": " + name);
			} else {
				features.add(feature);
			}
		}
	}

	/** Returns the known features. */
	public Set<E> getFeatures() {
		// Returns the live set, not a copy.
		return features;
	}

	/** Returns the sorted, comma-separated list of feature names. */
	public String getFeaturesAsString() {
		// Names are trimmed and sorted, so " B, A" becomes "A,B". The result depends only on the
		// set of names, not on their input order.
		return StringUtils.concat(featureNames, ",");
	}
}
