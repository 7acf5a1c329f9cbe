package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.architecture.ArchitectureChangeInfo.EArchitecturePendingChangeType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope.IndexTokenElement;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureConstraintInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service can be used for retrieving the architecture assessment.
 */
@ASolmeRioServiceDoc(description = "Returns the architecture assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArchitectureAssessmentInfo", description = "Returns the architecture assessment with the identifier provided after the slash. Use the list parameter to show available assessments. Returns an empty assessment if an unknown identifier is given.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ArchitectureAssessmentService.LIST_PARAMETER, description = "If set to true, all architectures in analyzed and in pending commits are returned including tags on the state of their analyis (added, modified, deleted). Result is JSON encoded"),

		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
@ASolmeRioService(id = "arch-assessment", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
public class ArchitectureAssessmentService extends SolmeRioServiceBase {

	/**
	 * Parameter that denotes if the service only lists all available
	 * architectures
	 */
	protected static final String LIST_PARAMETER = "list";

	/** Set of all external uploaded architectures */
	private Set<String> uploadedArchitectures = Collections.emptySet();
	/** Constant for the empty assessment. */
	public static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureComponentInfo("", new Point(0, 0), new Dimension(0, 0), new HashMap<String, String>(),
					EStereotype.NONE, new ArrayList<String>()),
			new ArrayList<String>(), true, EFindingCreationType.VIOLATIONS_ORPHANS);

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked before any index is touched, including on the
		// empty-assessment path.
		getPermissions().checkRead();

		// A project without this index gets empty results instead of an error: an empty array in
		// list mode, otherwise EMPTY_ASSESSMENT.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(query);
		}

		HistoryAccessOption historyOption = determineHistoryOption(query);
		// In list mode the target path is ignored and change infos for all architectures are
		// returned instead of one assessment.
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			ExternalArchitectureUploadIndex externalArchitectureIndex = openExternalArchitectureUploadIndex(
					historyOption);
			// Must be set before the change infos are built, because isExternalUploadArchitecture
			// reads this field while generating them.
			uploadedArchitectures = new HashSet<>(externalArchitectureIndex.getAllArchitecturePaths());
			return serializeObjectToHttp(getArchitectureEntriesWithChangeInfo(historyOption), query);
		}

		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);
		// Strips a trailing slash so that "arch/a.architecture/" looks up the same key as
		// "arch/a.architecture".
		final String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		ArchitectureAssessmentInfo info = getAssessmentInfo(query, uniformPath, architectureAssessmentIndex, typeIndex,
				getLogger());
		return serializeObjectToHttp(info, query);
	}

	/** If there is no architecture index, generate an empty assessment */
	private HttpResult createEmptyAssessment(HttpQuery query) {
		// List mode returns an empty JSON array, not the empty assessment.
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(new ArchitectureAssessmentInfo[0], query);
		}

		return serializeObjectToHttp(EMPTY_ASSESSMENT, query);
	}

	/**
	 * Opens the {@link ExternalArchitectureUploadIndex} for the given history
	 * option
	 */
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(HistoryAccessOption historyOption)
			throws StorageException {
		// External uploads are read from the artificial branch that belongs to the queried branch,
		// not from the queried branch itself.
		HistoryAccessOption accessOption = resolveNormalToArticificalHistoryAccessOption(historyOption);
		return openProjectIndex(ExternalArchitectureUploadIndex.class, accessOption);
	}

	/**
	 * Resolves the given {@link HistoryAccessOption} to an access option on the
	 * artificial branch that belongs to its branch.
	 */
	private HistoryAccessOption resolveNormalToArticificalHistoryAccessOption(HistoryAccessOption historyOption)
			throws StorageException {
		CommitDescriptor accessCommit = new CommitDescriptor(historyOption.getBranchName(),
				historyOption.getTimestamp());
		String branchName = ExternalUploadServiceBase.resolveNormalToArtificialBranchName(accessCommit,
				getDefaultBranchName()).getBranchName();
		return historyOption.cloneToBranchedAccessOption(branchName);
	}

	/** Returns true if the given uniform path is an external uploaded architecture. */
	private boolean isExternalUploadArchitecture(String uniformPath) {
		return uploadedArchitectures.contains(uniformPath);
	}

	/**
	 * Returns a list of {@link ArchitectureChangeInfo} which contains all
	 * architectures in the analyzed and in the pending commits with change
	 * state.
	 */
	private List<ArchitectureChangeInfo> getArchitectureEntriesWithChangeInfo(HistoryAccessOption historyOption)
			throws StorageException {

		Map<String, EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(historyOption);

		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);

		return computeArchitectureChangeInfos(new HashSet<>(architectureAssessmentIndex.getAllKeys()),
				uploadsInProgress);
	}

	/** Returns all uploads that are not added to the index. */
	private Map<String, EArchitectureUploadType> getUploadsInProgress(HistoryAccessOption historyOption)
			throws StorageException {

		// Opened without a history option because this index has no history; it returns entries of
		// every branch, which are filtered below.
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		Map<String, EArchitectureUploadType> returnMap = new HashMap<>();

		// AnalysisStateIndex is no history index. To get the correct state, we
		// need
		// to take the newest valid entry. In our case this means, first we need
		// to
		// split the index key in uniform path and commit descriptor. Then only
		// keep entries with the given branch name and keep the newest of those
		// entries for each uniform path contained in any key.

		PairList<String, EArchitectureUploadType> analysisStateEntries = analysisStateIndex.getAllEntries();

		// Save the values of the commit descriptors for each uniform path in
		// the
		// map: In contrast to the commit descriptors, we can compare the values
		// -> max(values) is the newest commit descriptor
		Map<String, CommitDescriptor> newestKeys = new HashMap<>();
		for (Pair<String, EArchitectureUploadType> entry : analysisStateEntries) {
			Pair<String, CommitDescriptor> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());
			// Entries of other branches are ignored, so an upload made only on another branch
			// never shows as pending here.
			if (!key.getSecond().getBranchName().equals(historyOption.getBranchName())) {
				continue;
			}

			// Keeps the largest timestamp per path; with equal timestamps the entry seen first
			// stays. Example: ADD at 100 and DELETE at 200 for one path leaves the DELETE at 200.
			if (!newestKeys.containsKey(key.getFirst())
					|| newestKeys.get(key.getFirst()).getTimestamp() < key.getSecond().getTimestamp()) {
				newestKeys.put(key.getFirst(), key.getSecond());
			}
		}

		// now get the actual values for the valid keys
		for (Entry<String, CommitDescriptor> key : newestKeys.entrySet()) {
			// A key whose value is null is left out of the result, so its path is treated as
			// having no pending upload.
			EArchitectureUploadType indexValue = analysisStateIndex.getValue(key.getKey(), key.getValue());
			if (indexValue != null) {
				returnMap.put(key.getKey(), indexValue);
			}
		}

		return returnMap;
	}

	/**
	 * Computes the {@link ArchitectureChangeInfo}s from the given inputs.
	 * 
	 * @param existingArchitectures
	 *            Set of paths for which an assessment was computed (available
	 *            in {@link ArchitectureAssessmentIndex}).
	 * @param uploads
	 *            All uploads for which no entry can be found in the
	 *            architecture index (uniformPath -> uploadType).
	 */
	private List<ArchitectureChangeInfo> computeArchitectureChangeInfos(Set<String> existingArchitectures,
			Map<String, EArchitectureUploadType> uploads) {

		// get all uniform paths that do not have an entry in the index
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.ADD, Entry::getKey));
		// Each path has one upload type in the map, so a path is either added or deleted here,
		// never both.
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.DELETE, Entry::getKey));

		// we don't really care about deleted paths...
		addedPaths.removeAll(deletedPaths);

		// modified paths are added paths with existing architectures
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);

		// remove modified paths
		addedPaths.removeAll(modifiedPaths);

		// Example: existing {a, b, c} with uploads {a: ADD, c: DELETE, d: ADD} gives added {d},
		// modified {a}, deleted {c} and unchanged {b}.
		List<String> unchangedArchitectures = new ArrayList<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);

		return generateChangeInfos(addedPaths, deletedPaths, modifiedPaths, unchangedArchitectures);
	}

	/** Generates architecture change infos for the given paths. */
	private List<ArchitectureChangeInfo> generateChangeInfos(Set<String> addedPaths, Set<String> deletedPaths,
			Set<String> modifiedPaths, List<String> unchangedArchitectures) {
		List<ArchitectureChangeInfo> changeInfos = new ArrayList<>();
		// Results are grouped as added, modified, deleted, then unchanged. Paths inside a group
		// come from hash sets, so their order is not fixed.
		for (String path : addedPaths) {
			// The flag is false for externally uploaded paths and true for all others.
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.ADD,
					!isExternalUploadArchitecture(path)));
		}
		for (String path : modifiedPaths) {
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.MODIFY,
					!isExternalUploadArchitecture(path)));
		}
		for (String path : deletedPaths) {
			// Deleted paths always get false, whether or not they were uploaded externally.
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.DELETE, false));
		}
		for (String path : unchangedArchitectures) {
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.NONE,
					!isExternalUploadArchitecture(path)));
		}

		return changeInfos;
	}

	/**
	 * Returns the assessment info object for the architecture with the
	 * specified unique path.
	 */
	private ArchitectureAssessmentInfo getAssessmentInfo(HttpQuery query, String uniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex, TypeIndex typeIndex, ILogger logger)
			throws StorageException, BadRequestException, InternalServiceException {

		// without a stored assessment for the path, the empty assessment is
		// returned
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getValue(uniformPath);
		// Unknown paths get the shared constant, which is returned before any definition details
		// are added, so the constant is never filled in.
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}

		ArchitectureDefinition architecture = getArchitectureDefinition(uniformPath, query,
				typeIndex.getTypeFileLookupMap());
		// Without a definition, the stored assessment is returned without scope patterns,
		// constraints, code mappings, comments or tolerated dependencies.
		if (architecture != null) {
			addInformationToAssessment(architectureAssessment, architecture, logger);
		}

		return architectureAssessment;
	}

	/**
	 * Return the {@link ArchitectureDefinition} for the given uniform path.
	 */
	public ArchitectureDefinition getArchitectureDefinition(String uniformPath, HttpQuery query,
			Map<String, String> typeFileLookupMap)
			throws StorageException, BadRequestException, InternalServiceException {

		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOption(query));
		TokenElementInfo architectureTokenElement = contentIndex.getValue(uniformPath);
		ArchitectureDefinition architecture;
		try {
			ArchitectureDefinitionParser parser = new ArchitectureDefinitionParser(
					new IndexTokenElement(architectureTokenElement));
			architecture = parser.parse();
			architecture.setTypeFileLookupMap(typeFileLookupMap);
		} catch (SolmeRioException e) {
			// Parse failures are reported as internal errors, not as bad requests.
			throw new InternalServiceException(e);
		}
		return architecture;
	}

	/** Adds the relevant information from the definition to the assessment. */
	public static void addInformationToAssessment(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture, ILogger logger) {
		info.setIncludeScopePattern(architecture.getScopeIncludePattern());
		info.setExcludeScopePattern(architecture.getScopeExcludePattern());
		addConstraintsToArchitecture(info, architecture);

		// Starts at the root's subcomponents, so the root itself never gets code mappings or a
		// comment; the recursion below handles deeper levels.
		for (ArchitectureComponentInfo componentInfo : info.getRoot().getSubComponents()) {
			addInformationToComponent(architecture, componentInfo);
		}

		for (DependencyPolicyInfo policyInfo : info.getPolicies()) {
			addInformationToPolicy(architecture, policyInfo, logger);
		}
	}

	/** Adds all architecture constraints to the assessment info. */
	public static void addConstraintsToArchitecture(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture) {
		for (Constraint constraint : architecture.getConstraints()) {
			info.addConstraint(
					new ArchitectureConstraintInfo(constraint.getSourcePattern(), constraint.getTargetPattern()));
		}
	}

	/**
	 * Adds all tolerated dependencies that are specified in the definition to
	 * the given dependency policy info.
	 */
	private static void addInformationToPolicy(ArchitectureDefinition architecture, DependencyPolicyInfo policyInfo,
			ILogger logger) {
		for (IPolicy policy : architecture.getAllPolicies()) {
			// A policy matches only when both its source and target names match; every matching
			// policy adds its tolerated dependencies, so duplicate policies add them twice.
			if (policy.getTarget().getName().equals(policyInfo.getTo())
					&& policy.getSource().getName().equals(policyInfo.getFrom())) {
				for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
					policyInfo.addToleratedDependency(new TypeDependencyInfo(typeDependency.getSource(),
							typeDependency.getTarget(),
							architecture.getUniformPathForKey(typeDependency.getSource(), logger),
							architecture.getUniformPathForKey(typeDependency.getTarget(), logger)));
				}
			}
		}
	}

	/**
	 * Adds the information about the architecture component, together with all
	 * its subcomponents that are specified in the definition to the given
	 * component info.
	 */
	private static void addInformationToComponent(ArchitectureDefinition architecture,
			ArchitectureComponentInfo componentInfo) {
		ComponentNode component = architecture.getComponentByName(componentInfo.getName());
		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setComment(component.getDescription());

		// Recurses along the info tree, looking up each subcomponent by name in the definition.
		for (ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/**
	 * Converts the code mappings into arrays of type and regex.
	 */
	public static List<String[]> convertCodeMappings(List<ICodeMapping> codeMappings) {
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (ICodeMapping mapping : codeMappings) {
			// Each mapping becomes a two-element array, type first and regex second.
			String[] mappingString = { mapping.getType().toString(), mapping.getRegex() };
			stringCodeMappings.add(mappingString);
		}
		return stringCodeMappings;
	}
}
