package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for services that provide findings filtered by certain criteria.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered.", required = false),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filter. All mentioned assessment colors will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regex filter. Filters findings by this regex. Considered Fields are Message and Location. Matches will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = "include-changed-code-findings", description = "If this is true, findings in changed code as included as well. " +
				"Only used if a baseline is provided as well.", required = false),
		@ASolmeRioServiceParameterDoc(name = "blacklisted", description = "Whether blacklisted findings shall be excluded ('excluded'), included ('all') or only the blacklisted findings shall be retrieved ('only'). Defaults to excluded.") })
public abstract class FilteredFindingsServiceBase extends ResourceServiceBase {

	/** Description for Baseline parameter */
	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/** Parameter name for including also findings on changed code */
	public static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

	/** Parameter name for excluding blacklisted findings */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";

	/** The description of the blacklist date for finding properties. */
	public static final String BLACKLIST_DATE_PROPERTY_NAME = "Blacklist Date";

	/** The regex parameter name */
	protected static final String REGEX_PARAMETER_NAME = "regex";

	/** The assessment filter parameter name */
	protected static final String ASSESSMENT_PARAMETER_NAME = "assessment-filters";

	/** Opens the findings index for the given history access option. */
	protected TrackedFindingsIndex openFindingsIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
	}

	/**
	 * Filters out findings that were introduced before or at the baseline
	 * timestamp. If the query parameter indicates that findings on changed code
	 * should be included, those are added in.
	 *
	 * @param query
	 *            the query that specifies the baseline query parameter
	 * @param findings
	 *            the full list of findings from which to filter.
	 * @throws StorageException
	 *             in case the baseline can't be found.
	 * @throws ServiceException
	 *             in case the findings on changed code can't be computed.
	 * @return a filtered list of findings
	 */
	protected List<TrackedFinding> filterByBaseline(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException, ServiceException {
		// A value of -1 means the query names no baseline; then no finding is dropped.
		long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query, getProjectStorageSystem());

		if (baselineTimestamp == -1) {
			// A new list is returned even when nothing is filtered, so callers may change the
			// result without touching the input.
			return new ArrayList<>(findings);
		}

		List<TrackedFinding> baselineRejected = new ArrayList<>();
		List<TrackedFinding> baselinedFindings = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			// A finding born exactly at the baseline counts as old. With a baseline of 1000, a
			// birth at 1000 is rejected and a birth at 1001 is kept.
			if (finding.getBirthCommit().getTimestamp() <= baselineTimestamp) {
				baselineRejected.add(finding);
			} else {
				baselinedFindings.add(finding);
			}
		}

		// Only rejected findings are checked for changed code, so the two lists joined below never
		// share a finding. Changed-code findings are appended after the new ones.
		if (query.getBooleanParameter(CHANGED_CODE_FINDINGS_PARAMETER_NAME)) {
			CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, determineHistoryOption(query));
			// Code changes are counted from the timestamp after the baseline, so 1001 for a
			// baseline of 1000. This matches the rejection bound above.
			List<TrackedFinding> findingsOnChangedCode = codeChangeIndex.reduceToFindingsInChangedCode(baselineRejected,
					baselineTimestamp + 1, getLogger());

			baselinedFindings.addAll(findingsOnChangedCode);
		}

		return baselinedFindings;
	}

	/**
	 * Filters a list of findings according to the blacklisting option of the
	 * query (exclude blacklisted findings, keep only blacklisted ones, or keep
	 * all).
	 */
	protected List<TrackedFinding> applyBlacklistFilter(HttpQuery query, List<TrackedFinding> findings)
			throws StorageException {
		EBlacklistingOption blacklistingOption = getBlacklistingOptionFromQuery(query);

		// include all findings
		if (blacklistingOption == EBlacklistingOption.ALL) {
			// The input list itself is returned. In this mode blacklisted findings get no
			// blacklist date property.
			return findings;
		}

		// get the blacklist
		PairList<String, FindingBlacklistInfo> blackListedEntries = this.getBlacklist();
		// If the blacklist holds the same id twice, the later entry wins.
		Map<String, FindingBlacklistInfo> blacklistInfos = new HashMap<>();

		for (int i = 0; i < blackListedEntries.size(); i++) {
			blacklistInfos.put(blackListedEntries.getFirst(i), blackListedEntries.getSecond(i));
		}

		// filter findings based on blacklist
		List<TrackedFinding> result = new ArrayList<>();
		for (int i = 0; i < findings.size(); i++) {
			TrackedFinding finding = findings.get(i);
			// Findings are matched to blacklist entries by finding id only.
			boolean blacklisted = blacklistInfos.containsKey(finding.getId());

			if (blacklistingOption == EBlacklistingOption.ONLY && !blacklisted) {
				continue;
			}

			if (blacklistingOption == EBlacklistingOption.EXCLUDED && blacklisted) {
				continue;
			}

			// if available, record the blacklist info in the findings' properties
			if (blacklisted) {
				// This changes the finding objects passed in, so the property also shows up in the
				// caller's list.
				finding.setProperty(BLACKLIST_DATE_PROPERTY_NAME, blacklistInfos.get(finding.getId()).getTimestamp());
			}

			result.add(finding);
		}

		return result;
	}

	/** Returns the blacklisted findings as {@link PairList}. */
	protected PairList<String, FindingBlacklistInfo> getBlacklist() throws StorageException {
		FindingBlacklistIndex blacklistIndex = getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
				null);
		return blacklistIndex.getAllEntries();
	}

	/**
	 * Retrieves all findings on the specified path and recursively for all sub
	 * paths.
	 */
	protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {

		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, uniformPath, getLogger());
		List<TrackedFinding> findings = new ArrayList<>();
		// Lists from all paths are joined in the order returned, with no removal of repeated ids.
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}
		return findings;
	}

	/** returns the EBlacklistingOption from the given query */
	protected EBlacklistingOption getBlacklistingOptionFromQuery(HttpQuery query) {
		// Without the parameter, blacklisted findings are excluded.
		EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;
		if (query.getStringParameter(BLACKLISTING_PARAMETER_NAME) != null) {
			// The value is matched ignoring case, so 'Only' and 'only' select the same option.
			blacklistingOption = EnumUtils.valueOfIgnoreCase(EBlacklistingOption.class,
					query.getStringParameter(BLACKLISTING_PARAMETER_NAME));
		}

		return blacklistingOption;
	}

	/**
	 * The state of the blacklist.
	 */
	public static enum EBlacklistingOption {
		/**
		 * Get all findings, excluding any blacklisted ones.
		 */
		EXCLUDED,
		/**
		 * Get all findings, including blacklisted ones.
		 */
		ALL,
		/**
		 * Only the blacklisted findings.
		 */
		ONLY;
	}

	/**
	 * The content hash of these services depends on the latest findings blacklist
	 * modification
	 */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		FindingBlacklistIndex blacklistIndex = getProjectStorageSystem()
				.openProjectIndex(FindingBlacklistIndex.class, null);
		// Adding the last blacklist change makes the hash differ after every blacklist change,
		// because blacklisting alters the filtered result. -1 is used when the index reports no
		// change time.
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ blacklistIndex.getLastChangeTimestamp().orElse((long) -1).toString());
	}

	/**
	 * @param findings
	 *            a collection of findings
	 * @throws ServiceNotFoundException
	 *             if the list of assessments is invalid
	 * @return all findings which are NOT assessed to assessments of param
	 *         {@link #ASSESSMENT_PARAMETER_NAME}
	 */
	public static List<TrackedFinding> filterByAssessment(Collection<TrackedFinding> findings, HttpQuery query)
			throws ServiceNotFoundException {
		// The parameter may repeat, and every given color is filtered out. If it is absent or
		// empty, all findings are returned in a new list.
		String[] assessments = query.getParameters().get(ASSESSMENT_PARAMETER_NAME);
		if (assessments == null || assessments.length == 0) {
			return new ArrayList<>(findings);
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		EnumSet<ETrafficLightColor> filteredAssessments = EnumSet.noneOf(ETrafficLightColor.class);
		for (String assessment : assessments) {
			ETrafficLightColor assessmentcolor = EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessment);
			// One unknown color fails the whole request instead of being ignored.
			if (assessmentcolor == null) {
				throw new ServiceNotFoundException("Invalid filter assessment: " + assessment);
			}
			filteredAssessments.add(assessmentcolor);
		}

		for (TrackedFinding finding : findings) {
			if (!filteredAssessments.contains(finding.getAssessment())) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	/**
	 * @param findings
	 *            a collection of findings
	 *
	 * @throws ServiceException
	 *             if the regex is invalid
	 * @return all findings which match the parameter {@link #REGEX_PARAMETER_NAME}
	 *         in one of the fields Message or Location or in a string property
	 */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, HttpQuery query)
			throws ServiceException {
		String regex = query.getStringParameter(REGEX_PARAMETER_NAME);
		if (regex == null) {
			// Without a regex the input list itself is returned, not a copy.
			return findings;
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();

		Pattern pattern;
		try {
			// Matching ignores case, so 'NULL' also finds 'null'.
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			// A malformed regex ends the request with an error rather than matching nothing.
			throw new InternalServiceException("Invalid regex '" + regex + "': " + e.getMessage(), e);
		}

		for (TrackedFinding finding : findings) {
			if (isIncluded(finding, pattern)) {
				filteredFindings.add(finding);
			}
		}

		return filteredFindings;
	}

	private static boolean isIncluded(TrackedFinding finding, Pattern pattern) {
		List<String> textsToMatch = getTextsToMatchRegex(finding);

		for (String textToMatch : textsToMatch) {
			Matcher patternMatcher = pattern.matcher(textToMatch);
			// find() accepts a match anywhere in the text, so 'null' matches 'Possible null
			// dereference'. An empty regex matches every finding.
			if (patternMatcher.find()) {
				return true;
			}
		}

		return false;
	}

	private static List<String> getTextsToMatchRegex(TrackedFinding finding) {
		List<String> textsToMatch = new ArrayList<>();
		textsToMatch.add(finding.getMessage());
		textsToMatch.add(finding.getLocationString());

		// Only String property values are searched; other property types are skipped.
		for (Object value : finding.getProperties().values()) {
			if (value instanceof String) {
				textsToMatch.add((String) value);
			}
		}

		return textsToMatch;
	}

}
