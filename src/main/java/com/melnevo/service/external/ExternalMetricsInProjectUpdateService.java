/*
 * Rebuilds the analysis profile on an admin GET request and records, as an artificial commit, the
 * custom external metric entries that the profile enables. process checks permission and method,
 * loads the configured custom metric entries, gets the updated profile from AnalysisProfileUtils,
 * and keeps each entry whose name matches a group option set to "true". It then commits those
 * entries through the session helpers inherited from SessionBasedExternalAnalysisServiceBase.
 * Message and partition come from fixed constants, so unlike other session services the request
 * needs no message or partition parameter.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Allows updating the project's metric schema.
 */
@ASolmeRioService(id = "update-metrics-in-project", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows updating the project's metric schema with the entries in the analysis profile.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Updates the project's metric schema with the entries in the analysis profile.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "t", required = true, description = "The timestamp for when the project should be updated.")
public class ExternalMetricsInProjectUpdateService extends SessionBasedExternalAnalysisServiceBase {

	/** The message used for the commit. */
	private static final String COMMIT_MESSAGE = "Update metrics schema in project.";

	/** The partition used for the commit. */
	private static final String UPDATE_METRICS_IN_PROJECT_PARTITION = "update-metrics-in-project-partition";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before anything else so a caller without project admin rights fails before the
		// profile is changed or a session is created.
		getPermissions().checkAdminProjects();

		query.checkMethod(EHttpMethod.GET);

		// Loaded before the profile update so a configuration error stops the request early as an
		// InternalServiceException.
		List<MetricSchemaChangeEntry> existingDescriptions = getExistingDescriptions();

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// The matching below uses the returned, updated profile, so options enabled by this update
		// are already taken into account.
		AnalysisProfile newAnalysisProfile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				getProjectStorageSystem());

		List<MetricSchemaChangeEntry> commitInfos = findEnabledMetricsInProfile(newAnalysisProfile,
				existingDescriptions);

		// Both the insertion and the commit happen inside this call, after all matching is
		// complete.
		commitNewMetrics(commitInfos, query);

		return SUCCESS;
	}

	/**
	 * Get the list of existing metrics in Melnevo.
	 */
	private static List<MetricSchemaChangeEntry> getExistingDescriptions() throws InternalServiceException {
		try {
			return Arrays.asList(CustomExternalMetricsConfiguration.getCustomExternalMetrics());
		} catch (SolmeRioException e) {
			throw new InternalServiceException("Problem loading external metrics.", e);
		}
	}

	/** Search the new profile for activated metrics. */
	private static List<MetricSchemaChangeEntry> findEnabledMetricsInProfile(AnalysisProfile analysisProfile,
			List<MetricSchemaChangeEntry> entries) {
		// Keyed by the metric directory entry name, which is the name the group options use.
		// Collectors.toMap throws IllegalStateException if two configured entries share a name.
		Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName = entries.stream()
				.collect(Collectors.toMap(entry -> entry.getMetricDirectoryEntry().getName(), Function.identity()));

		// Walks every group of every quality indicator and maps each enabled name back to its
		// entry. There is no deduplication, so "loc" enabled in two groups yields its entry twice.
		return analysisProfile.getQualityIndicators().stream().flatMap(qualityIndicator -> qualityIndicator.getGroups()
				.stream().flatMap(group -> enabledMetricNames(entriesMappedByGroupName, group)))
				.map(entriesMappedByGroupName::get).collect(Collectors.toList());
	}

	/**
	 * Returns the names of all enabled metrics in a quality group that are also
	 * present in the given map.
	 */
	private static Stream<String> enabledMetricNames(Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName,
			AnalysisGroup group) {
		// Keeps options whose value is "true" in any letter case and that name a configured entry,
		// so the map lookup that follows never yields null.
		return group.getOptionNames().stream()
				.filter(name -> group.getOptionValue(name).equalsIgnoreCase("true")
						&& entriesMappedByGroupName.containsKey(name));
	}

	/** Add new metrics to a ghost commit. */
	private void commitNewMetrics(List<MetricSchemaChangeEntry> commitInfos, HttpQuery query)
			throws StorageException, ServiceException {
		// The entries go in as the last constructor argument and every other field stays null. The
		// info is then wrapped as the only element of the import list.
		ExternalAnalysisImportInfo info = new ExternalAnalysisImportInfo(null, null, null, null, null, null, null,
				commitInfos);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos(Arrays.asList(info));

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// The base method calls the overridden getMessage and getPartition, so the fixed constants
		// are used. It validates the partition and still reads the adjusttimestamp flag from the
		// query.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		insertImportInfos(sessionIndex, session, infos);
		// Must follow the insert: it marks the session committed and then either schedules
		// integration or only logs a warning for a late upload.
		commitSession(sessionIndex, session);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMessage(HttpQuery query) {
		// Replaces the base lookup that requires a message query parameter.
		return COMMIT_MESSAGE;
	}

	/** {@inheritDoc} */
	@Override
	protected String getPartition(HttpQuery query) {
		// Replaces the base lookup that requires a partition query parameter, so every run of this
		// service writes to the same partition.
		return UPDATE_METRICS_IN_PROJECT_PARTITION;
	}

}
