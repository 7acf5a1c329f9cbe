package org.solmerio.engine.service.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides information about the dependencies of elements.
 * 
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "dependencies")
@ASolmeRioServiceDoc(description = "Returns the list of dependencies for an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> or List<TypeDependencies>", description = "Returns the list of dependencies. Returns null if no dependency information is available.")
@ASolmeRioServiceParameterDoc(name = ElementDependencyService.INVERSE_PARAMETER_NAME, description = "If this is set to true, the inverse dependencies onto this file identified by the uniform path are returned. "
		+ "This does not work in combination with the types option and will result in an Exception.")
public class ElementDependencyService extends DependencyServiceBase {

	/** Query parameter. */
	public static final String INVERSE_PARAMETER_NAME = "inverse";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types)
					throws ServiceException, StorageException {
		// Read permission is checked before any query parameter is evaluated or any index is read.
		getPermissions().checkRead();

		boolean inverse = query.getBooleanParameter(INVERSE_PARAMETER_NAME);
		// The target is normalized so that a trailing slash or an architecture artifact prefix
		// still finds the same index key; "src/A.java/" becomes "src/A.java".
		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		uniformPath = StringUtils.stripSuffix(uniformPath, "/");
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		// Inverse dependencies exist only on path level, so this combination is rejected before
		// any index is opened.
		if (inverse && types) {
			throw new InternalServiceException("The inverse option is not supported when the types option is enabled.");
		}

		// Without a types index the response body is null rather than an empty list, which lets
		// clients tell "no information" apart from "no dependencies".
		if (!projectIndexExists("types")) {
			return serializeObjectToHttp(null, query);
		}
		return determineQueryResult(query, pathDependencyIndex, typeDependencyIndex, historyAccessOption, types,
				inverse, uniformPath);
	}

	/**
	 * Based on the given parameters, this method determines which result will be returned as an {@link HttpResult}.
	 * 
	 * @throws StorageException
	 */
	private HttpResult determineQueryResult(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types,
			boolean inverse, String uniformPath) throws StorageException {
		// The type index maps files to the types they declare; both directions need it to match
		// dependency locations by type name.
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		if (inverse) {
			List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = calculateIncomingDependenciesWithOccurrenceInfo(
					pathDependencyIndex, typeDependencyIndex, historyAccessOption, uniformPath, typeIndex);
			return serializeObjectToHttp(createConciseLocations(incomingDependenciesWithOccurrenceInfo), query);
		}

		// The type dependencies of the target itself are needed both for the types result and for
		// locating its outgoing dependencies.
		List<TypeDependencies> typeDependency = typeDependencyIndex.getValue(uniformPath);
		if (types) {
			return serializeObjectToHttp(typeDependency, query);
		}

		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = calculateOutgoingDependenciesWithOccurrenceInfo(
				pathDependencyIndex, uniformPath, typeIndex, typeDependency);
		return serializeObjectToHttp(createConciseLocations(outgoingDependenciesWithOccurrenceInfo), query);
	}

	/**
	 * Calculates all the dependencies that come into the element specified by the given uniformPath. Returns a list that
	 * contains the dependencies with the corresponding occurrence information (where the dependencies come from).
	 */
	private List<DependencyWithOccurrenceLocation> calculateIncomingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, String uniformPath, TypeIndex typeIndex) throws StorageException {
		// A separate index named inverse-dependencies lists the files that depend on the target.
		DependencyListIndex incomingDependencyIndex = openProjectIndex(DependencyListIndex.class,
				"inverse-dependencies", historyAccessOption);
		List<String> inversePathDependencies = incomingDependencyIndex.getValue(uniformPath);

		List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = new ArrayList<>();
		for (String inversePathDependency : inversePathDependencies) {
			List<String> outgoingDependency = pathDependencyIndex.getValue(inversePathDependency);
			// The types of the target file are the same on every iteration; they are looked up per
			// dependent file.
			List<List<String>> typesForFiles = typeIndex.getTypesForFiles(Arrays.asList(uniformPath));

			// Only dependent files whose forward dependency list still names the target are kept,
			// so both indexes must agree before a location is reported.
			if (outgoingDependency.contains(uniformPath)) {
				List<TypeDependencies> typeDependency = typeDependencyIndex.getValue(inversePathDependency);

				// Only the first list is used, because exactly one file was passed to the lookup.
				List<String> typesForFile = typesForFiles.get(0);
				if (typesForFile == null) {
					incomingDependenciesWithOccurrenceInfo
							.add(new DependencyWithOccurrenceLocation(inversePathDependency, "", -1));
					continue;
				}
				for (String typeForFile : typesForFile) {
					populateDependenciesWithOccurrenceInfo(typeDependency, incomingDependenciesWithOccurrenceInfo,
							inversePathDependency, typeForFile);
				}
			}
		}
		return incomingDependenciesWithOccurrenceInfo;
	}

	/**
	 * Calculates all the dependencies that go out of the element specified by the given uniformPath. Returns a list
	 * that contains the dependencies with the corresponding occurrence information (where the dependencies go into).
	 */
	private static List<DependencyWithOccurrenceLocation> calculateOutgoingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, String uniformPath, TypeIndex typeIndex,
			List<TypeDependencies> typeDependency) throws StorageException {
		List<String> outgoingDependency = pathDependencyIndex.getValue(uniformPath);
		// The returned list is used by position, so entry i must belong to outgoingDependency
		// entry i.
		List<List<String>> typesForFiles = typeIndex.getTypesForFiles(outgoingDependency);
		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = new ArrayList<>();

		for (int i = 0; i < outgoingDependency.size(); i++) {
			String dependency = outgoingDependency.get(i);
			List<String> typesForFile = typesForFiles.get(i);

			// A dependency without known types is still reported, with an empty location path and
			// line -1, so it does not disappear from the result.
			if (typesForFile == null) {
				outgoingDependenciesWithOccurrenceInfo.add(new DependencyWithOccurrenceLocation(dependency, "", -1));
				continue;
			}

			for (String typeForFile : typesForFile) {
				populateDependenciesWithOccurrenceInfo(typeDependency, outgoingDependenciesWithOccurrenceInfo,
						dependency, typeForFile);
			}
		}
		return outgoingDependenciesWithOccurrenceInfo;
	}

	/**
	 * Fills the list that contains the dependencies with the occurrence information for the given type list. The
	 * dependency with the corresponding location is added to the source list.
	 */
	private static void populateDependenciesWithOccurrenceInfo(List<TypeDependencies> typeDependency,
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo, String dependency,
			String typeForFile) {
		// Every type dependency record of the source is searched; a type name absent from its
		// location map adds nothing.
		for (TypeDependencies dependencies : typeDependency) {
			Map<String, List<TextRegionLocation>> dependencyLocations = dependencies.getDependencyLocations();
			List<TextRegionLocation> textRegionLocations = dependencyLocations.get(typeForFile);
			if (textRegionLocations != null) {
				for (TextRegionLocation textRegionLocation : textRegionLocations) {
					// One entry is added per occurrence, using the raw start line; these are
					// merged per path pair later.
					dependenciesWithOccurrenceInfo.add(new DependencyWithOccurrenceLocation(dependency,
							textRegionLocation.getUniformPath(), textRegionLocation.getRawStartLine()));
				}
			}
		}
	}

	/**
	 * Converts a list of dependency with occurrence location to dependency and list of occurrence location
	 */
	private static List<DependencyWithOccurrenceLocation> createConciseLocations(
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo) {
		// A set map keeps each line number only once per pair of paths, so duplicate occurrences
		// collapse.
		SetMap<DependencyLocationKey, Integer> dependencyLocationMap = new SetMap<>();

		for (DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependenciesWithOccurrenceInfo) {
			DependencyLocationKey locationKey = new DependencyLocationKey(
					dependencyWithOccurrenceLocation.dependencyUniformPath,
					dependencyWithOccurrenceLocation.dependencyLocationUniformPath);

			dependencyLocationMap.add(locationKey, dependencyWithOccurrenceLocation.dependencyLocation);
		}

		List<DependencyWithOccurrenceLocation> finalDependencyWithOccurrenceLocation = new ArrayList<>();
		// Key order follows the set map, not the input order; only the line numbers within each
		// entry are sorted.
		for (DependencyLocationKey key : dependencyLocationMap.getKeys()) {

			// A copy is sorted so the set held by the map is not reordered; lines 30, 10, 20
			// become [10, 20, 30].
			List<Integer> values = new ArrayList<>(dependencyLocationMap.getCollection(key));
			Collections.sort(values);
			// Merged entries use the list constructor, so their single location is always -1.
			finalDependencyWithOccurrenceLocation
					.add(new DependencyWithOccurrenceLocation(key.dependencyUniformPath,
							key.dependencyLocationUniformPath, values));
		}
		return finalDependencyWithOccurrenceLocation;
	}

	/**
	 * Key used for the composite set map for the dependencies with occurrence locations.
	 */
	private static class DependencyLocationKey {

		/** Uniform path of the element from where the dependencies go into (incoming) or come from (outgoing). */
		private final String dependencyUniformPath;

		/** Uniform path of where the dependency occurs. */
		private final String dependencyLocationUniformPath;

		/** The constructor. */
		public DependencyLocationKey(String dependencyUniformPath, String dependencyLocationUniformPath) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(this.dependencyUniformPath, this.dependencyLocationUniformPath);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DependencyLocationKey)) {
				return false;
			}
			DependencyLocationKey data = (DependencyLocationKey) obj;
			return Objects.equals(this.dependencyLocationUniformPath, data.dependencyLocationUniformPath)
					&& Objects.equals(this.dependencyUniformPath, data.dependencyUniformPath);
		}
	}

	/**
	 * Transport class to represent whether A dependency has another dependency, and where does it occur. Sample
	 * scenario: A.java {@literal -->} B.java
	 * <p>
	 * In this scenario, A.java has a dependency to B.java. We can express that using the
	 * {@link DependencyWithOccurrenceLocation} as follows: {dependencyUniformPath: "A.java",
	 * dependencyLocationUniformPath: "B.java"}
	 * <p>
	 * Now, let us assume that this dependency occurs at lines 10, 20 and 30 in the A.java file. That is to say in the
	 * A.java, B.java is referenced in lines 10, 20 and 30. We can express that using the
	 * {@link DependencyWithOccurrenceLocation} as follows: {dependencyUniformPath: "A.java",
	 * dependencyLocationUniformPath: "B.java", dependencyLocations: [10, 20, 30]}
	 */
	public static class DependencyWithOccurrenceLocation {

		/**
		 * Node of the uniform path from where the dependency comes (or leaves) (in several datatypes this is referred
		 * to as "from", however, we don't want to use this since "from" could be ambiguous when used like a boolean
		 * property.
		 */
		private final String dependencyUniformPath;

		/** Node of the dependency location uniform path. */
		private final String dependencyLocationUniformPath;

		/** Single dependency occurrence location. */
		private final int dependencyLocation;

		/**
		 * List of dependency list occurrences. To each array, as dependencyLocation is marked as final, take a look at
		 * the javadoc of {@link DependencyWithOccurrenceLocation#DependencyWithOccurrenceLocation(String, String, List)}.
		 */
		private final List<Integer> dependencyLocations;

		/**
		 * Initialized the {@link DependencyWithOccurrenceLocation} with:
		 * 
		 * @param dependencyUniformPath
		 *            the node of the uniform path from which the dependency comes. In several datatypes
		 *            this is referred to as "from", however, we don't want to use this since "from" could
		 *            be ambiguous when used like a boolean.
		 * @param dependencyLocationUniformPath
		 *            the uniform path of where the dependency occurs.
		 * @param dependencyLocation
		 *            the occurrence location.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath,
				int dependencyLocation) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;

			this.dependencyLocation = dependencyLocation;
			// Single-location entries get an empty list, so getDependencyLocations never returns
			// null for them.
			this.dependencyLocations = new ArrayList<>();
		}

		/**
		 * Initialized the {@link DependencyWithOccurrenceLocation} with:
		 * 
		 * @param dependencyUniformPath
		 *            the node of the uniform path from which the dependency comes. In several datatypes
		 *            this is referred to as "from", however, we don't want to use this since "from" could
		 *            be ambiguous when used like a boolean.
		 * @param dependencyLocationUniformPath
		 *            the uniform path of where the dependency occurs.
		 * @param dependencyLocations
		 *            array of occurrence locations.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath,
				List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;

			// -1 marks that this entry carries a list of locations rather than a single one.
			this.dependencyLocation = -1;
			this.dependencyLocations = dependencyLocations;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return this.dependencyUniformPath + ", " + this.dependencyLocationUniformPath + ", "
					+ this.dependencyLocations;
		}

		/**
		 * Returns the {@link #dependencyUniformPath}.
		 */
		public String getDependencyUniformPath() {
			return this.dependencyUniformPath;
		}

		/**
		 * Returns the {@link #dependencyLocationUniformPath}.
		 */
		public String getDependencyLocationUniformPath() {
			return this.dependencyLocationUniformPath;
		}

		/**
		 * Returns the {@link #dependencyLocation}.
		 */
		public int getDependencyLocation() {
			return this.dependencyLocation;
		}

		/**
		 * Returns the {@link #dependencyLocations}.
		 */
		public List<Integer> getDependencyLocations() {
			return this.dependencyLocations;
		}
	}

}
