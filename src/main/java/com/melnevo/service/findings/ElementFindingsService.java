package com.melnevo.service.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a list of all findings for an element or a resource sub tree.
 */
@ASolmeRioService(id = "findings/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the list of findings for an element or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TrackedFinding>", description = "Returns the findings for the element provided after the slash. For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings in a specific category and/or group. There is an upper limit for the number of returned findings.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", required = false, description = "If this is true, the findings are adjusted to match a pretty printed version of the code. "
				+ "This may not be used together with recursive queries to directories."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsService.ALL_FINDINGS_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this is true, the finding list is not truncated to 300 elements."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsService.INCLUDE_COUNT_INFORMATION_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this is true, the finding list is not returned plainly, but wrapped in in a FindingsWithCount object, that countains additional count information."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsService.START_INDEX_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this parameter is given, the findings returned will start from this index (0 based), i.e. the first start findings in the list (for current sorting) will be skipped."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsService.MAX_RESULTS_PARAMETER, methods = EHttpMethod.GET, required = false, description = "Limits the number of findings returned. If also the parameter '"
				+ ElementFindingsService.ALL_FINDINGS_PARAMETER
				+ "' is used, the limit is ignored. Providing no limit will"
				+ " use the default limit of "
				+ ElementFindingsService.FINDINGS_LIMIT + "."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsService.QUALIFIED_NAME_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If this parameter is given, general findings and such covering the specified qualified location are returned."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsService.EXPORT_FORMAT_PARAMETER_NAME, methods = EHttpMethod.GET, required = false, description = "Sets the export format used. If this is set, a download header "
				+ "will be added. If this is not given, XML or JSON is returned as usual.") })
public class ElementFindingsService extends ElementFindingsServiceBase {

	/** Parameter name for all findings flag. */
	public static final String ALL_FINDINGS_PARAMETER = "all";

	/** If this parameter is set, additional information about the findings count is included in the result. */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/**
	 * Parameter name for specifying the index of the first element to return (0
	 * based).
	 */
	public static final String START_INDEX_PARAMETER = "start";

	/** Parameter name for specifying the maximum number of findings to return. */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/** Parameter for only getting findings for a specific qualified name. */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

	/**
	 * Parameter for the export format.
	 */
	public static final String EXPORT_FORMAT_PARAMETER_NAME = "format";

	/**
	 * Limit number of findings to this amount.
	 */
	public static final int FINDINGS_LIMIT = 300;

	/**
	 * Stores the number of findings, that would be returned without the
	 * blacklist filter applied.
	 */
	private int countFindingsBeforeBlacklistFiltering = 0;

	/** Stores the number of findings, that aren't blacklisted. */
	private int countFindingsAfterBlacklistFiltering = 0;

	/**
	 * A wrapper class that associates the findings list with additional information about the count.
	 */
	public static class FindingsWithCount {
		private final List<TrackedFinding> findings;

		private final int nonBlacklistedFindingsCount;

		private final int blacklistedFindingsCount;

		public FindingsWithCount(List<TrackedFinding> findings, Pair<Integer, Integer> nonBlacklistedAndBlacklistedCount) {
			this.findings = findings;
			this.nonBlacklistedFindingsCount = nonBlacklistedAndBlacklistedCount.getFirst();
			this.blacklistedFindingsCount = nonBlacklistedAndBlacklistedCount.getSecond();
		}

		public List<TrackedFinding> getFindings() {
			return findings;
		}

		public int getNonBlacklistedFindingsCount() {
			return nonBlacklistedFindingsCount;
		}

		public int getBlacklistedFindingsCount() {
			return blacklistedFindingsCount;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		List<TrackedFinding> filteredFindings = retrieveFilterAndSortFindings(query, uniformPath, historyAccessOption,
				recursive);
		// The range is cut before pretty-printing and the qualified-name filter run, so those
		// steps can drop findings from a page and return fewer than "max" even when more exist.
		List<TrackedFinding> selectedFindings = selectFindingsRange(filteredFindings, query);

		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			// Findings whose location cannot be mapped to the pretty-printed code are dropped
			// here, which also shrinks the page.
			selectedFindings = prettyPrintAdjustFindings(selectedFindings, uniformPath, historyAccessOption);
		}
		String qualifiedName = query.getStringParameter(QUALIFIED_NAME_PARAMETER);
		if (qualifiedName != null) {
			selectedFindings = filterFindingsByQualifiedName(selectedFindings, qualifiedName);
		}

