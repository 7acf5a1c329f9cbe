package com.melnevo.index.testgap.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Maps ABAP features to MethodInfo IDs. */
@AIndex(name = AbapScovMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapScovMethodMappingIndex extends StringIndex implements IProjectIndex {

	/** Name of the index */
	public static final String INDEX_NAME = "abap-method-mappings";

	/** Prefix and separator of values holding more than one method ID. */
	private static final String MULTI_VALUE_MARKER = "##";

	/** Constructor. */
	public AbapScovMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Stores the given SCOV ID to MethodInfo IDs multimap */
	public void putMappings(SetMap<ScovIdFeature, String> mappings) throws StorageException {
		PairList<String, String> keyValues = new PairList<>();
		for (ScovIdFeature feature : mappings.getKeys()) {
			Set<String> values = mappings.getCollection(feature);
			String value;
			// A single ID is stored as is; several are packed behind the marker, so readers tell
			// the two forms apart by the prefix.
			if (values.size() == 1) {
				value = CollectionUtils.getAny(values);
			} else {
				value = pack(values);
			}

			keyValues.add(feature.toString(), value);
		}

		setValues(keyValues);
	}

	/** Returns the sets of MethodInfo IDs stored for the given feature keys. */
	public List<Set<String>> getMappings(List<String> features) throws StorageException {
		List<Set<String>> sets = new ArrayList<>();
		// getValues is expected to return one value per requested feature in the same order, so
		// the result lines up with the input list.
		for (String value : getValues(features)) {
			// Missing keys map to an empty set.
			if (value == null) {
				sets.add(CollectionUtils.emptySet());
			} else if (value.startsWith(MULTI_VALUE_MARKER)) {
				sets.add(unpack(value));
			} else {
				sets.add(Collections.singleton(value));
			}
		}

		return sets;
	}

	/** Removes all mappings for the given features. */
	public void removeMappings(Set<ScovIdFeature> features) throws StorageException {
		removeValues(CollectionUtils.map(features, UniqueSingleKeyFeatureBase::toString));
	}

	/** Removes all mappings for the given object. */
	public void removeMappingsByObjectName(String objectName) throws StorageException {
		// Feature keys start with the uppercased object name and '#', so this prefix covers every
		// feature of the object.
		String prefix = objectName.toUpperCase() + '#';
		store.removeByPrefix(StringUtils.stringToBytes(prefix));
	}

	/** Creates the serialized value string for the given list of feature IDs */
	private static String pack(Set<String> values) {
		// Sorted with the marker both as prefix and separator, e.g. {b, a} packs to "##a##b",
		// which keeps the stored value stable.
		return values.stream().sorted().collect(Collectors.joining(MULTI_VALUE_MARKER, MULTI_VALUE_MARKER, ""));
	}

	/** Reverse operation of {@link #pack(Set)} */
	private static Set<String> unpack(String packedValue) {
		// Stripping the leading marker before splitting avoids an empty first element.
		return CollectionUtils.asHashSet(StringUtils.stripPrefix(packedValue, MULTI_VALUE_MARKER).split("##"));
	}

}
