/*
 * Exposes the health metrics as plain-text lines of name, value and Unix time in seconds. Metrics
 * are selected from the request the same way the check service selects checks, and each reports
 * its pairs. buildName joins the optional request prefix, the metric's prefix and the pair name
 * with dots. The shared static number format is cloned per request before use.
 */
package com.melnevo.service.system.health;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Reports various metrics that capture the systems health.
 */
@ASolmeRioService(id = "health-metrics", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns health metrics in plaintext format.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthMetricService.METRIC_PARAMETER_NAME, description = "One or more enabled metrics. If none is given, all metrics are activated."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthMetricService.PREFIX_PARAMETER_NAME, description = "A prefix to be prepended to the metrics.") })
public class SystemHealthMetricService extends SolmeRioServiceBase {

	/** Number format to use for the metric values. */
	private final static NumberFormat METRIC_VALUE_FORMAT;

	static {
		// The US locale gives a dot as decimal separator. With at most two fraction digits and no
		// grouping, 0.4567 prints as 0.46 and 1234.0 as 1234.
		METRIC_VALUE_FORMAT = NumberFormat.getNumberInstance(Locale.US);
		METRIC_VALUE_FORMAT.setMinimumFractionDigits(0);
		METRIC_VALUE_FORMAT.setMaximumFractionDigits(2);
		METRIC_VALUE_FORMAT.setGroupingUsed(false);
	}

	/** Name of parameter for customizing metric name prefixes. */
	protected static final String PREFIX_PARAMETER_NAME = "prefix";

	/** Parameter name for controlling which metrics to report. */
	protected static final String METRIC_PARAMETER_NAME = "metric";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkSystemStatus();

		StringBuilder resultBuilder = new StringBuilder();

		// Every line of one response shares this timestamp, taken before any metric runs.
		int now = (int) (System.currentTimeMillis() / 1000);
		// Defaults to empty, in which case names start with the metric prefix and have no leading
		// dot.
		String prefix = query.getStringParameter(PREFIX_PARAMETER_NAME, "");

		List<ESystemHealthMetric> metrics = determineMetrics(query);
		// NumberFormat is not thread-safe, so each request formats with its own copy instead of
		// the shared static instance.
		NumberFormat valueFormat = (NumberFormat) METRIC_VALUE_FORMAT.clone();

		for (ESystemHealthMetric metric : metrics) {
			PairList<String, Double> result = metric.reportMetrics(getServiceInfo());
			result.forEach((name, value) -> resultBuilder.append(buildName(prefix, metric.getNamePrefix(), name) + " "
					+ valueFormat.format(value) + " " + now + "\n"));
		}

		return new HttpResult(EMimeType.PLAIN, resultBuilder.toString());
	}

	/** Build metric name from all parts. */
	private static String buildName(String mainPrefix, String metricPrefix, String metricName) {
		StringBuilder result = new StringBuilder(mainPrefix);
		// A dot is added only between two non-empty parts. Prefix prod with workers and idle-count
		// gives prod.workers.idle-count, while an empty prefix with version and an empty name
		// gives just version.
		if (result.length() > 0 && !metricPrefix.isEmpty()) {
			result.append(".");
		}
		result.append(metricPrefix);
		if (result.length() > 0 && !metricName.isEmpty()) {
			result.append(".");
		}
		result.append(metricName);
		return result.toString();

	}

	/** Determine which metrics to run for this call. */
	private static List<ESystemHealthMetric> determineMetrics(HttpQuery query) throws BadRequestException {
		String[] metricParameters = query.getParameters().get(METRIC_PARAMETER_NAME);
		if (metricParameters == null || metricParameters.length == 0) {
			return Arrays.asList(ESystemHealthMetric.values());
		}

		List<ESystemHealthMetric> metrics = new ArrayList<>();
		for (String parameter : metricParameters) {
			// Same rules as for checks: names match case-insensitively, duplicates are reported
			// twice, and an unknown name rejects the request before anything is reported.
			ESystemHealthMetric metric = EnumUtils.valueOfIgnoreCase(ESystemHealthMetric.class, parameter);
			if (metric == null) {
				throw new BadRequestException("Unknown metric name: " + parameter);
			}
			metrics.add(metric);
		}

		return metrics;
	}

}
