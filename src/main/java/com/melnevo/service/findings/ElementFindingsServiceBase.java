package com.melnevo.service.findings;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for FindingsServices.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ElementFindingsServiceBase.FILTER_PARAMETER_NAME, description = "The finding category and group filter. Notation: <category> "
				+ "or <category>/<group>"),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsServiceBase.SORT_BY_PARAMETER_NAME, description = "One of group, location, message, or a finding property"),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsServiceBase.SORT_ORDER_PARAMETER_NAME, description = "One of ascending or descending"),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsServiceBase.ADDED_TO_TASK_PARAMETER_NAME, description = "The added to task filter. Filter findings that already have a task assigned."),
		@ASolmeRioServiceParameterDoc(name = ElementFindingsServiceBase.INVERT_CATEGORIES_GROUPS_FILTER, description = "Whether to invert the category and group filter.") })
public abstract class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	/** Parameter for inverting the filters. */
	protected static final String INVERT_CATEGORIES_GROUPS_FILTER = "invert";

	/**
	 * Parameter name for filtering findings by the category and name of the associated group.
	 */
	protected static final String FILTER_PARAMETER_NAME = "filter";

	/**
	 * Parameter name for sorting findings by property. If this is one of
	 * {@link ElementFindingsServiceBase.ESortProperty}, the normal sorting is used. Otherwise, this is interpreted as
	 * a finding property name.
	 */
	protected static final String SORT_BY_PARAMETER_NAME = "sort-by";

	/** Parameter name for setting the sort order. */
	protected static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

	/**
	 * Parameter name for filtering findings by added to a task or not.
	 */
	protected static final String ADDED_TO_TASK_PARAMETER_NAME = "added-to-task";

	/**
	 * Returns the defined filter (category or group) from HTTP query.
	 */
	private static List<String> getFiltersFromQuery(HttpQuery query) {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(FILTER_PARAMETER_NAME)) {
			// A parameter that is present but repeated gives several filters, and a finding
			// matches if any of them matches.
			return Arrays.asList(parameters.get(FILTER_PARAMETER_NAME));
		}
		return null;
	}

	/**
	 * Remove findings that belong to a task.
	 */
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, HttpQuery query,
			TaskIndex taskIndex) throws StorageException {
		Boolean addedToTask = query.getBooleanParameter(ADDED_TO_TASK_PARAMETER_NAME);
		// The Boolean is unboxed here, so this relies on getBooleanParameter returning a value
		// even when the parameter is absent.
		if (!addedToTask) {
			// No filtering by task required.
			return findings;
		}

		Set<String> relatedFindings = new HashSet<>();
		// Every task in the index is loaded to collect finding ids, so the cost grows with the
		// number of tasks, not with the number of findings.
		for (Task task : taskIndex.getValues(taskIndex.getAllKeys())) {
			relatedFindings.addAll(task.getFindingIds());
		}

		ArrayList<TrackedFinding> filteredFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (!relatedFindings.contains(finding.getId())) {
				filteredFindings.add(finding);
			}
		}
		return filteredFindings;
	}

	/** Sorts the findings by the specified query parameter. */
	protected void sortFindings(List<TrackedFinding> filteredFindings, HttpQuery query) {
		if (!query.getParameters().containsKey(SORT_BY_PARAMETER_NAME)) {
			return;
		}

		// Only the first value of a repeated sort-by parameter is used.
		String sortBy = query.getParameters().get(SORT_BY_PARAMETER_NAME)[0];

		Comparator<TrackedFinding> comparator = null;
		// Names of the sort enum are tried first, ignoring case. Any other value is treated as a
		// finding property name, so a property named like an enum constant can never be sorted by.
		ESortProperty sortProperty = EnumUtils.valueOfIgnoreCase(ESortProperty.class, sortBy);
		if (sortProperty != null) {
			comparator = sortProperty.createComparator();
		} else {
			comparator = createPropertyComparator(sortBy);
		}

		Collections.sort(filteredFindings, comparator);

		if (query.getParameters().containsKey(SORT_ORDER_PARAMETER_NAME)
				&& "descending".equalsIgnoreCase(query.getParameters().get(SORT_ORDER_PARAMETER_NAME)[0])) {
			// Descending order reverses the sorted list rather than the comparator, so ties are
			// reversed as well.
			Collections.reverse(filteredFindings);
		}
	}

	/** Create a property comparator for the given property name. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Comparator<TrackedFinding> createPropertyComparator(String sortBy) {
		return new Comparator<TrackedFinding>() {
			@Override
			public int compare(TrackedFinding f1, TrackedFinding f2) {
				Object v1 = f1.getProperties().get(sortBy);
				Object v2 = f2.getProperties().get(sortBy);
				if (v1 instanceof Comparable && v2 instanceof Comparable) {
					// Both are comparable, so use compareTo. If the results are
					// the same, fall back on finding compareTo.
					int result = ((Comparable) v1).compareTo(v2);
					// Equal property values fall back to the findings' natural order, which keeps
					// the sort order repeatable.
					if (result == 0) {
						return f1.compareTo(f2);
					}
					return result;
				}

				// If only one is comparable, then it is always defined
				// as greater. If both are null or both are not comparable,
				// fall back on findings' compareTo
				if (v1 instanceof Comparable) {
					return 1;
				}
				if (v2 instanceof Comparable) {
					return -1;
				}
				return f1.compareTo(f2);
			}
		};
	}

	/** Applies the category/group filter from the Query to the provided findings. */
	public static List<TrackedFinding> filterByCategoryAndGroups(Collection<TrackedFinding> findings, HttpQuery query) {
		List<String> filters = getFiltersFromQuery(query);
		boolean isInverted = query.getBooleanParameter(INVERT_CATEGORIES_GROUPS_FILTER);

		// With no filter given, inversion means "exclude everything in no category", so an
		// inverted query returns nothing.
		if (filters == null) {
			if (isInverted) {
				return new ArrayList<>();
			}

			// Do not filter if no filter is given.
			return new ArrayList<>(findings);
		}

		ArrayList<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			boolean excluded = false;
			for (String filter : filters) {
				if (isFilteredOut(filter, finding)) {
					excluded = true;
					break;
				}
			}
			// A finding is kept when its exclusion state equals the inversion flag: unmatched
			// findings when not inverted, matched ones when inverted.
			if (excluded == isInverted) {
				result.add(finding);
			}
		}

		return result;
	}

	/** Check if the finding with the group and category is filtered out. */
	private static boolean isFilteredOut(String filter, TrackedFinding finding) {
		// Either an exact category name or an exact qualified group name matches; there is no
		// prefix or case-insensitive matching.
		return finding.getCategoryName().equals(filter) || finding.getQualifiedGroupName().equals(filter);
	}

	/** Sort criteria for findings. */
	private static enum ESortProperty {

		/** Sort by message. */
		MESSAGE {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return Comparator.comparing(DetachedFinding::getMessage);
			}
		},

		/** Sort by location. */
		LOCATION {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return new TrackedFindingComparator();
			}
		},

		/** Sort by group. */
		GROUP {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return Comparator.comparing(TrackedFinding::getQualifiedGroupName);
			}
		},

		/** Sort by birth. */
		BIRTH {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return Comparator.comparing(TrackedFinding::getBirthCommit);
			}
		};

		/** Create a comparator for this property. */
		protected abstract Comparator<TrackedFinding> createComparator();

		/**
		 * Comparator for sorting {@link TrackedFinding}s by their file location.
		 */
		private static class TrackedFindingComparator implements Comparator<TrackedFinding> {

			@Override
			public int compare(TrackedFinding f1, TrackedFinding f2) {
				String p1 = f1.getLocation().getUniformPath();
				String p2 = f2.getLocation().getUniformPath();

				// Findings are ordered by path first. Within the same path, text-region locations
				// sort before any other kind, and two other kinds compare as equal.
				int pathComparison = p1.compareTo(p2);
				if (pathComparison != 0) {
					return pathComparison;
				}

				if ((f1.getLocation() instanceof TextRegionLocation) && (f2.getLocation() instanceof TextRegionLocation)) {
					TextRegionLocation l1 = (TextRegionLocation) f1.getLocation();
					TextRegionLocation l2 = (TextRegionLocation) f2.getLocation();

					// Subtracting raw line numbers is safe from overflow only because line numbers
					// are small non-negative values.
					int startDiff = l1.getRawStartLine() - l2.getRawStartLine();
					if (startDiff == 0) {
						return l1.getRawEndLine() - l2.getRawEndLine();
					} else {
						return startDiff;
					}
				} else if (f1.getLocation() instanceof TextRegionLocation) {
					return -1;
				} else if (f2.getLocation() instanceof TextRegionLocation) {
					return 1;
				}
				return 0;
			}

		}
	}
}
