/*
 * Serves a per-tool list of external findings groups, each a group name with a regex mapping,
 * stored as a JSON array in the file that ExternalAnalysisFindingsConfiguration returns for the
 * tool. process checks admin permission, resolves the analysis tool from the query into the
 * externalTool field, and dispatches GET, PUT and DELETE to handlers that all locate the file
 * through that field. GET returns the stored groups sorted by name, PUT parses the request body
 * and writes only the valid groups, and DELETE removes groups by the name in the target path.
 * After each write, the tool's ExternalAnalysisToolMessageManager is re-initialized so that its
 * data reflects the file.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for querying/adding/modifying groups for external findings, mapped to existing analysis profiles.
 */
@ASolmeRioService(id = "external-findings-group", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for querying/adding/modifying groups for external findings, mapped to"
		+ " existing analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "groups", description = "Returns"
				+ " the available external findings groups."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE,
				returnValue = "SUCCESS", description = "SUCCESS if the group was deleted."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "success", description = "Adds the given"
				+ " groups globally.") })
public class ExternalFindingsGroupService extends AnalysisToolAwareExternalFindingsServiceBase {

	/**
	 * Which analysis tool is modified by this service.
	 */
	private EAnalysisTool externalTool;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the tool is resolved or any file is read or written.
		getPermissions().checkAdminProjects();
		// The handlers take the tool from this field rather than from a parameter, so it must be
		// set before any of them runs.
		externalTool = getAnalysisToolFromQuery(query);
		switch (query.getMethod()) {
		case GET:
			return getFindingsGroups(query);
		case PUT:
			return updateFindingsGroups(query);
		case DELETE:
			return deleteExternalFindingsGroup(query);
		// Only GET, PUT and DELETE are handled; any other method ends in an
		// InternalServiceException.
		default:
			throw new InternalServiceException("Unsupported method: " + query.getMethod());
		}
	}

	// Invalid groups do not fail a PUT; they are skipped and reported, while the valid ones are
	// still written.
	private HttpResult updateFindingsGroups(HttpQuery query) throws InternalServiceException {
		List<ExternalAnalysisGroup> groups = new ArrayList<ExternalAnalysisGroup>(
				Arrays.asList(parseQueryContent(query.getContent())));

		List<ExternalAnalysisGroup> validatedGroups = new ArrayList<ExternalAnalysisGroup>();
		List<String> warnings = new ArrayList<>();

		for (ExternalAnalysisGroup group : groups) {
			// Example: of a group named Lint with mapping ".*" and one with mapping "(", only the
			// first is kept, because the second fails Pattern.compile and adds a warning.
			if (validateGroup(group, warnings)) {
				validatedGroups.add(group);
			}
		}

		// Only validated groups reach the file, so every group sorted there has a non-empty name.
		updateGroupsFile(CollectionUtils.toArray(validatedGroups, ExternalAnalysisGroup.class));

		// Reload groups after changing them
		try {
			ExternalAnalysisToolMessageManager.getInstance(externalTool).initializeWithDataFromConfiguration();
		} catch (ProjectConfigurationException e) {
			throw new InternalServiceException(e);
		}

		// With any warning, the reply is plain text listing the warnings one per line instead of
		// SUCCESS, even though the valid groups were already saved.
		if (!warnings.isEmpty()) {
			return new HttpResult(EMimeType.PLAIN,
					"Could not create some ExternalAnalysisGroups: \n" + StringUtils.concat(warnings, " \n"));
		}
		return SUCCESS;
	}

	/**
	 * Checks whether the given group is valid. Adds a warning to the given list of warnings, if groups have to be
	 * filtered out.
	 */
	private static boolean validateGroup(ExternalAnalysisGroup group, List<String> warnings) {
		// The name is checked first so that the later warnings can quote it.
		if (StringUtils.isEmpty(group.getGroupName())) {
			warnings.add("Ignoring group without group name");
			return false;
		}
		if (StringUtils.isEmpty(group.getMapping())) {
			warnings.add("Ignoring group '" + group.getGroupName() + "' without mapping");
			return false;
		}
		// Compiling only checks the mapping's syntax; the compiled pattern is discarded.
		try {
			Pattern.compile(group.getMapping());
		} catch (PatternSyntaxException e) {
			warnings.add("Regex \"" + group.getMapping() + "\" of AnalysisGroup \"" + group.getGroupName()
					+ "\" is invalid. Did not add the group. " + e.getMessage());
			return false;
		}
		return true;
	}

	private HttpResult deleteExternalFindingsGroup(HttpQuery query)
			throws InternalServiceException, BadRequestException {
		// Example: a target of "/Lint" gives the name "Lint", while an empty target or a bare "/"
		// leaves nothing and the request is rejected.
		String groupName = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(groupName)) {
			throw new BadRequestException("No findings group name provided.");
		}

		File file = ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(externalTool);
		// When the tool has no groups file there is nothing to delete, so the call still succeeds.
		if (!file.exists()) {
			return SUCCESS;
		}

		try {
			// Loading into a hash set folds groups that are equal to each other into one before
			// the file is rewritten.
			Set<ExternalAnalysisGroup> existingGroups = CollectionUtils
					.asHashSet(readExternalAnalysisGroups(file));

			// Removes every group whose name matches exactly; an unknown name leaves the set
			// unchanged, yet the file is still rewritten and SUCCESS returned.
			existingGroups.removeIf(e -> e.getGroupName().equals(groupName));

			// Unlike updateGroupsFile, this array is not sorted, so its order follows the hash
			// set.
			FileSystemUtils.writeFile(file, JsonUtils.prettyPrintJSON(JsonUtils.serializeToJSON(existingGroups)));
			// The manager is re-initialized only after the write so it loads the reduced set.
			ExternalAnalysisToolMessageManager.getInstance(externalTool).initializeWithDataFromConfiguration();
			return SUCCESS;
		} catch (SolmeRioException | IOException | ProjectConfigurationException e) {
			throw new InternalServiceException("Error deleting external findings group on the file system: "
					+ e.getMessage(), e);
		}
	}

	private HttpResult getFindingsGroups(HttpQuery query) throws InternalServiceException {
		File file = ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(externalTool);
		// A tool without a groups file reports an empty array rather than an error.
		if (!file.exists()) {
			return serializeObjectToHttp(new ExternalAnalysisGroup[]{}, query);
		}

		try {
			ExternalAnalysisGroup[] result = readExternalAnalysisGroups(file);
			// Sorting here gives clients name order whatever order the file holds.
			Arrays.sort(result, Comparator.comparing(ExternalAnalysisGroup::getGroupName));
			return serializeObjectToHttp(result, query);
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException("Error querying external findings groups on the file system: "
					+ e.getMessage(), e);
		}
	}

	private static ExternalAnalysisGroup[] readExternalAnalysisGroups(File file)
			throws SolmeRioException, IOException {
		// The file is read as UTF-8 and must hold a JSON array of groups.
		return JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(file),
				ExternalAnalysisGroup[].class);
	}

	private static ExternalAnalysisGroup[] parseQueryContent(String queryContent) throws InternalServiceException {
		// A missing or empty body is refused before parsing; an explicit empty JSON array still
		// passes.
		if (StringUtils.isEmpty(queryContent)) {
			throw new InternalServiceException("Request content was empty. Please provide groups as content.");
		}
		try {
			return JsonUtils.deserializeFromJSON(queryContent,
					ExternalAnalysisGroup[].class);
		} catch (SolmeRioException e) {
			throw new InternalServiceException("Problem parsing input: " + e.getMessage(), e);
		}
	}

	private void updateGroupsFile(ExternalAnalysisGroup[] groups) throws InternalServiceException {
		File customExternalGroupsFile = ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(externalTool);
		try {
			// Sorting in place means the order handed on is by name, whatever order the request
			// used.
			Arrays.sort(groups, Comparator.comparing(ExternalAnalysisGroup::getGroupName));
			JsonUtils.updateJsonInFile(groups, ExternalAnalysisGroup[].class, customExternalGroupsFile);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Deletes the file containing all external findings groups if present */
	public void deleteAllExternalFindingsGroups() {
		// Removes the tool's whole groups file; unlike the DELETE request, no manager
		// re-initialization follows here.
		File file = ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(externalTool);
		if (file.exists()) {
			file.delete();
		}
	}

}