		String formatString = query.getStringParameter(EXPORT_FORMAT_PARAMETER_NAME);
		if (formatString != null) {
			// Matching ignores case; an unknown format name is rejected rather than falling back
			// to the plain list.
			EFindingsExportFormat format = EnumUtils.valueOfIgnoreCase(EFindingsExportFormat.class, formatString);
			if (format == null) {
				throw new BadRequestException("Invalid export format: " + formatString);
			}
			return format.createFindingsExportDownload(selectedFindings,
					BaseUrlOption.getBaseUrl(getGlobalStorageSystem()),
					getServiceInfo().getProjectName());
		}

		// The export format takes precedence: when "format" is given, the count wrapper is never
		// returned.
		if (query.getBooleanParameter(INCLUDE_COUNT_INFORMATION_PARAMETER)) {
			return new FindingsWithCount(selectedFindings,
					determineNonBlacklistedAndBlacklistedCount(query, countFindingsBeforeBlacklistFiltering,
							countFindingsAfterBlacklistFiltering));
		}

		return selectedFindings;
	}

	private List<TrackedFinding> retrieveFilterAndSortFindings(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException, ServiceNotFoundException {
		TrackedFindingsIndex index = openFindingsIndex(historyAccessOption);

		List<TrackedFinding> filteredFindings = retrieveFindings(query, uniformPath, historyAccessOption, recursive, index);
		filteredFindings = filterByBaseline(query, filteredFindings);
		filteredFindings = filterByAssessment(filteredFindings, query);
		filteredFindings = filterByRegex(filteredFindings, query);
		filteredFindings = filterTaskRelatedFindings(filteredFindings, query, openProjectIndex(TaskIndex.class, null));

		// The count before blacklisting is taken after every other filter, so both counts describe
		// the same filtered set and their difference is exactly what the blacklist removed.
		countFindingsBeforeBlacklistFiltering = filteredFindings.size();
		filteredFindings = applyBlacklistFilter(query, filteredFindings);
		// These counts are kept in instance fields and read later in processQuery, so retrieval
		// must run before the count wrapper is built; they cover the whole filtered list, not the
		// selected page.
		countFindingsAfterBlacklistFiltering = filteredFindings.size();

		sortFindings(filteredFindings, query);
		return filteredFindings;
	}

	private List<TrackedFinding> retrieveFindings(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive, TrackedFindingsIndex index)
			throws StorageException {
		List<TrackedFinding> filteredFindings = new ArrayList<>();
		if (recursive) {
			filteredFindings.addAll(filterByCategoryAndGroups(getFindingsRecursive(uniformPath, historyAccessOption), query));
		} else {
			// The unchecked cast relies on the index storing an ArrayList of findings for each
			// path. A null value means the path has no findings and yields an empty list.
			@SuppressWarnings("unchecked")
			ArrayList<TrackedFinding> findings = index
					.getValue(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath));

			if (findings != null) {
				filteredFindings.addAll(filterByCategoryAndGroups(findings, query));
			}
		}
		return filteredFindings;
	}

	/**
	 * Determines the number of findings where the blacklisting is applied and where it isn't. How this number has to be
	 * calculated depends on the setting of the blacklisting option.
	 *
	 * @param totalFindingsCount    was the total count of findings (without blacklisting applied)
	 * @param filteredFindingsCount was the value of findings after the blacklisting has been applied
	 * @param query                 is the actual query
	 */
	private Pair<Integer, Integer> determineNonBlacklistedAndBlacklistedCount(HttpQuery query, int totalFindingsCount,
																			  int filteredFindingsCount) {
		int numNonBlacklisted;
		int numBlacklisted;
		// With ONLY the surviving findings are the blacklisted ones, so the roles swap.
		// Example: 40 before and 15 after gives 15 blacklisted and 25 non-blacklisted; otherwise
		// 15 non-blacklisted and 25 blacklisted.
		if (getBlacklistingOptionFromQuery(query) == EBlacklistingOption.ONLY) {
			numBlacklisted = filteredFindingsCount;
			numNonBlacklisted = totalFindingsCount - filteredFindingsCount;
		} else {
			numBlacklisted = totalFindingsCount - filteredFindingsCount;
			numNonBlacklisted = filteredFindingsCount;
		}
		return new Pair<>(numNonBlacklisted, numBlacklisted);
	}

