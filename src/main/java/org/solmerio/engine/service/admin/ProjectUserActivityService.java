/*
 * Returns unique-user counts for one or more projects from the global ProjectUserActivityIndex,
 * either as a per-day trend or as one aggregated number. process first resolves the project list
 * and checks read permission on each project, then opens the index and branches on the aggregate
 * flag. Both paths truncate timestamps to whole UTC days and query the index with half-open ranges
 * [start, end), so each requested day is covered in full.
 */
package org.solmerio.engine.service.admin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = ProjectUserActivityService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for returning the number of unique users per project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<Number>>|Integer", description = "Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique users on that date. "
		+ "There are two ways in which you can call this service: "
		+ "1) Provide only the baseline timestamp to get the number of unique users on the day of the timestamp. "
		+ "2) Provide a baseline and end timestamp to get the number of unique users on every day from start of the day of the baseline to the end of the day of the end timestamp "
		+ "3) Provide a baseline and end timestamp and set the aggregate parameter to get the number of unique users between the day of the given start timestamp (inclusive) and the day of the given end timestamp (inclusive). In this case, a single number is returned.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ProjectUserActivityService.PROJECT_PARAMETER, required = true, description = "The name of the project or names of several projects separated by a comma."),
		@ASolmeRioServiceParameterDoc(name = ProjectUserActivityService.AGGREGATE_PARAMETER, required = true, description = "If given, both a start and end timestamp are required. "
				+ "The aggregated number of unique users between both timestamps will be returned."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The "
				+ "baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive)."
				+ " If this is not given, only one trend entry will be returned, which is for the day "
				+ "on which the given baseline timestamp lies.") })
public class ProjectUserActivityService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "unique-project-users";

	/** The project parameter. */
	public static final String PROJECT_PARAMETER = "projects";

	/** Boolean parameter to request a single aggregated number of unique users. */
	public static final String AGGREGATE_PARAMETER = "aggregate";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This runs before the index is opened, so a project the caller cannot read ends the
		// request before any index access.
		List<String> projects = getProjects(query);

		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class, null);

		// With aggregate set, baseline and end are both required and one number is returned;
		// otherwise end is optional and one trend point is produced per day.
		if (query.getBooleanParameter(AGGREGATE_PARAMETER)) {
			return processAggregatedQuery(query, projects, projectUsersIndex);
		}
		return processTrendQuery(query, projects, projectUsersIndex);
	}

	/** Returns a list of the requested projects and checks access permissions to those projects. */
	private List<String> getProjects(HttpQuery query) throws BadRequestException, StorageException, ServiceException {
		query.requireParameter(PROJECT_PARAMETER);
		List<String> projects = query.getStringListParameter(PROJECT_PARAMETER);
		for (String project : projects) {
			// Every listed project is checked, and a single failing check rejects the whole
			// request even if the other projects are readable.
			getPermissions().checkReadInProject(project);
		}
		return projects;
	}

	private HttpResult processTrendQuery(HttpQuery query, List<String> projects,
			ProjectUserActivityIndex projectUsersIndex) throws BadRequestException, StorageException {
		List<Instant> days = getTrendDays(query);

		List<List<Number>> result = new ArrayList<>(days.size());
		for (Instant day : days) {
			// Each day is queried on its own over [day, day + 24 h), so each trend entry counts
			// users within that single day only.
			Integer uniqueUsers = projectUsersIndex.getNumberOfUniqueUsers(projects, day, day.plus(1, ChronoUnit.DAYS));
			// Each pair is [day start in epoch millis, count]; the Number cast keeps the pair
			// typed as List<Number> to match the result list.
			result.add(Arrays.asList(day.toEpochMilli(), (Number) uniqueUsers));
		}

		return serializeObjectToHttp(result, query);
	}

	private HttpResult processAggregatedQuery(HttpQuery query, List<String> projects,
			ProjectUserActivityIndex projectUsersIndex) throws BadRequestException, StorageException {
		query.requireParameter("baseline");
		long startTimestamp = query.getLongParameter("baseline", -1);
		// Truncation drops the time of day in UTC, e.g. a baseline of 90,000,000 ms becomes
		// 86,400,000.
		Instant startInstant = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);

		query.requireParameter("end");
		long endTimestamp = query.getLongParameter("end", -1);
		// Adding one day after truncation lets the exclusive upper bound include the whole end
		// day, e.g. an end of 90,000,000 ms truncates to 86,400,000 and becomes 172,800,000.
		Instant endInstant = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.DAYS);

		Integer uniqueUsers = projectUsersIndex.getNumberOfUniqueUsers(projects, startInstant, endInstant);
		return serializeObjectToHttp(uniqueUsers, query);
	}

	/** Returns all days on which we need to analyze the project activity. */
	private static List<Instant> getTrendDays(HttpQuery query) throws BadRequestException {
		query.requireParameter("baseline");
		long startTimestamp = query.getLongParameter("baseline", -1);
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);

		// -1 is the default when end is absent, so a missing end, or an explicit -1, yields only
		// the baseline day.
		long endTimestamp = query.getLongParameter("end", -1);
		if (endTimestamp == -1) {
			return Arrays.asList(startDay);
		}

		// Raw timestamps are compared before truncation, so an end later on the same day as the
		// baseline passes and yields one day.
		if (endTimestamp < startTimestamp) {
			throw new BadRequestException("The given end timestamp is not after the given baseline.");
		}

		Instant endDay = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS);

		List<Instant> days = new ArrayList<>();
		// Both ends are inclusive, e.g. baseline 90,000,000 and end 260,000,000 give startDay
		// 86,400,000 and endDay 259,200,000, hence three days: 86,400,000, 172,800,000 and
		// 259,200,000.
		while (!startDay.isAfter(endDay)) {
			days.add(startDay);
			startDay = startDay.plus(1, ChronoUnit.DAYS);
		}

		return days;
	}
}
