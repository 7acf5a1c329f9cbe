/*
 * Manages the custom external metric descriptions kept in a configuration file, through a global
 * service for project admins. GET returns the stored custom descriptions. DELETE removes the
 * description whose metric id equals the request target path. PUT parses a JSON array of entries
 * and rejects an empty id. It logs a warning for each id already used as a metric partition in any
 * analysis profile's schema, then merges the entries into the file, replacing equal ones. The
 * delete and put paths read the whole file, change the set in memory and write the full set back.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows to query, add, and remove metric schema entries, i.e. metric descriptions to external metrics
 * given to Melnevo.
 */
@ASolmeRioService(id = "external-metric", scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for querying/adding/modifying metrics schema entries.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "metrics", description = "Returns the available external metrics."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "SUCCESS if the entry was deleted."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "SUCCESS", description = "SUCCESS if the new entry was added.") })
public class ExternalMetricDescriptionService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// One permission check covers all three methods.
		getPermissions().checkAdminProjects();
		switch (query.getMethod()) {
		case GET:
			return getExternalMetrics(query);
		case PUT:
			return putExternalMetrics(query);
		case DELETE:
			return deleteExternalMetrics(query);
		default:
			// Any other method ends here and is reported as an internal error rather than as an
			// unsupported-method response.
			throw new InternalServiceException("Unsupported method: " + query.getMethod());
		}
	}

	/**
	 * Return information about which custom external metrics are available in Melnevo. Will not return default
	 * external metrics.
	 */
	private HttpResult getExternalMetrics(HttpQuery query) throws ServiceException, InternalServiceException {
		try {
			return serializeObjectToHttp(CustomExternalMetricsConfiguration.getCustomExternalMetrics(), query);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(
					"Error querying external metrics descriptions on the file system: " + e.getMessage(), e);
		}
	}

	private static HttpResult deleteExternalMetrics(HttpQuery query) throws ServiceException {
		// The metric id is the request target with a leading slash removed; for example, the
		// target "/myMetric" gives the id "myMetric".
		String metricName = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException("Empty content provided.");
		}
		try {
			// The stored entries are copied into a hash set so they can be removed. removeIf drops
			// every entry with that id. If none matches, the file is rewritten with the same
			// entries and SUCCESS is still returned.
			Set<MetricSchemaChangeEntry> existingDescriptions = CollectionUtils
					.asHashSet(CustomExternalMetricsConfiguration.getCustomExternalMetrics());
			existingDescriptions.removeIf(entry -> entry.getMetricId().equals(metricName));
			// The entries are written back in set iteration order, so their order in the file may
			// change.
			CustomExternalMetricsConfiguration.writeCustomMetricsToFile(
					CollectionUtils.toArray(existingDescriptions, MetricSchemaChangeEntry.class));
		} catch (SolmeRioException e) {
			throw new InternalServiceException(
					"Error updating external metrics descriptions on the file system: " + e.getMessage(), e);
		}
		return SUCCESS;
	}

	/**
	 * Writes the provided schema entries to file.
	 */
	private HttpResult putExternalMetrics(HttpQuery query) throws ServiceException, BadRequestException,
			StorageException,
			InternalServiceException {
		// The content type is checked before the body is read, and an empty body is rejected
		// before any parsing.
		query.checkContentType(EMimeType.JSON);
		String content = query.getContent();
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		MetricSchemaChangeEntry[] schemaEntries = parseObjectFromHttp(query, MetricSchemaChangeEntry[].class);

		// All analysis profiles are loaded so that new ids can be checked against each profile's
		// metric schema.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(analysisProfileIndex);
		// Validation runs before anything is written, so a rejected id leaves the file untouched.
		validateEntries(schemaEntries, allProfiles);

		updateMetricsDescriptionFile(schemaEntries);

		return SUCCESS;
	}

	/**
	 * Validates the metric schema entries, rejecting empty ids and warning about ids already used as partitions.
	 */
	private void validateEntries(MetricSchemaChangeEntry[] schemaEntries, List<AnalysisProfile> allProfiles)
			throws StorageException, InternalServiceException, BadRequestException {
		// Ids are gathered into a set, so an id repeated within one request is checked once.
		Set<String> newMetricIds = Arrays.stream(schemaEntries).map(MetricSchemaChangeEntry::getMetricId)
				.collect(Collectors.toSet());

		// Only the exact empty string is rejected; a blank id such as " " passes this check.
		if (newMetricIds.contains("")) {
			throw new BadRequestException(
					"Tried to add a metric with empty Id. Did not add any metrics from this query.");
		}

		for (AnalysisProfile analysisProfile : allProfiles) {
			try {
				// For each profile, a dummy project is created only to read its metric schema at
				// head, unbranched.
				SchemaAwareStorageSystem projectPartition = GlobalMetricSchemaService
						.createDummyProject(analysisProfile, getServiceInfo().getSpecificationLoader());

				MetricSchemaIndex metricSchemaIndex = projectPartition.openProjectIndex(MetricSchemaIndex.class,
						"metric-schema", HistoryAccessOption.readHeadUnbranched());

				// Only index metric sources carry a partition. A partition name that matches a new
				// id only logs a warning and does not block the request, so that id is still
				// written.
				metricSchemaIndex.getMetricSources().stream()
						.filter(s -> s instanceof IndexMetricSource)
						.map(s -> ((IndexMetricSource) s).getMetricPartition())
						.filter(newMetricIds::contains)
						.forEach(name -> getLogger().warn("Partition '" + name + "' already exists!"));

			} catch (TriggerCompilationException | ProjectConfigurationException e) {
				// A trigger compilation or project configuration error while building a dummy
				// project aborts the whole request as an internal error.
				throw new InternalServiceException("Error when checking if the given metric id is already in use.", e);
			}
		}
	}

	/**
	 * Updates the metrics description file that contains metric metadata.
	 */
	private void updateMetricsDescriptionFile(MetricSchemaChangeEntry[] newEntries) throws InternalServiceException {
		// Runs before the file is read and outside the try block below.
		CustomExternalMetricsConfiguration.validateCustomExternalMetrics(newEntries);

		try {
			HashSet<MetricSchemaChangeEntry> entries = CollectionUtils
					.asHashSet(CustomExternalMetricsConfiguration.getCustomExternalMetrics());
			for (MetricSchemaChangeEntry entry : newEntries) {
				// Set.add does not replace an element equal to one already present, so the old
				// entry is removed first. This swaps in the new object, including any fields that
				// differ from the stored one.
				if (entries.contains(entry)) {
					entries.remove(entry);
					entries.add(entry);
					getLogger().warn("Metric '" + entry.getMetricId() + "' already existed, was overwritten.");
				} else {
					entries.add(entry);
				}
			}
			CustomExternalMetricsConfiguration.writeCustomMetricsToFile(
					CollectionUtils.toArray(entries, MetricSchemaChangeEntry.class));
		} catch (SolmeRioException e) {
			throw new InternalServiceException(
					"Error updating external metrics descriptions on the file system: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes all custom metric descriptions from file.
	 */
	public static void deleteAllExternalMetricDescriptions() throws SolmeRioException {
		// Writing an empty array clears every custom description from the file.
		CustomExternalMetricsConfiguration.writeCustomMetricsToFile(new MetricSchemaChangeEntry[0]);
	}

	/**
	 * Class which wraps a property of an external metric. Allows for sorting by the name of the property.
	 */
	public static class ExternalMetricProperty implements Comparable<ExternalMetricProperty> {

		/** The property for an external metric. */
		private final EMetricProperty property;
		/** The name of the property. */
		private final String name;

		/** Constructor. */
		public ExternalMetricProperty(EMetricProperty property) {
			// The enum constant name is cached so that compareTo orders properties alphabetically
			// by that name, not by ordinal.
			this.property = property;
			this.name = property.name();
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(ExternalMetricProperty other) {
			return name.compareTo(other.name);
		}
	}
}
