package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for task services that filter and sort task lists by query parameters. Filters (comma-separated
 * values of one filter are alternatives): author, assignee, status, resolution, tag. Sorting:
 * sort-by (id, subject, author, assignee, status, resolution, created, updated; default id) and sort-order (asc,
 * desc; default asc).
 */
public abstract class TaskServiceFilterBase extends SolmeRioServiceBase {

	/** Parameter for the sort attribute. */
	private static final String SORT_BY_PARAMETER = "sort-by";

	/** Parameter for the sort order. */
	private static final String SORT_ORDER_PARAMETER = "sort-order";

	/** Returns the tasks that match all filters of the query, sorted as requested. */
	protected List<Task> applyFiltersAndSort(List<Task> tasks, HttpQuery query) throws BadRequestException {
		// Tasks must pass every filter; values within one filter are alternatives. The input list
		// is never changed, since matches go into a new list.
		List<Task> result = new ArrayList<>();
		for (Task task : tasks) {
			// Status and resolution are compared as text from String.valueOf, so a filter value
			// must match that text, ignoring case.
			if (matches(query, "author", task.getAuthor()) && matches(query, "assignee", task.getAssignee())
					&& matches(query, "status", String.valueOf(task.getStatus()))
					&& matches(query, "resolution", String.valueOf(task.getResolution()))
					&& matchesAny(query, "tag", tag -> task.getTags().contains(tag))) {
				result.add(task);
			}
		}
		// Sorting runs only on the tasks that passed the filters.
		result.sort(createComparator(query));
		return result;
	}

	/** Returns whether the value equals (ignoring case) one of the values of the filter, or the filter is absent. */
	private static boolean matches(HttpQuery query, String filter, String value) {
		return matchesAny(query, filter, filterValue -> filterValue.equalsIgnoreCase(value));
	}

	/** Returns whether one of the filter values matches, or the filter is absent. */
	private static boolean matchesAny(HttpQuery query, String filter, Predicate<String> matcher) {
		List<String> filterValues = query.getStringListParameter(filter);
		// An absent or empty filter accepts every task.
		if (filterValues == null || filterValues.isEmpty()) {
			return true;
		}
		return filterValues.stream().anyMatch(matcher);
	}

	/** Creates the comparator requested by the query. */
	private static Comparator<Task> createComparator(HttpQuery query) throws BadRequestException {
		// The sort attribute is matched case-insensitively, and "id" is used when it is absent.
		String sortBy = query.getStringParameter(SORT_BY_PARAMETER, "id").toLowerCase(Locale.ROOT);
		Comparator<Task> comparator;
		switch (sortBy) {
		case "id":
			comparator = Comparator.comparingInt(Task::getId);
			break;
		case "created":
			comparator = Comparator.comparingLong(Task::getCreated);
			break;
		case "updated":
			comparator = Comparator.comparingLong(Task::getUpdated);
			break;
		case "subject":
			comparator = byString(Task::getSubject);
			break;
		case "author":
			comparator = byString(Task::getAuthor);
			break;
		case "assignee":
			comparator = byString(Task::getAssignee);
			break;
		case "status":
			comparator = byString(task -> String.valueOf(task.getStatus()));
			break;
		case "resolution":
			comparator = byString(task -> String.valueOf(task.getResolution()));
			break;
		default:
			throw new BadRequestException("Unknown sort attribute: " + sortBy);
		}
		// Ties are broken by id so equal keys still sort in a fixed order. This runs before
		// reversal, so "desc" reverses the tie order too.
		comparator = comparator.thenComparingInt(Task::getId);
		// Any value other than "desc", ignoring case, sorts ascending, and unknown values are not
		// rejected.
		if ("desc".equalsIgnoreCase(query.getStringParameter(SORT_ORDER_PARAMETER, "asc"))) {
			comparator = comparator.reversed();
		}
		return comparator;
	}

	/** Compares by a string attribute, ignoring case, with null/empty first. */
	private static Comparator<Task> byString(Function<Task, String> attribute) {
		// A null value sorts like the empty string. Root-locale lowercasing keeps the order the
		// same under any default locale.
		return Comparator.comparing(task -> StringUtils.emptyIfNull(attribute.apply(task)).toLowerCase(Locale.ROOT));
	}
}
