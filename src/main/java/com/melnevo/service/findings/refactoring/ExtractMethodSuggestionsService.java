package com.melnevo.service.findings.refactoring;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.CollectionUtils;

@ASolmeRioService(id = "extract-method-suggestion", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns extract method refactoring suggestions for a given finding.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RefactoringSuggestion>", description = "A sorted list (best-first) of refactoring suggestions for the method with the given finding.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = ExtractMethodSuggestionsService.FINDING_ID_PARAMETER, description = "Contains the finding id, from which the method can be determined such that refactoring suggestions can be made.", required = true) })

public class ExtractMethodSuggestionsService extends ResourceServiceBase {

	/** The name of the finding id parameter string. */
	public static final String FINDING_ID_PARAMETER = "finding-id";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// Read permission is checked before any index is opened.
		getPermissions().checkRead();
		query.requireParameter(FINDING_ID_PARAMETER);
		String findingId = query.getStringParameter(FINDING_ID_PARAMETER);

		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFinding finding = findingsIndex.getValue(findingId);

		TokenElementIndex index = openContentIndex(uniformPath, historyAccessOption);
		TokenElementInfo fileTokenElementInfo = index.getValue(uniformPath);

		// A SolmeRioException is logged and an empty ArrayList is returned instead of a
		// RefactoringSuggestions object.
		try {
			Method method = obtainMethod(fileTokenElementInfo, finding);
			return determineExtractMethodSuggestions(method, finding);

		} catch (SolmeRioException e) {
			getLogger().error(e.getMessage(), e);
			return new ArrayList<>();
		}
	}

	/**
	 * Method which determines the {@link RefactoringSuggestion} through
	 * {@link ExtractMethodCandidatesDeterminer};
	 *
	 * @param method  The method which contains the found finding.
	 * @param finding The finding on which the {@link RefactoringSuggestion} will be
	 *                based on.
	 * @return {@link RefactoringSuggestions} based on the given parameters.
	 */
	private static RefactoringSuggestions determineExtractMethodSuggestions(Method method, TrackedFinding finding) {
		ExtractMethodCandidatesDeterminer determiner = new ExtractMethodCandidatesDeterminer(method,
				determineLineNumberForNestingDepthFindings(finding));
		List<ExtractMethodCandidate> candidates = determiner.getRefactoringCandidates();

		// About one suggestion per ten method lines, truncated, but at least 3, and never more
		// than the available candidates. A length of 50 gives 5. A length of 25 gives 2, raised to
		// 3. Taking the first N relies on the determiner's best-first order.
		int appropriateNumberOfCandidates = (int) (method.getLength() * 0.1);
		int upperBoundForNumberOfCandidates = Math.max(appropriateNumberOfCandidates, 3);
		int numberOfCandidates = Math.min(upperBoundForNumberOfCandidates, candidates.size());

		List<RefactoringSuggestion> suggestions = new ArrayList<>();
		for (int i = 0; i < numberOfCandidates; ++i) {
			ExtractMethodCandidate candidate = candidates.get(i);
			suggestions.add(new RefactoringSuggestion(candidate));
		}

		// The whole method's line range is returned with the suggestions, for display.
		int methodStartLine = method.getEntity().getStartLine();
		int methodEndLine = method.getEntity().getEndLine();
		return new RefactoringSuggestions(suggestions, methodStartLine,
				methodEndLine);
	}

	/**
	 * For nesting depth findings the start line of the finding is used, so that
	 * only candidates covering that line are considered.
	 *
	 * @param finding chosen {@link TrackedFinding}
	 *
	 * @return The line number where the finding is located in the method. -1 is
	 *         returned if such a line number does not exist.
	 */
	private static int determineLineNumberForNestingDepthFindings(TrackedFinding finding) {
		// Only this exact type id restricts candidates to those covering the finding's start line.
		// -1 matches the determiner's "no line" sentinel.
		if (finding.getTypeId().equals("Metric Violations/Nesting Depth")) {
			return TrackedFindingUtils.getStartLine(finding);
		}
		return -1;
	}

	/**
	 * @param fileTokenElementInfo The token element info of the file containing the
	 *                             method
	 * @param finding              The finding in which the method is obtained
	 * @return The method containing all information about the method that contains
	 *         the given finding
	 * @throws SolmeRioException If something goes wrong with the Control Flow Graph
	 *                         creation
	 */
	private Method obtainMethod(TokenElementInfo fileTokenElementInfo, TrackedFinding finding) throws SolmeRioException {

		// A null finding, for example an id the index does not resolve, raises
		// IllegalArgumentException. The SolmeRioException catch in processQuery does not handle it.
		if (finding == null) {
			throw new IllegalArgumentException("Parameter finding must not be null!");
		}

		ITokenElement tokenElement = new TokenElementIndexDeltaScope.IndexTokenElement(fileTokenElementInfo);
		List<ShallowEntity> shallowEntities = getShallowEntities(tokenElement);

		int findingStartLine = TrackedFindingUtils.getStartLine(finding);
		int findingEndLine = TrackedFindingUtils.getEndLine(finding);

		List<ShallowEntity> classEntities = ShallowParsingUtils.getClassEntities(shallowEntities, findingStartLine,
				findingEndLine);

		// The attributes of the classes around the finding's lines are passed to Method as its
		// global variables.
		List<String> globalVariables = ShallowParsingUtils.getClassAttributes(classEntities);

		List<ControlFlowGraph> graphs = getControlFlowGraphs(tokenElement, shallowEntities);

		ControlFlowGraph methodCfg = TrackedFindingUtils.getControlFlowGraphOfMethodFromFinding(graphs, finding);
		// Takes the first METHOD entity of the finding's graph. If the graph holds none, get(0)
		// throws IndexOutOfBoundsException.
		ShallowEntity methodEntity = ShallowEntityTraversalUtils
				.listEntitiesOfType(methodCfg.getEntities(), EShallowEntityType.METHOD).get(0);

		return new Method(methodEntity, globalVariables, methodCfg);
	}

	/**
	 * Computes the Control Flow Graphs from the given
	 * <code>shallowEntities</code>
	 *
	 * @param tokenElement    The currently analysed tokenElement
	 * @param shallowEntities The {@link ShallowEntity} possibly containing a
	 *                        {@link EShallowEntityType#METHOD} of interest.
	 * @throws SolmeRioException If no Control Flow Graph could be obtained
	 */
	private List<ControlFlowGraph> getControlFlowGraphs(ITokenElement tokenElement, List<ShallowEntity> shallowEntities)
			throws SolmeRioException {
		// Starts as an empty list, so a swallowed construction failure and an empty result both
		// end in the single exception below.
		List<ControlFlowGraph> graphs = new ArrayList<>();
		try {
			graphs = new CFGConstructor().getControlFlowGraphs(tokenElement.getLanguage(), tokenElement.getUniformPath(),
					shallowEntities, getLogger());
		} catch (SolmeRioException e) {
			// The error is logged here and not rethrown, so the cause stays visible even though
			// only the generic exception propagates.
			getLogger().error("Control Flow Graph could not be obtained: " + e.getMessage(), e);
		}
		if (graphs.isEmpty()) {
			throw new SolmeRioException("Could not obtain any control flow graphs from tokenElement "
					+ tokenElement.toString() + " and shallowEntities " + shallowEntities.toString());
		}
		return graphs;
	}

	/**
	 * Creates the list of the shallowEntities for a given tokenElement
	 *
	 * @param tokenElement The TokenElement from which the entities are obtained
	 * @return The entities for a given tokenElement
	 */
	private List<ShallowEntity> getShallowEntities(ITokenElement tokenElement) {
		List<ShallowEntity> shallowEntities;
		try {
			shallowEntities = tokenElement.getShallowEntities(getLogger());
		} catch (SolmeRioException e) {
			getLogger().error("Parsing of TokenElement failed: " + e.getMessage(), e);
			// A parse failure is logged and yields an empty list rather than an exception.
			// Processing continues with no entities.
			return CollectionUtils.emptyList();
		}
		return shallowEntities;
	}

}
