package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Compilation context recording which attributes a query reads. An attribute always compared with the same single
 * value is an exact value attribute; all others (accessed without or with different comparison values) are
 * multi-accessed. Both lists keep the order of first access.
 */
public class AttributeCollectingDescriberCompilationContext<T> extends DescriberCompilationContext<T> {

	/** The comparison value of each attribute accessed (null for none), in order of first access. */
	private final Map<String, String> comparisonValues = new LinkedHashMap<>();

	/** The attributes accessed without or with different comparison values. */
	private final Set<String> multiAccessed = new HashSet<>();

	/** Constructor. */
	public AttributeCollectingDescriberCompilationContext(IKeyedObjectDescriber<T> describer) {
		super(describer);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue) {
		// containsKey is used rather than a null check, so a null first value is still recorded
		// and fixes the attribute's place in the order.
		if (!comparisonValues.containsKey(attribute)) {
			comparisonValues.put(attribute, comparisonValue);
		}
		String first = comparisonValues.get(attribute);
		// Null always marks the attribute multi-accessed, even on first access. a = 1 twice stays
		// exact; a = 1 then a = 2 does not.
		if (comparisonValue == null || !comparisonValue.equals(first)) {
			multiAccessed.add(attribute);
		}
		return super.getAttributeAccessor(attribute, comparisonValue);
	}

	/** Returns the attributes accessed without or with different comparison values. */
	public List<String> getMultiAccessedAttributes() {
		List<String> result = new ArrayList<>();
		// Iterating the linked map rather than the hash set keeps first-access order.
		for (String attribute : comparisonValues.keySet()) {
			if (multiAccessed.contains(attribute)) {
				result.add(attribute);
			}
		}
		return result;
	}

	/** Returns the attributes always compared with the same value, with that value. */
	public PairList<String, String> getExactValueAttributes() {
		PairList<String, String> result = new PairList<>();
		for (Map.Entry<String, String> entry : comparisonValues.entrySet()) {
			// Values here are never null, since a null comparison marks the attribute
			// multi-accessed.
			if (!multiAccessed.contains(entry.getKey())) {
				result.add(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
}
