/*
 * Builds a semicolon-separated report of job running times and input delta sizes from the global
 * worker log index. process checks debug permission, parses the separation criteria, then feeds
 * info, warning and error entries through insertEntry into two ListMaps keyed by a group name
 * built from those criteria. createResult then writes one header line and one row per group,
 * sorted by name. The two maps are instance fields and are never cleared here, so each call adds
 * to whatever earlier calls on the same instance stored.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.math.EAggregationStrategy;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Service that provides performance statistics on job execution. The statistics are provided in CSV format and grouped
 * by several separation criteria.
 */
@ASolmeRioService(type = ESolmeRioServiceType.DEBUG, id = "debug-job-performance.csv", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides statistics on job execution performance.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV text", description = "Returns the statistics.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = JobPerformanceStatisticsService.SEPARATION_PARAMETER, description = "An ESeparationCriterion used to form groups of jobs. For example a value of PROJECT will cause projects in different projects to be reported separately. Multiple criteria may be given.")
public class JobPerformanceStatisticsService extends SolmeRioServiceBase {
	/** The separation parameter (multiple values possible). */
	public static final String SEPARATION_PARAMETER = "separation";

	/** Separation criteria. */
	public enum ESeparationCriterion {
		/** Separate by commit key. */
		COMMIT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getAnalyzedCommit().toString();
			}
		},
		/** Separate by trigger. */
		TRIGGER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getTriggerName();
			}
		},
		/** Separate by project. */
		PROJECT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getProjectName();
			}
		},
		/** Separate by worker. */
		WORKER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getWorkerId();
			}
		};

		/** Returns the name of the separation block the entry falls into. */
		public abstract String extractValue(ShortWorkerLog entry);
	}

	/** The separator. */
	private static final String SEPARATOR = ";";

	/** The aggregation strategies to use for aggregating sizes and running times. */
	private static final EAggregationStrategy[] AGGREGATION_STRATEGIES = new EAggregationStrategy[] {
			EAggregationStrategy.MIN, EAggregationStrategy.MAX, EAggregationStrategy.MEAN,
			EAggregationStrategy.MEDIAN };

	/** The running times. */
	private final ListMap<String, Double> runningTimes = new ListMap<String, Double>();

	/** The input delta size. */
	private final ListMap<String, Integer> inputDeltaSizes = new ListMap<String, Integer>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the query is parsed or any index is opened, so a
		// refused caller causes no reads.
		getPermissions().checkDebug();
		// Criteria are parsed before the index is opened, so an invalid value fails before any log
		// entries are loaded.
		List<ESeparationCriterion> separationCriteria = determineSeparationCriteria(query);
		WorkerLogIndex logIndex = openGlobalIndex(WorkerLogIndex.class, null);
		// The range 0 to Long.MAX_VALUE asks for every entry of each level; entries of all three
		// levels are pooled into the same groups.
		insertEntries(logIndex.getInfoEntries(0, Long.MAX_VALUE), separationCriteria);
		insertEntries(logIndex.getWarnEntries(0, Long.MAX_VALUE), separationCriteria);
		insertEntries(logIndex.getErrorEntries(0, Long.MAX_VALUE), separationCriteria);

		return createResult();
	}

	/** Inserts all entries from the given list into the results. */
	private void insertEntries(List<ShortWorkerLog> entries, List<ESeparationCriterion> separationCriteria) {
		for (ShortWorkerLog entry : entries) {
			insertEntry(entry, separationCriteria);
		}
	}

	/** Inserts an entry into the result. */
	private void insertEntry(ShortWorkerLog entry, List<ESeparationCriterion> separationCriteria) {
		// The group name joins each criterion's value with ":" in request order. For example,
		// PROJECT then WORKER gives "projA:w1". With no criteria every entry gets the same name,
		// so all jobs form a single group.
		StringBuilder nameBuilder = new StringBuilder();
		for (ESeparationCriterion separationCriterion : separationCriteria) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(":");
			}
			nameBuilder.append(separationCriterion.extractValue(entry));
		}
		String name = nameBuilder.toString();

		// The cast to double happens before dividing by 1000, so fractions survive. For example,
		// start 1000 and finish 3500 give 2.5 rather than 2.
		runningTimes.add(name, (double) (entry.getFinishTime() - entry.getStartTime()) / 1000);
		// Both maps are filled in the same call, so for any name the two lists have equal length
		// and matching order.
		inputDeltaSizes.add(name, entry.getInputDeltaSize());
	}

	/** Creates the results. */
	private HttpResult createResult() {
		StringBuilder builder = new StringBuilder();

		// The header has NAME, FREQUENCY and OVERALL_TIME, then MIN, MAX, MEAN and MEDIAN columns
		// for TIME and for INPUT_SIZE, such as MIN_TIME, giving eleven columns in all.
		builder.append("NAME");
		builder.append(SEPARATOR);
		builder.append("FREQUENCY");
		builder.append(SEPARATOR);
		builder.append("OVERALL_TIME");
		appendHeadings(builder, "TIME");
		appendHeadings(builder, "INPUT_SIZE");
		builder.append("\n");

		// Only runningTimes keys are iterated; inputDeltaSizes holds the same keys because
		// insertEntry always adds to both.
		for (String key : CollectionUtils.sort(runningTimes.getKeys())) {
			builder.append(key);
			builder.append(SEPARATOR);

			// Despite its name, this list holds running times. Its size is the FREQUENCY column
			// and its sum is OVERALL_TIME.
			List<Double> runningSizes = runningTimes.getCollection(key);
			builder.append(runningSizes.size());
			builder.append(SEPARATOR);
			builder.append(MathUtils.sum(runningSizes));

			// Values come out in the same order as the headings, because both methods loop over
			// AGGREGATION_STRATEGIES. Every list has at least one value, since a key only exists
			// once an entry was added.
			appendStatistics(builder, runningSizes);

			appendStatistics(builder, inputDeltaSizes.getCollection(key));

			builder.append("\n");
		}
		// The CSV text is returned with the plain text mime type.
		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}

	/** Appends the headings for the statistics. */
	private static void appendHeadings(StringBuilder builder, String attributeName) {
		// Each heading is preceded by the separator, so the line has no trailing separator.
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.name() + "_" + attributeName);
		}
	}

	/** Appends the statistics for a single group. */
	private static void appendStatistics(StringBuilder builder, List<? extends Number> values) {
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.getAggregator().aggregate(values));
		}
	}

	/** Extract the separation criteria from the query. */
	private static List<ESeparationCriterion> determineSeparationCriteria(HttpQuery query)
			throws ServiceNotFoundException {
		// If the parameter is absent the list stays empty, which puts all entries into one group.
		List<ESeparationCriterion> separationCriteria = new ArrayList<ESeparationCriterion>();
		String[] separationValues = query.getParameters().get(SEPARATION_PARAMETER);
		if (separationValues != null) {
			for (String separationValue : separationValues) {
				// Matching ignores case, so "project" selects PROJECT. Duplicates are kept and
				// repeat the value in the name, for example "p:p".
				ESeparationCriterion value = EnumUtils.valueOfIgnoreCase(ESeparationCriterion.class, separationValue);
				if (value == null) {
					// One unknown value rejects the whole request.
					throw new ServiceNotFoundException("Invalid separation criterion: " + separationValue);
				}
				separationCriteria.add(value);
			}
		}
		return separationCriteria;
	}
}