	/**
	 * Returns only the findings whose primary or secondary qualified name location is on a direct child of the
	 * specified code element, but not on their children.
	 */
	private static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			String qualifiedName) {
		List<TrackedFinding> selectedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (isFindingRelevant(qualifiedName, finding)) {
				selectedFindings.add(finding);
			}
		}
		return selectedFindings;
	}

	/** Checks whether the finding is relevant for the qualified name. */
	private static boolean isFindingRelevant(String qualifiedName, TrackedFinding finding) {
		// Only findings whose primary location is a qualified name are considered. Secondary
		// locations are checked only in that case, so findings with any other kind of primary
		// location never match.
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			if (affectsDirectSubBlock(qualifiedName,
					((QualifiedNameLocation) finding.getLocation()).getQualifiedName())) {
				return true;
			}
			for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
				if (secondaryLocation instanceof QualifiedNameLocation
						&& affectsDirectSubBlock(qualifiedName,
								((QualifiedNameLocation) secondaryLocation).getQualifiedName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Checks whether the finding location is on a direct child of the code element. */
	private static boolean affectsDirectSubBlock(String qualifiedName, String findingLocation) {
		// The prefix is removed with replace, which strips every occurrence of the name, not just
		// the leading one. Exactly one remaining '/' marks a direct child. Example: name "a/b" and
		// location "a/b/c" leave "/c", which matches; "a/b/c/d" leaves "/c/d", which does not.
		if (findingLocation.startsWith(qualifiedName)) {
			findingLocation = findingLocation.replace(qualifiedName, "");
			int numberOfSubBlocks = StringUtils.countCharacter(findingLocation, '/');
			if (numberOfSubBlocks == 1) {
				// findings on the direct children count
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects a range from the given findings and returns it.
	 *
	 * @throws BadRequestException
	 *             if invalid parameter values are set
	 */
	private static List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings, HttpQuery query)
			throws BadRequestException {
		// Both start and max default when absent. The end is clamped to the list size, so start
		// plus max may exceed it. Example: 10 findings, start 8, max 300 gives end 10 and returns
		// two findings.
		int start = query.getIntParameter(START_INDEX_PARAMETER, 0);
		// Both bounds are allowed to exceed the size
		int end = start + query.getIntParameter(MAX_RESULTS_PARAMETER, FINDINGS_LIMIT);
		end = Math.min(end, findings.size());
		// The "all" flag removes the upper bound but still honours the start index.
		if (query.getBooleanParameter(ALL_FINDINGS_PARAMETER)) {
			end = findings.size();
		}
		// A start at or past the end gives an empty page, so subList never sees an inverted range.
		if (start >= end) {
			return new ArrayList<>();
		}
		// The copy detaches the page from the full list, so later filtering or location changes do
		// not alter the backing list.
		return new ArrayList<>(findings.subList(start, end));
	}

	/**
	 * Adjusts the findings' locations to match the pretty printed version of the code. Findings with no adjusted
	 * location are not returned.
	 */
	private ArrayList<TrackedFinding> prettyPrintAdjustFindings(List<TrackedFinding> findings, String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {

		LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
				getProjectStorageSystem());

		ArrayList<TrackedFinding> adjustedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The adjusted location is written into the finding object itself rather than a copy.
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			if (adjustedLocation != null) {
				finding.setLocation(adjustedLocation);
				adjustedFindings.add(finding);
			}
		}
		return adjustedFindings;
	}
}
