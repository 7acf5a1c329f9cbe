package com.melnevo.ui.code;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;

import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A service which delivers the names of the metrics that are hidden by default for a given visibility option.
 */
@ASolmeRioService(id = "default-hidden-metrics", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the metrics that are hidden by default.")
public class DefaultHiddenMetricsService extends ResourceServiceBase {

	/** The mandatory parameter that contains the option name. */
	private static final String OPTION_NAME_PARAMETER = "optionName";

	/**
	 * If the option is not stored and is one of the two container metric visibility options, the metrics not in
	 * {@link CodeContainerVisibleMetricsOption#DEFAULT_VISIBLE_METRICS} are returned. In all other cases an empty list
	 * is returned.
	 */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		// Fails the request when the option name is absent, so the name is never null in the
		// comparisons below.
		query.requireParameter(OPTION_NAME_PARAMETER);
		String optionName = query.getStringParameter(OPTION_NAME_PARAMETER);

		// User options are read from the global index, with no filter, so a stored value for this
		// name is found here.
		UserOptionIndex optionIndex = openGlobalIndex(UserOptionIndex.class, null);
		IOption option = optionIndex.getValue(optionName);

		// Only an unstored value of one of these two option names falls back to the schema-based
		// defaults; a stored option or any other name gets an empty list.
		if (option == null && (optionName.equals("code.container.metrics.visibility")
				|| optionName.equals("architecture.container.metrics.visibility"))) {
			// Returned as a plain list, unlike the empty result below, which is serialized
			// explicitly for the query.
			return calculateHiddenMetrics(uniformPath);
		}
		return serializeObjectToHttp(CollectionUtils.<String> emptyList(), query);
	}

	/** Computes the hidden metric names from the metric schema of the given uniform path. */
	private List<String> calculateHiddenMetrics(String uniformPath) throws StorageException {
		// The schema depends on the uniform path, so different paths can yield different hidden
		// metrics.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		// Keeps every schema entry whose name is not in the default visible set and maps it to its
		// name; for example, entries A, B, C with only B visible by default give [A, C].
		return CollectionUtils.filterAndMap(schema.getEntries(), entry -> {
			return !CodeContainerVisibleMetricsOption.DEFAULT_VISIBLE_METRICS.contains(entry.getName());
		}, MetricDirectorySchemaEntry::getName);
	}
}
