package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** {@link ITypeLookupEnvironment} with a preconfigured set of known types. */
public class TypeLookupEnvironment implements ITypeLookupEnvironment {

	/** Set of types known to this environment. */
	private final Set<String> knownTypes;

	/** Helper cache for improving performance of prefix checks. */
	private final Map<String, Boolean> prefixCache;

	/**
	 * A Mapping from simple method names to the types this method name occurs
	 * (as suffix) in.
	 */
	private final MethodToTypeMappingIndex methodToTypeMappingIndex;

	/**
	 * A cache for method to type mappings used to prevent costly requests to
	 * the {@link MethodToTypeMappingIndex}.
	 */
	private final Map<String, Set<String>> methodToTypeCache = new HashMap<>();

	/** Create environment. */
	public TypeLookupEnvironment(Collection<String> types,
			boolean caseInsensitive, MethodToTypeMappingIndex typeMethodIndex) {

		// The set and the prefix cache use the same case rule, so "Foo" and "foo" share one cache
		// entry whenever lookups treat them as the same type.
		if (caseInsensitive) {
			knownTypes = new CaseInsensitiveStringSet(types);
			prefixCache = new CaseInsensitiveMap<>();
		} else {
			knownTypes = new HashSet<>(types);
			prefixCache = new HashMap<>();
		}
		methodToTypeMappingIndex = typeMethodIndex;
	}

	@SuppressWarnings("javadoc")
	@Override
	public boolean isKnownType(String fullQualifiedName) {
		return knownTypes.contains(fullQualifiedName);
	}

	@SuppressWarnings("javadoc")
	@Override
	public boolean hasTypeWithPrefix(String prefix) {
		// Both hits and misses are cached, so each prefix scans all known types at most once.
		// Entries are never invalidated, which holds because knownTypes does not change after
		// construction.
		if (prefixCache.containsKey(prefix)) {
			return prefixCache.get(prefix);
		}

		boolean ignoreCase = knownTypes instanceof CaseInsensitiveStringSet;
		for (String type : knownTypes) {
			if (type.regionMatches(ignoreCase, 0, prefix, 0, prefix.length())) {
				prefixCache.put(prefix, true);
				return true;
			}
		}
		prefixCache.put(prefix, false);
		return false;
	}

	@SuppressWarnings("javadoc")
	@Override
	public UnmodifiableSet<String> getTypesForMethod(String methodName)
			throws SolmeRioException {

		// Each method name queries the index at most once per environment. Later calls reuse the
		// cached set.
		Set<String> result = methodToTypeCache.get(methodName);
		if (result == null) {
			result = methodToTypeMappingIndex.getTypesForMethod(methodName);
			methodToTypeCache.put(methodName, result);
		}
		return CollectionUtils.asUnmodifiable(result);
	}
}
